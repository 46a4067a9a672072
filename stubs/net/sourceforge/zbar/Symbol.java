/*
 * Stand-in for ZBar's Java binding (JNI over the native libzbar), which no registry serves for the JVM.
 * One code found by ImageScanner, which hands the decoding to ZXing (com.google.zxing:core).
 */
package net.sourceforge.zbar;

public class Symbol {

	private final String data;

	Symbol(String data) {
		this.data = data;
	}

	public String getData() {
		return data;
	}
}
