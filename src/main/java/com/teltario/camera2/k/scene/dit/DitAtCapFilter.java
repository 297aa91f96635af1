/*
 * Runs the ditBSP AT capture function over a batch through DitBspFilter, with no filter-specific
 * parameters sent.
 */
package com.teltario.camera2.k.scene.dit;

import dit.a;
import dit.ditBSP;

/**
 * DIT AT capture filter.
 */

public class DitAtCapFilter extends DitBspFilter{
    /**
     * Constructor
     */
    public DitAtCapFilter()
    {
        super();
    }

    @Override
    protected int getFilterId() {
        return a.DITBSP_F_AT_CAP.a();
    }

    @Override
    protected void applyParams(ditBSP bsp) {
        // dummy
    }
}
