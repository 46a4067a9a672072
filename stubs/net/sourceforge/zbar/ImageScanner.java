/*
 * Stand-in for ZBar's Java binding (JNI over the native libzbar), which no registry serves for the JVM.
 * Hands the decoding to ZXing (com.google.zxing:core): MultiFormatReader, all formats, over the
 * image's crop; like ZBar, which scans rows and columns, it tries the crop turned a quarter too.
 */
package net.sourceforge.zbar;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.List;

public class ImageScanner {

	private final MultiFormatReader reader = new MultiFormatReader();
	private final List<Symbol> results = new ArrayList<Symbol>();

	public int scanImage(Image image) {
		results.clear();
		LuminanceSource source = new PlanarYUVLuminanceSource(image.data, image.width, image.height,
				image.cropX, image.cropY, image.cropWidth, image.cropHeight, false);
		Result result = decode(source);
		if (result == null) {
			result = decode(turn(source));
		}
		if (result != null) {
			results.add(new Symbol(result.getText()));
		}
		return results.size();
	}

	public List<Symbol> getResults() {
		return results;
	}

	private Result decode(LuminanceSource source) {
		try {
			return reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
		} catch (ReaderException e) {
			return null;
		}
	}

	// The source turned a quarter clockwise: its columns become the new rows.
	private static LuminanceSource turn(LuminanceSource source) {
		int width = source.getWidth();
		int height = source.getHeight();
		byte[] pixels = source.getMatrix();
		byte[] turned = new byte[pixels.length];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				turned[x * height + (height - 1 - y)] = pixels[y * width + x];
			}
		}
		return new PlanarYUVLuminanceSource(turned, height, width, 0, 0, height, width, false);
	}
}
