/*
 * Configures and initializes the native library with an iso and a maximum image size, then signals
 * completion through its callback. The service queues one whenever capture parameters change, and
 * a newer one replaces any still waiting.
 */
package com.teltario.camera2.dit.request;

import com.teltario.camera2.capture.frame.FrameInfo;
import com.teltario.camera2.capturemode.CameraModes.CaptureMode;
import com.teltario.camera2.feature.FlashFeature;
import com.teltario.camera2.feature.HdrFeature.HdrMode;
import com.teltario.camera2.util2.AppLog;

import dit.b;
import dit.ditBSP;
import dit.f;

public class LibraryInitRequest extends FilterRequest {

    public static class Builder extends FilterRequest.Builder {

        protected int iso = 0;
        protected int maxImageSize = 0;

        public Builder setIso(int iso) {
            this.iso = iso;
            return this;
        }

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

        @Override
        public Builder setCallback(Callback callback) {
            return (Builder) super.setCallback(callback);
        }

        public Builder setMaxImageSize(int maxImageSize) {
            this.maxImageSize = maxImageSize;
            return this;
        }

        /**
         * Only iso, max image size and the callback reach the request; the inherited image, flash
         * and scene setters have no effect on it.
         */
        public LibraryInitRequest build() {
            LibraryInitRequest request = new LibraryInitRequest(iso, maxImageSize);
            request.setCallback(callback);
            return request;
        }
    }

    protected int iso = 0;
    protected int maxImageSize = 0;
    /**
     * Resolved from the library's format enum and used for all three format slots below.
     */
    private final int nv21Format = f.DIT_FORMAT_NV21.a();

    protected LibraryInitRequest(int iso, int maxImageSize) {
        this.iso = iso;
        this.maxImageSize = maxImageSize;
    }

    @Override
    public void process(ditBSP dit) {
        AppLog.logVerbose("DITLibInitialRequest", "Begin to init DIT Library");
        // The iso is the only caller value in the initial parameters; the other arguments are
        // fixed.
        dit.setInitialParam(0x5a, iso,
                0, 0, 0,
                "/system/lib", 0,
                nv21Format, nv21Format, nv21Format);
        // The same maxImageSize bounds both width and height.
        dit.setIntParam(b.INITIAL_MAXIMGSIZE_W.a(), maxImageSize);
        dit.setIntParam(b.INITIAL_MAXIMGSIZE_H.a(), maxImageSize);
        dit.initial(0);
        AppLog.logVerbose("DITLibInitialRequest", "End of init DIT Library");

        // Reached only after initial returns; the service's callback then moves its status from
        // WAITING_INITIALING to IDLE.
        if (callback != null) {
            callback.onProcessDone(this);
        }
    }

    @Override
    public int getType() {
        return FilterRequest.LIB_INIT;
    }
}
