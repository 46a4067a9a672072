package com.callavel.barcode.decode;

/**
 * Told the outcome of DecodeHandler.ScanBarCode, on the thread that scanned.
 */
public interface DecodeCallback {

	void onSuccess(String result);

	void onFail();
}
