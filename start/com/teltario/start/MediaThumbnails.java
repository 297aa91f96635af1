package com.teltario.start;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The media store's micro thumbnails, which Robolectric's image decoder cannot make on SDK 35: a
 * picture's thumbnail is its file decoded at a small size, as the store keeps it. The host has no
 * video frame extractor, so a clip has no thumbnail (null, as for a clip the store cannot read).
 */
public class MediaThumbnails {
    private static final int MICRO_SIZE = 96;

    @Implements(MediaStore.Images.Thumbnails.class)
    public static class Images {
        @Implementation
        protected static Bitmap getThumbnail(ContentResolver cr, long id, int kind, BitmapFactory.Options options) {
            String path = pathOf(cr, ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id));
            if (path == null) return null;
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, o);
            o.inJustDecodeBounds = false;
            o.inSampleSize = Math.max(1, Math.min(o.outWidth, o.outHeight) / MICRO_SIZE);
            return BitmapFactory.decodeFile(path, o);
        }
    }

    @Implements(MediaStore.Video.Thumbnails.class)
    public static class Video {
        @Implementation
        protected static Bitmap getThumbnail(ContentResolver cr, long id, int kind, BitmapFactory.Options options) {
            return null;
        }
    }

    private static String pathOf(ContentResolver cr, android.net.Uri uri) {
        try (Cursor c = cr.query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            return c != null && c.moveToFirst() ? c.getString(0) : null;
        }
    }
}
