/*
 * Filter chain whose process ignores the frame, hands the whole chain to the image-filter service
 * singleton, and returns whether enqueue accepted it.
 */
package com.teltario.camera2.k.imagefilter;

import com.teltario.camera2.capture.frame.FrameInfo;
import com.teltario.camera2.postprocess.chain.FilterChain;

public class ImageChainFilter extends FilterChain {
    @Override
    public boolean process(FrameInfo frame) {
        return ImageFilterChainService.getInstance().enqueue(this);
    }
}
