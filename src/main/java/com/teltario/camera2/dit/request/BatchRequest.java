/*
 * A filter chain whose single-frame and multi-frame entry points both hand the whole chain to the
 * shared service queue instead of running filters inline. A single frame is wrapped in a
 * one-element array before submission.
 */
package com.teltario.camera2.dit.request;

import com.teltario.camera2.capture.frame.FrameInfo;
import com.teltario.camera2.postprocess.chain.MultiFrameFilterChain;

public class BatchRequest extends MultiFrameFilterChain {

    @Override
    public boolean process(FrameInfo frame) {
        FrameInfo[] frames = new FrameInfo[]{ frame };
        return submitFrames(frames);
    }

    @Override
    public boolean submitFrames(FrameInfo[] frames) {
        return FilterChainService.getInstance().enqueue(this);
    }

    @Override
    public void setFrame(FrameInfo frame) {
        super.setFrames(new FrameInfo[]{ frame });
    }

    @Override
    @Deprecated
    public FrameInfo getFrame() {
        return super.getFrame();
    }

    @Override
    public FrameInfo[] getFrames() {
        return super.getFrames();
    }

}
