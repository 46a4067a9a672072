package com.callavel.barcode.decode;

import android.graphics.Bitmap;
import android.text.TextUtils;

import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;

public class DecodeHandler {

	/**
	 * Scans a picture with ZBar on the caller's thread and tells the callback the text found.
	 */
	public static void ScanBarCode(Bitmap bitmap, DecodeCallback callback) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		byte[] grey = new byte[pixels.length];
		for (int i = 0; i < pixels.length; i++) {
			int p = pixels[i];
			grey[i] = (byte) ((((p >> 16) & 0xff) * 299 + ((p >> 8) & 0xff) * 587 + (p & 0xff) * 114) / 1000);
		}
		String result = scan(grey, width, height, 0, 0, width, height);
		if (!TextUtils.isEmpty(result)) {
			callback.onSuccess(result);
		} else {
			callback.onFail();
		}
	}

	/**
	 * Scans Y800 grey bytes within the given crop; returns the last symbol's data, or null when
	 * nothing is found.
	 */
	public static String scan(byte[] data, int width, int height, int cropX, int cropY, int cropWidth, int cropHeight) {
		Image image = new Image(width, height, "Y800");
		image.setData(data);
		image.setCrop(cropX, cropY, cropWidth, cropHeight);
		ImageScanner scanner = new ImageScanner();
		String resultStr = null;
		if (scanner.scanImage(image) != 0) {
			for (Symbol sym : scanner.getResults()) {
				resultStr = sym.getData();
			}
		}
		return resultStr;
	}
}
