package com.teltario.selfie.render;

/**
 * Plain stand-in for the bitcode holder the RenderScript compiler would generate from the script
 * nv21_to_rgb. The repository holds neither that script nor its bitcode, so both bitcodes are
 * empty and the script computes nothing.
 */
public class Nv21ToRgbConfig {
    public static byte[] getBitCode32() {
        return new byte[0];
    }

    public static byte[] getBitCode64() {
        return new byte[0];
    }
}
