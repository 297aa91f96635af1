/*
 * Builds a sorted table that maps zoom levels, in hundredths of magnification, to centred crop
 * rectangles, and steps through that table. buildZoomRects spaces the keys evenly from 100 up to
 * maxZoom*100. zoomKeyAt, nextZoomStep and previousZoomStep read the table. The step count is
 * static and shared, so a positive steps argument changes the count for every later call that
 * passes null or a non-positive value.
 */
package com.teltario.camera2.imaging;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.TreeMap;

public class ZoomRectMap {
    /**
     * Shared by all calls; starts at 20.
     */
    private static int zoomSteps = 20;

    private static Rect cropForZoom(Rect sensorRect, float ratio) {
        // The centre comes from the width and height only, so the crop is placed around (width/2,
        // height/2) whatever the rect's left and top. A 4000x3000 rect at ratio 2 gives
        // (1000,750,3000,2250).
        int xCenter = sensorRect.width() / 2;
        int yCenter = sensorRect.height() / 2;
        int xDelta = (int) (0.5f * sensorRect.width() / ratio);
        int yDelta = (int) (0.5f * sensorRect.height() / ratio);
        return new Rect(xCenter - xDelta, yCenter - yDelta, xCenter + xDelta, yCenter + yDelta);
    }

    public static Integer zoomKeyAt(int index, TreeMap<Integer, Rect> zoomRects) {
        if (null != zoomRects && 0 <= index && index < zoomRects.size()) {
            // Copies the key set to an array on each call; index 0 is the smallest key.
            return (Integer) zoomRects.keySet().toArray()[index];
        }

        return null;
    }

    /**
     * Gives null if current is null, the map is null, or current is not a key. At the highest key
     * it returns current.
     */
    public static Integer nextZoomStep(Integer current, TreeMap<Integer, Rect> zoomRects) {
        if (null == current) {
            return null;
        }

        if (null == zoomRects) {
            return null;
        }

        if (! zoomRects.containsKey(current)) {
            return null;
        }

        Integer next = zoomRects.higherKey(current);

        if (null == next) {
            return current;
        }

        return next;
    }

    private static ArrayList<Integer> buildZoomSteps(int begin, int end, int steps) {
        ArrayList<Integer> zoomSteps = new ArrayList<>();

        if (steps > 1 && begin != end) {
            // The step size is floored, so the last entry can fall short of end: 100 to 350 over
            // 20 steps gives a delta of 12 and a last key of 340. A delta of 0 repeats begin, and
            // the TreeMap collapses those repeats into one key.
            int delta = (int) Math.floor((double) (end - begin) / steps);

            for (int index = 0; index <= steps; ++index) {
                zoomSteps.add(index * delta + begin);
            }
        }
        else {
            zoomSteps.add(begin);
        }

        return zoomSteps;
    }

    public static TreeMap<Integer, Rect> buildZoomRects(Rect baseRect, float maxZoom, Integer steps) {
        if (null != steps && steps > 0) {
            zoomSteps = steps;
        }

        // maxZoom 4.0 with 20 steps gives keys 100, 115, and so on up to 400.
        ArrayList<Integer> tempZoomSteps = buildZoomSteps(100, (int) Math.floor(maxZoom * 100), zoomSteps);

        TreeMap<Integer, Rect> zoomRects = new TreeMap<>();

        for (int index = 0; index < tempZoomSteps.size(); ++index) {
            zoomRects.put(tempZoomSteps.get(index), cropForZoom(baseRect, tempZoomSteps.get(index) / 100.0f));
        }

        return zoomRects;
    }

    /**
     * Works like nextZoomStep in the other direction; at the lowest key it returns current.
     */
    public static Integer previousZoomStep(Integer current, TreeMap<Integer, Rect> zoomRects) {
        if (null == current) {
            return null;
        }

        if (null == zoomRects) {
            return null;
        }

        if (! zoomRects.containsKey(current)) {
            return null;
        }

        Integer previous = zoomRects.lowerKey(current);

        if (null == previous) {
            return current;
        }

        return previous;
    }
}
