/*
 * Holds details of one captured image: its timing, orientation and rotation, and where it was
 * stored as a content Uri, file path and title.
 */
package com.teltario.camera2.util2;

import android.net.Uri;

public class CapturedImageInfo {
    /**
     * Start time, end time and orientation begin at -1 until set; rotation begins at 0 and the
     * location fields at null.
     */
    private long startTime = -1;
    private long endTime = -1;

    private int orientation = -1;
    private int rotation = 0;

    private Uri uri = null;
    private String path = null;    // file path
    private String title = null;

    public final int getOrientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public final long getEndTime() {
        return endTime;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public final String getPath() {
        return path;
    }

    public final Uri getUri() {
        return uri;
    }
}
