/*
 * Lists the anti-banding choices: off, 50 Hz, 60 Hz or automatic.
 */
package com.teltario.selfiemaster.camera.params;

public enum AntiBandingMode {
    ANTI_BANDING_OFF,
    ANTI_BANDING_50HZ,
    ANTI_BANDING_60HZ,
    ANTI_BANDING_AUTO
}
