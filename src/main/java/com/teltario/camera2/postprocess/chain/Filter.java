/*
 * A single processing step that works on one frame; chains run these steps in order.
 */
package com.teltario.camera2.postprocess.chain;

import com.teltario.camera2.capture.frame.FrameInfo;

public abstract class Filter {

    public abstract void process(FrameInfo frame);
}
