package com.teltario.microfilm.app;

import com.teltario.microfilm.media.TextureManager;
import com.teltario.microfilm.media.TextureManager.TextureSlot;

/**
 * Render state shared by the layouts, effects and shaders of one GL surface: its size, the texture
 * slots of the overlay (also the mask and filter of some shaders) and shadow bitmaps, and the clock the elements are drawn at.
 * In fixed-time mode (export) the clock is the frame time set by the renderer instead of the wall
 * clock.
 */
public class ScreenInfo {
    public int screenWidth = 1;
    public int screenHeight = 1;
    // Width over height of the surface.
    public float aspectRatio = 1f;
    // Scale of a page-curl or frame border to the surface width.
    public float curveScale = 1f;
    // Scale of moving distances to the surface size.
    public float sizeFactor = 1f;
    public float brightness = 1f;

    public TextureManager textureManager;
    public TextureSlot overlaySlot;
    public TextureSlot bitmapSlot;

    protected boolean overlayEnabled = false;
    protected float overlayAlpha = 0f;
    protected boolean fixedTime = false;
    protected long frameTime = 0;

    /**
     * Sets the surface size and the values that follow from it.
     */
    public void setSize(int width, int height) {
        screenWidth = Math.max(1, width);
        screenHeight = Math.max(1, height);
        aspectRatio = (float) screenWidth / screenHeight;
        sizeFactor = aspectRatio;
        curveScale = aspectRatio;
    }

    /**
     * Whether the overlay bitmap is drawn over the photos. The argument tells whether the caller
     * draws a photo (true) rather than a decoration.
     */
    public boolean isOverlayEnabled(boolean forPhoto) {
        return overlayEnabled && forPhoto;
    }

    public void setOverlay(boolean enabled, float alpha) {
        overlayEnabled = enabled;
        overlayAlpha = alpha;
    }

    public float getOverlayAlpha() {
        return overlayAlpha;
    }

    /**
     * Fixed-time mode: the clock stops at the frame time given here.
     */
    public void setFixedTime(boolean fixed, long time) {
        fixedTime = fixed;
        frameTime = time;
    }

    public boolean isFixedTime() {
        return fixedTime;
    }

    public long getCurrentTime() {
        return fixedTime ? frameTime : System.currentTimeMillis();
    }
}
