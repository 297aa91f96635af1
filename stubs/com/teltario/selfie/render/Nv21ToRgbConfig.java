package com.teltario.selfie.render;

/**
 * Plain stand-in for the bitcode holder the RenderScript compiler generates from nv21_to_rgb.rs. No
 * RenderScript compiler is available to this build, so both bitcodes are empty; the script runs
 * only on a device's RenderScript, and Robolectric's stand-in renders nothing.
 */
public class Nv21ToRgbConfig {
    public static byte[] getBitCode32() {
        return new byte[0];
    }

    public static byte[] getBitCode64() {
        return new byte[0];
    }
}
