/*
 * Describes image queries against external storage. It asks for the file path and added-date
 * columns, newest first, and reads both values from the current cursor row.
 */
package com.teltario.selfiemaster.media;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

class ImageQuery extends MediaQuery {

	/**
	 * Projection order matters because getColumnIndex searches this array, so DATA is at index 0
	 * and DATE_ADDED at index 1.
	 */
	ImageQuery(Context context, String selection, String[] selectionArgs) {
		super(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] {
						MediaStore.Images.Media.DATA,
						MediaStore.Images.Media.DATE_ADDED
				},
				selection,
				selectionArgs,
				MediaStore.Images.Media.DATE_ADDED + " DESC");
	}

	@Override
	protected String readPath(Cursor cursor) {
		return cursor.getString(getColumnIndex(MediaStore.Images.Media.DATA));
	}

	@Override
	protected long readDateAdded(Cursor cursor) {
		return cursor.getLong(getColumnIndex(MediaStore.Images.Media.DATE_ADDED));
	}
}
