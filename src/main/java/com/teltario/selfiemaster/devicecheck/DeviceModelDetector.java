/*
 * Works out which known device the app runs on and exposes it as a DeviceModel value, where D_NULL
 * means unknown. The constructor runs detection once, and getInstance keeps one lazily built
 * detector. Detection first matches Build.DEVICE against device codes through countMatches. If
 * that fails, it compares Build.MODEL with enum names minus their two-character prefix, and then
 * checks two special device codes. Finally it drops any result whose Build.MANUFACTURER is not on
 * an accepted list.
 */
package com.teltario.selfiemaster.devicecheck;

import android.os.Build;
import android.util.Log;

public class DeviceModelDetector {
    /**
     * Accepted Build.MANUFACTURER values, compared ignoring case; a detected model other than
     * D_NEXUS6 is reset to D_NULL when the manufacturer is not among them.
     */
    private static String[] factoryManufacturers = new String[] {"intel", "asus", "amax", "garmin-asus", "ASUSTeK COMPUTER INC."};
    /**
     * Set by detectDevice, true only when Build.CPU_ABI equals x86 ignoring case.
     */
    private static boolean isX86 = false;

    static private DeviceModelDetector instance = null;

    /**
     * Stays D_NULL until a detection step matches, and a later match in detectDevice overwrites an
     * earlier one.
     */
    private DeviceModel deviceModel = DeviceModel.D_NULL;
    /**
     * Each constant's name after its first two characters is compared with Build.MODEL, so
     * D_A500CG matches a model string of A500CG; the *_SERIES_START and *_SERIES_END constants
     * bracket groups in declaration order.
     */
    public enum DeviceModel {
        D_NULL,
        D_PHONE_SERIES_START,
        D_A10, D_ME560CG, D_A500CG, D_A600CG, D_A500KL, D_A502CG, D_ZE500KG,
        D_ZE500KL, D_ZE520KL, D_ZE550KL, D_ZE551KL, D_ZE552KL, D_ZE550KG,
        D_ZE600KL, D_ZE601KL, D_ZD550KL, D_ZD552KL, O_ZD553KL, D_ZS571KL,
        D_V570KL, D_ZE553KL, O_ZC554KL, O_ZC520KL, D_V520KL, D_ZE554KL, D_ZS520KL,
        D_ZE620KL, D_ZS620KL, D_ZS600KL,
        O_ZB555KL, O_ZA550KL, D_PHONE_SERIES_END,
        D_PADFONE_SERIES_START,
        D_A11, @Deprecated D_A66, @Deprecated D_A68, D_A68KK, D_A68M, @Deprecated D_A80, D_A80KK, @Deprecated D_A86, D_A86KK, D_PF500KL, D_PADFONE_SERIES_END,
        D_PAD_SERIES_START,
        @Deprecated D_ME173X, D_ME175KG, D_700KL, D_NEXUS6, D_NEXUS7, @Deprecated D_ME102A, @Deprecated D_ME180A, D_ME176C, D_ME181C,
        D_ME372CG, D_TX201LA, D_TX201LAF, D_TD300LA, D_TF701T, @Deprecated D_P1802,
        D_ME302C, D_ME372CG_CR, D_ME372CL, D_ME175CG, D_PF400CG, D_A400CG, D_ZC400CG, D_A450CG, D_ZC451CG, D_PF450CL, D_ZE500CL,
        D_M81TA, D_T10XTA,
        D_FE170CG, D_TF103C, D_TF103CE, D_TF103CG, D_TF303CL, D_TF303K,
        D_FE375CG, D_FE375CXG, D_ME375CL, D_ME572C, D_ME581CL,
        D_FE380CG, D_A503ML,
        D_ME103K,
        D_FE171MG, D_ZE551ML, D_ZE550ML, D_ZX550ML,
        D_FE171CG, D_ME171C,
        D_Z580C, D_Z380KL, D_Z380C, D_ZT581KL, D_ZT500KL,
        D_Z300CL, O_ZC451TG, O_ZC500TG,
        D_Z300C, D_Z370C, D_Z370CG, D_Z170C, D_Z170CG, D_Z370KL, O_G500TG,
        D_ZC550KL, D_ZB551KL, O_ZC452KG,
        D_Z380M, D_Z300M, D_Z301ML, D_Z301M,
        O_ZB552KL, O_T552TLC, O_T520TL, D_Z500M, O_ZB500KL, D_ZU680KL,
        O_ZB690KG, D_ZC500KL, D_ZC551KL,
        D_ZS570KL, D_ZS551KL, D_ZS550KL,
        D_Z581KL, O_ZB450KL,
        O_ZB500KG, O_ZC553KL, O_ZC501KL, D_Z500KL,
        O_ZC521TL,
        O_ZB501KL,
        D_ZT582KL,
        O_ZC550TL,
        O_ZB500TL, D_Z582KL,
        O_ZA500TL, O_ZB570TL,
        O_ZC600KL,
        D_PAD_SERIES_END
    }

