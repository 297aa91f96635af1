package com.teltario.camera2.security;

import android.app.Activity;
import android.content.Intent;

/**
 * Tells whether the camera was started over the lock screen: every secure capture action (the
 * platform's and the app's own) ends in "_SECURE".
 */
public class SecureModeChecker {

    public static boolean isSecureMode(Activity activity) {
        Intent intent = activity == null ? null : activity.getIntent();
        String action = intent == null ? null : intent.getAction();
        return action != null && action.endsWith("_SECURE");
    }
}
