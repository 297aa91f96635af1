/*
 * Retainer specialised to FrameInfo, so a frame can be shared with reference counting.
 */
package com.teltario.camera2.capture.frame;

public class FrameInfoRetainer extends Retainer<FrameInfo> {
    public FrameInfoRetainer(FrameInfo target) {
        super(target);
    }
}