    public DeviceModelDetector() {
        detectDevice();
    }

    /**
     * All strings are upper-cased first. A non-null item must occur in name, or the result is 0
     * whatever the keywords are; if it occurs it counts one, and each non-null keyword found adds
     * one. A null name or no keywords gives 0 even if item matches. Example: name asus_Z012D, item
     * Z012D, keyword ASUS gives 2, while name ASUS_Z017D with item Z012D gives 0.
     */
    static int countMatches(String name, String item, String... keywords) {
        int result = 0;

        if (name != null && keywords != null && keywords.length > 0) {
            name = name.toUpperCase();

            if (item != null) {
                item = item.toUpperCase();
                if (name.contains(item)) {
                    ++result;
                } else {
                    return 0;
                }
            }

            for (String s : keywords) {
                s = (s != null) ? s.toUpperCase() : s;
                if (s != null && name.contains(s)) {
                    ++result;
                }
            }
        }

        return result;
    }

    /**
     * Builds the detector on the first call and returns that same object afterwards, so detection
     * runs again only if the public constructor is called directly.
     */
    public static DeviceModelDetector getInstance() {
        if (instance == null) {
            instance = new DeviceModelDetector();
        }
        return instance;
    }

    /**
     * Tries the codes in order and takes the first hit. Because a found code already counts one,
     * ">= 1" holds whenever the code is a substring, with or without ASUS. Order matters when one
     * code contains another: A002_1 is tested before A002. Without a hit, deviceModel is left
     * unchanged.
     */
    private void matchDeviceModel(String model) {
        if (countMatches(model, "Z017D", "ASUS") >= 1) {
            deviceModel = DeviceModel.D_ZE520KL;
        } else if (countMatches(model, "Z012D", "ASUS") >= 1) {
            deviceModel = DeviceModel.D_ZE552KL;
        } else if (countMatches(model, "Z01F", "ASUS") >= 1) {
            deviceModel = DeviceModel.D_ZS550KL;
        } else if (countMatches(model, "Z016", "ASUS") >= 1 || countMatches(model, "Z016_1", "ASUS") >= 1 ||
                   countMatches(model, "Z016", "ASUS") >= 1 || countMatches(model, "Z016_1", "ASUS") >= 1) {
            deviceModel = DeviceModel.D_ZS570KL;
        } else if (countMatches(model, "Z01B", "ASUS") >= 1) {
            deviceModel = DeviceModel.D_ZC551KL;
        } else if (countMatches(model, "X00DD", "ASUS") >= 1) {
            deviceModel = DeviceModel.O_ZC553KL;
        } else if (countMatches(model, "A002_1", "ASUS") >= 1) {
            deviceModel = DeviceModel.D_V570KL;
        } else if (countMatches(model, "A002", "ASUS") >= 1) {
            deviceModel = DeviceModel.D_ZS571KL;
        } else if (countMatches(model, "Z01H_1", "ASUS") >= 1) {
            deviceModel = DeviceModel.D_ZE553KL;
        } else if (countMatches(model, "X00ID", "ASUS") >= 1) {
            deviceModel = DeviceModel.O_ZC554KL;
        } else if (countMatches(model, "X00HD", "ASUS") >= 1) {
            deviceModel = DeviceModel.O_ZC520KL;
        } else if (countMatches(model, "Z01GD", "ASUS") >= 1) {
            deviceModel = DeviceModel.D_ZS551KL;
        } else if (countMatches(model, "P00L", "ASUS") >= 1) {
            deviceModel = DeviceModel.D_Z301ML;
        } else if (countMatches(model, "P028", "ASUS") >= 1) {
            deviceModel = DeviceModel.D_Z301M;
        } else if (countMatches(model, "Z01M", "ASUS") >= 1) {
            deviceModel = DeviceModel.D_ZD552KL;
        } else if (countMatches(model, "X015", "ASUS") >= 1) {
            deviceModel = DeviceModel.O_ZC550TL;
        } else if (countMatches(model, "X00K", "ASUS") >= 1) {
            deviceModel = DeviceModel.O_ZB500TL;
        } else if (countMatches(model, "Z01KD", "ASUS") >= 1) {
            deviceModel = DeviceModel.D_ZE554KL;
        } else if (countMatches(model, "A006_1", "ASUS") >= 1) {
            deviceModel = DeviceModel.D_ZS520KL;
        } else if (countMatches(model, "X00LD", "ASUS") >= 1) {
            deviceModel = DeviceModel.O_ZD553KL;
        } else if(model.equalsIgnoreCase("ASUS_P00J_1")){
            deviceModel = DeviceModel.D_Z582KL;
        } else if (countMatches(model,"P00J","ASUS") >= 1){
            deviceModel = DeviceModel.D_ZT582KL;
        } else if (countMatches(model,"X016","ASUS") >= 1){
            deviceModel = DeviceModel.O_ZA500TL;
        } else if (countMatches(model, "X018", "ASUS") >= 1) {
            deviceModel = DeviceModel.O_ZB570TL;
        } else if (countMatches(model,"X017","ASUS") >= 1) {
            deviceModel = DeviceModel.O_ZC600KL;
        } else if (countMatches(model, "X00QD", "ASUS") >= 1) {
            deviceModel = DeviceModel.D_ZE620KL;
        } else if (countMatches(model, "X00P", "ASUS") >= 1) {
            deviceModel = DeviceModel.O_ZB555KL;
        } else if (countMatches(model,"X00R","ASUS") >= 1){
            deviceModel = DeviceModel.O_ZA550KL;
        } else if (countMatches(model,"Z01R","ASUS") >= 1) {
            deviceModel = DeviceModel.D_ZS620KL;
        } else if (countMatches(model, "Z01QD", "ASUS") >= 1) {
            deviceModel = DeviceModel.D_ZS600KL;
        }
    }

