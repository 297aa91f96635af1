/*
 * Stand-in for the Android media store (MediaStore's provider, authority "media", a part of the OS that Robolectric
 * does not host). It lists the image and video files under external storage with the columns the app reads, and takes
 * the app's inserts, updates and deletes (a delete removes the file, as the media store does). Rows live in an
 * in-memory SQLite table that is synced with the files on every query. Registered by the start runner and by the tests
 * that need it: Robolectric.setupContentProvider(MediaStoreStubProvider.class, MediaStore.AUTHORITY).
 */
package com.teltario.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class MediaStoreStubProvider extends ContentProvider {
    private static final int MEDIA_TYPE_IMAGE = 1;
    private static final int MEDIA_TYPE_VIDEO = 3;

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE, _display_name TEXT,"
                + " title TEXT, mime_type TEXT, media_type INTEGER, bucket_id INTEGER, bucket_display_name TEXT,"
                + " date_added INTEGER, date_modified INTEGER, datetaken INTEGER, orientation INTEGER DEFAULT 0,"
                + " width INTEGER, height INTEGER, duration INTEGER, _size INTEGER, is_pending INTEGER DEFAULT 0)");
        return true;
    }

    /** media_type of a content uri: images, video, or -1 for the files table; 0 for an unknown table. */
    private static int mediaType(Uri uri) {
        List<String> seg = uri.getPathSegments();
        if (seg.contains("thumbnails")) return 0;
        if (seg.contains("images")) return MEDIA_TYPE_IMAGE;
        if (seg.contains("video")) return MEDIA_TYPE_VIDEO;
        if (seg.contains("file") || seg.contains("files")) return -1;
        return 0;
    }

    private static String where(Uri uri, String selection) {
        StringBuilder w = new StringBuilder("1");
        int type = mediaType(uri);
        if (type > 0) w.append(" AND media_type=").append(type);
        String last = uri.getLastPathSegment();
        if (last != null && last.matches("\\d+")) w.append(" AND _id=").append(last);
        if (selection != null && !selection.trim().isEmpty()) w.append(" AND (").append(selection).append(')');
        return w.toString();
    }

    private static int typeOfFile(String path) {
        String mime = mimeOf(path);
        if (mime == null) return 0;
        if (mime.startsWith("image/")) return MEDIA_TYPE_IMAGE;
        if (mime.startsWith("video/")) return MEDIA_TYPE_VIDEO;
        return 0;
    }

    private static String mimeOf(String path) {
        int dot = path.lastIndexOf('.');
        if (dot < 0) return null;
        String ext = path.substring(dot + 1).toLowerCase(Locale.ROOT);
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        if (mime != null) return mime;
        switch (ext) {
            case "jpg": case "jpeg": return "image/jpeg";
            case "png": return "image/png";
            case "gif": return "image/gif";
            case "webp": return "image/webp";
            case "dng": return "image/x-adobe-dng";
            case "mp4": return "video/mp4";
            case "3gp": return "video/3gpp";
            default: return null;
        }
    }

    /** Fills the columns the media scanner would derive from the file. */
    private static void describe(File file, ContentValues v, int type) {
        String path = file.getAbsolutePath();
        v.put("_data", path);
        if (!v.containsKey("_display_name")) v.put("_display_name", file.getName());
        if (!v.containsKey("title")) {
            String name = file.getName();
            int dot = name.lastIndexOf('.');
            v.put("title", dot > 0 ? name.substring(0, dot) : name);
        }
        if (!v.containsKey("mime_type")) v.put("mime_type", mimeOf(path));
        v.put("media_type", type > 0 ? type : typeOfFile(path));
        File parent = file.getParentFile();
        if (parent != null) {
            v.put("bucket_id", parent.getAbsolutePath().toLowerCase(Locale.ROOT).hashCode());
            v.put("bucket_display_name", parent.getName());
        }
        long modified = file.exists() ? file.lastModified() : System.currentTimeMillis();
        if (!v.containsKey("date_added")) v.put("date_added", modified / 1000);
        if (!v.containsKey("date_modified")) v.put("date_modified", modified / 1000);
        if (!v.containsKey("datetaken")) v.put("datetaken", modified);
        if (file.exists()) v.put("_size", file.length());
        if (v.getAsInteger("media_type") == MEDIA_TYPE_IMAGE && file.exists() && !v.containsKey("width")) {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, o);
            v.put("width", o.outWidth);
            v.put("height", o.outHeight);
        }
        if (v.getAsInteger("media_type") == MEDIA_TYPE_IMAGE && file.exists() && !v.containsKey("orientation")) {
            v.put("orientation", degreesOf(path));
        }
    }

    /** The turn, in degrees, that the file's EXIF orientation tag asks for, as the media scanner stores it. */
    private static int degreesOf(String path) {
        try (FileInputStream in = new FileInputStream(path)) {
            switch (new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0)) {
                case ExifInterface.ORIENTATION_ROTATE_90: return 90;
                case ExifInterface.ORIENTATION_ROTATE_180: return 180;
                case ExifInterface.ORIENTATION_ROTATE_270: return 270;
                default: return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }

    /** Adds the media files found under external storage and drops the rows whose file is gone. */
    private void sync() {
        Cursor c = db.query("files", new String[]{"_id", "_data"}, null, null, null, null, null);
        try {
            while (c.moveToNext()) {
                if (!new File(c.getString(1)).exists()) {
                    db.delete("files", "_id=?", new String[]{c.getString(0)});
                }
            }
        } finally {
            c.close();
        }
        scan(Environment.getExternalStorageDirectory());
    }

    private void scan(File dir) {
        File[] list = dir == null ? null : dir.listFiles();
        if (list == null) return;
        for (File f : list) {
            if (f.isDirectory()) {
                scan(f);
            } else if (typeOfFile(f.getPath()) != 0) {
                Cursor c = db.query("files", new String[]{"_id"}, "_data=?", new String[]{f.getAbsolutePath()},
                        null, null, null);
                boolean known = c.moveToFirst();
                c.close();
                if (!known) {
                    ContentValues v = new ContentValues();
                    describe(f, v, 0);
                    db.insert("files", null, v);
                }
            }
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Thumbnail and unrecognised uris get an empty cursor with the requested columns here,
        // whereas the real media store answers its thumbnail tables and throws for a uri it does
        // not match.
        if (mediaType(uri) == 0) {
            return new MatrixCursor(projection != null ? projection : new String[]{"_id"});
        }
        // Rescanning external storage on every query differs from the real provider, which only
        // lists files once the media scanner or an insert has registered them.
        sync();
        // Rows with is_pending set are returned here as well, while the real media store from
        // Android 10 on leaves pending items out unless the query asks to include them.
        Cursor c = db.query("files", projection, where(uri, selection), selectionArgs, null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int type = mediaType(uri);
        ContentValues v = new ContentValues(values);
        String data = v.getAsString("_data");
        if (data == null) {
            // relative_path is folded into the _data path and then dropped, unlike the real media
            // store, which keeps it as a column.
            String dir = v.getAsString("relative_path");
            v.remove("relative_path");
            String name = v.getAsString("_display_name");
            if (name == null) name = "media_" + System.currentTimeMillis();
            File base = new File(Environment.getExternalStorageDirectory(),
                    dir != null ? dir : (type == MEDIA_TYPE_VIDEO ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES));
            data = new File(base, name).getAbsolutePath();
        }
        describe(new File(data), v, type);
        long id = db.insertWithOnConflict("files", null, v, SQLiteDatabase.CONFLICT_REPLACE);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(baseUri(uri), id);
    }

    private static Uri baseUri(Uri uri) {
        String last = uri.getLastPathSegment();
        if (last != null && last.matches("\\d+")) {
            String s = uri.toString();
            return Uri.parse(s.substring(0, s.length() - last.length() - 1));
        }
        return uri;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // For a thumbnail or unknown uri, where() adds no media_type term, so the update or delete
        // reaches every row of the table here, where the real provider would throw.
        int n = db.update("files", values, where(uri, selection), selectionArgs);
        if (n > 0) getContext().getContentResolver().notifyChange(uri, null);
        return n;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String w = where(uri, selection);
        Cursor c = db.query("files", new String[]{"_data"}, w, selectionArgs, null, null, null);
        try {
            while (c.moveToNext()) {
                new File(c.getString(0)).delete();
            }
        } finally {
            c.close();
        }
        int n = db.delete("files", w, selectionArgs);
        if (n > 0) getContext().getContentResolver().notifyChange(uri, null);
        return n;
    }

    @Override
    public String getType(Uri uri) {
        // The mime type of the first matching row is returned even for a collection uri, or null
        // if none matches; the real provider gives a directory type such as
        // vnd.android.cursor.dir/image for a collection.
        Cursor c = db.query("files", new String[]{"mime_type"}, where(uri, null), null, null, null, null);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Cursor c = db.query("files", new String[]{"_data"}, where(uri, null), null, null, null, null);
        String path;
        try {
            if (!c.moveToFirst()) throw new FileNotFoundException(uri.toString());
            path = c.getString(0);
        } finally {
            c.close();
        }
        File file = new File(path);
        if (mode.contains("w")) file.getParentFile().mkdirs();
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }
}
