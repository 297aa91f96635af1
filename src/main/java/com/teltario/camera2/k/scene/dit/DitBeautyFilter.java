package com.teltario.camera2.k.scene.dit;

import dit.a;
import dit.b;
import dit.c;
import dit.ditBSP;

/**
 * Beauty capture filter. The levels stored by setParams are written to the bsp before every frame
 * is run.
 */
public class DitBeautyFilter extends DitBspFilter {

    private int skinSoftLevel = 0;
    private int skinBrightLevel = 0;
    private int slenderFaceLevel = 0;
    private int eyeEnlargLevel = 0;
    private int skinRuddyLevel = 0;
    private boolean preferColor = false;

    /**
     * Constructor
     */
    public DitBeautyFilter() {
        super();
    }

    /**
     * Set beauty parameters
     *
     * @param level             An integer which the skin smooth level
     * @param whitenLevel       An integer which the skin whiten level
     * @param slenderFaceLevel  An integer which the slender level
     * @param eyeEnlargLevel    An integer which the eye enlarg level
     * @param skinRuddyLevel    An integer which the skin ruddy level
     * @param preferColor       A boolean which indicates color preference
     */
    public void setParams(int level, int whitenLevel, int slenderFaceLevel, int eyeEnlargLevel, int skinRuddyLevel,
                          boolean preferColor) {
        // The smooth level is stored as skinSoftLevel and the whiten level as skinBrightLevel.
        this.skinSoftLevel = level;
        this.skinBrightLevel = whitenLevel;
        this.slenderFaceLevel = slenderFaceLevel;
        this.eyeEnlargLevel = eyeEnlargLevel;
        this.skinRuddyLevel = skinRuddyLevel;
        this.preferColor = preferColor;
    }

    /**
     * Runs once per frame, so every frame gets the same levels. The update flag is written last,
     * after all the levels, on every call, not only when a level changes.
     */
    @Override
    protected void applyParams(ditBSP bsp) {
        bsp.setIntParam(b.UI_MODESETTING_BEAUTY_SkinSoftLevel.a(), skinSoftLevel);
        bsp.setIntParam(b.UI_MODESETTING_BEAUTY_EyeEnlargLevel.a(), eyeEnlargLevel);
        bsp.setIntParam(b.UI_MODESETTING_BEAUTY_SlenderFaceLevel.a(), slenderFaceLevel);
        // setIntParam takes ints, so the boolean is mapped to c.TRUE or c.FALSE.
        bsp.setIntParam(b.UI_MODESETTING_BEAUTY_prefer_color.a(), (preferColor) ? c.TRUE.a() : c.FALSE.a());
        bsp.setIntParam(b.UI_MODESETTING_BEAUTY_SkinBrightLevel.a(), skinBrightLevel);
        bsp.setIntParam(b.UI_MODESETTING_BEAUTY_SkinRuddyLevel.a(), skinRuddyLevel);
        bsp.setIntParam(b.UI_MODESETTING_BEAUTY_update_flag.a(), c.TRUE.a());
    }

    @Override
    protected int getFilterId() {
        return a.DITBSP_F_BS_CAP.a();
    }
}
