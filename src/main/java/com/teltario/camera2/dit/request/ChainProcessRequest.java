/*
 * Wraps a queued batch chain as a worker request. On the worker thread it runs each filter of the
 * batch in turn against the library handle, feeding each filter's output frame to the next filter.
 * It then passes the final frame to the batch's next chain and reports completion. secondImage
 * holds the current output, and release closes the batch's input frames except that output.
 */
package com.teltario.camera2.dit.request;

import com.teltario.camera2.capture.frame.FrameInfo;
import com.teltario.camera2.capturemode.CameraModes.CaptureMode;
import com.teltario.camera2.postprocess.chain.FilterChain;
import com.teltario.camera2.k.scene.dit.DitBspFilter;
import com.teltario.camera2.feature.FlashFeature;
import com.teltario.camera2.feature.HdrFeature.HdrMode;

import dit.ditBSP;

public class ChainProcessRequest extends FilterRequest{

    public static class Builder extends FilterRequest.Builder {

        BatchRequest batch = null;

        @Override
        @Deprecated
        public Builder setImage(FrameInfo image) {
            return (Builder) super.setImage(image);
        }

        @Override
        @Deprecated
        public Builder setFlashMode(FlashFeature.FlashMode flashMode) {
            return (Builder) super.setFlashMode(flashMode);
        }

        @Override
        @Deprecated
        public Builder setSceneMode(CaptureMode captureMode, HdrMode hdrMode) {
            return (Builder) super.setSceneMode(captureMode, hdrMode);
        }

        public Builder setBatch(BatchRequest batch) {
            this.batch = batch;
            return this;
        }

        @Override
        public Builder setCallback(Callback callback) {
            return (Builder) super.setCallback(callback);
        }

        public FilterRequest build() {
            // Only the batch and the callback reach the request; image, flash and scene values
            // stored by the deprecated setters are ignored.
            ChainProcessRequest request = new ChainProcessRequest(batch);
            request.setCallback(callback);
            return request;
        }
    }

    BatchRequest batch = null;

    public ChainProcessRequest(BatchRequest batch) {
        super();
        this.batch = batch;
    }

    @Override
    public void release() {
        super.release();
        if (batch != null) {
            // Closes each original batch frame unless it is the frame held as secondImage; with no
            // filters secondImage is the first input, which has been handed to the next chain.
            for (FrameInfo frame : batch.getFrames()) {
                if (frame != secondImage) {
                    frame.close();
                }
            }
        }
    }

    @Override
    public void process(ditBSP dit) {
        FrameInfo[] images = batch.getFrames();
        if (batch.getFilterCount() > 0) {
            for (int i = 0 ; i < batch.getFilterCount() ; i++) {
                DitBspFilter filter = (DitBspFilter) batch.getFilter(i);
                filter.process(images, dit);
                secondImage = filter.getOutputFrame();

                // Between filters the current inputs are closed and the output becomes the sole
                // input of the next filter; the last filter's inputs stay open here. Example with
                // 3 filters: the original frames are closed after filter 0, filter 0's output is
                // closed after filter 1, and filter 2 reads filter 1's output.
                if (i < batch.getFilterCount() - 1) {
                    for (FrameInfo image : images) {
                        image.close();
                    }

                    images = new FrameInfo[]{ secondImage };
                }
            }
            // With more than one filter, images now holds only the previous filter's output, so it
            // is closed here; with exactly one filter images are still the batch's originals,
            // which release handles.
            if (batch.getFilterCount() > 1) {
                for (FrameInfo image : images) {
                    image.close();
                }
            }

        } else {
            // Without filters the first input frame is passed through unchanged; with an empty
            // frame array secondImage keeps its prior value.
            if (images.length > 0) {
                secondImage = images[0];
            }
        }

        // The final frame is handed to the next chain on the worker thread, and the callback runs
        // only after that chain has processed it.
        FilterChain nextChain = batch.getNextChain();
        nextChain.setFrame(secondImage);
        nextChain.process(secondImage);

        if (callback != null) {
            callback.onProcessDone(this);
        }
    }

    @Override
    public int getType() {
        return FilterRequest.FILTERCHAIN_CHAIN;
    }
}
