/*
 * Keeps ImageGroup objects under long ids and loads or releases all of them in one pass; every
 * method locks the loader, so an add or lookup from another thread never runs inside those loops.
 */
package com.teltario.microfilm.media;

import android.app.Activity;
import android.util.LongSparseArray;

import com.teltario.microfilm.asset.ImageGroup;

/**
 * Registry of the image groups of downloaded themes, keyed by content element id.
 */
public class AssetLoader {
    private final LongSparseArray<ImageGroup> groups = new LongSparseArray<>();

    public AssetLoader(Activity activity) {
    }

    public synchronized void add(long id, ImageGroup group) {
        groups.put(id, group);
    }

    public synchronized ImageGroup get(long id) {
        return groups.get(id);
    }

    public synchronized void load() {
        for (int i = 0; i < groups.size(); i++) {
            groups.valueAt(i).load();
        }
    }

    public synchronized void release() {
        for (int i = 0; i < groups.size(); i++) {
            groups.valueAt(i).release();
        }
        // Emptied after releasing, so later lookups return null until groups are added again.
        groups.clear();
    }
}
