package com.teltario.start;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.net.URLConnection;

/**
 * Test stand-in for the system media scanner: Robolectric's own never calls back. Each scanned
 * file is looked up in the media store (MediaStoreStubProvider lists the files on storage) and the
 * callback gets its content Uri.
 */
@Implements(MediaScannerConnection.class)
public class MediaScannerShadow {

    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                   MediaScannerConnection.OnScanCompletedListener callback) {
        for (String path : paths) {
            String mime = URLConnection.guessContentTypeFromName(path);
            Uri base = mime != null && mime.startsWith("video/")
                    ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            Uri uri = null;
            try (Cursor c = context.getContentResolver().query(base, new String[]{MediaStore.MediaColumns._ID},
                    MediaStore.MediaColumns.DATA + "=?", new String[]{path}, null)) {
                if (c != null && c.moveToFirst()) uri = ContentUris.withAppendedId(base, c.getLong(0));
            }
            if (callback != null) callback.onScanCompleted(path, uri);
        }
    }
}
