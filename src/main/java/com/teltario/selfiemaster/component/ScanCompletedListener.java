/*
 * Logs the file path when a media scan finishes; the returned Uri is not used.
 */
package com.teltario.selfiemaster.component;

import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Log;

class ScanCompletedListener implements MediaScannerConnection.OnScanCompletedListener {

    @Override
    public void onScanCompleted(String path, Uri uri) {
        Log.v("SelfieMaster", "saveImage scanned, path = " + path);
    }

}
