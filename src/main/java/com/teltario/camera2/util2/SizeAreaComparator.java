/*
 * Orders android.util.Size objects by width times height, larger area first, so a sort puts the
 * biggest size at the front.
 */
package com.teltario.camera2.util2;

import android.util.Size;

import java.util.Comparator;

/**
 * Compares two {@code Size}s based on their areas, larger first.
 */
public class SizeAreaComparator implements Comparator {
    @Override
    public int compare(Object left, Object right) {
        // Any argument that is not a Size, and any two sizes of equal area, compare as 0. For
        // example 1920x1080 (2073600) against 1280x720 (921600) returns -1, so 1920x1080 sorts
        // first; 1080x1920 against 1920x1080 returns 0.
        if (left instanceof Size && right instanceof Size) {
            Size lhs = (Size)left;
            Size rhs = (Size)right;

            if (lhs.getWidth() * lhs.getHeight() > rhs.getWidth() * rhs.getHeight()) {
                return -1;
            }

            if (lhs.getWidth() * lhs.getHeight() < rhs.getWidth() * rhs.getHeight()) {
                return 1;
            }
        }

        return 0;
    }
}
