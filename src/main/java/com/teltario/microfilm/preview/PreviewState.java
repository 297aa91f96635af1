package com.teltario.microfilm.preview;

import android.app.ProgressDialog;
import android.net.Uri;

import java.util.Observable;

/**
 * Process-wide observable holding the current preview Uri and share mode.
 */
public class PreviewState extends Observable {

    private Uri uri;
    private ShareTargetAdapter.ShareMode mode = ShareTargetAdapter.ShareMode.VIDEO_MODE;
    private static PreviewState sharedInstance = new PreviewState();
    // The movie export under way, as the movie screen runs it, for the share screen to follow.
    private Thread exportThread;
    private ProgressDialog exportDialog;
    private String eventLabel = "";

    private PreviewState () {

    }

    public static PreviewState getInstance() {
        return sharedInstance;
    }

    public void update(Uri uri, ShareTargetAdapter.ShareMode mode) {
        this.uri = uri;
        this.mode = mode;
        // Observable only notifies after setChanged, so every update reaches observers.
        setChanged();
        notifyObservers();
    }

    public Uri getUri() {
        return this.uri;
    }

    public void setExport(Thread thread, ProgressDialog dialog) {
        this.exportThread = thread;
        this.exportDialog = dialog;
    }

    public boolean isEncoding() {
        return exportThread != null;
    }

    /**
     * Whole percent of the export, or -1 when no export dialog exists.
     */
    public int getEncodingProgress() {
        ProgressDialog dialog = exportDialog;
        if (dialog != null) {
            return dialog.getProgress() * 100 / dialog.getMax();
        }
        return -1;
    }

    public void setEventLabel(String label) {
        this.eventLabel = label;
    }

    public String getEventLabel() {
        return eventLabel;
    }
}
