/*
 * Persists one temporary video file path in a private SharedPreferences file.
 */
package com.teltario.selfiemaster.beautylive;

import android.content.Context;
import android.content.SharedPreferences;

public class CameraPreferences {
    public static String getTempVideoFilePath(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("camera_shared_preference", Context.MODE_PRIVATE);
        return sharedPreferences.getString("temp_video_file_path", null);
    }

    /**
     * Passing null removes the key, so getTempVideoFilePath then returns null; the write is
     * applied asynchronously.
     */
    public static void setTempVideoFilePath(Context context, String filePath) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("camera_shared_preference", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (filePath != null) {
            editor.putString("temp_video_file_path", filePath);
        } else {
            editor.remove("temp_video_file_path");
        }
        editor.apply();
    }
}
