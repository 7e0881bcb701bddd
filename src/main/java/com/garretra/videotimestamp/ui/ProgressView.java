/*
 * Shows a horizontal progress bar and, while items are pending, a film strip icon followed by a "
 * x N" count. Setters store state and most request a redraw; onDraw paints only while processing
 * is true and rotationDegree is 0. The constructor fixes the text size once to match the icon
 * height, and onMeasure reserves room for a four-digit count.
 */
package com.garretra.videotimestamp.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.garretra.middletier.common.TextImage;
import com.garretra.middletier.utility.BitmapUtils;
import com.garretra.videotimestamp.resources.R;

public class ProgressView extends View {
	int viewWidth;
	int viewHeight;
	private Paint paint=new Paint();
	private int padding=20;
    private boolean processing=false;
    private int pendingProcess=0;
    private float progressMax=10;
    private float progress=0;
    /**
     * Static, so every ProgressView shares the same bar size.
     */
    private static int barWidth=150;
    private static int barHeight=20;
    float textSize;
    float textX;
    private int rotationDegree=0;
    private Bitmap filmStrip;
    float barY;
    
	public ProgressView(Context context,AttributeSet attrs) {
		super(context,attrs);
		paint=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG|Paint.DITHER_FLAG);
		paint.setStrokeWidth(1);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        setWillNotDraw(false);
		Resources res=context.getResources();
		filmStrip=BitmapFactory.decodeResource(res,R.drawable.ic_film_strip2);
		// Grow the text until it is as tall as the film strip icon, then step back one size.
		TextImage textImage=BitmapUtils.measureTextBox(" x 1000",paint);
		textSize=paint.getTextSize();
		// After the loop the size steps back by one, leaving the text just shorter than the icon;
		// if the default size was already tall enough the loop never runs and the size still drops
		// by one.
		while (textImage.getHeight()<filmStrip.getHeight()) {
			textSize++;
			paint.setTextSize(textSize);
			textImage=BitmapUtils.measureTextBox(" x 1000",paint);
		}
		textSize--;
		paint.setTextSize(textSize);		
	}

    @Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
    	TextImage textImage=BitmapUtils.measureTextBox(" x 1000",paint);
		// Ignores the parent's measure specs and always requests this fixed size.
		int width=padding+barWidth+padding+textImage.getWidth()+filmStrip.getWidth();
		int height=filmStrip.getHeight()+2*padding;
		setMeasuredDimension(width, height);
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
    	super.onDraw(canvas);
    	viewWidth=canvas.getWidth();
    	viewHeight=canvas.getHeight();
    	if (processing) {
			if (rotationDegree==0) {
				paint.setColor(0xFF333333);
				paint.setStyle(Paint.Style.FILL);
				// Centres the bar on the icon's middle: with a 40 px icon, 20 + 20 - 10 puts the
				// bar's top at 30.
				barY=padding+filmStrip.getHeight()/2-barHeight/2;
				canvas.drawRect(padding,barY,padding+barWidth,barY+barHeight,paint);
				paint.setColor(0xFF4B9FBB);
				// Fill width scales by progress/progressMax; progress 5 of the default 10 fills 75
				// of the 150 px.
				canvas.drawRect(padding,barY,padding+barWidth*progress/progressMax,barY+barHeight,paint);
				textX=padding+barWidth;
				if (pendingProcess>0) {
					textX+=padding;
					canvas.drawBitmap(filmStrip,textX,padding,paint);
					textX+=filmStrip.getWidth();
					String countText=" x "+pendingProcess;
					TextImage textImage=BitmapUtils.measureTextBox(countText,paint);
					// Baseline at the icon's centre plus half the text height, which centres the
					// count on the icon.
					barY=padding+filmStrip.getHeight()/2;
					barY+=textImage.getHeight()/2;
					canvas.drawText(countText, textX, barY, paint);
				}
			}
		}
    }

	/**
	 * Does not invalidate, so the change appears at the next setter call or redraw.
	 */
	public void setProcessing(boolean b) {
		processing = b;
	}

	public int getPendingProcess() {
		return pendingProcess;
	}

	public void setPendingProcess(int pendingProcess) {
		this.pendingProcess = pendingProcess;
		invalidate();
	}

	public float getProgressMax() {
		return progressMax;
	}

	public void setProgressMax(float progressMax) {
		this.progressMax = progressMax;
		invalidate();
	}

	public float getProgress() {
		return progress;
	}

	public void setProgress(float progress) {
		this.progress = progress;
		invalidate();
	}

	public int getRotationDegree() {
		return rotationDegree;
	}

	public void setRotationDegree(int rotationDegree) {
		this.rotationDegree = rotationDegree;
	}
}
