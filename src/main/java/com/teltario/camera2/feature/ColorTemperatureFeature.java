/*
 * Offers a list of colour-temperature presets and converts a Kelvin value into per-channel RGB
 * gains. configure fills the inherited items list with an automatic entry plus presets from 2500K
 * to 7500K in 250K steps, or with the caller's defaults. kelvinToRgb stands apart: it derives each
 * channel from piecewise curves over kelvin / 100, keeps each within 0 to 255, then scales the
 * result.
 */
package com.teltario.camera2.feature;

import com.teltario.camera2.capability.CameraDefaults;
import com.teltario.camera2.capability.CapabilityProvider;

public class ColorTemperatureFeature extends FeatureSetting {
    public ColorTemperatureFeature(CapabilityProvider capabilityProvider, CameraDefaults cameraDefaults, ColorTemperatureMode[] defaultValues) {
        super(capabilityProvider, cameraDefaults, defaultValues);
    }

    public enum ColorTemperatureMode {
        COLOR_TEMPERATURE_AUTO(-1),
        COLOR_TEMPERATURE_2500K(2500),
        COLOR_TEMPERATURE_2750K(2750),
        COLOR_TEMPERATURE_3000K(3000),
        COLOR_TEMPERATURE_3250K(3250),
        COLOR_TEMPERATURE_3500K(3500),
        COLOR_TEMPERATURE_3750K(3750),
        COLOR_TEMPERATURE_4000K(4000),
        COLOR_TEMPERATURE_4250K(4250),
        COLOR_TEMPERATURE_4500K(4500),
        COLOR_TEMPERATURE_4750K(4750),
        COLOR_TEMPERATURE_5000K(5000),
        COLOR_TEMPERATURE_5250K(5250),
        COLOR_TEMPERATURE_5500K(5500),
        COLOR_TEMPERATURE_5750K(5750),
        COLOR_TEMPERATURE_6000K(6000),
        COLOR_TEMPERATURE_6250K(6250),
        COLOR_TEMPERATURE_6500K(6500),
        COLOR_TEMPERATURE_6750K(6750),
        COLOR_TEMPERATURE_7000K(7000),
        COLOR_TEMPERATURE_7250K(7250),
        COLOR_TEMPERATURE_7500K(7500),
        ;

        private static final ColorTemperatureMode[] VALUES = values();
        /**
         * COLOR_TEMPERATURE_AUTO holds -1 here instead of a Kelvin value.
         */
        private final int kelvin;

        ColorTemperatureMode(int kelvin) {
            this.kelvin = kelvin;
        }

        /**
         * Ordinal lookup: 0 is COLOR_TEMPERATURE_AUTO, 1 is 2500K and 21 is 7500K; any index
         * outside 0 to 21 also returns COLOR_TEMPERATURE_AUTO.
         */
        public static ColorTemperatureMode fromIndex(int modeIndex) {
            for (ColorTemperatureMode colorTemperatureMode : VALUES) {
                if (colorTemperatureMode.ordinal() == modeIndex) {
                    return colorTemperatureMode;
                }
            }
            return COLOR_TEMPERATURE_AUTO;
        }

        public int getKelvin() {
            return kelvin;
        }
    }

    /**
     * Returns red, green and blue gains where green lies in 0 to 1 and red and blue lie in 0 to 2.
     * For 6500K, temperature is 65: red is 255 giving 2.0, green is 99.47 ln 65 - 161.12, about
     * 254.1, giving about 0.996, and blue is 138.52 ln 55 - 305.04, about 250.1, giving about
     * 1.96.
     */
    public static float[] kelvinToRgb(int kelvin) {
        float red, green, blue;
        float[] rgb = new float[3];

        // kelvin / 100 is integer division before widening to float, so 6550 and 6500 both give
        // 65.0 and -1 gives 0.0.
        float temperature = kelvin / 100;

        // Red
        if (temperature <= 66) {
            red = 255;
        } else {
            // Above 66 red falls off as a power of temperature - 60; 7500K gives 15 raised to
            // -0.1332, times 329.70, about 229.8.
            red = temperature - 60;
            red = (float) (329.698727446 * Math.pow(red, -0.1332047592));
            if (red < 0) {
                red = 0;
            }
            if (red > 255) {
                red = 255;
            }
        }

        // Green
        if (temperature <= 66) {
            // At 66 or below green grows with the natural log of temperature; at temperature 0 the
            // log is negative infinity, which the lower clamp turns into 0.
            green = temperature;
            green = (float) (99.4708025861 * Math.log(green) - 161.1195681661);
            if (green < 0) {
                green = 0;
            }
            if (green > 255) {
                green = 255;
            }
        } else {
            green = temperature - 60;
            green = (float) (288.1221695283 * Math.pow(green, -0.0755148492));
            if (green < 0) {
                green = 0;
            }
            if (green > 255) {
                green = 255;
            }
        }

        // Blue
        if (temperature >= 66) {
            // Blue is full from 66 up and zero at 19 or below; since temperature is whole-valued,
            // the log curve covers 20 to 65.
            blue = 255;
        } else if (temperature <= 19) {
            blue = 0;
        } else {
            blue = temperature - 10;
            blue = (float) (138.5177312231 * Math.log(blue) - 305.0447927307);
            if (blue < 0) {
                blue = 0;
            }
            if (blue > 255) {
                blue = 255;
            }
        }
        // Red and blue are doubled after normalising while green is not, so a full channel maps to
        // 2.0 for red and blue but 1.0 for green.
        rgb[0] = (red / 255.0f) * 2;
        rgb[1] = green / 255.0f;
        rgb[2] = (blue / 255.0f) * 2;
        return rgb;
    }

