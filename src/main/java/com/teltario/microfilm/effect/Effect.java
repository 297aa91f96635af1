/*
 * Abstract contract for a timed effect made of TransitionControl segments: callers read its
 * timing, offset, placement and flags, look segments up by index or by played time, and can
 * rescale timing or retarget it to a screen.
 */
package com.teltario.microfilm.effect;

import com.teltario.microfilm.app.ScreenInfo;
import com.teltario.microfilm.project.DateStamp;

public abstract class Effect {
    
    /**
     * In BasicEffect this is a value derived from segment flags, distinct from getTotalDuration,
     * which sums all segment lengths.
     */
    public abstract int getDuration();
    
    public abstract int getType();
    
    public abstract int getTotalDuration();
    
    public abstract TransitionControl findSegment(long playedTime);
    
    public abstract TransitionControl getSegment(int index);
    
    public abstract void scale(float multiplier);
    
    public abstract void setTarget(ScreenInfo screen);
    
    public abstract void setReversed(boolean flag);
    
    public abstract int getOffset();
    
    public abstract DateStamp getConfig();
    
    public abstract boolean isClipped();
    
    public abstract boolean isMirrored();
    
    public abstract void setOffset(int offset);
    
    public abstract boolean isLooping();
    
    public abstract float getScaleX();
    
    public abstract float getScaleY();
    
    public abstract int getPosX();
    
    public abstract int getPosY();
    
    public abstract boolean isVisible();
    
    public abstract boolean isReversed();
}
