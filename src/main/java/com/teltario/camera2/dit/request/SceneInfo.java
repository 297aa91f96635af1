/*
 * Holds one scene's capture and post-processing settings as int fields plus an HDR frame-count
 * string, filled in through setters after construction with an id. matches compares every setting
 * except sceneId, so it tells whether two scenes are configured alike regardless of their ids.
 * getSceneIdForAlg exposes the id only for some post-process algorithms, and DitBspFilter, which
 * reads a SceneInfo from capture params, sends that value as the frame status id, with -1 for any
 * other algorithm.
 */
package com.teltario.camera2.dit.request;

import dit.PostProcessAlgorithm;

import java.util.Locale;

public class SceneInfo {
    /**
     * Set only by the constructor and left out of matches, so scenes with different ids but equal
     * settings match.
     */
    int sceneId;
    int sceneHint = 0;
    int isAll = 0;
    int preProcessAlg = 0;
    int preProcessFrameCount = 0;
    int postProcessAlg = 0;
    /**
     * Defaults to 1, unlike the other counts and flags, which start at 0.
     */
    int postProcessFrameCount = 1;
    int flashNeeded = 0;
    /**
     * Empty by default; matches calls equals on the other scene's value, so that value must not be
     * null.
     */
    String hdrFrameCount = "";
    int shutterSpeedThresholdForDisableHdr = 1;

    public SceneInfo(int id) {
        sceneId = id;
    }

    /**
     * Returns sceneId only when postProcessAlg equals the ordinal of one of these six PostProcessAlgorithm constants,
     * and -1 otherwise. The check depends on PostProcessAlgorithm's declaration order, so reordering it changes the
     * result.
     */
    public int getSceneIdForAlg(){
        if (postProcessAlg == PostProcessAlgorithm.AT.ordinal() || postProcessAlg == PostProcessAlgorithm.Arcsoft_3DNR.ordinal() || postProcessAlg == PostProcessAlgorithm.DIT_3DNR.ordinal()
                || postProcessAlg == PostProcessAlgorithm.HDR.ordinal() || postProcessAlg == PostProcessAlgorithm.DIT_LLHDR.ordinal() || postProcessAlg == PostProcessAlgorithm.SUPER_RESOLUTION.ordinal())
            return sceneId;
        else
            return -1;
    }

    public void setSceneHint(int sceneHint){
        this.sceneHint = sceneHint;
    }

    public void setHdrFrameCount(String frameCount){
        hdrFrameCount = frameCount;
    }

    public boolean matches(SceneInfo another){
        if (another == null){
            return false;
        }
        // Non-short-circuit & evaluates all nine comparisons even after a mismatch; the result is
        // true only when each one holds.
        return another.sceneHint == sceneHint & another.isAll == isAll & another.preProcessAlg == preProcessAlg & another.preProcessFrameCount == preProcessFrameCount &
                another.postProcessAlg == postProcessAlg & another.postProcessFrameCount == postProcessFrameCount & another.flashNeeded == flashNeeded &
                another.hdrFrameCount.equals(hdrFrameCount) & another.shutterSpeedThresholdForDisableHdr == shutterSpeedThresholdForDisableHdr;
    }

    public int getPostProcessAlg(){
        return postProcessAlg;
    }

    public void setAll(int isAll){
        this.isAll = isAll;
    }

    public int getPostProcessFrameCount(){
        return postProcessFrameCount;
    }

    public void setPreProcessAlg(int preProcessAlg){
        this.preProcessAlg = preProcessAlg;
    }

    public void setPreProcessFrameCount(int preProcessFrameCount){
        this.preProcessFrameCount = preProcessFrameCount;
    }

    public void setPostProcessAlg(int postProcessAlg){
        this.postProcessAlg = postProcessAlg;
    }

    public void setPostProcessFrameCount(int postProcessFrameCount){
        this.postProcessFrameCount = postProcessFrameCount;
    }

    public void setFlashNeeded(int flashNeeded){
        this.flashNeeded = flashNeeded;
    }

    public void setShutterSpeedThreshold(int shutterSpeedThresholdForDisableHdr){
        this.shutterSpeedThresholdForDisableHdr = shutterSpeedThresholdForDisableHdr;
    }

    @Override
    public String toString(){
        // Locale.US keeps the numbers in ASCII digits whatever the device locale; a scene built
        // with id 3 and no setters called starts "sceneID:3 mSceneHint:0 isALL:0".
        return String.format(Locale.US,
                "sceneID:%d mSceneHint:%d isALL:%d preProcessAlg:%d preProcessFrameCount:%d PostProcessAlg:%d PostProcessFrameCount:%d flashNeeded:%d HDRFrameCount:%s " +
                        "mSceneShutterSpeedThresholdForDisableHDR:%d",
                sceneId, sceneHint, isAll, preProcessAlg, preProcessFrameCount, postProcessAlg, postProcessFrameCount, flashNeeded, hdrFrameCount, shutterSpeedThresholdForDisableHdr
        );
    }

}
