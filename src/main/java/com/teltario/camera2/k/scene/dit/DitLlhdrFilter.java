/*
 * Runs the ditBSP LLHDR function over a batch through DitBspFilter, with no filter-specific
 * parameters sent.
 */
package com.teltario.camera2.k.scene.dit;

import dit.a;
import dit.ditBSP;

/**
 * DIT LLHDR filter.
 */

public class DitLlhdrFilter extends DitBspFilter {
    /**
     * Constructor
     */
    public DitLlhdrFilter()
    {
        super();
    }

    @Override
    protected int getFilterId() {
        return a.DITBSP_F_LLHDR.a();
    }

    @Override
    protected void applyParams(ditBSP bsp) {
        // dummy
    }
}
