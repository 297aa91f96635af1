package com.teltario.selfiemaster.beautylive;

import android.media.ExifInterface;
import android.util.Log;

import java.io.IOException;

public class ExifUtils {

    /**
     * Clockwise rotation in degrees that the EXIF orientation of the file asks for. Files without
     * EXIF, unreadable files and orientations other than the four plain rotations give 0.
     */
    public static int getRotation(String filePath) {
        int orientation;
        try {
            ExifInterface exif = new ExifInterface(filePath);
            orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException e) {
            Log.w("ExifUtils", "getRotation, cannot read " + filePath + ": " + e);
            return 0;
        }
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0;
        }
    }
}
