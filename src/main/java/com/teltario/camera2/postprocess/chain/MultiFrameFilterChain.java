/*
 * A chain stage that takes a whole array of frames: submitFrames stores the array and posts this
 * chain to the multi-frame service worker, while process ignores single frames and returns false.
 */
package com.teltario.camera2.postprocess.chain;

import com.teltario.camera2.capture.frame.FrameInfo;

public class MultiFrameFilterChain extends FilterChain {

    private FrameInfo[] frames;

    @Override
    public boolean process(FrameInfo frame) {
        return false;
    }

    public boolean submitFrames(FrameInfo[] frames) {
        this.frames = frames;
        return MultiFrameChainService.getInstance().submitChain(this);
    }

    public void setFrames(FrameInfo[] frames) {
        this.frames = frames;
    }

    public FrameInfo[] getFrames() {
        return this.frames;
    }
}
