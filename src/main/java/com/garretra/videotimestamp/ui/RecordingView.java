/*
 * Shows an elapsed-time string and an optional red dot while recording is true, laid out for
 * rotation 0 or 90; other rotation values draw nothing. The constructor grows the text size until
 * "00:00" is at least as tall as the dot, and onMeasure reserves width for "00:00:00" and ignores
 * the parent's specs.
 */
package com.garretra.videotimestamp.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.garretra.middletier.common.TextImage;
import com.garretra.middletier.utility.BitmapUtils;
import com.garretra.videotimestamp.resources.R;

public class RecordingView extends View {
	int viewWidth;
	int viewHeight;
	private Paint paint=new Paint();
	private int padding=20;
    private boolean showRedDot=false;
    private boolean recording=false;
    
    private String elapseTime="";
    float textSize;
    float iconX;
    float currentY;
    private int rotationDegree=0;
    private Bitmap redDot;
    
	public RecordingView(Context context,AttributeSet attrs) {
		super(context,attrs);
		paint=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG|Paint.DITHER_FLAG);
		paint.setStrokeWidth(1);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        setWillNotDraw(false);
        redDot=BitmapFactory.decodeResource(context.getResources(),R.drawable.red_dot);
        // Grow the text until it is as tall as the red dot icon.
        TextImage textImage=BitmapUtils.measureTextBox("00:00",paint);
		textSize=paint.getTextSize();
		while (textImage.getHeight()<redDot.getHeight()) {
			textSize++;
			paint.setTextSize(textSize);
			textImage=BitmapUtils.measureTextBox("00:00",paint);
		}
	}

    @Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
    	TextImage textImage=BitmapUtils.measureTextBox("00:00:00",paint);
		int width=padding+textImage.getWidth()+padding+redDot.getWidth()+padding;
		int height=padding+textImage.getHeight()+padding;
		setMeasuredDimension(width, height);
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
    	super.onDraw(canvas);
    	viewWidth=canvas.getWidth();
    	viewHeight=canvas.getHeight();
    	if (recording) {
			paint.setColor(Color.WHITE);
			paint.setStyle(Paint.Style.FILL);
			if (rotationDegree==0) {
				// Upright layout: the dot sits in the top-right corner and the text ends one
				// padding to its left, its baseline set so it is centred on the dot.
				iconX=viewWidth-(padding+redDot.getWidth());
				currentY=padding;
				if (showRedDot) canvas.drawBitmap(redDot,iconX,currentY,paint);
				TextImage textImage=BitmapUtils.measureTextBox(elapseTime, paint);
				canvas.drawText(elapseTime,iconX-padding-textImage.getWidth(),currentY+textImage.getHeight()/2+redDot.getHeight()/2,paint);
			} else if (rotationDegree==90) {
				iconX=padding;
				currentY=padding;
				if (showRedDot) canvas.drawBitmap(redDot,iconX,currentY,paint);
				TextImage textImage=BitmapUtils.measureTextBox(elapseTime, paint);
				// Sideways layout: the dot sits top-left and the text goes below it, rotated a
				// quarter turn counterclockwise about its start so it reads bottom to top;
				// shifting x by the text height and y by the text width keeps the rotated glyphs
				// inside the view.
				iconX=iconX+textImage.getHeight();
				currentY=currentY+redDot.getHeight()+padding;
				currentY=currentY+textImage.getWidth();
				canvas.rotate(-rotationDegree,iconX,currentY);
				canvas.drawText(elapseTime, iconX, currentY, paint);
				// Resets the rotation so later drawing in this pass is upright.
				canvas.setMatrix(null);
			}
		}
    }
    
	/**
	 * Repaints at once, so alternating calls show and hide the dot.
	 */
	public void setShowRedDot(boolean b) {
		showRedDot=b;
		invalidate();
	}
	
	public void setRecording(boolean b) {
		recording=b;
		invalidate();
	}

	public String getElapseTime() {
		return elapseTime;
	}

	public void setElapseTime(String elapseTime) {
		this.elapseTime = elapseTime;
		invalidate();
	}

	public int getRotationDegree() {
		return rotationDegree;
	}

	/**
	 * Does not invalidate; the new layout applies at the next redraw.
	 */
	public void setRotationDegree(int rotationDegree) {
		this.rotationDegree = rotationDegree;
	}
}
