/*
 * Reads the photo magnification setting as a float from a gallery settings content provider
 * through one lazily created shared instance. setContext must be called before getMagnification,
 * because the query uses the stored context's resolver.
 */
package com.teltario.mediaviewer.e;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class MagnificationSettings {
	
	private Context context = null;
	private static MagnificationSettings instance = null;
	
	private MagnificationSettings() {
	}
	
	public static MagnificationSettings getInstance() {
		if (null == instance) {
			instance = new MagnificationSettings();
		}
		return instance;
	}
	
	public void setContext(Context c) {
		context = c;
	}
	
	public float getMagnification() {
		Cursor cursor = null;
		try {
			Uri data = Uri.parse("content://com.teltario.gallery.stamp.provider/gallery_settings_table");
			String[] projection = new String[] {"setting_name", "setting_value"};
			String selection = new StringBuilder("setting_name").append("=?").toString();
			String[] selectionArgs = new String[] {"photo_magnification"};
			cursor = context.getContentResolver().query(data, projection, selection, selectionArgs, null);
			// A null cursor, an empty result or a failed move to the first row all give the
			// default 1.0f; if several rows match, only the first is read.
			if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
			int columnIndex = cursor.getColumnIndex("setting_value");
			return cursor.getFloat(columnIndex);
			} else {
				return 1.0f;
			}
		} finally {
			// The cursor is closed in every case, including the early returns above.
			if (cursor != null) {
				cursor.close();
			}
		}
	}

}
