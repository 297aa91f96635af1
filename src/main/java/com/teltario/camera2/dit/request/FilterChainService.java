/*
 * Runs filter requests on one background worker thread that owns the native library handle.
 * Callers enqueue library-init, scene-detect and chain-processing requests into a blocking deque.
 * The worker creates the handle, then takes requests one by one and calls process and then release
 * on each. An atomic status moves between WAITING_INITIALING, IDLE, BUSY, SHUTTING_DOWN and
 * TERMINATED and decides which captures are accepted; every transition is reported to an optional
 * listener. Parameter changes queue a new init request, and scene-detect results are kept as the
 * last scene.
 */
package com.teltario.camera2.dit.request;

import com.teltario.camera2.capture.frame.FrameInfo;
import com.teltario.camera2.capturemode.CameraModes.CaptureMode;
import com.teltario.camera2.postprocess.chain.FilterChain;
import com.teltario.camera2.feature.FlashFeature.FlashMode;
import com.teltario.camera2.feature.HdrFeature.HdrMode;
import com.teltario.camera2.util2.AppLog;

import dit.ditBSP;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicReference;

public class FilterChainService extends com.teltario.camera2.postprocess.chain.FilterChainService {

    /**
     * Created and started on the first getInstance call.
     */
    private static FilterChainService instance;

    public enum Status {
        WAITING_INITIALING,
        IDLE,
        BUSY,
        SHUTTING_DOWN,
        TERMINATED
    }

    private ditBSP dspLib = null;
    private int iso = -1;
    private int exposure = 0;
    private long lastRequestTime = 0;
    /**
     * Created in startWorker before the thread starts; callers offer into it and the worker is its
     * only taker.
     */
    private LinkedBlockingDeque<FilterRequest> requestQueue = null;
    private StatusListener statusListener = null;
    /**
     * Atomic because callers and the worker both move it; compareAndSet lets each side change it
     * only from the state it expects.
     */
    private AtomicReference<Status> status = new AtomicReference<>(Status.WAITING_INITIALING);
    /**
     * Written by the scene-detect callback on the worker thread and read through getLastScene.
     */
    private SceneInfo lastScene = null;

    /**
     * Used when a new scene-detect request is accepted: every queued scene-detect request is
     * released and removed, so at most one waits at a time.
     */
    private static boolean releaseThrottledRequest(FilterRequest request) {
        if (request.getType() == FilterRequest.SCENE_DETECT) {
            request.release();
            return true;
        }
        return false;
    }

    /**
     * Purges queued init and scene-detect requests during shutdown; chain requests stay queued so
     * their frames still reach the next chain.
     */
    private static boolean releaseStaleRequest(FilterRequest request) {
        if (request.getType() == FilterRequest.LIB_INIT || request.getType() == FilterRequest.SCENE_DETECT) {
            request.release();
            return true;
        }
        return false;
    }

    /**
     * Both callbacks run on the worker thread, from inside a request's process method.
     */
    private FilterRequest.Callback sceneDetectCallback = request -> onSceneDetected(request);
    private FilterRequest.Callback initDoneCallback = request -> onInitDone(request);

    /**
     * Only a completion that finds WAITING_INITIALING moves the service to IDLE; if the status has
     * since changed, for example to SHUTTING_DOWN, the completion is ignored.
     */
    private void onInitDone(FilterRequest request) {
        if (status.compareAndSet(Status.WAITING_INITIALING, Status.IDLE)) {
            notifyStatusChange();
            AppLog.logInfo("DITFilterChainService", "[DITFilterChainService] InitLib DITFilterChainService success.");
        }
    }

    public static FilterChainService getInstance() {
        if (instance == null) {
            instance = new FilterChainService();
            instance.startWorker();
        }

        return instance;
    }

    /**
     * Reads results from the handle right after the detection run, logs only when the scene
     * differs from the previous one, and always stores the new result.
     */
    private void onSceneDetected(FilterRequest request) {
        SceneInfo scene = ((SceneDetectRequest) request).readSceneResult(dspLib);
        if (!scene.matches(lastScene)) {
            AppLog.logDebug("DITFilterChainService", "Scene Detect:" + scene.toString());

        }
        lastScene = scene;
    }

