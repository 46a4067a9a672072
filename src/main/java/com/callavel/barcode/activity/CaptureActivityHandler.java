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
	private final Camera.Size previewSize;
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
		// The preview size stays while the camera is open; the scanned square fits in the frame.
		previewSize = cameraManager.getCamera().getParameters().getPreviewSize();
		this.frameSide = Math.min(frameSide, Math.min(previewSize.width, previewSize.height));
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
		decodeHandler.post(new Runnable() {
			public void run() {
				// An NV21 frame begins with its Y800 luminance plane.
				String result = DecodeHandler.scan(data, previewSize.width, previewSize.height,
						(previewSize.width - frameSide) / 2, (previewSize.height - frameSide) / 2, frameSide, frameSide);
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
