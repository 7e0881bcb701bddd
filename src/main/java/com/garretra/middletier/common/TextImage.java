package com.garretra.middletier.common;

/**
 * The measured width and height of a piece of text drawn into a bitmap.
 */
public class TextImage {
    private int width;
    private int height;

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }
}
