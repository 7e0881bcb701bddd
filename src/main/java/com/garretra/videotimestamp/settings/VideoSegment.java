package com.garretra.videotimestamp.settings;

/**
 * Start, duration and rotation of one video to stamp. Nothing here checks that the duration or
 * height is positive. height and frameCount can be set but not read back.
 */
public class VideoSegment {
	private String label;
	private long startMillis;
	private long durationMillis;
	private int rotation;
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
	public long getDurationMillis() {
		return durationMillis;
	}
	public void setDurationMillis(long durationMillis) {
		this.durationMillis = durationMillis;
	}
	public int getRotation() {
		return rotation;
	}
	public void setRotation(int rotation) {
		this.rotation = rotation;
	}
	public void setHeight(int height) {
		this.height = height;
	}
	
	public void setFrameCount(int frameCount) {
		this.frameCount = frameCount;
	}

}