    private static boolean isInitRequest(FilterRequest request) {
        if (request.getType() == FilterRequest.LIB_INIT) {
            return true;
        }
        return false;
    }

    /**
     * Creates the handle only if ditBSP.a() returns true and none exists yet. A TERMINATED status
     * returns to WAITING_INITIALING, while the initial WAITING_INITIALING is left as is. Leaving
     * dspLib null makes the worker terminate the service.
     */
    private void initLibrary() {
        if (ditBSP.a() && dspLib == null) {
            dspLib = new ditBSP();
            if (status.compareAndSet(Status.TERMINATED, Status.WAITING_INITIALING)) {
                notifyStatusChange();
            }
        }
    }

    private void runWorkerLoop() {
        while (true) {
            // While shutting down, init and scene-detect requests are purged before each take.
            if (status.get() == Status.SHUTTING_DOWN) {
                requestQueue.removeIf(FilterChainService::releaseStaleRequest);
            }

            // stall until get request
            try {
                // Blocks until a request is available.
                FilterRequest request = requestQueue.take();
                // Only IDLE becomes BUSY; in WAITING_INITIALING the init request runs without a
                // status change until its callback sets IDLE.
                if (status.compareAndSet(Status.IDLE, Status.BUSY)) {
                    notifyStatusChange();
                }

                request.process(dspLib);
                // release follows process so the request's input frame stays open while the
                // library reads it.
                request.release();

            } catch (InterruptedException e) {
                AppLog.logDebug("DITFilterChainService", "Take request interrupt");
            }

            // check if we can continue
            if (requestQueue.isEmpty()) {
                if (status.compareAndSet(Status.BUSY, Status.IDLE)) {
                    notifyStatusChange();
                }
                if (status.get() == Status.SHUTTING_DOWN) {
                    break;
                }
                if (workerThread.isInterrupted()) {
                    break;
                }
            }
        }
    }

    /**
     * Thread body: create the handle, run the loop, then release leftover requests and the handle.
     */
    private Thread workerThread = new Thread(toString()) {
        @Override
        public void run() {
            super.run();

            initLibrary();
            if (dspLib == null) {
                // dspLib is not created, terminate whole service
                if (status.compareAndSet(Status.WAITING_INITIALING, Status.TERMINATED)) {
                    notifyStatusChange();
                }
            } else {
                // stall until the worker loop ends
                runWorkerLoop();
            }

            // clear all stale requests
            for (FilterRequest request : requestQueue) {
                request.release();
                request.releaseSecondImage();
            }
            requestQueue.clear();

            if (dspLib != null) {
                dspLib.release();
            }
            dspLib = null;

            // Only a shutdown ends in TERMINATED here; a failed handle creation already set
            // TERMINATED above.
            if (status.compareAndSet(Status.SHUTTING_DOWN, Status.TERMINATED)) {
                notifyStatusChange();
            }
        }
    };

    /**
     * Runs on whichever thread changed the status, so listeners may be called on the worker or on
     * a caller thread.
     */
    private void notifyStatusChange() {
        if (statusListener == null) return;
        statusListener.onStatusChange(getStatus());
    }

    @Override
    protected void startWorker() {
        // The queue must exist before the thread starts, since the worker reads it immediately.
        requestQueue = new LinkedBlockingDeque<>();
        workerThread.start();
    }

