/*
 * Declares the contract for a film player and holds no logic of its own. The contract covers
 * identity and labels, and timing queries such as duration, frame times and index lookup by time.
 * It also covers seeking and playback control, sizes, frame and effect lists, per-frame matrices,
 * and producing or filtering ElementLayout lists for a ScreenInfo. The only state is a transform
 * matrix available to subclasses, and FilmPreviewPlayer overrides several of these same
 * signatures.
 */
package com.teltario.microfilm.project;

import android.app.Activity;
import android.graphics.drawable.Drawable;

import com.teltario.microfilm.app.ScreenInfo;
import com.teltario.microfilm.layout.ElementLayout;
import com.teltario.microfilm.effect.Effect;

import java.util.ArrayList;

abstract public class FilmPlayer {
    abstract public long getId();
    abstract public boolean isReady();
    abstract public int getFrameCount();
    abstract public int getDuration();
    abstract public void setPlaying(boolean playing);
    abstract public long getStartTime();
    abstract public float getScale();
    abstract public void reset();
    abstract public boolean isFrameVisible(int index);
    abstract public long getFrameTime(int index);
    abstract public String getName();
    /**
     * FilmPreviewPlayer forwards the flag unchanged to its film's getLocalizedTitle.
     */
    abstract public String getLabel(boolean localized);
    abstract public float getRotation();
    abstract public float getAlpha();
    abstract public void seekTo(long time);
    abstract public int getCurrentIndex();
    abstract public float[] getScaleFactors();
    abstract public ArrayList<int[]> getOffsets();
    abstract public boolean isVisible();
    abstract public boolean isFinished();

    abstract public void refresh();
    abstract public int getFrameIndex();
    abstract public boolean isLooping();
    abstract public int getMinSize();
    abstract public int getColumnCount();
    abstract public int getRowCount();
    abstract public void insertFrames(long time, ArrayList<ElementLayout> layoutArray);
    abstract public int getHeight();
    abstract public int getWidth();
    abstract public int getEffectCount();
    abstract public long alignTime(long time);
    abstract public ArrayList<ElementLayout> sortFrames(ArrayList<ElementLayout> instanceArray, ScreenInfo info);
    abstract public int getLoopCount();
    abstract public ArrayList<Effect> getFrames();
    abstract public int getFrameSpacing();
    abstract public int getTextSize();
    abstract public int getBorderWidth();
    abstract public ArrayList<Effect> getPreviewFrames();
    abstract public ArrayList<Effect> getTransitionFrames();
    abstract public int indexOfTime(long time);
    abstract public ArrayList<ElementLayout> filterFrames(ArrayList<ElementLayout> frames, ScreenInfo info);
    abstract public ArrayList<ElementLayout> appendFrames(long endTime, ArrayList<ElementLayout> frames);
    abstract public Drawable createBackground(Activity act);
    abstract public float[] getMatrix(int index);
    abstract public int getPadding();
    abstract public boolean hasEffect(int index);
    /**
     * FilmPreviewPlayer answers this with a flag that setFilm sets and reset clears.
     */
    abstract public boolean needsReload();

    /**
     * Sixteen floats allocated once per instance, room for a 4x4 matrix. The field is protected so
     * subclasses read and write it directly.
     */
    protected float[] transformMatrix = new float[16];
}
