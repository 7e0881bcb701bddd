/*
 * Draws a camera overlay on a SurfaceView: an optional rule-of-thirds grid and an optional zoom
 * indicator. The indicator is a fixed outer box over the central half of the view, a fixed inner
 * box over the central quarter, and a coloured box that slides between them as setZoom changes.
 */
package com.garretra.videotimestamp.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class DrawView extends SurfaceView {
	int viewWidth;
	int viewHeight;
    private Paint paint=new Paint();
    private boolean drawGrid=false;
    private boolean drawZoom=false;
    private float maxZoom=4;
    private float minZoom=1;
    private float zoom;
    float rectLeft;
    float rectTop;
    float zoomRectLeft;
    float zoomRectTop;
    float halfWidth;
    float halfHeight;
    float quarterWidth;
    float quarterHeight;
    float zoomFraction;
    float lerpX;
    float lerpY;
    
    public DrawView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG|Paint.DITHER_FLAG);
        paint.setStrokeWidth(1);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        // SurfaceView skips onDraw by default; clearing this flag lets invalidate() repaint the
        // overlay.
        setWillNotDraw(false);
	}
    
    @Override
    protected void onDraw(Canvas canvas) {
    	super.onDraw(canvas);
    	viewWidth=canvas.getWidth();
    	viewHeight=canvas.getHeight();
    	if (drawGrid) {
	    	paint.setStrokeWidth(1);
	    	paint.setColor(Color.WHITE);
	    	paint.setStyle(Paint.Style.STROKE);
	    	canvas.drawLine(0, viewHeight/3, viewWidth, viewHeight/3, paint);
	    	canvas.drawLine(0, viewHeight*2/3, viewWidth, viewHeight*2/3, paint);
	    	canvas.drawLine(viewWidth/3, 0, viewWidth/3, viewHeight, paint);
	    	canvas.drawLine(viewWidth*2/3, 0, viewWidth*2/3, viewHeight, paint);
    	}
    	if (drawZoom) {
    		// Guards the division below; with equal or inverted limits the indicator is not drawn.
    		if (maxZoom>minZoom) {
		    	// The integer divisions happen before the float assignment, so odd sizes round
		    	// down.
		    	rectLeft=viewWidth/4;
		    	rectTop=viewHeight/4;
		    	zoomRectLeft=viewWidth*3/8;
		    	zoomRectTop=viewHeight*3/8;
		    	halfWidth=viewWidth/2;
		    	halfHeight=viewHeight/2;
		    	quarterWidth=viewWidth/4;
		    	quarterHeight=viewHeight/4;
		    	// zoomFraction is 1 at minZoom and 0 at maxZoom, so the coloured box matches the
		    	// inner box at minimum zoom and the outer box at maximum. E.g. width 800, limits 1
		    	// to 4, zoom 2.5: fraction 0.5, left 0.5*300+0.5*200 = 250, width 0.5*200+0.5*400
		    	// = 300, centred at 400.
		    	zoomFraction=(maxZoom-zoom)/(maxZoom-minZoom);
		    	lerpX=zoomFraction*zoomRectLeft+(1-zoomFraction)*rectLeft;
		    	lerpY=zoomFraction*zoomRectTop+(1-zoomFraction)*rectTop;
		    	paint.setStrokeWidth(4);
		    	paint.setColor(Color.WHITE);
		    	paint.setStyle(Paint.Style.STROKE);
		    	canvas.drawRect(rectLeft, rectTop, rectLeft+halfWidth, rectTop+halfHeight, paint);
		    	canvas.drawRect(zoomRectLeft, zoomRectTop, zoomRectLeft+quarterWidth, zoomRectTop+quarterHeight, paint);
		    	paint.setColor(0xFF17BEF7);
		    	canvas.drawRect(lerpX, lerpY, lerpX+quarterWidth*zoomFraction+halfWidth*(1-zoomFraction), lerpY+quarterHeight*zoomFraction+halfHeight*(1-zoomFraction), paint);
    		}
    	}
    }

	public void setDrawGrid(boolean b) {
		drawGrid=b;
		invalidate();
	}

	public void setDrawZoom(boolean b) {
		drawZoom=b;
		invalidate();
	}

	public float getMaxZoom() {
		return maxZoom;
	}

	/**
	 * Unlike setZoom, the limit setters do not invalidate; a new range shows at the next redraw.
	 */
	public void setMaxZoom(float f) {
		maxZoom = f;
	}

	public float getMinZoom() {
		return minZoom;
	}

	public void setMinZoom(float f) {
		minZoom = f;
	}

	public float getZoom() {
		return zoom;
	}

	public void setZoom(float f) {
		zoom = f;
		invalidate();
	}
}
