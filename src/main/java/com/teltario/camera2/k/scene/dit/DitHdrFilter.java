/*
 * Runs the ditBSP HDR function over a batch through DitBspFilter, with no filter-specific
 * parameters sent.
 */
package com.teltario.camera2.k.scene.dit;

import dit.a;
import dit.ditBSP;

/**
 * DIT HDR filter.
 */

public class DitHdrFilter extends DitBspFilter {
    /**
     * Constructor
     */
    public DitHdrFilter()
    {
        super();
    }

    @Override
    protected int getFilterId() {
        return a.DITBSP_F_HDR.a();
    }

    @Override
    protected void applyParams(ditBSP bsp) {
        // dummy
    }
}
