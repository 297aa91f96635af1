package com.teltario.microfilm.asset;

import android.app.Activity;
import android.util.SparseArray;

import java.io.File;

/**
 * The images of one content element, one file per screen ratio.
 */
public class ImageGroup {
    private final long id;
    private final SparseArray<String> images = new SparseArray<>();
    private boolean ready = false;

    public ImageGroup(Activity activity, long id) {
        this.id = id;
    }

    public void addImage(int ratio, String path) {
        images.put(ratio, path);
    }

    public String getImage(int ratio) {
        return images.get(ratio);
    }

    /**
     * The group is usable when every image file is there.
     */
    public boolean load() {
        ready = true;
        for (int i = 0; i < images.size(); i++) {
            ready &= new File(images.valueAt(i)).isFile();
        }
        return ready;
    }

    public boolean isReady() {
        return ready;
    }

    public void release() {
        ready = false;
    }
}
