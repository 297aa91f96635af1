/*
 * Holds one process-wide preview URI and share mode, and tells observers whenever update replaces
 * both.
 */
package com.teltario.microfilm.preview;

import android.net.Uri;

import java.util.Observable;

public class PreviewState extends Observable {

    private Uri uri;
    private ShareTargetAdapter.ShareMode mode = ShareTargetAdapter.ShareMode.VIDEO_MODE;
    private static PreviewState sharedInstance = new PreviewState();

    private PreviewState () {

    }

    public static PreviewState getInstance() {
        return sharedInstance;
    }

    public void update(Uri uri, ShareTargetAdapter.ShareMode mode) {
        this.uri = uri;
        this.mode = mode;
        // Observable notifies only after setChanged, so without this call observers would hear
        // nothing.
        setChanged();
        notifyObservers();
    }

    public Uri getUri() {
        return this.uri;
    }
}
