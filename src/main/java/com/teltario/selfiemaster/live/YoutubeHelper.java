/*
 * Checks for the YouTube app and builds an intent that opens its live-stream creation, naming this
 * app as referrer.
 */
package com.teltario.selfiemaster.live;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Starts a YouTube live stream through YouTube's public "create live stream" intent.
 */
public class YoutubeHelper {

    private static final String YOUTUBE_PACKAGE = "com.google.android.youtube";
    private static final String ACTION_CREATE_LIVE_STREAM =
            "com.google.android.youtube.intent.action.CREATE_LIVE_STREAM";

    public static boolean isInstalled(Context context) {
        try {
            // getPackageInfo throws NameNotFoundException when the package is not installed, which
            // gives false.
            context.getPackageManager().getPackageInfo(YOUTUBE_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * An empty description leaves the stream's description to the user.
     */
    public static Intent createIntent(Context context, String description) {
        Intent intent = new Intent(ACTION_CREATE_LIVE_STREAM).setPackage(YOUTUBE_PACKAGE);
        // The referrer uses the android-app scheme with this app's package name.
        intent.putExtra(Intent.EXTRA_REFERRER, Uri.parse("android-app://" + context.getPackageName()));
        // A null or empty description adds no subject extra.
        if (!TextUtils.isEmpty(description)) {
            intent.putExtra(Intent.EXTRA_SUBJECT, description);
        }
        return intent;
    }
}
