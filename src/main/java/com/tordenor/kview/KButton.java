/*
 * A Button that first draws normally, then draws the ic_tabhome drawable at its top-left corner,
 * then draws a stroked circle on a canvas scaled four times.
 */
package com.tordenor.kview;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.Button;

import com.tordenor.R;

public class KButton extends Button {
	public KButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public KButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public KButton(Context context) {
		super(context);
	}

	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The drawable is decoded again on every draw pass.
		canvas.drawBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_tabhome), 0, 0, getPaint());

		getPaint().setStyle(Paint.Style.STROKE);
		// save and restore limit the 4x scale to the circle, so a radius of 40 covers 160 pixels.
		canvas.save();
		canvas.scale(4, 4);
		canvas.drawCircle(getWidth() / 2, getHeight() / 2, 40, getPaint());

		canvas.restore();
	}
}
