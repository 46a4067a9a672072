package com.callavel.barcode.activity;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Shows the camera's preview once its surface exists and starts the activity's decode handler,
 * which starts the preview. The camera is released by CaptureActivity.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

	private final Camera mCamera;

	public CameraPreview(Context context, Camera camera) {
		super(context);
		mCamera = camera;
		getHolder().addCallback(this);
	}

	public void surfaceCreated(SurfaceHolder holder) {
		try {
			// The screen is portrait and the back camera's sensor is landscape.
			mCamera.setDisplayOrientation(90);
			mCamera.setPreviewDisplay(holder);
		} catch (IOException e) {
			Log.e("CameraPreview", "Error setting camera preview: " + e.getMessage());
			return;
		}
		((CaptureActivity) getContext()).startCaptureActivityHandler();
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
	}
}
