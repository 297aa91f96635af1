/*
 * Abstract base for file-output filters whose default process only writes a debug log line;
 * SaveFileFilter overrides it.
 */
package com.teltario.camera2.k.fileoutput.filter;

import com.teltario.camera2.capture.frame.FrameInfo;
import com.teltario.camera2.postprocess.chain.Filter;
import com.teltario.camera2.util2.AppLog;

public abstract class FileOutputFilter extends Filter {
    @Override
    public void process(FrameInfo frame) {
        AppLog.logDebug("PostProcess", "process FileOutputFilter");
    }
}
