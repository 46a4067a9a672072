package com.callavel.barcode.activity;

import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.callavel.barcode.decode.DecodeHandler;

/**
 * The activity's decode handler: asks the camera for preview frames, scans each on a decode
 * thread with ZBar and hands a found code to CaptureActivity.handleDecode on the main thread.
 */
public class CaptureActivityHandler extends Handler implements Camera.PreviewCallback {

	private static final int DECODE_SUCCEEDED = 1;
	private static final int DECODE_FAILED = 2;

	private final CaptureActivity activity;
	private final CameraManager cameraManager;
	private final int frameSide;
	private final HandlerThread decodeThread;
	private final Handler decodeHandler;
	private boolean running = true;

	/**
	 * frameSide is the side, in preview pixels, of the centred square of each frame that is scanned.
	 */
	public CaptureActivityHandler(CaptureActivity activity, CameraManager cameraManager, int frameSide) {
		super(Looper.getMainLooper());
		this.activity = activity;
		this.cameraManager = cameraManager;
		this.frameSide = frameSide;
		decodeThread = new HandlerThread("decode");
		decodeThread.start();
		decodeHandler = new Handler(decodeThread.getLooper());
		cameraManager.startPreview();
		cameraManager.requestPreviewFrame(this);
	}

	public void onPreviewFrame(final byte[] data, Camera camera) {
		if (!running) {
			return;
		}
		final Camera.Size size = camera.getParameters().getPreviewSize();
		decodeHandler.post(new Runnable() {
			public void run() {
				// An NV21 frame begins with its Y800 luminance plane.
				int side = Math.min(frameSide, Math.min(size.width, size.height));
				String result = DecodeHandler.scan(data, size.width, size.height,
						(size.width - side) / 2, (size.height - side) / 2, side, side);
				obtainMessage(result == null ? DECODE_FAILED : DECODE_SUCCEEDED, result).sendToTarget();
			}
		});
	}

	@Override
	public void handleMessage(Message message) {
		if (!running) {
			return;
		}
		if (message.what == DECODE_SUCCEEDED) {
			activity.handleDecode((String) message.obj);
		} else {
			cameraManager.requestPreviewFrame(this);
		}
	}

	/**
	 * Once this returns, no frame is asked for or handled and the decode thread has ended.
	 */
	public void quitSynchronously() {
		running = false;
		decodeThread.quit();
		try {
			decodeThread.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		removeCallbacksAndMessages(null);
	}
}
