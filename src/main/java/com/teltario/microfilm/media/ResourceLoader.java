/*
 * Keeps MediaItem objects of the asset package (not the layout class) under long ids and loads or
 * releases all of them in one pass, with every method locked on the loader.
 */
package com.teltario.microfilm.media;

import android.app.Activity;
import android.util.LongSparseArray;

import com.teltario.microfilm.asset.MediaItem;

/**
 * Registry of the audio and resource files of downloaded themes, keyed by content element id.
 */
public class ResourceLoader {
    private final LongSparseArray<MediaItem> items = new LongSparseArray<>();

    public ResourceLoader(Activity activity) {
    }

    public synchronized void add(long id, MediaItem item) {
        items.put(id, item);
    }

    public synchronized MediaItem get(long id) {
        return items.get(id);
    }

    public synchronized void load() {
        for (int i = 0; i < items.size(); i++) {
            // LongSparseArray keeps its keys sorted, so items load in ascending id order.
            items.valueAt(i).load();
        }
    }

    public synchronized void release() {
        for (int i = 0; i < items.size(); i++) {
            items.valueAt(i).release();
        }
        items.clear();
    }
}
