/*
 * Runs the ditBSP 3DNR function over a batch through DitBspFilter, with no filter-specific
 * parameters sent.
 */
package com.teltario.camera2.k.scene.dit;

import dit.a;
import dit.ditBSP;

/**
 * DIT 3DNR filter.
 */

public class Dit3dnrFilter extends DitBspFilter {
    
    /**
     * Constructor
     */
    public Dit3dnrFilter()
    {
        super();
    }

    @Override
    protected int getFilterId() {
        return a.DITBSP_F_3DNR.a();
    }

    @Override
    protected void applyParams(ditBSP bsp) {
        // dummy
    }
}
