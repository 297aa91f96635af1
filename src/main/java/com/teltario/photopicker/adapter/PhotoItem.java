/*
 * Holds one media entry from the picker: its id, file path, thumbnail URI, timestamp, rotation in
 * degrees and whether it is an image or a video. All fields are set one by one through setters and
 * read back by the adapters. PickerAdapter uses the type to choose how a thumbnail is loaded and
 * passes getExifOrientation to the photo thumbnail loader, while SelectedAdapter finds entries
 * again by id.
 */
package com.teltario.photopicker.adapter;

import android.media.ExifInterface;

public class PhotoItem {

    private int id;
    private String path;
    private String thumbnailUri;
    private long timestamp;
    /**
     * Rotation in degrees, as read by getExifOrientation; only the exact values 0, 90, 180 and 270
     * map to an orientation.
     */
    private int rotation;
    private MediaType type;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setType(MediaType type) {
        this.type = type;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public MediaType getType() {
        return type;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public void setThumbnailUri(String thumbnailUri) {
        this.thumbnailUri = thumbnailUri;
    }

    public String getPath() {
        return path;
    }

    public String getThumbnailUri() {
        return thumbnailUri;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getRotation() {
        return rotation;
    }

    /**
     * Maps the stored rotation to the matching ExifInterface orientation constant by exact
     * comparison, so 90 gives ORIENTATION_ROTATE_90, while any other value, such as -90 or 360,
     * falls through to ORIENTATION_UNDEFINED.
     */
    public int getExifOrientation() {
        if (rotation == 0) {
            return ExifInterface.ORIENTATION_NORMAL;
        }
        if (rotation == 90) {
            return ExifInterface.ORIENTATION_ROTATE_90;
        }
        if (rotation == 180) {
            return ExifInterface.ORIENTATION_ROTATE_180;
        }
        if (rotation == 270) {
            return ExifInterface.ORIENTATION_ROTATE_270;
        }
        return ExifInterface.ORIENTATION_UNDEFINED;
    }

    public enum MediaType {
        IMAGE, VIDEO
    }
}
