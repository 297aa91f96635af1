/*
 * Maps an anti-banding setting string ("off", "50hz", "60hz", "auto") to its AntiBandingMode. Any
 * other string yields off. A null argument makes the string switch throw NullPointerException.
 */
package com.teltario.selfiemaster;

import com.teltario.selfiemaster.camera.params.AntiBandingMode;

public class AntiBandingMapper {
    public static AntiBandingMode parse(String antiBanding) {

        switch(antiBanding){
            case "off" :
                return AntiBandingMode.ANTI_BANDING_OFF;
            case "50hz" :
                return AntiBandingMode.ANTI_BANDING_50HZ;
            case "60hz" :
                return AntiBandingMode.ANTI_BANDING_60HZ;
            case "auto":
                return AntiBandingMode.ANTI_BANDING_AUTO;

        }
        return AntiBandingMode.ANTI_BANDING_OFF;
    }
}
