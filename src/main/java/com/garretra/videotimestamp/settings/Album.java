/*
 * Plain holder for one album's name, directory, cover id, string id, item count and thumbnail
 * Bitmap. Every setter stores its value as given and checks nothing.
 */
package com.garretra.videotimestamp.settings;

import android.graphics.Bitmap;

public class Album {
    private String name;
    /**
     * count is a public field that starts at 0 and is set directly, not through a setter.
     */
    public int count = 0;
    private long coverId;
    private String id;
    private String directory;

    private Bitmap thumbnail;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }


    public long getCoverId() {
        return coverId;
    }

    public void setCoverId(long coverId) {
        this.coverId = coverId;
    }

    /**
     * id has a setter but no getter, so it can be read back only through toString.
     */
    public void setId(String id) {
        this.id=id;
    }

    @Override
    public String toString() {
        // Includes every field except the thumbnail Bitmap.
        return "name = " + name + " directory = " + directory + " coverID = " + coverId + " id = " + id + " count = " + count;
    }

    public String getDirectory() {
        return directory;
    }

    public void setDirectory(String directory) {
        this.directory = directory;
    }

    public Bitmap getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(Bitmap thumbnail) {
        this.thumbnail = thumbnail;
    }
}