    @Override
    public FeatureType getFeature() {
        return FeatureType.COLOR_TEMPERATURE_FEATURE;
    }

    protected void configure(CapabilityProvider capabilityProvider, CameraDefaults cameraDefaults, ColorTemperatureMode[] defaultValues) {
        // Null or empty defaults offer AUTO followed by all 21 fixed presets in ascending Kelvin
        // order, matching ordinal order.
        if (defaultValues == null || defaultValues.length == 0) {
            items.add(ColorTemperatureMode.COLOR_TEMPERATURE_AUTO);
            items.add(ColorTemperatureMode.COLOR_TEMPERATURE_2500K);
            items.add(ColorTemperatureMode.COLOR_TEMPERATURE_2750K);
            items.add(ColorTemperatureMode.COLOR_TEMPERATURE_3000K);
            items.add(ColorTemperatureMode.COLOR_TEMPERATURE_3250K);
            items.add(ColorTemperatureMode.COLOR_TEMPERATURE_3500K);
            items.add(ColorTemperatureMode.COLOR_TEMPERATURE_3750K);
            items.add(ColorTemperatureMode.COLOR_TEMPERATURE_4000K);
            items.add(ColorTemperatureMode.COLOR_TEMPERATURE_4250K);
            items.add(ColorTemperatureMode.COLOR_TEMPERATURE_4500K);
            items.add(ColorTemperatureMode.COLOR_TEMPERATURE_4750K);
            items.add(ColorTemperatureMode.COLOR_TEMPERATURE_5000K);
            items.add(ColorTemperatureMode.COLOR_TEMPERATURE_5250K);
            items.add(ColorTemperatureMode.COLOR_TEMPERATURE_5500K);
            items.add(ColorTemperatureMode.COLOR_TEMPERATURE_5750K);
            items.add(ColorTemperatureMode.COLOR_TEMPERATURE_6000K);
            items.add(ColorTemperatureMode.COLOR_TEMPERATURE_6250K);
            items.add(ColorTemperatureMode.COLOR_TEMPERATURE_6500K);
            items.add(ColorTemperatureMode.COLOR_TEMPERATURE_6750K);
            items.add(ColorTemperatureMode.COLOR_TEMPERATURE_7000K);
            items.add(ColorTemperatureMode.COLOR_TEMPERATURE_7250K);
            items.add(ColorTemperatureMode.COLOR_TEMPERATURE_7500K);
        } else {
            for (ColorTemperatureMode colorTemperatureMode : defaultValues) {
                items.add(colorTemperatureMode);
            }
        }
    }

    @Override
    protected void configure(CapabilityProvider capabilityProvider, CameraDefaults cameraDefaults, Object[] defaultValues) {
        // Casts and delegates; null reaches the default branch.
        configure(capabilityProvider, cameraDefaults, (ColorTemperatureMode[]) defaultValues);
    }

    public ColorTemperatureMode[] getColorTemperatureModes() {
        ColorTemperatureMode[] colorTemperatureModes = new ColorTemperatureMode[items.size()];
        items.toArray(colorTemperatureModes);
        return colorTemperatureModes;
    }

    @Override
    public Object[] getValues() {
        return  getColorTemperatureModes();
    }
}
