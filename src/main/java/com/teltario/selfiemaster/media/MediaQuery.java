/*
 * Runs one content-resolver query from a stored URI, projection, filter and sort order, and turns
 * the first row into a MediaItem. Subclasses decide how the path and date are read from a row, and
 * use getColumnIndex to locate each column in the projection.
 */
package com.teltario.selfiemaster.media;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;

abstract class MediaQuery {

	private Context context;
	private Uri contentUri;
	private String[] projection;
	private String selection;
	private String[] selectionArgs;
	private String sortOrder;

	abstract protected String readPath(Cursor cursor);

	protected abstract long readDateAdded(Cursor cursor);

	MediaQuery(Context context, Uri contentUri, String[] projection, String selection,
	           String[] selectionArgs, String sortOrder) {
		this.context = context;
		this.contentUri = contentUri;
		this.projection = projection;
		this.selection = selection;
		this.selectionArgs = selectionArgs;
		this.sortOrder = sortOrder;
	}

	/**
	 * Searches the projection array, not the cursor, for the name. A name that was not requested
	 * throws IllegalArgumentException.
	 */
	int getColumnIndex(String columnName) {
		for (int i = 0; i < projection.length; i++) {
			if (projection[i].equals(columnName)) {
				return i;
			}
		}
		throw new IllegalArgumentException("Column not exist in projection. column = " + columnName);
	}

	/**
	 * Returns null in three cases: the resolver gives no cursor, the result is empty, or the first
	 * row's file is gone from disk. Only the first row is examined, so a missing newest file is
	 * never replaced by an older one.
	 */
	MediaItem queryFirst() {
		MediaItem item = null;
		Cursor cursor = context.getContentResolver().query(contentUri, projection, selection,
				selectionArgs, sortOrder);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					String path = readPath(cursor);
					long dateAdded = readDateAdded(cursor);
					if (new File(path).exists()) {
						item = new MediaItem();
						item.path = path;
						item.dateAdded = dateAdded;
					}
				}
			} finally {
				// Closing in finally releases the cursor even if reading a column throws.
				cursor.close();
			}
		}
		return item;
	}
}
