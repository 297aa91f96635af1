/*
 * Collects touch points and rectangles for a metering request, together with its mode and its
 * focus and lock flags, and turns the rectangles into MeteringRectangle objects on demand.
 * getRectangles caches its array and gives each entry a fixed weight of 1000. clear() empties both
 * lists, sets them and the cache to null, and so has to be the last call made on an instance.
 */
package com.teltario.camera2.capture4;

import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.camera2.params.MeteringRectangle;

import java.util.ArrayList;
import java.util.List;

public class MeteringRegions {

    /* start - Metering mode */
    public enum MeteringMode {
        TOUCH_AUTO_FOCUS,
        THREE_A_LOCK,
        SENSOR_TRIGGER_AUTO_FOCUS
    }
    /* end - Metering mode */

    private List<Rect> rects;
    private List<Point> points;
    private final int meteringWeight = 1000;
    private MeteringRectangle[] cachedRectangles = null;
    private int cacheVersion;
    private MeteringMode mode;
    private boolean focusEnabled = false;
    private boolean lockEnabled = false;

    public MeteringRegions(MeteringMode mode, boolean focusEnabled, boolean lockEnabled) {
        this.cacheVersion = 0;
        this.mode = mode;
        this.focusEnabled = focusEnabled;
        this.lockEnabled = lockEnabled;
        this.points = new ArrayList<>();
        this.rects = new ArrayList<>();
    }

    /**
     * A rectangle is rejected only when a coordinate is negative; a rect with right less than
     * left, or an empty rect, still passes.
     */
    private boolean isValid(Rect rect) {
        if (rect.left < 0) return false;
        if (rect.top < 0) return false;
        if (rect.right < 0) return false;
        if (rect.bottom < 0) return false;
        return true;
    }

    public MeteringMode getMode() {
        return this.mode;
    }

    /**
     * With copy set to false the caller gets the live list, and edits to it change these regions.
     */
    public List<Point> getPoints(boolean copy) {
        if (copy) {
            return new ArrayList<>(this.points);
        } else {
            return this.points;
        }
    }


    public void addPoint(Point point) {
        if (point != null) {
            points.add(point);
        }
    }

    public void addRect(Rect rect) {
        if (rect != null) {
            this.rects.add(rect);
        }
    }

    public void addRects(Rect[] rects) {
        if (rects != null) {
            for (Rect rect : rects) {
                addRect(rect);
            }
        }
    }

    public boolean isFocusEnabled() {
        return this.focusEnabled;
    }

    public boolean isLockEnabled() {
        return this.lockEnabled;
    }

    public MeteringRectangle[] getRectangles() {
        // The array is rebuilt only when no cache exists or its length differs from rects.size().
        // Going from 2 to 3 rectangles triggers a rebuild, but the same count returns the cached
        // array.
        if (this.cachedRectangles == null || (cachedRectangles != null && this.cachedRectangles.length != this.rects.size())) {
            this.cachedRectangles = new MeteringRectangle[this.rects.size()];
            for (int i = 0; i < this.rects.size(); i++) {
                // Rectangles that fail isValid leave a null slot at their index, so the array
                // length always equals the number of rects added.
                if (this.isValid(this.rects.get(i))) {
                    this.cachedRectangles[i] = new MeteringRectangle(this.rects.get(i), this.meteringWeight);
                }
            }
        }
        return this.cachedRectangles;
    }

    public void clear() {
        this.points.clear();
        this.points = null;

        this.rects.clear();
        this.rects = null;

        this.cachedRectangles = null;
    }
}
