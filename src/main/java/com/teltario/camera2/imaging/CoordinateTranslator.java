/*
 * Maps rectangles between camera sensor active-array coordinates and on-screen view coordinates,
 * in both directions. A sensor rect goes through cropMatrix and then orientationMatrix. cropMatrix
 * centre-crops the active array so that it fills the preview size. orientationMatrix mirrors,
 * rotates and scales the preview into the view. The inverses run in the reverse order. Each setter
 * acts only when its value differs, and then rebuilds just the matrices that depend on it:
 * rotation before the orientation matrix, and each matrix before its inverse. setActiveRect needs
 * a non-empty rect before any mapping, because with the empty default both crop divisions are by
 * zero.
 */
package com.teltario.camera2.imaging;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Size;

import com.teltario.camera2.util2.AppLog;

public class CoordinateTranslator {
    /**
     * Maps preview-space points into the view. It is rebuilt whenever the rotation, mirror flag,
     * preview size or view size changes.
     */
    private Matrix orientationMatrix;
    private Matrix orientationInverse;
    /**
     * Maps active-array points into preview space, and depends only on activeRect and previewSize.
     */
    private Matrix cropMatrix;
    private Matrix cropInverse;
    private boolean mirror;

    private Size previewSize;
    private Size viewSize;

    /**
     * Derived by updateRotation. The 90 set in the constructor is overwritten by updateAll before
     * any use.
     */
    private int rotation;
    private int sensorOrientation;
    private int deviceOrientation;
    /**
     * An owned copy of the active array: setActiveRect copies into it, and toSensorRects clips its
     * results to it.
     */
    private Rect activeRect;

    public CoordinateTranslator() {
        mirrorLocked = false;

        cropMatrix = new Matrix();
        orientationMatrix = new Matrix();
        orientationInverse = new Matrix();
        cropInverse = new Matrix();

        mirror = false;
        previewSize = new Size(1920, 1080);
        viewSize = new Size(1080, 1920);

        rotation = 90;
        sensorOrientation = 0;
        deviceOrientation = 0;
        activeRect = new Rect();

        // Builds all four matrices from the defaults above, in dependency order.
        updateAll();
    }

    private void updateAll() {
        updateRotation();
        updateOrientationMatrix();
        updateOrientationInverse();
        updateCropMatrix();
        updateCropInverse();
    }

    /**
     * Not mirrored, the result is (sensor - device + 360) % 360, so sensor 90 and device 270 give
     * 180. Mirrored, the sum is negated modulo 360, so sensor 270 and device 0 give 90, and a sum
     * of 0 stays 0 through the outer % 360.
     */
    private void updateRotation() {
        rotation = (mirror
                ? (360 - (sensorOrientation + deviceOrientation) % 360)
                : (sensorOrientation - deviceOrientation + 360)
        ) % 360;
    }

    /**
     * Choosing the larger scale makes the crop cover the whole preview, and the overflow on one
     * axis is split evenly between both sides. For a 4000x3000 active rect and a 1920x1080
     * preview, scale is max(0.48, 0.36) = 0.48 and the scaled size is 1920x1440. That gives
     * xOffset 0 and yOffset 360 >> 1 = 180.
     */
    private void updateCropMatrix() {
        cropMatrix.reset();

        float scale = Math.max(
                (float) previewSize.getWidth() / (float) activeRect.width(),
                (float) previewSize.getHeight() / (float) activeRect.height()
        );

        int xOffset = (int) Math.floor(scale * activeRect.width() - previewSize.getWidth()) >> 1;
        int yOffset = (int) Math.floor(scale * activeRect.height() - previewSize.getHeight()) >> 1;

        // Moves the active array's origin to (0,0) first, so a non-zero left or top does not shift
        // the result.
        cropMatrix.postTranslate(- activeRect.left, - activeRect.top);
        cropMatrix.postScale(scale, scale);
        cropMatrix.postTranslate(- xOffset, - yOffset);
    }

    private void updateCropInverse() {
        cropInverse.reset();
        // When the matrix cannot be inverted, invert leaves the target untouched, so cropInverse
        // stays the identity that reset gave it.
        cropMatrix.invert(cropInverse);
    }

    private void updateOrientationMatrix() {
        orientationMatrix.reset();

        // Mirroring flips x around 0. The translate by the preview width brings x back into
        // 0..width before the rotation about the origin.
        orientationMatrix.postScale(mirror ? -1 : 1, 1);
        orientationMatrix.postTranslate(mirror ? previewSize.getWidth() : 0, 0);
        orientationMatrix.postRotate(rotation);

        // Each case scales preview to view, swapping width and height for 90 and 270, then
        // translates the rotated image back into positive view coordinates. Any other rotation
        // value gets no scale or translate. For a 1920x1080 preview, a 1080x1920 view and 90
        // degrees, preview (0,0) lands at view (1080,0) and preview (1920,1080) lands at (0,1920).
        switch (rotation) {
            case 0: {
                orientationMatrix.postScale(
                        (float) viewSize.getWidth() / (float) previewSize.getWidth(),
                        (float) viewSize.getHeight() / (float) previewSize.getHeight()
                );
                break;
            }
            case 90: {
                orientationMatrix.postScale(
                        (float) viewSize.getWidth() / (float) previewSize.getHeight(),
                        (float) viewSize.getHeight() / (float) previewSize.getWidth()
                );
                orientationMatrix.postTranslate(viewSize.getWidth(), 0);
                break;
            }
            case 180: {
                orientationMatrix.postScale(
                        (float) viewSize.getWidth() / (float) previewSize.getWidth(),
                        (float) viewSize.getHeight() / (float) previewSize.getHeight()
                );
                orientationMatrix.postTranslate(viewSize.getWidth(), viewSize.getHeight());
                break;
            }
            case 270: {
                orientationMatrix.postScale(
                        (float) viewSize.getWidth() / (float) previewSize.getHeight(),
                        (float) viewSize.getHeight() / (float) previewSize.getWidth()
                );
                orientationMatrix.postTranslate(0, viewSize.getHeight());
                break;
            }
        }
    }

