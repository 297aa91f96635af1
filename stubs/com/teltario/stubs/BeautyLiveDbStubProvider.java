/*
 * Stand-in for the other app's provider that BeautyLiveDb talks to (authority
 * com.teltario.focusapplistener.beautylive.BeautyLiveDbProvider, table beautylive_apps; a part of the device that
 * Robolectric does not host). It keeps the rows in an in-memory SQLite table with the provider's columns
 * (package, activity, version_code, enable) and answers query, insert, update and delete on that table.
 * Registered by the start runner and by the tests that need it:
 * Robolectric.setupContentProvider(BeautyLiveDbStubProvider.class, BeautyLiveDbStubProvider.AUTHORITY).
 */
package com.teltario.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class BeautyLiveDbStubProvider extends ContentProvider {
    public static final String AUTHORITY = "com.teltario.focusapplistener.beautylive.BeautyLiveDbProvider";
    private static final String TABLE = "beautylive_apps";

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, package TEXT,"
                + " activity TEXT, version_code INTEGER, enable INTEGER)");
        return true;
    }

    private static void checkTable(Uri uri) {
        if (!TABLE.equals(uri.getLastPathSegment())) {
            throw new IllegalArgumentException("Unknown uri " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        checkTable(uri);
        return db.query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        checkTable(uri);
        long id = db.insertOrThrow(TABLE, null, values);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        checkTable(uri);
        return db.update(TABLE, values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        checkTable(uri);
        return db.delete(TABLE, selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/" + TABLE;
    }
}
