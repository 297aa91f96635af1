/*
 * Runs the ditBSP picselfie function through DitBspFilter and sends the blur strength as a float
 * parameter before each frame; it stays 0 unless setBlurStrength is called first.
 */
package com.teltario.camera2.k.scene.dit;

import dit.a;
import dit.b;
import dit.ditBSP;

public class DitPicselfieFilter extends DitBspFilter{

    private float blurStrength = 0.f;

    /**
     * Constructor
     */
    public DitPicselfieFilter()
    {
        super();
    }

    public void setBlurStrength(float blurStrength) {
        this.blurStrength = blurStrength;
    }

    @Override
    protected void applyParams(ditBSP bsp) {
        bsp.setFloatParam(b.UI_MODESETTING_PICSELFIE_BLURSTRENGTH.a(), blurStrength);
    }

    @Override
    protected int getFilterId() {
        return a.DITBSP_F_PS_CAP.a();
    }
}
