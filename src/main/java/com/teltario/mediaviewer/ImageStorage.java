/*
 * Camera folder path: external storage root plus /DCIM/Camera/, computed at class load.
 */
package com.teltario.mediaviewer;

import android.os.Environment;

public class ImageStorage {
    public static String DCIM_CAMERA_PATH =
        Environment.getExternalStorageDirectory().getPath() + "/DCIM/Camera/";
}
