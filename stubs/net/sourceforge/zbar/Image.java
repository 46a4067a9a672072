/*
 * Stand-in for ZBar's Java binding (JNI over the native libzbar), which no registry serves for the JVM.
 * An image of "Y800" data (one grey byte per pixel) and the part of it that ImageScanner scans; the
 * decoding is handed to ZXing (com.google.zxing:core).
 */
package net.sourceforge.zbar;

public class Image {

	final int width;
	final int height;
	byte[] data;
	int cropX;
	int cropY;
	int cropWidth;
	int cropHeight;

	public Image(int width, int height, String format) {
		this.width = width;
		this.height = height;
		setCrop(0, 0, width, height);
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public void setCrop(int x, int y, int width, int height) {
		cropX = x;
		cropY = y;
		cropWidth = width;
		cropHeight = height;
	}
}