    /**
     * Queues a re-init when iso changes or the maximum exposure grows; a smaller exposure keeps
     * the old value. Example: exposure 0, then 33000 triggers an init with 33000; a later 20000
     * with the same iso does nothing. Calls during shutdown or after termination are ignored.
     */
    public void onParamsChanged(int iso, int maxExposureTimeMicrosecond) {

        Status current = status.get();
        if ((current == Status.SHUTTING_DOWN) || (current == Status.TERMINATED)) {
            return;
        }

        boolean doInit = false;
        if (this.iso != iso) {
            this.iso = iso;
            doInit = true;
        }

        if (maxExposureTimeMicrosecond > this.exposure) {
            this.exposure = maxExposureTimeMicrosecond;
            doInit = true;
        }

        if (doInit) {
            // Set unconditionally so that captures are dropped until the new init request
            // completes; set before it is queued, so that its completion comes after.
            if (current != Status.WAITING_INITIALING) {
                status.set(Status.WAITING_INITIALING);
                notifyStatusChange();
            }

            // The stored exposure is passed as the request's max image size; enqueue drops any
            // init still queued, so only the newest parameters apply.
            enqueue(new LibraryInitRequest.Builder()
                    .setIso(this.iso)
                    .setMaxImageSize(exposure)
                    .setCallback(initDoneCallback)
                    .build());
        }
    }

    /**
     * The caller hands ownership of frame to this method: it is closed at once unless the service
     * is IDLE or BUSY, and otherwise closed by the request's release.
     */
    public void submitCapture(CaptureMode captureMode,
                              FlashMode flashMode,
                              FrameInfo frame,
                              HdrMode hdrMode) {

        Status current = status.get();
        if ((current == Status.TERMINATED)
                || (current == Status.WAITING_INITIALING)
                || (current == Status.SHUTTING_DOWN)) {
            if (frame != null) {
                frame.close();
            }
            return;
        }

        SceneDetectRequest detectRequest = (SceneDetectRequest) new SceneDetectRequest.Builder()
                .setImage(frame)
                .setSceneMode(captureMode, hdrMode)
                .setFlashMode(flashMode)
                .setCallback(sceneDetectCallback)
                .build();

        enqueue(detectRequest);
    }

    public void setStatusListener(StatusListener l) {
        statusListener = l;
    }

    public void enqueue(FilterRequest request) {
        // remove stale request
        if (request.getType() == FilterRequest.LIB_INIT) {
            requestQueue.removeIf(FilterChainService::isInitRequest);

        } else if (request.getType() == FilterRequest.SCENE_DETECT) {
            // throttle
            long now = System.currentTimeMillis();
            // Scene-detect requests arriving less than one second after the last accepted one are
            // released without queuing. Example: one accepted at 5000 ms, one at 5600 is dropped,
            // one at 6000 is accepted. Dropped requests do not move lastRequestTime.
            if (now - lastRequestTime < 1000L) {
                request.release();
                return;
            }
            lastRequestTime = now;
            requestQueue.removeIf(FilterChainService::releaseThrottledRequest);
        }

        AppLog.logVerbose("DITFilterChainService", "Accept Request Type:" + request.getType());
        requestQueue.offer(request);
    }

    @Override
    @Deprecated
    protected void onWorkerStarted() {}

    @Override
    @Deprecated
    protected boolean runChain(FilterChain chain) {
        return false;
    }

    /**
     * Called from BatchRequest.submitFrames; the cast requires every chain passed here to be a
     * BatchRequest.
     */
    @Override
    public boolean enqueue(FilterChain chain) {
        BatchRequest batchRequest = (BatchRequest) chain;
        // Batches with filters are queued even before init finishes. With no filters or a
        // terminated service the worker is bypassed: the first frame goes straight to the next
        // chain on the calling thread and the rest are closed.
        if (batchRequest.getFilterCount() > 0 && getStatus() != Status.TERMINATED) {
            enqueue(new ChainProcessRequest.Builder()
                    .setBatch(batchRequest)
                    .build());
        } else {
            FilterChain nextChain = batchRequest.getNextChain();
            FrameInfo[] frames = batchRequest.getFrames();
            for (int i = 0; i < frames.length ; i++) {
                if (i == 0) {
                    nextChain.process(frames[i]);
                } else {
                    frames[i].close();
                }
            }
        }

        return true;
    }

    public Status getStatus() {
        return status.get();
    }

    public SceneInfo getLastScene() {
        return lastScene;
    }

    public interface StatusListener {
        void onStatusChange(Status status);
    }

}
