/*
 * Holds an ordered list of TransitionControl segments and derives the effect's timing from them
 * once, in the constructor. Each segment gets its start delay, the lengths are summed, and a
 * separate duration is picked from the segment flags. Callers then read timing, look segments up
 * by index or by elapsed time, and can rescale all timing together through scale, which rewrites
 * the same delays. The other fields are presentation settings and parameter objects that the
 * factory sets after construction.
 */
package com.teltario.microfilm.effect;

import android.util.SparseArray;

import com.teltario.microfilm.app.ScreenInfo;
import com.teltario.microfilm.project.DateStamp;
import com.teltario.microfilm.project.FilmLayoutParams;
import com.teltario.microfilm.project.FrameData;
import com.teltario.microfilm.project.SceneData;

import java.util.ArrayList;

// The concrete Effect implementation.
public class BasicEffect extends Effect {
    private final String name = "BasicEffect";
    
    /**
     * Sum of all segment lengths, also used as the running start time while the constructor and
     * scale walk the list.
     */
    private int totalDuration = 0;     // total time of animation effect
    
    private int offset = 0;
    private int type = -1;
    private float scaleX = 1;
    private float scaleY = 1;
    private int posX = 0;
    private int posY = 0;
    private boolean looping = false;
    private boolean visible = true;
    private boolean mirrored = false;
    private boolean clipped = false;
    private boolean reversed = false;
    private boolean enabled = true;
    private DateStamp config;
    private FilmLayoutParams filmParams;
    private SceneData transformParams;
    private FrameData frameParams;
    private SparseArray<Object> sparseParams;
    
    /**
     * The constructor replaces this with the caller's own list, so delays and scaling land on the
     * TransitionControl objects the factory built.
     */
    private ArrayList<TransitionControl> segments = new ArrayList<TransitionControl>();

    /**
     * -1 means no duration has been chosen yet; each constructor pass runs only while it is still
     * negative.
     */
    private int duration = -1;
    
    // constructor
    public BasicEffect(ArrayList<TransitionControl> arraySegments) {
        int preLoopingTime = 0;
        segments = arraySegments;
        int staticTimeCount = 0;
        int[] staticTimeArray = new int[segments.size()];
        for (int i = 0; i < segments.size(); i++) {
            TransitionControl mSegment = segments.get(i);
            // Each segment starts where the earlier ones end: lengths 500, 1000 and 800 give
            // delays 0, 500 and 1500.
            mSegment.setDelay(totalDuration);
            totalDuration += mSegment.getDuration();
            // After a duration is chosen, later segments still get delays and add to the total,
            // but they are no longer classified.
            if (duration < 0) {
                if (!mSegment.isMirrored() && mSegment.hasAnimation() && (!mSegment.needsDraw(true))) {
                    if (mSegment.hasAnimation() && mSegment.isStationary() && i != 0) {
                        // A stationary animated segment after the first ends the search with its
                        // end time minus 70 percent of its length, floored to a multiple of 100;
                        // for lengths 500 and then 1000, 1500 - 700 gives 800.
                        duration = (totalDuration - (int) (mSegment.getDuration() * 0.7f)) / 100 * 100;
                    } else {
                        staticTimeArray[i] = mSegment.getDuration();
                        staticTimeCount += staticTimeArray[i];
                    }
                } else {
                    staticTimeArray[i] = 0;
                }
            }
        }
        // Second pass, used only when no static time was found, with the same 70 percent and
        // floor-to-100 rule but needsDraw(false).
        if (staticTimeCount == 0 && duration < 0) {
            int testTimeAccum = 0;
            for (int i = 0; i < segments.size(); i++) {
                TransitionControl mSegment = segments.get(i);
                testTimeAccum += mSegment.getDuration();
                if (!mSegment.isMirrored() && mSegment.hasAnimation() && (!mSegment.needsDraw(false))) {
                    duration = (testTimeAccum - (int) (mSegment.getDuration() * 0.7f)) / 100 * 100;
                    break;
                }
            }
        }
        // Last fallback: walk until 30 percent of the static time is used up, then take the
        // elapsed time minus the overshoot. For static lengths 1000 and 2000 the target is 900,
        // and 1000 - 100 gives 900. With no static time the first segment's length is used, and an
        // empty list gives 0.
        if (duration < 0) {
            int baseStaticTime = (int) (staticTimeCount * 0.3f);
            int preT = 0;
            int idx = 0;
            for (idx = 0; idx < segments.size(); idx++) {
                if (staticTimeArray[idx] > 0) {
                    baseStaticTime -= staticTimeArray[idx];
                }
                preT += segments.get(idx).getDuration();
                if (baseStaticTime <= 0) {
                    preT -= Math.abs(baseStaticTime);
                    break;
                }
            }
            preLoopingTime = preT;
            duration = preLoopingTime / 100 * 100;
        }
    }

