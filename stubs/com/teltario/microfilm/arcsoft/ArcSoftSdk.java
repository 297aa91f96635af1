package com.teltario.microfilm.arcsoft;

/**
 * Plain stand-in for the outside face-detection SDK the movie screen initialises at start. The
 * SDK is not available: init() only lets the screen run, and the photos keep their default regions.
 */
public class ArcSoftSdk {
    public static void init() {
    }
}
