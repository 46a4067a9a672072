/*
 * Draws the scanning viewfinder: on each draw it computes a centred square two-thirds the length
 * of the view's shorter side, dims the four bands around it and outlines it with a 4-pixel green
 * stroke; drawViewfinder only asks for a redraw.
 */
package com.callavel.barcode.activity;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Lies over the camera preview: dims all but a centred square frame and draws the frame's border.
 */
public class ViewfinderView extends View {

	private static final int MASK_COLOR = 0x80000000;
	private static final int FRAME_COLOR = 0xFF00C853;

	private final Paint paint = new Paint();

	public ViewfinderView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int width = getWidth();
		int height = getHeight();
		// Example: a 1080x1920 view gives side 720, left 180 and top 600, so the square spans x
		// 180 to 900 and y 600 to 1320.
		int side = Math.min(width, height) * 2 / 3;
		int left = (width - side) / 2;
		int top = (height - side) / 2;
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(MASK_COLOR);
		// The four fills are the band above the square, the strips to its left and right, and the
		// band below, so they never overlap.
		canvas.drawRect(0, 0, width, top, paint);
		canvas.drawRect(0, top, left, top + side, paint);
		canvas.drawRect(left + side, top, width, top + side, paint);
		canvas.drawRect(0, top + side, width, height, paint);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(4);
		paint.setColor(FRAME_COLOR);
		canvas.drawRect(left, top, left + side, top + side, paint);
	}

	public void drawViewfinder() {
		invalidate();
	}
}
