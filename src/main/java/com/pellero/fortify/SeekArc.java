/*
 * Draws progress as an arc stroked clockwise from twelve o'clock around a centred square that fits
 * the view.
 */
package com.pellero.fortify;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Circular gauge: draws its progress as an arc, a full circle at max.
 */
public class SeekArc extends View {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF arc = new RectF();
	private int max = 100;
	private int progress;

	public SeekArc(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(24);
		paint.setColor(Color.DKGRAY);
	}

	// Called off the UI thread too: it only stores.
	public void setMax(int max) {
		this.max = max;
	}

	public void setProgress(int progress) {
		this.progress = progress;
		invalidate();
	}

	public void setProgressColor(int color) {
		paint.setColor(color);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Shrinking by the stroke width keeps the stroke inside the view: a 300x200 view gives
		// side 176 and a rect from 62,12 to 238,188.
		float side = Math.min(getWidth(), getHeight()) - paint.getStrokeWidth();
		arc.set((getWidth() - side) / 2, (getHeight() - side) / 2, (getWidth() + side) / 2, (getHeight() + side) / 2);
		// The sweep is 360 times progress over max, capped at a full circle: 25 of 100 gives 90
		// degrees, and a max of 0 divides by 1.
		canvas.drawArc(arc, -90, 360f * Math.min(progress, max) / Math.max(max, 1), false, paint);
	}
}
