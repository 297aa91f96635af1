/*
 * Checks the storage-write and contacts-read permissions through ContextCompat. checkPermissions
 * stores both results in static flags, while hasStoragePermission asks the system again on each
 * call.
 */
package com.teltario.microfilm.app;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

public class PermissionHelper {

    /**
     * These static flags are shared across the process, start as false and change only when
     * checkPermissions runs.
     */
    private static boolean writeStorageGranted = false;
    private static boolean readContactsGranted = false;

    public static void checkPermissions(Context context) {
        // A RuntimeException from either check is logged and the flag is set to false, so a failed
        // check counts as not granted.
        try {
            writeStorageGranted = ContextCompat.checkSelfPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED;
        } catch (RuntimeException e) {
            e.printStackTrace();
            writeStorageGranted = false;
        }

        try {
            readContactsGranted = ContextCompat.checkSelfPermission(context, "android.permission.READ_CONTACTS") == PackageManager.PERMISSION_GRANTED;
        } catch (RuntimeException e) {
            e.printStackTrace();
            readContactsGranted = false;
        }
    }

    /**
     * Does not read the cached flag, so the answer reflects the current grant even if
     * checkPermissions never ran.
     */
    public static boolean hasStoragePermission(Activity context) {
        return ContextCompat.checkSelfPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED;
    }
}
