/*
 * Adds burst and HDR switches to the base flags and turns HDR off for two device models; the
 * supports methods report these static flags.
 */
package com.teltario.selfiemaster.devicecheck;

import com.teltario.selfiemaster.beautylive.AppUtils;

public class DeviceFeatureOverride extends DeviceFeatureBase {
    protected static boolean burstEnabled = true;

    protected static boolean hdrEnabled = true;

    /**
     * Runs from the base constructor before this class's constructor body; that works because it
     * writes only static fields, which are set before any constructor runs.
     */
    @Override
    protected void applyDeviceQuirks() {
        super.applyDeviceQuirks();

        switch (AppUtils.getConfigInstance()) {
            case D_ZS620KL:
            case D_ZS600KL:
                hdrEnabled = false;
                break;
        }
    }

    @Override public boolean supportsBurst() {
        return burstEnabled;
    }

    @Override public boolean supportsHdr() {
        return hdrEnabled;
    }
}
