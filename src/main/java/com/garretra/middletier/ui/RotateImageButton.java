/*
 * An ImageButton that draws its content rotated by degree around its centre, with the canvas saved
 * and restored around that draw. setDegree stores the angle and invalidates, so the next draw
 * applies it.
 */
package com.garretra.middletier.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class RotateImageButton extends ImageButton{
	private float degree;

	public RotateImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
        canvas.save();
        canvas.rotate(degree, this.getWidth() / 2, this.getHeight() / 2);
        super.onDraw(canvas);
        canvas.restore();
	}

	public float getDegree() {
		return degree;
	}

	public void setDegree(float degree) {
		this.degree = degree;
		invalidate();
	}
	
	
}
