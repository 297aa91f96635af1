package com.teltario.camera2;

import android.content.Context;

import com.teltario.start.AppStart;

/** The two cameras of the start runner, with the characteristics and stream sizes camera2 capture reads. */
public class TestCameras {
    public static void add(Context context) throws Exception {
        AppStart.addCameras(context);
    }
}
