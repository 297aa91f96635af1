package com.teltario.camera2.postprocess.chain;

import com.teltario.camera2.capture.frame.FrameInfo;

/**
 * A step over several frames. The service calls processFrames, then reads getOutputFrame; a null
 * result means no single output.
 */
public abstract class BatchFilter extends Filter {

    public abstract void processFrames(FrameInfo[] frames);

    public abstract FrameInfo getOutputFrame();

    public abstract void setOutputFrame(FrameInfo frame);

    /**
     * A single frame is processed as a batch of one.
     */
    @Override
    public void process(FrameInfo frame) {
        processFrames(new FrameInfo[]{ frame });
    }
}
