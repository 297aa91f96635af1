/*
 * Static helpers that turn a device orientation into a camera rotation and choose a supported size
 * whose aspect ratio matches a request.
 */
package com.teltario.selfiemaster.camera2;

import java.util.List;

public class CameraUtil {
    public static final String TAG = "SelfieMaster";

    /**
     * For example, orientation 0 with frontCamera true gives (360 − 90) % 360 = 270; with
     * frontCamera false it gives 90.
     */
    public static int computeRotation(int orientation, boolean frontCamera) {
        int degrees = orientation + 90;
        return (frontCamera ? 360 - degrees : degrees) % 360;
    }

    /**
     * Only accepts sizes no larger than the request in either dimension.
     */
    public static Size2 chooseSize(List<Size2> list, int width, int height) {
        return chooseSizeMatching(list, width, height, true);
    }

    public static Size2 chooseSizeMatching(List<Size2> list, int width, int height, boolean mustBeLess) {

        // The ratio is compared in integer tenths: 1920x1080 gives 17, so 1280x720 (17) matches
        // and 1440x1080 (13) does not. A height of zero throws ArithmeticException.
        int ratioSize = width * 10 / height;
        Size2 bestSize = null;

        for (Size2 candidate : list) {
            // When mustBeLess is false, larger candidates are allowed too. Among equal widths, the
            // first one found is kept.
            boolean underSize = !mustBeLess || candidate.width <= width && candidate.height <= height;
            if (underSize && ratioSize == candidate.width * 10 / candidate.height && (bestSize == null || candidate.width > bestSize.width)) {
                bestSize = candidate;
            }
        }
        return bestSize;
    }
}
