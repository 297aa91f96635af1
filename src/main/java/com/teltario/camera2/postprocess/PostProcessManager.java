/*
 * Assembles a post-processing pipeline from four filter chains and starts it for one frame or for
 * a batch of frames. Each add method appends a filter to one stage: the multi-frame chain, the
 * basic stage, the style stage or the output stage. processFrame and processFrames link the stages
 * with setNextChain, skip the basic stage when it holds no filters, and hand the input to the
 * first stage. On the batch path the work is posted to the multi-frame worker thread.
 */
package com.teltario.camera2.postprocess;

import android.content.Context;

import com.teltario.camera2.capture.frame.FrameInfo;
import com.teltario.camera2.postprocess.chain.MultiFrameFilterChain;
import com.teltario.camera2.k.imagefilter.ImageChainFilter;
import com.teltario.camera2.k.imagefilter.filter.BeautyFilter;
import com.teltario.camera2.k.imagefilter.filter.HdrFilter;
import com.teltario.camera2.k.imagefilter.filter.ZenfoneWaterMarkFilter;
import com.teltario.camera2.k.imagefilter.filter.MirrorFilter;
import com.teltario.camera2.k.imagefilter.filter.PortraitFilter;
import com.teltario.camera2.k.imagefilter.filter.SuperResolutionFilter;
import com.teltario.camera2.k.imagefilter.filter.TimeStampWaterMarkFilter;
import com.teltario.camera2.k.fileoutput.FileOutputChainFilter;
import com.teltario.camera2.k.fileoutput.filter.SaveFileFilter;
import com.teltario.camera2.dit.request.BatchRequest;
import com.teltario.camera2.k.scene.dit.Dit3dnrFilter;
import com.teltario.camera2.k.scene.dit.DitAtCapFilter;
import com.teltario.camera2.k.scene.dit.DitBeautyFilter;
import com.teltario.camera2.k.scene.dit.DitHdrFilter;
import com.teltario.camera2.k.scene.dit.DitLlhdrFilter;
import com.teltario.camera2.k.scene.dit.DitPicselfieFilter;
import com.teltario.camera2.k.scene.dit.DitSuperResolutionFilter;
import com.teltario.camera2.util2.FileUtils;
import com.teltario.selfiemaster.R;

public class PostProcessManager {

    /**
     * Each stage lives as long as the manager, and filters within a stage keep the order in which
     * the add calls were made.
     */
    private BatchRequest basicStage = new BatchRequest();
    private ImageChainFilter styleStage = new ImageChainFilter();
    private FileOutputChainFilter outputStage = new FileOutputChainFilter();
    private MultiFrameFilterChain multiFrameChain = new MultiFrameFilterChain();

    public PostProcessManager() {}

    public void addBaseFilter() {
        styleStage.addFilter(new MirrorFilter());
    }

    public void addSmoothing(float blurStrength) {
        DitPicselfieFilter filter = new DitPicselfieFilter();
        filter.setBlurStrength(blurStrength);
        this.basicStage.addFilter(filter);
    }

    public void addStyleLevel(int intensity) {
        PortraitFilter filter = new PortraitFilter();
        filter.setLevel(intensity);
        this.styleStage.addFilter(filter);
    }

    /**
     * The five ints and the flag go to setParams in the order given; the scheduler passes warmth,
     * saturation, contrast, brightness and intensity, in that order.
     */
    public void addBeautify(int param1, int param2, int param3, int param4, int param5, boolean mirrored) {
        DitBeautyFilter ditBeautyFilter = new DitBeautyFilter();
        ditBeautyFilter.setParams(param1, param2, param3, param4, param5, mirrored);
        this.basicStage.addFilter(ditBeautyFilter);
    }

    public void addStyleEffect(Context context, int param1, int param2, int param3, int param4, int param5) {
        // The style data is read from a raw resource on every call, so a valid Context is needed
        // each time.
        byte[] styleData = FileUtils.readRawResourceBytes(context, R.raw.arcsoft_beautyshot_style);
        BeautyFilter beautyFilter = new BeautyFilter(styleData);
        beautyFilter.setLevels(param1, param2, param3, param4, param5);
        this.styleStage.addFilter(beautyFilter);
    }

    /**
     * Example: with two filters in basicStage, the frame goes to basicStage, then styleStage, then
     * outputStage; with none, styleStage receives it first. setFrame comes before process because
     * the chain runners read the frame back with getFrame.
     */
    public void processFrame(FrameInfo frame) {
        if (this.basicStage.getFilterCount() > 0) {
            this.basicStage.setFrame(frame);
            this.basicStage.setNextChain(this.styleStage);
            this.styleStage.setNextChain(this.outputStage);
            this.basicStage.process(frame);
        } else {
            this.styleStage.setFrame(frame);
            this.styleStage.setNextChain(this.outputStage);
            this.styleStage.process(frame);
        }
    }

    /**
     * Links the stages as processFrame does, but with multiFrameChain in front. Later stages never
     * see the array, only the single frame that the multi-frame filter outputs. submitFrames posts
     * the chain to a worker thread, so this method returns before any filter runs.
     */
    public void processFrames(FrameInfo[] frames) {
        this.multiFrameChain.setFrames(frames);

        if (this.basicStage.getFilterCount() > 0) {
            this.multiFrameChain.setNextChain(this.basicStage);
            this.basicStage.setNextChain(this.styleStage);
        } else {
            this.multiFrameChain.setNextChain(this.styleStage);
        }
        this.styleStage.setNextChain(this.outputStage);
        this.multiFrameChain.submitFrames(frames);
    }

    public void addVignette() {
        this.styleStage.addFilter(new TimeStampWaterMarkFilter());
    }

    public void addGrain() {
        this.styleStage.addFilter(new ZenfoneWaterMarkFilter());
    }

    public void addOutput() {
        this.outputStage.addFilter(new SaveFileFilter());
    }

    public void addDetail() {
        this.multiFrameChain.addFilter(new SuperResolutionFilter());
    }

    public void addTone() {
        this.basicStage.addFilter(new DitSuperResolutionFilter());
    }

    public void addBlur() {
        this.multiFrameChain.addFilter(new HdrFilter());
    }

    public void addLight() {
        this.basicStage.addFilter(new DitHdrFilter());
    }

    public void addContrast() {
        this.basicStage.addFilter(new DitLlhdrFilter());
    }

    public void addHueShift() {
        DitAtCapFilter filter = new DitAtCapFilter();
        this.basicStage.addFilter(filter);
    }

    public void addSkin() {
        Dit3dnrFilter filter = new Dit3dnrFilter();
        this.basicStage.addFilter(filter);
    }

    /**
     * Appends a SaveFileFilter to the output stage, with str as its output path; the scheduler
     * passes the style name here.
     */
    public void addTextOverlay(String str) {
        SaveFileFilter saveFileFilter = new SaveFileFilter();
        saveFileFilter.setOutputPath(str);
        this.outputStage.addFilter(saveFileFilter);
    }
}
