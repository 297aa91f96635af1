/*
 * Batch filter that keeps a caller-set output frame and, given a list of input frames, logs the
 * frame count and the elapsed milliseconds.
 */
package com.teltario.camera2.k.imagefilter.filter;

import com.teltario.camera2.capture.frame.FrameInfo;
import com.teltario.camera2.postprocess.chain.BatchFilter;
import com.teltario.camera2.util2.AppLog;

public class HdrFilter extends BatchFilter {

    protected FrameInfo frame;

    @Override
    public FrameInfo getOutputFrame(){
        return frame;
    }

    @Override
    public void setOutputFrame(FrameInfo frame){
        this.frame = frame;
    }

    @Override
    public void processFrames(FrameInfo[] frameList) {
        long startMs = System.currentTimeMillis();
        // frameList must be non-null because its length is read for this log.
        AppLog.logInfo("PostProcess", "[HDRFilter] process+ " + frameList.length + " frames");

        AppLog.logInfo("PostProcess", "[HDRFilter] process- " + (System.currentTimeMillis() - startMs) + " ms");
    }
}
