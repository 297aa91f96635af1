/*
 * Turns capture requests into PostProcessManager pipelines and runs them. Each add method builds a
 * fresh manager and configures its filters, either from PostProcessParams or from a fixed set. It
 * then wraps the manager with its input in a task, queues the task and at once drains that queue
 * on the calling thread. Single-frame tasks call processFrame directly; multi-frame tasks only
 * post their chain to the multi-frame worker, so their filters run later.
 */
package com.teltario.camera2.postprocess;

import android.content.Context;

import com.teltario.camera2.capture.frame.FrameInfo;
import com.teltario.camera2.util2.AppLog;

import java.util.Vector;

public class PostProcessScheduler {

    Vector<FrameTask> frameTasks = new Vector<>();
    Vector<MultiFrameTask> multiFrameTasks = new Vector<>();

    private static PostProcessScheduler instance;

    private PostProcessScheduler() {}

    /**
     * Created on the first call and returned on every later call.
     */
    public static PostProcessScheduler getInstance() {
        if (instance == null) {
            instance = new PostProcessScheduler();
        }
        return instance;
    }

    class FrameTask {
        FrameInfo frame;
        PostProcessManager manager;

        FrameTask(FrameInfo frame, PostProcessManager manager) {
            this.frame = frame;
            this.manager = manager;
        }

        public void run() {
            this.manager.processFrame(this.frame);
        }
    }

    class MultiFrameTask {
        FrameInfo[] frames;
        PostProcessManager manager;

        MultiFrameTask(FrameInfo[] frames, PostProcessManager manager) {
            this.frames = frames;
            this.manager = manager;
        }

        public void run() {
            this.manager.processFrames(this.frames);
        }
    }

    /**
     * Maps option flags to add calls, and the order matters because each stage keeps filters in
     * the order they were added. Flag names and method names differ, so follow the mapping here:
     * for example, blurEnabled calls addSkin and vignetteEnabled calls addBaseFilter.
     */
    private void applyParams(PostProcessManager manager, Context context, PostProcessParams params) {
        if (params.getBlurEnabled()) {
            manager.addSkin();
        }

        if (params.getToneEnabled()) {
            manager.addHueShift();
        }

        if (params.getLightEnabled()) {
            manager.addLight();
        }

        if (params.getSharpenEnabled()) {
            manager.addContrast();
        }

        if (params.getGrainEnabled()) {
            manager.addBlur();
        }

        // A positive style level goes to exactly one place. With toneEnabled it becomes a
        // smoothing strength, the int widening to float; otherwise it becomes a portrait level in
        // the style stage. Example: level 3 with tone off gives addStyleLevel(3), and a level of 0
        // or below adds nothing.
        if (params.getStyleLevel() > 0) {
            if (params.getToneEnabled()) {
                manager.addSmoothing(params.getStyleLevel());
            } else {
                manager.addStyleLevel(params.getStyleLevel());
            }
        }

        // Beautify and style effect exclude each other, and beautify wins when both are set; both
        // receive warmth, saturation, contrast, brightness and intensity as param1 to param5.
        if (params.getBeautifyEnabled()) {
            manager.addBeautify(params.getWarmth(), params.getSaturation(), params.getContrast(),
                    params.getBrightness(), params.getIntensity(), params.getMirrored());
        } else if (params.getStyleEffectEnabled()) {
            manager.addStyleEffect(context, params.getWarmth(), params.getSaturation(), params.getContrast(),
                    params.getBrightness(), params.getIntensity());
        }

        if (params.getVignetteEnabled()) {
            manager.addBaseFilter();
        }

        if (params.getStyleEnabled()) {
            manager.addVignette();
        }

        if (params.getSmoothEnabled()) {
            manager.addGrain();
        }

        if (params.getBasicEnabled()) {
            manager.addTextOverlay(params.getStyleName());
        }
    }

    public void addPostProcessTask(Context context, PostProcessParams params, FrameInfo frame){
        AppLog.logInfo("PostProcess", "[PostProcessManager] addPostProcessTask");
        PostProcessManager manager = new PostProcessManager();

        applyParams(manager, context, params);

        FrameTask frameTask = new FrameTask(frame, manager);
        this.frameTasks.add(frameTask);
        this.flushFrameTasks();
    }

    public void addMultiFramePostProcessTask(Context context, PostProcessParams params, FrameInfo[] capturedFrames){
        AppLog.logInfo("PostProcess", "[PostProcessManager] addMultiFramePostProcessTask");
        PostProcessManager manager = new PostProcessManager();

        applyParams(manager, context, params);

        MultiFrameTask frameTask = new MultiFrameTask(capturedFrames, manager);
        this.multiFrameTasks.add(frameTask);
        this.flushMultiFrameTasks();
    }

    /**
     * A save-only pipeline: the basic stage is empty, so processFrame sends the frame through the
     * empty style stage to the save filter.
     */
    public void addSingleFrameTask(FrameInfo frame) {
        PostProcessManager manager = new PostProcessManager();
        manager.addOutput();

        FrameTask frameTask = new FrameTask(frame, manager);
        this.frameTasks.add(frameTask);
        this.flushFrameTasks();
    }

    /**
     * The multi-frame chain holds SuperResolutionFilter, and its output frame passes through the
     * empty style stage to a save filter.
     */
    public void addSuperResolutionTask(FrameInfo[] frames) {
        AppLog.logInfo("PostProcess", "[PostProcessManager] addSuperResolutionPostProcessTask");
        PostProcessManager manager = new PostProcessManager();

        manager.addDetail();
        manager.addOutput();

        MultiFrameTask frameTask = new MultiFrameTask(frames, manager);
        this.multiFrameTasks.add(frameTask);
        this.flushMultiFrameTasks();
    }

    /**
     * Runs queued tasks oldest first on the caller's thread until the queue is empty. A task that
     * throws stops the loop and leaves the later tasks queued until the next flush.
     */
    public void flushFrameTasks() {
        while (this.frameTasks.size() != 0) {
            this.frameTasks.remove(0).run();
        }
    }

    /**
     * Unlike addSuperResolutionTask, the filter goes into the basic stage and the multi-frame
     * chain stays empty.
     */
    public void addDenoiseTask(FrameInfo[] frames) {
        AppLog.logInfo("PostProcess", "[PostProcessManager] addSuperResolutionPostProcessTask");
        PostProcessManager manager = new PostProcessManager();

        manager.addTone();
        manager.addOutput();

        MultiFrameTask frameTask = new MultiFrameTask(frames, manager);
        this.multiFrameTasks.add(frameTask);
        this.flushMultiFrameTasks();
    }

    public void flushMultiFrameTasks() {
        while (this.multiFrameTasks.size() != 0) {
            this.multiFrameTasks.remove(0).run();
        }
    }
}
