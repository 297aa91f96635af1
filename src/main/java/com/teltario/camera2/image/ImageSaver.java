/*
 * Common entry point for the JPEG, YUV and DNG savers: each writes one captured image to a file
 * and reads only the arguments its format needs.
 */
package com.teltario.camera2.image;

import java.io.File;

public abstract class ImageSaver {
    public abstract void save(File file,
                              byte[] data,
                              int width,
                              int height,
                              int yuvWidth,
                              int yuvHeight,
                              int orientation,
                              int jpegCompressQuality);
}
