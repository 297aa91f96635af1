/*
 * Helpers for media files: looking up a MediaStore image Uri from a file path, opening a Uri for
 * reading and writing, finding the newest file beside a given path, and reading a raw resource
 * into bytes. A failure while closing a stream is logged as a warning through AppLog rather than
 * thrown.
 */
package com.teltario.camera2.util2;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 File utils
 **/
public class FileUtils {

    private static final String logTag = "com.teltario.camera2.p.e";

    public static Uri queryUriByPath(ContentResolver cr, String path) {
        String targetPath = path.trim();
        Uri baseUri = MediaStore.Images.Media.getContentUri("external");
        // The LIMIT query parameter asks the provider for at most one row.
        Uri uri = baseUri.buildUpon().appendQueryParameter("LIMIT", "1").build();
        String selectionClause = "_data" + " == ?";
        String[] selectionArgs = {targetPath};
        // Sorting by _id descending makes the first row the most recently inserted match.
        String sortOrder = "_id DESC";
        String[] projection = {MediaStore.MediaColumns._ID};
        int idColumn = 0;
        Cursor cursor = null;
        String id = null;
        try {
            cursor = cr.query(uri, projection, selectionClause, selectionArgs, sortOrder);
            if (cursor != null && cursor.moveToFirst()) {
                // The column index is looked up by name instead of assuming 0, and a negative
                // index leaves id null.
                idColumn = cursor.getColumnIndex(MediaStore.MediaColumns._ID);
                if (idColumn >= 0) {
                    id = cursor.getString(idColumn);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return id == null ? null : Uri.parse("content://media/external/images/media/" + id);
    }

    public static ParcelFileDescriptor openFileDescriptor2(Context context, Uri uri)
            throws FileNotFoundException {
        // "rw" opens the Uri for reading and writing; a target that cannot be opened raises
        // FileNotFoundException to the caller.
        return context.getContentResolver().openFileDescriptor(uri, "rw");
    }

    /**
     * Scans the directory that holds orgPath, not orgPath itself, and returns the entry with the
     * greatest lastModified; on a tie the earlier entry in listFiles order is kept. The first
     * entry seeds the search, so the directory must list at least one entry.
     */
    public static String findLatestFile(String orgPath) {
        File imageDir = new File(orgPath).getParentFile();
        File[] imageFiles = imageDir.listFiles();

        File latestFile = imageFiles[0];
        for (File imgfile : imageFiles) {
            if (imgfile.lastModified() > latestFile.lastModified()) {
                latestFile = imgfile;
            }
        }

        return latestFile.getAbsolutePath();
    }

    /**
     * Closes if non-null and logs, rather than throws, an IOException from close.
     */
    private static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException e) {
            AppLog.logWarning(logTag, "FileUtil, closeQuietly: FAILED", e);
        }
    }

    /**
     * Sizes the buffer from available() on the raw stream and fills it with one read. Any
     * exception is printed and swallowed: the method then returns null if it failed before the
     * array was made, or else the array as far as it was filled.
     */
    public static byte[] readRawResourceBytes(Context context, int resId) {
        BufferedInputStream in = null;
        byte[] bytes = null;
        try {
            InputStream inputStream = context.getResources().openRawResource(resId);
            bytes = new byte[inputStream.available()];
            in = new BufferedInputStream(inputStream);
            in.read(bytes);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeQuietly(in);
        }
        return bytes;
    }

}
