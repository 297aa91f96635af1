/*
 * Callback through which a finished MediaItem is handed back to the caller.
 */
package com.teltario.microfilm.media;

import com.teltario.microfilm.layout.MediaItem;

public interface ResultCallback {
    public void onComplete(final MediaItem item);
}
