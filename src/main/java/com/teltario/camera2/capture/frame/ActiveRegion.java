/*
 * Holds one mutable Rect. FrameInfo.ExifData keeps an array of these as its faces.
 */
package com.teltario.camera2.capture.frame;

import android.graphics.Rect;

public class ActiveRegion {
    private Rect region;

    public Rect getRegion() {
        return region;
    }

    public void setRegion(Rect region) {
        this.region = region;
    }

}
