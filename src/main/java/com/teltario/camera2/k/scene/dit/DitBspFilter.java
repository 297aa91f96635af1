/*
 * Base for filters that run a ditBSP library function over a batch of frames and collect the
 * result in one output frame. process(FrameInfo[], ditBSP) is the only working entry point: it
 * builds the output from the first frame through createOutput, then for each frame in order sends
 * the frame status id, capture info, input and output frame descriptors and the subclass's
 * applyParams, and calls runFunc with getFilterId. The same outputBuffer is the output descriptor
 * for every frame; setOutputFrame and processFrames always throw UnsupportedOperationException.
 */
package com.teltario.camera2.k.scene.dit;

import com.teltario.camera2.capture.frame.FrameInfo;
import com.teltario.camera2.capture4.CaptureParams;
import com.teltario.camera2.postprocess.chain.BatchFilter;
import com.teltario.camera2.dit.request.SceneInfo;
import com.teltario.camera2.util2.AppLog;
import com.teltario.camera2.util2.NumericConstants;

import dit.b;
import dit.c;
import dit.ditBSP;
import dit.e;

public abstract class DitBspFilter extends BatchFilter {
    /**
     * Null until process runs with at least one frame; each such run replaces it with a new buffer
     * from createOutput.
     */
    protected FrameInfo outputBuffer = null;

    public DitBspFilter()
    {
        super();
    }

    @Override
    public final FrameInfo getOutputFrame() {
        return this.outputBuffer;
    }

    @Override
    @Deprecated
    public final void setOutputFrame(FrameInfo outputBuffer){
        throw new UnsupportedOperationException();
    }

    // Apply specific filter params by derived class
    protected abstract void applyParams(ditBSP bsp);

    @Override
    @Deprecated
    public final void processFrames(FrameInfo[] frameList){
        throw new UnsupportedOperationException();
    }

    public void process(FrameInfo[] frameList, ditBSP bsp){
        // A null array throws here; an empty one only warns and leaves outputBuffer as it was,
        // which may be null.
        if (frameList.length <= 0) {
            AppLog.logWarning("PostProcess", "DITFilter, NO input frame!");
            return;
        }

        // Create output buffer
        createOutput(frameList[0]);

        AppLog.logInfo("PostProcess", "DITFilter, Begin to process " + getClass().getSimpleName());

        for (int i = 0; i < frameList.length; i++) {
            // InfoOfInputImage
            FrameInfo frame = frameList[i];
            FrameInfo.ExifData exif = frame.getExif();
            CaptureParams captureParams = frame.getRotationSource();
            // Buffer size divided by 100: 150 gives 1.5, which makes SCALE_CAPTURE true, while 100
            // gives exactly 1.0 and false because the test is strictly greater.
            float frameRotation = captureParams.getBufferSize() / 100f;
            SceneInfo sceneInfo = captureParams.getMetadata();

            // Set scale capture flag
            int SCALE_CAPTURE = (frameRotation > 1.f) ? c.TRUE.a() : c.FALSE.a();
            // A frame with no SceneInfo sends -1, the same value getSceneIdForAlg returns for
            // algorithms outside its list.
            int frameStatusId = (sceneInfo == null)? -1 : sceneInfo.getSceneIdForAlg();

            bsp.setIntParam(b.POSTPROCESS_FRAME_STATUS_ID.a(), frameStatusId);

            // Set lastCapture flag
            int lastCaptureState = (i == (frameList.length - 1)) ? c.TRUE.a() : c.FALSE.a();
            // A null ISO or GPS timestamp is sent as 0, otherwise the timestamp is divided as a
            // float by NumericConstants.nanosPerSecond; with a single frame, that frame also
            // carries the last-capture flag.
            bsp.setCaptureInfo(
                    (exif.getIso() == null) ? 0 : exif.getIso(),
                    (exif.getGpsTimestamp() == null) ? 0 : ((float)exif.getGpsTimestamp() / NumericConstants.nanosPerSecond),
                    frameRotation,
                    SCALE_CAPTURE,
                    lastCaptureState
            );

            // Prepare input frame
            bsp.setFrameInfo(e.CAPTURE_INPUT.a(),
                    frame.getWidth(),
                    frame.getHeight(),
                    frame.getRowStride(),
                    frame.getRowCount(),
                    frame.getImageBuffer().getBytes(),
                    null, null, null
            );

            // Prepare output frame
            bsp.setFrameInfo(e.CAPTURE_OUTPUT.a(),
                    this.outputBuffer.getWidth(),
                    this.outputBuffer.getHeight(),
                    this.outputBuffer.getRowStride(),
                    this.outputBuffer.getRowCount(),
                    this.outputBuffer.getImageBuffer().getBytes(),
                    null, null, null
            );

            // Runs after the frame descriptors and once per frame, so subclass parameters are sent
            // again before each runFunc call.
            applyParams(bsp);

            // Every call writes through the same output descriptor, so all frames of the batch
            // feed one buffer.
            bsp.runFunc(getFilterId(), 0);
        }

        AppLog.logInfo("PostProcess", "DITFilter, End of process " + getClass().getSimpleName());
    }

    /**
     * Function id handed to runFunc; each subclass returns one constant.
     */
    abstract protected int getFilterId();

    /**
     * Copy of the first input frame with its own width, height, row stride and row count;
     * DitSuperResolutionFilter overrides this to enlarge the buffer.
     */
    protected void createOutput(FrameInfo frame) {
        // Output buffer has the same size as the input
        outputBuffer = FrameInfo.copyFrame(frame,
                frame.getWidth(),
                frame.getHeight(),
                frame.getRowStride(),
                frame.getRowCount(),
                0
        );
    }
}
