/*
 * Holds device-wide feature flags as static fields, set by applyDeviceQuirks when an instance is
 * built, so every instance sees the same values; subclasses override that hook and the supports
 * methods to switch features per device.
 */
package com.teltario.selfiemaster.devicecheck;

import com.teltario.selfiemaster.beautylive.AppUtils;

class DeviceFeatureBase {
    protected static boolean featureEnabled = true;

    /* Device quirks */
    protected static boolean needsWorkaround = false;

    public DeviceFeatureBase() {
        applyDeviceQuirks();
    }

    protected void applyDeviceQuirks() {
        switch (AppUtils.getConfigInstance()) {
            case D_ZE552KL:
                needsWorkaround = true;
                break;
        }
    }

    public boolean getFeatureEnabled() { return featureEnabled; }
    public boolean supportsBurst() { return true; }
    public boolean supportsHdr() { return true; }
}