    private void updateOrientationInverse() {
        orientationInverse.reset();
        orientationMatrix.invert(orientationInverse);
    }

    /**
     * Rotation depends on the sensor orientation, so this rebuilds the rotation, then the
     * orientation matrix, then its inverse. The crop matrices are left alone.
     */
    public void setSensorOrientation(int sensorOrientation) {
        if (this.sensorOrientation != sensorOrientation) {
            this.sensorOrientation = sensorOrientation;
            updateRotation();
            updateOrientationMatrix();
            updateOrientationInverse();
        }
    }

    /**
     * Compares by value and copies the fields, so later changes to the caller's Rect have no
     * effect here. Only the crop pair depends on this value.
     */
    public void setActiveRect(Rect activeRect) {
        if (!this.activeRect.equals(activeRect)) {
            this.activeRect.set(activeRect);
            updateCropMatrix();
            updateCropInverse();
        }
    }

    /**
     * A null size is logged and ignored. A changed size rebuilds only the orientation pair, since
     * the crop does not use the view size.
     */
    public void setViewSize(Size viewSize) {
        if (null == viewSize) {
            AppLog.logDebug("CoordinateTranslator", "setViewSize of null size");
            return;
        }

        if (this.viewSize.getWidth() != viewSize.getWidth() || this.viewSize.getHeight() != viewSize.getHeight()) {
            this.viewSize = new Size(viewSize.getWidth(), viewSize.getHeight());
            updateOrientationMatrix();
            updateOrientationInverse();
        }
    }

    public void setMirror(boolean mirror) {
        if (this.mirror != mirror) {
            this.mirror = mirror;
            updateRotation();
            updateOrientationMatrix();
            updateOrientationInverse();
        }
    }

    /**
     * Null input gives null. Each output is the axis-aligned bounds of the mapped rect, with
     * coordinates truncated toward zero by the int casts.
     */
    public Rect[] toViewRects(Rect[] sensorRects) {
        if (sensorRects == null) {
            return null;
        }

        Rect[] viewRects = new Rect[sensorRects.length];

        for (int i = 0; i < sensorRects.length; i++) {
            RectF viewRectF = new RectF(sensorRects[i]);
            cropMatrix.mapRect(viewRectF);
            orientationMatrix.mapRect(viewRectF);
            viewRects[i] = new Rect((int) viewRectF.left, (int) viewRectF.top, (int) viewRectF.right, (int) viewRectF.bottom);
        }

        return viewRects;
    }

    public void setDeviceOrientation(int deviceOrientation) {
        if (this.deviceOrientation != deviceOrientation) {
            this.deviceOrientation = deviceOrientation;
            updateRotation();
            updateOrientationMatrix();
            updateOrientationInverse();
        }
    }

    public void setPreviewSize(Size previewSize) {
        if (null == previewSize) {
            AppLog.logDebug("CoordinateTranslator", "setPreviewSize of null size");
            return;
        }

        // The preview size feeds both matrices, so both pairs are rebuilt.
        if (this.previewSize.getWidth() != previewSize.getWidth() || this.previewSize.getHeight() != previewSize.getHeight()) {
            this.previewSize = new Size(previewSize.getWidth(), previewSize.getHeight());
            updateOrientationMatrix();
            updateOrientationInverse();
            updateCropMatrix();
            updateCropInverse();
        }
    }

    public Rect[] toSensorRects(Rect[] viewRects) {
        if (viewRects == null) {
            return null;
        }

        Rect[] sensorRects = new Rect[viewRects.length];

        for (int i = 0; i < viewRects.length; i++) {
            RectF sensorRectF = new RectF(viewRects[i]);
            // Undoes toViewRects in reverse order: view to preview first, then preview to sensor.
            orientationInverse.mapRect(sensorRectF);
            cropInverse.mapRect(sensorRectF);
            sensorRects[i] = new Rect((int) sensorRectF.left, (int) sensorRectF.top, (int) sensorRectF.right, (int) sensorRectF.bottom);
            // Clips the result to the active array. A rect lying wholly outside it makes
            // setIntersect return false and leaves that rect unchanged.
            sensorRects[i].setIntersect(sensorRects[i], activeRect);
        }

        return sensorRects;
    }

    private final boolean mirrorLocked;
}
