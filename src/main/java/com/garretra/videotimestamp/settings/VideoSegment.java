package com.garretra.videotimestamp.settings;

/**
 * Time range and frame size of one segment. Nothing here checks that endMillis follows startMillis
 * or that sizes are positive. height and frameCount can be set but not read back.
 */
public class VideoSegment {
	private String label;
	private long startMillis;
	private long endMillis;
	private int width;
	private int height;
	private int frameCount;
	
	public String getLabel() {
		return label;
	}
	public void setLabel(String label) {
		this.label = label;
	}
	public long getStartMillis() {
		return startMillis;
	}
	public void setStartMillis(long startMillis) {
		this.startMillis = startMillis;
	}
	public long getEndMillis() {
		return endMillis;
	}
	public void setEndMillis(long endMillis) {
		this.endMillis = endMillis;
	}
	public int getWidth() {
		return width;
	}
	public void setWidth(int width) {
		this.width = width;
	}
	public void setHeight(int height) {
		this.height = height;
	}
	
	public void setFrameCount(int frameCount) {
		this.frameCount = frameCount;
	}

}
