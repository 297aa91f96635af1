/*
 * Batch filter that keeps a caller-set output frame and, given a list of input frames, logs the
 * frame count and the elapsed milliseconds.
 */
package com.teltario.camera2.k.imagefilter.filter;

import com.teltario.camera2.capture.frame.FrameInfo;
import com.teltario.camera2.postprocess.chain.BatchFilter;
import com.teltario.camera2.util2.AppLog;

public class SuperResolutionFilter extends BatchFilter {

    /**
     * Returned exactly as given to setOutputFrame; processFrames does not change it.
     */
    protected FrameInfo outputFrame;

    @Override
    public FrameInfo getOutputFrame(){
        return outputFrame;
    }

    @Override
    public void setOutputFrame(FrameInfo frame){
        this.outputFrame = frame;
    }

    @Override
    public void processFrames(FrameInfo[] frameList) {
        long startMs = System.currentTimeMillis();
        // frameList must be non-null because its length is read here.
        AppLog.logInfo("PostProcess", "[SuperResolutionFilter] process+ " + frameList.length + " frames");

        AppLog.logInfo("PostProcess", "[SuperResolutionFilter] process- " + (System.currentTimeMillis() - startMs) + " ms");
    }
}
