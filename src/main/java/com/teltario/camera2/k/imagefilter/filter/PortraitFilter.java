/*
 * Filter holding a level set by setLevel, whose process writes one debug log line and leaves the
 * frame as it is.
 */
package com.teltario.camera2.k.imagefilter.filter;

import com.teltario.camera2.capture.frame.FrameInfo;
import com.teltario.camera2.postprocess.chain.Filter;
import com.teltario.camera2.util2.AppLog;

public class PortraitFilter extends Filter {

    private int level = 0;

    public void setLevel(int level) {
        this.level = level;
    }

    @Override
    public void process(FrameInfo frame){
        AppLog.logDebug("PostProcess", "process PortraitFilter");

        // does nothing besides logging
    }
}
