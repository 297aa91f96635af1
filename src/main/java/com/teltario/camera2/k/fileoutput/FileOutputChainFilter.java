/*
 * Filter chain whose process ignores the frame, hands the whole chain to the file-output service
 * singleton, and returns whether enqueue accepted it.
 */
package com.teltario.camera2.k.fileoutput;

import com.teltario.camera2.capture.frame.FrameInfo;
import com.teltario.camera2.postprocess.chain.FilterChain;

public class FileOutputChainFilter extends FilterChain {

    @Override
    public boolean process(FrameInfo frame) {
        return FileOutputFilterChainService.getInstance().enqueue(this);
    }
}