    @Override
    public int getDuration() {
        return duration;
    }
    
    @Override
    public TransitionControl findSegment(long time) {
        for (int i = 0; i < segments.size(); i++) {
            if (time <= segments.get(i).getDuration()) {
                return segments.get(i);
            }
            time -= segments.get(i).getDuration();
        }
        return null;
    }
    
    @Override
    public void scale(float multiplier) {
        totalDuration = 0;
        for (int i = 0; i < segments.size(); i++) {
            TransitionControl mSegment = segments.get(i);
            mSegment.setDelay(totalDuration);
            mSegment.scaleDuration(multiplier);
            totalDuration += mSegment.getDuration();
        }
        offset = Math.round(((float) offset) * multiplier);
        duration = Math.round(((float) duration) * multiplier);
    }

    public void setScale(float scaleX, float scaleY) {
        this.scaleX = scaleX;
        this.scaleY = scaleY;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }

    public void setSparseParams(SparseArray<Object> params) {
        sparseParams = params;
    }

    @Override
    public void setTarget(ScreenInfo screen) {
        for (int i = 0; i < segments.size(); i++) {
            segments.get(i).setSizeFactor(screen);
        }
    }
    // for Transform effect
    public void setTransformParams(SceneData params) {
        transformParams = params;
    }

    public void setConfig(DateStamp stamp) {
        config = stamp;
    }
    // for Film effect
    public void setFilmParams(FilmLayoutParams params) {
        filmParams = params;
    }

    // for Frame effect
    public void setFrameParams(FrameData params) {
        frameParams = params;
    }
    
    public void setLooping(boolean flag) {
        looping = flag;
    }
    
    @Override
    public int getTotalDuration() {
        return totalDuration;
    }
    
    @Override
    public TransitionControl getSegment(int i) {
        if (segments.size()-1 >= i) {
            return segments.get(i);
        } else {
            return null;
        }
    }

    public void setClipped(boolean bClipped) {
        clipped = bClipped;
    }
    
    @Override
    public int getType() {
        return type;
    }
    
    @Override
    public void setOffset(int offset) {
        this.offset = offset;
    }
    
    public void setVisible(boolean flag) {
        visible = flag;
    }
    
    @Override
    public int getOffset() {
        return offset;
    }

    public void setMirrored(boolean flag) {
        mirrored = flag;
    }
    
    @Override
    public float getScaleX() {
        return scaleX;
    }
    
    @Override
    public void setReversed(boolean flag) {
        reversed = flag;
    }
    
    @Override
    public float getScaleY() {
        return scaleY;
    }
    
    public void setEnabled(boolean flag) {
        enabled = flag;
    }
    
    @Override
    public DateStamp getConfig() {
        return config;
    }
    
    @Override
    public int getPosX() {
        return posX;
    }
    
    @Override
    public int getPosY() {
        return posY;
    }
    
    @Override
    public boolean isLooping() {
        return looping;
    }
    
    @Override
    public boolean isClipped() {
        return clipped;
    }
    
    @Override
    public boolean isVisible() {
        return visible;
    }
    
    @Override
    public boolean isMirrored() {
        return mirrored;
    }

    @Override
    public boolean isReversed() {
        return reversed;
    }
}