    private void detectDevice() {
        String device = Build.DEVICE;
        String model = Build.MODEL;

        isX86 = Build.CPU_ABI.equalsIgnoreCase("x86");

        /* Check device */
        matchDeviceModel(device);

        /* Check model */
        if (deviceModel == DeviceModel.D_NULL) {
            // Scans every constant without stopping, so the last match wins; for example, model
            // ze552kl yields D_ZE552KL.
            for (DeviceModel i : DeviceModel.values()) {
                String name = i.toString().substring(2);

                if (model.equalsIgnoreCase(name)) {
                    Log.v("CameraApp", "match model name by " + i.toString().substring(2));
                    deviceModel = i;
                }
            }
        }

        // Reached only when neither the device code nor the model name matched; device codes deb
        // and flo both map to D_NEXUS7.
        if (deviceModel == DeviceModel.D_NULL) {
            if (device.equalsIgnoreCase("deb") || device.equalsIgnoreCase("flo")) {
                deviceModel = DeviceModel.D_NEXUS7;
            }
        }

        /* Check factory name */
        if (deviceModel != DeviceModel.D_NULL && deviceModel != DeviceModel.D_NEXUS6) {
            // Each comparison is ORed in, so one case-insensitive hit in factoryManufacturers
            // keeps the model, and no hit resets it to D_NULL.
            boolean isValidFactory = false;
            String mfc = Build.MANUFACTURER;

            for (String str : factoryManufacturers) {
                isValidFactory |= mfc.equalsIgnoreCase(str);
            }

            if (!isValidFactory) {
                Log.v("CameraApp", "invalid factory name");
                deviceModel = DeviceModel.D_NULL;
            }
        }
    }

    /**
     * Returns the result fixed at construction; D_NULL covers both no match and a rejected
     * manufacturer.
     */
    public DeviceModel getDeviceModel() {
        return deviceModel;
    }
}
