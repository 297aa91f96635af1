package com.teltario.microfilm.asset;

import android.app.Activity;

import java.io.File;

/**
 * One downloaded content file (audio or other resource) of a theme, as a contentelement row
 * names it.
 */
public class MediaItem {
    private final long id;
    private final String path;
    // The contentelement row marks the file as encrypted.
    private final boolean encrypted;
    // The item is registered with the activity's ResourceLoader.
    private final boolean registered;
    private boolean ready = false;

    public MediaItem(Activity activity, long id, String path, boolean encrypted, boolean registered) {
        this.id = id;
        this.path = path;
        this.encrypted = encrypted;
        this.registered = registered;
    }

    public long getId() {
        return id;
    }

    public String getPath() {
        return path;
    }

    /**
     * The file is usable when it is there and not encrypted.
     */
    public boolean load() {
        ready = !encrypted && new File(path).isFile();
        return ready;
    }

    public boolean isReady() {
        return ready;
    }

    public void release() {
        ready = false;
    }
}
