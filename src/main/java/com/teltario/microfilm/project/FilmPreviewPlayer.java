/*
 * Drives the preview of one SlideshowBase film. setFilm copies the film's settings into inherited
 * template fields and marks the player dirty, refresh rebuilds the clip list from collectFrames,
 * and reset clears the dirty flag. Timing scales with the activity's slide speed through
 * computeScale. Scale and frame-count lookups are memoized in LongSparseArrays keyed by the film's
 * getDuration value, which also serves as the film identity in setFilm and getCurrentId. Several
 * methods cast the activity to MicroMovieActivity.
 */
package com.teltario.microfilm.project;

import android.app.Activity;
import android.util.LongSparseArray;

import com.teltario.microfilm.app.MicroFilmImpl;
import com.teltario.microfilm.preview.MicroMovieActivity;
import com.teltario.microfilm.effect.Effect;
import com.teltario.microfilm.theme.SlideshowBase;

import java.util.ArrayList;

/**
 * Preview-mode film player — manages a single {@link SlideshowBase} film for the
 * MicroMovie preview screen.
 */
public class FilmPreviewPlayer extends MovieTemplate {

    private long sessionId = 115100001;
    private long lastFilmId = -1;
    private LongSparseArray<ArrayList<Effect>> frameCache = new LongSparseArray<>();
    private LongSparseArray<Float> scaleCache = new LongSparseArray<>();
    private LongSparseArray<Integer> countCache = new LongSparseArray<>();
    private boolean dirty = false;
    private SlideshowBase currentFilm;
    protected int currentIndex = 0;

    /**
     * Maps slide speed to a duration multiplier that grows toward the max/min duration ratio above
     * 1 and shrinks toward fadeOut/min below 1. Speed 2 with max 6000 and min 3000 gives 1 + 1 ×
     * (2 − 1) = 2. Speed 0.5 with fade-out 1000 and min 4000 gives 1 − 0.5 × 0.75 = 0.625, and
     * speed exactly 1 stays 1.
     */
    private float computeScale(SlideshowBase film) {
        float scale = 1.0f;
        float speed = ((MicroMovieActivity) activity).getSlideSpeed();
        if (speed > 1.0f) {
            scale = 1.0f + (speed - 1.0f) * ((float) film.getMaxDuration() / (float) film.getMinDuration() - 1.0f);
        } else if (speed < 1.0f) {
            scale = 1.0f - (1.0f - speed) * (1.0f - (float) film.getFadeOutDuration() / (float) film.getMinDuration());
        }
        return scale;
    }

    /**
     * True from setFilm until the next reset.
     */
    @Override
    public boolean needsReload() {
        return dirty;
    }

    public float getSlideSpeedScale() {
        return computeScale(currentFilm);
    }

    public FilmPreviewPlayer(Activity activity) {
        super(activity);
        // Gives the player a default film, so calls made before setFilm have a film to work on.
        currentFilm = new SlideshowBase(activity);
    }

    @Override
    public void refresh() {
        if (currentFilm == null) {
            return;
        }
        // Nothing changes unless the film key is positive and the activity allows a preview;
        // otherwise the previous clips and prepared state remain.
        if (currentFilm.getDuration() > 0 && ((MicroMovieActivity) activity).canShowPreview()) {
            clips.clear();
            totalSpan = 0;
            totalDuration = 0;
            sequenceCount = 0;
            skipCount = 0;
            clips.addAll(collectFrames());
            prepareItems();
            if (clips.size() == 0) {
                prepared = false;
            } else {
                prepared = true;
            }
        }
    }

    @Override
    public long getId() {
        return sessionId;
    }

    /**
     * @return Duration of the first scene, scaled by the slide speed, in milliseconds.
     */
    @Override
    public int getDuration() {
        int sceneCount = currentFilm.getSceneCount();
        if (sceneCount <= 0) {
            return 0;
        }
        ArrayList<Effect> effects = currentFilm.getSceneElements(0);
        float totalSec = 0.0f;
        for (int i = 0; i < effects.size(); i++) {
            totalSec += effects.get(i).getOffset();
        }
        // Sums the first scene's offsets as seconds, multiplies by the scale, halves the result
        // and converts it to milliseconds. Offsets 2 and 4 at scale 1 give 6 × 1 / 2 × 1000 =
        // 3000.
        return (int) (totalSec * getScale2() / 2.0f * 1000.0f);
    }

    @Override
    public void reset() {
        super.reset();
        dirty = false;
    }

