/*
 * Builds explicit intents for the photo picker, filter and video player screens and hands each to
 * AppUtils.launchIntent. Each method returns without launching if the context is null, and the
 * filter and player methods also do so when the path is null.
 */
package com.teltario.selfiemaster.beautylive;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.teltario.filter.FilterActivity;
import com.teltario.mediaviewer.PhotoViewActivity;
import com.teltario.mediaviewer.VideoPlayActivity;
import com.teltario.photopicker.PhotoPickerActivity;

public class AppLauncher {

    public static void launchPhotoPicker(Context fromContext) {
        if (fromContext == null) return;
        Intent intent = new Intent();
        // The picker gets camera mode and the class to open after a pick, so the selection flows
        // on to PhotoViewActivity.
        intent.putExtra("CAMERA_MODE", true);
        intent.putExtra("NEXT_ACTIVITY_CLASS", PhotoViewActivity.class);
        intent.setClass(fromContext, PhotoPickerActivity.class);
        Log.v("SelfieMaster", "LaunchAppUtility: Ready launch - " + PhotoViewActivity.class.getSimpleName());
        AppUtils.launchIntent(fromContext, intent);
    }

    public static void launchFilter(Context fromContext, String path) {
        if (path == null || fromContext == null) return;
        Intent intent = new Intent(fromContext, FilterActivity.class);
        intent.putExtra("path_name", path);
        Log.v("SelfieMaster", "LaunchAppUtility: Ready launch - " + FilterActivity.class.getSimpleName());
        AppUtils.launchIntent(fromContext, intent);
    }

    public static void launchVideoPlayer(Context fromContext, String path) {
        if (path == null || fromContext == null) return;
        Intent intent = new Intent(fromContext, VideoPlayActivity.class);
        intent.putExtra("video_path", path);
        intent.putExtra("video_play_mode", 2);
        Log.v("SelfieMaster", "LaunchAppUtility: Ready launch - " + VideoPlayActivity.class.getSimpleName());
        AppUtils.launchIntent(fromContext, intent);
    }

}
