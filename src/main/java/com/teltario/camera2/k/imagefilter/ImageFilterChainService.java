/*
 * Lazily creates one ImageFilterChainService and starts its worker on creation, then logs from the
 * onWorkerStarted hook.
 */
package com.teltario.camera2.k.imagefilter;

import com.teltario.camera2.postprocess.chain.FilterChainService;
import com.teltario.camera2.util2.AppLog;

public class ImageFilterChainService extends FilterChainService {
    private static ImageFilterChainService instance;

    /**
     * The first call builds and starts the instance; later calls return the same one.
     */
    public static ImageFilterChainService getInstance() {
        if (instance == null) {
            instance = new ImageFilterChainService();
            instance.startWorker();
        }
        return instance;
    }

    @Override
    protected void onWorkerStarted() {
        AppLog.logInfo("PostProcess", "[ImageFilterChainService] InitLib ImageService success.");
    }
}
