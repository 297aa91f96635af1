/*
 * Applies beauty retouching to a frame's image bytes through the Beauty library, using the five
 * levels stored by setLevels and the byte array given to the constructor. Each process call builds
 * a new Beauty object, runs init, setParameter, process and release in that order, and logs the
 * elapsed time.
 */
package com.teltario.camera2.k.imagefilter.filter;

import com.teltario.camera2.capture.frame.FrameInfo;
import com.teltario.camera2.lib.Beauty;
import com.teltario.camera2.postprocess.chain.Filter;
import com.teltario.camera2.util2.AppLog;

public class BeautyFilter extends Filter {

    /**
     * Passed to Beauty.init on every call, while Beauty.process receives the frame's own bytes.
     */
    private byte[] imageData = null;
    private int smoothLevel = 0;
    private int brightLevel = 0;
    private int slenderLevel = 0;
    private int eyeLevel = 0;
    private int ruddyLevel = 0;

    public BeautyFilter(byte[] nv21) {
        imageData = nv21;
    }

    public void setLevels(int smooth, int bright, int slender, int eye, int ruddy) {
        this.smoothLevel = smooth;
        this.brightLevel = bright;
        this.slenderLevel = slender;
        this.eyeLevel = eye;
        this.ruddyLevel = ruddy;
    }

    @Override
    public void process(FrameInfo frame) {
        long startMs = System.currentTimeMillis();
        AppLog.logInfo("PostProcess", "[BeautyFilter] process+ ");

        applyBeauty(frame, smoothLevel, brightLevel, slenderLevel, eyeLevel, ruddyLevel);

        AppLog.logInfo("PostProcess", "[BeautyFilter] process- " + (System.currentTimeMillis() - startMs) + " ms");
    }

    /**
     * Takes the levels as arguments, so a caller can use other values than the stored ones;
     * process passes the fields.
     */
    public void applyBeauty(FrameInfo frame, int smooth, int bright, int slender, int eye, int ruddy){
        Beauty beauty = new Beauty();
        beauty.setCallback(new Beauty.BeautyCallback() {});

        // Sized with row stride and row count, not getWidth and getHeight.
        beauty.init(frame.getRowStride(), frame.getRowCount(),imageData);
        beauty.setParameter(smooth, bright, slender, eye, ruddy);
        beauty.process(frame.getImageBuffer().getBytes());
        // Released within the same call, so no Beauty instance outlives one frame.
        beauty.release();
    }
}
