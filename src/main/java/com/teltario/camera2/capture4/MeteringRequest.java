/*
 * Pairs a MeteringRegions with a trigger flag and forwards mode and point queries to it. release()
 * clears the regions and drops the reference, so it must come after every other call.
 */
package com.teltario.camera2.capture4;

import android.graphics.Point;

import java.util.List;

public class MeteringRequest {
    private MeteringRegions regions;
    private boolean triggerFlag = false;

    /* start - Request related constructor */
    public MeteringRequest(boolean triggerFlag, MeteringRegions regions) {
        this.triggerFlag = triggerFlag;

        this.regions = regions;
    }
    /* end - Request related constructor */

    public MeteringRegions.MeteringMode getMode() {
        return regions.getMode();
    }

    public List<Point> getPoints(boolean copy) {
        return regions.getPoints(copy);
    }

    public void release() {
        this.regions.clear();
        this.regions = null;
    }
}
