package com.callavel.barcode.activity;

import android.content.Context;
import android.hardware.Camera;

/**
 * Opens and closes the back camera and drives its preview for CaptureActivity and its decode
 * handler.
 */
public class CameraManager {

	private Camera mCamera;

	public CameraManager(Context context) {
	}

	public void openDriver() {
		if (mCamera == null) {
			mCamera = Camera.open();
		}
	}

	public void closeDriver() {
		if (mCamera != null) {
			mCamera.release();
			mCamera = null;
		}
	}

	public Camera getCamera() {
		return mCamera;
	}

	public boolean isOpen() {
		return mCamera != null;
	}

	public void startPreview() {
		mCamera.startPreview();
	}

	public void stopPreview() {
		mCamera.stopPreview();
	}

	/**
	 * Asks for the next preview frame, handed to the callback on the thread that opened the camera.
	 */
	public void requestPreviewFrame(Camera.PreviewCallback callback) {
		mCamera.setOneShotPreviewCallback(callback);
	}
}