    public float getScale2() {
        // The speed scale is computed once per film key, so a later speed change does not alter
        // the cached value for that key, unlike getSlideSpeedScale, which recomputes on each call.
        if (scaleCache.get(currentFilm.getDuration()) == null) {
            scaleCache.put(currentFilm.getDuration(), computeScale(currentFilm));
        }
        return scaleCache.get(currentFilm.getDuration());
    }

    public ArrayList<Effect> collectFrames() {
        if (frameCache.get(currentFilm.getDuration()) != null) {
            return frameCache.get(currentFilm.getDuration());
        }

        ArrayList<Effect> frames = new ArrayList<>();
        // Adds one scene per image beyond the first. When isInstagramMode holds, the limit becomes
        // the count that fits the time budget in countFrames.
        int imageLimit = ((MicroFilmImpl) activity.getApplication()).getImageList().size();
        if (((MicroMovieActivity) activity).isInstagramMode()) {
            if (countCache.get(currentFilm.getDuration()) == null) {
                countFrames(currentFilm);
            }
            imageLimit = countCache.get(currentFilm.getDuration());
        }
        int sceneCount = currentFilm.getSceneCount();
        // With no scenes the list is returned empty, without the film's own elements.
        if (sceneCount == 0) {
            return frames;
        }
        if (imageLimit > 1) {
            // Scenes cycle by index, so five images and two scenes add scenes 0, 1, 0, 1.
            for (int i = 0; i < imageLimit - 1; i++) {
                frames.addAll(currentFilm.getSceneElements(i % sceneCount));
            }
        } else {
            frames.addAll(currentFilm.getSceneElements(0));
        }
        frames.addAll(currentFilm.getElements());
        return frames;
    }

    public long getCurrentId() {
        return currentFilm.getDuration();
    }

    public boolean hasSound() {
        return currentFilm.isEnabled();
    }

    /**
     * Count how many frames fit within 15 seconds for the given film.
     *
     * @param film SlideshowBase spec to measure
     * @return The frame count
     */
    public int countFrames(SlideshowBase film) {
        if (countCache.get(film.getDuration()) != null) {
            return countCache.get(film.getDuration());
        }

        float scale = computeScale(film);
        ArrayList<Effect> baseEffects = film.getElements();
        // Starts from a 15000 ms budget. Base elements with positive offsets spend their offset ×
        // scale, rounded, and visible non-looping base elements add to the result. Each further
        // image then spends one cycled scene, which is counted only if budget remains. With 12000
        // left and 5000 per scene, two scenes count and the third ends the loop.
        int remaining = 15000;
        int sceneCount = 0;

        for (int i = 0; i < baseEffects.size(); i++) {
            if (baseEffects.get(i).getOffset() > 0) {
                remaining -= Math.round(baseEffects.get(i).getOffset() * scale);
            }
            if (baseEffects.get(i).isVisible() && !baseEffects.get(i).isLooping()) {
                sceneCount++;
            }
        }

        int sceneCount2 = film.getSceneCount();
        int imageCount = ((MicroFilmImpl) activity.getApplication()).getImageList().size();
        for (int i = 0; sceneCount2 > 0 && i < imageCount - 1; i++) {
            int sceneIndex = i % sceneCount2;
            ArrayList<Effect> sceneEffects = film.getSceneElements(sceneIndex);
            for (int j = 0; j < sceneEffects.size(); j++) {
                if (sceneEffects.get(j).getOffset() > 0) {
                    remaining -= Math.round(sceneEffects.get(j).getOffset() * scale);
                }
            }
            if (remaining <= 0) {
                break;
            }
            sceneCount++;
        }
        countCache.put(film.getDuration(), sceneCount);
        return countCache.get(film.getDuration());
    }

    @Override
    public String getLabel(boolean localized) {
        return currentFilm.getLocalizedTitle(localized);
    }

    public void setFilm(SlideshowBase film) {
        // Only a different key replaces the film, so a film with the same getDuration value as the
        // current one is ignored.
        if (lastFilmId != film.getDuration()) {
            lastFilmId = film.getDuration();
            colorFactors = film.getTintColor();
            mode = film.getSpeed();
            gradientType = film.getIntensity();
            scaleMode = film.getBrightness();
            imagePath = film.getTitle();
            resourceId = film.getDefaultIndex();
            startColor = film.getBorderColor();
            endColor = film.getShadowColor();
            layoutType = film.getVolume();
            variant = film.getAlpha();
            dirty = true;
            currentFilm = film;
            // Leaves the player unprepared until refresh rebuilds the clips.
            prepared = false;
        }
    }

    @Override
    public int getFrameIndex() {
        return currentFilm.getThemeId();
    }
}
