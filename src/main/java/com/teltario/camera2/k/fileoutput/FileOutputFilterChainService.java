/*
 * Lazily creates one FileOutputFilterChainService and starts its worker on creation, then logs
 * from the onWorkerStarted hook.
 */
package com.teltario.camera2.k.fileoutput;

import com.teltario.camera2.postprocess.chain.FilterChainService;
import com.teltario.camera2.util2.AppLog;

public class FileOutputFilterChainService extends FilterChainService {
    private static FileOutputFilterChainService instance = null;

    /**
     * The first call builds the instance and starts its worker before returning it; every later
     * call returns that same instance.
     */
    public static FileOutputFilterChainService getInstance() {
        if(instance == null) {
            instance = new FileOutputFilterChainService();
            instance.startWorker();
        }

        return instance;
    }

    @Override
    protected void onWorkerStarted() {
        AppLog.logInfo("PostProcess", "[FileOutputFilterChainService] InitLib FileOutputFilterChainService success.");
    }
}
