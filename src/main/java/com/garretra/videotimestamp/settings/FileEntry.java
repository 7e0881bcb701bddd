/*
 * Holds display data for one file: a label, a file path, a URI string, an int position and a
 * thumbnail path. Each setter stores its value as given, and nothing checks that the path and the
 * URI refer to the same file.
 */
package com.garretra.videotimestamp.settings;

public class FileEntry {
	private String label;
	private String path;
	private String uri;
	private int position;
	
	
	public String getLabel() {
		return label;
	}
	public void setLabel(String label) {
		this.label = label;
	}
	public String getPath() {
		return path;
	}
	public void setPath(String path) {
		this.path = path;
	}
	public String getUri() {
		return uri;
	}
	public void setUri(String uri) {
		this.uri = uri;
	}
	public int getPosition() {
		return position;
	}
	public void setPosition(int position) {
		this.position = position;
	}
	private String thumbPath;
	public String getThumbPath() {
		return thumbPath;
	}
	public void setThumbPath(String thumbPath) {
		this.thumbPath = thumbPath;
	}
	
	
	
}
