package com.teltario.collage;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * This utility class provides functions for saving a image.
 */
public class MediaSaver {

    private static final String TAG = "a";

    /**
     * Resolved once, when the class loads.
     */
    private static final String DCIM_DIR =
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath();
    private static final String ALBUM_DIR = DCIM_DIR + "/SelfieMaster";

    static {
        // ensure the album folder exists
        File file = new File(ALBUM_DIR);
        if (!file.exists()) {
            if (file.mkdir()) {
                Log.i(TAG, String.format("The folder {%s} has been created.", ALBUM_DIR));
            } else {
                Log.i(TAG, String.format("Creating folder {%s} failed.", ALBUM_DIR));
            }
        }
    }

    /**
     * Save the given bitmap to JPEG photo.
     *
     * @param context the context
     * @param bitmap  the bitmap to be saved
     * @return the URI of the photo, or null if fails
     */
    public static Uri saveBitmap(Context context, Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }

        // The timestamp has one-second resolution, giving "P_yyyyMMdd_HHmmss.jpg"; a later save
        // within the same second gets a numeric suffix such as "_1".
        String time = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ROOT).format(new Date());
        String base = ALBUM_DIR + "/" + "P_" + time;
        String path = base + ".jpg";
        for (int i = 1; new File(path).exists(); i++) {
            path = base + "_" + i + ".jpg";
        }
        try (OutputStream os = new FileOutputStream(new File(path))) {
            // JPEG quality is 96. If compress returns false, the method falls through to return
            // null.
            if (bitmap.compress(Bitmap.CompressFormat.JPEG, 96, os)) {
                return insertMediaEntry(context, path);
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        return null;
    }

    /**
     * Insert the JPEG photo into the media store and broadcast a media scanner
     * request for it.
     *
     * @param context the context
     * @param path    the path of the photo
     * @return the URI of the photo
     */
    private static Uri insertMediaEntry(Context context, String path) {
        // The capacity of 2 matches the two values put below.
        ContentValues value = new ContentValues(2);
        value.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        value.put(MediaStore.Images.Media.DATA, path);

        Uri uri = context.getContentResolver()
                .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, value);

        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                Uri.parse("file://" + path)));

        // Null when the media store insert fails.
        return uri;
    }

    public static void deleteMedia(Context context, Uri uri) {
        // A null context or URI does nothing.
        if (context != null && uri != null) {
            context.getContentResolver().delete(uri, null, null);
        }
    }

    /**
     * Reads in 5 KB chunks until read returns 0 or -1. For example, a 12 KB asset arrives as 5120
     * + 5120 + 2048 bytes. Each chunk copies everything read so far. An empty stream gives an
     * empty array.
     */
    static byte[] readAll(InputStream is) throws IOException {
        byte[] result = new byte[0];
        byte[] buffer = new byte[1024 * 5];
        int count = is.read(buffer);
        while (count > 0) {
            byte[] temp = new byte[result.length + count];
            System.arraycopy(result, 0, temp, 0, result.length);
            System.arraycopy(buffer, 0, temp, result.length, count);
            result = temp;
            count = is.read(buffer);
        }
        return result;
    }
}
