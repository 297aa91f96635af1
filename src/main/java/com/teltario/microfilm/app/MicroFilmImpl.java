package com.teltario.microfilm.app;

import android.app.Application;
import android.graphics.Bitmap;
import android.util.SparseArray;

import com.teltario.microfilm.layout.MediaItem;
import com.teltario.selfiemaster.beautylive.AnalyticsUtils;

import java.util.ArrayList;

/**
 * The application object. It holds the photos picked for the mini movie, in play order, and the
 * bitmaps cached for their textures, so they outlive the activity that loads them.
 */
public class MicroFilmImpl extends Application {
    // Most photos one movie takes (the picker's MAX_COUNT).
    public int maxMovieCount = 20;
    // Longest side, in pixels, of a photo once decoded.
    public int maxSize = 1080;
    // Task of the movie activity that owns the media; -1 when none does.
    public int taskId = -1;
    public boolean inActivity = false;
    public Bitmap thumbnailBitmap;
    public final ArrayList<Integer> loadedTextures = new ArrayList<>();
    public final SparseArray<Bitmap> textureCache = new SparseArray<>();

    private ArrayList<MediaItem> mediaItems = new ArrayList<>();
    private final ArrayList<String> filePaths = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        AnalyticsUtils.initTracker(this);
    }

    public ArrayList<MediaItem> getMediaItems() {
        return mediaItems;
    }

    public ArrayList<MediaItem> getMediaList() {
        return mediaItems;
    }

    public ArrayList<MediaItem> getImageList() {
        return mediaItems;
    }

    public void addMediaItem(MediaItem item) {
        mediaItems.add(item);
    }

    public void removeMediaItem(int index) {
        mediaItems.remove(index);
    }

    public void setMediaItems(ArrayList<MediaItem> items) {
        mediaItems = items;
    }

    /**
     * Releases every photo and empties the list and the path list.
     */
    public void clearMediaItems() {
        for (MediaItem item : mediaItems) {
            item.release();
        }
        mediaItems.clear();
        filePaths.clear();
    }

    /**
     * Numbers the photos in list order: an element's trackId is its photo's index in the list.
     */
    public void sortMediaItems() {
        for (int i = 0; i < mediaItems.size(); i++) {
            mediaItems.get(i).trackId = i;
        }
    }

    public ArrayList<String> getFilePaths() {
        return filePaths;
    }

    /**
     * Rebuilds the path list from the photos, in the same order.
     */
    public void updateFilePaths() {
        filePaths.clear();
        for (MediaItem item : mediaItems) {
            filePaths.add(item.getPath());
        }
    }
}
