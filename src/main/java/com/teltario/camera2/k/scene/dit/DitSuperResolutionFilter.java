/*
 * Runs the ditBSP super-resolution function with no extra parameters, and replaces createOutput so
 * the output buffer is twice the first input frame in each dimension.
 */
package com.teltario.camera2.k.scene.dit;

import com.teltario.camera2.capture.frame.FrameInfo;
import com.teltario.camera2.util2.AppLog;

import dit.a;
import dit.ditBSP;

import java.util.Locale;

public class DitSuperResolutionFilter extends DitBspFilter {
    /**
     * Zero means not chosen yet; createOutput fills each of the four sizes once and keeps it, so a
     * later batch with a different input size still gets the sizes derived from the first batch.
     */
    private int outputWidth = 0;
    private int outputHeight = 0;
    private int alignWidth = 0;
    private int alignHeight = 0;

    /**
     * Constructor
     */
    public DitSuperResolutionFilter()
    {
        super();
    }

    @Override
    protected void applyParams(ditBSP bsp) {
        // dummy
    }

    @Override
    protected int getFilterId() {
        return a.DITBSP_F_SR.a();
    }

    @Override
    protected void createOutput(FrameInfo frame) {
        // Example: a 4000x3000 frame with row stride 4032 and row count 3008 gives an 8000x6000
        // output with an 8064x6016 aligned size.
        if (this.outputWidth <= 0) {
            this.outputWidth = frame.getWidth() * 2;
        }
        if (this.outputHeight <= 0) {
            this.outputHeight = frame.getHeight() * 2;
        }
        if (this.alignWidth <= 0) {
            this.alignWidth = frame.getRowStride() * 2;
        }
        if (this.alignHeight <= 0) {
            this.alignHeight = frame.getRowCount() * 2;
        }

        // Create output buffer
        outputBuffer = FrameInfo.copyFrame(frame,
                this.outputWidth,
                this.outputHeight,
                this.alignWidth,
                this.alignHeight,
                0
        );
        // Logs the sizes actually used, which after the first call may come from an earlier frame.
        AppLog.logDebug("PostProcess", String.format(Locale.US, "Create OutputBuffer For SR, Size: %d x %d AlignSize: %d x %d",
                this.outputWidth, this.outputHeight, this.alignWidth, this.alignHeight));
    }
}
