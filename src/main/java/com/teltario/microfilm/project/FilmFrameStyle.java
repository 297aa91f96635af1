/*
 * Extends the date-stamp element with border and shadow settings for a movie element's frame. It
 * duplicates itself field by field through copy, which clone also returns.
 */
package com.teltario.microfilm.project;

import android.app.Activity;

/**
 * Frame and border style for a movie element.
 */
public class FilmFrameStyle extends DateStamp {
    public boolean visible = false;
    /**
     * Three colors that default to opaque white in ARGB form. copy hands the same array to the
     * duplicate, so writing an element through either object changes both.
     */
    public int[] borderColors = {0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF};
    public float borderWidth = 2.0F;
    public int borderAlpha = 255;
    /**
     * Three components that default to 255 each. Copies share this array in the same way as
     * borderColors.
     */
    public int[] shadowColors = {255, 255, 255};

    public FilmFrameStyle(Activity activity) {
        super(activity);
    }

    @Override
    public Object clone() {
        return copy();
    }

    /**
     * Creates a shallow copy of all style fields.
     *
     * @return New {@code FilmFrameStyle} with the same values
     */
    public FilmFrameStyle copy() {
        FilmFrameStyle result = new FilmFrameStyle(activity);

        // Lines are added one at a time into the new object's own list, so later additions to
        // either list stay separate while the line objects themselves are shared.
        for (int i = 0; i < this.lines.size(); i++) {
            result.lines.add(this.lines.get(i));
        }

        result.extraLines.addAll(this.extraLines);

        result.showTime = this.showTime;
        result.showDate = this.showDate;
        result.alpha = this.alpha;
        result.time = this.time;
        result.dateType = this.dateType;
        result.scale = this.scale;
        result.colorTop = this.colorTop;
        result.colorBottom = this.colorBottom;
        result.padding = this.padding;
        result.visible = this.visible;
        result.borderColors = this.borderColors;
        result.locked = this.locked;
        result.format = this.format;
        result.borderWidth = this.borderWidth;
        result.shadowColors = this.shadowColors;
        result.borderAlpha = this.borderAlpha;

        return result;
    }
}
