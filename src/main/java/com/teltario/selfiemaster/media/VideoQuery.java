/*
 * Describes video queries against external storage. It requests the path and added-date columns,
 * newest first, and reads them from the current row.
 */
package com.teltario.selfiemaster.media;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

class VideoQuery extends MediaQuery {

	VideoQuery(Context context, String selection, String[] selectionArgs) {
		// getColumnIndex depends on this array order: DATA at index 0, DATE_ADDED at index 1.
		super(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
				new String[] {
						MediaStore.Video.Media.DATA,
						MediaStore.Video.Media.DATE_ADDED
				},
				selection,
				selectionArgs,
				MediaStore.Video.Media.DATE_ADDED + " DESC");
	}

	@Override
	protected String readPath(Cursor cursor) {
		return cursor.getString(getColumnIndex(MediaStore.Video.Media.DATA));
	}

	@Override
	protected long readDateAdded(Cursor cursor) {
		return cursor.getLong(getColumnIndex(MediaStore.Video.Media.DATE_ADDED));
	}
}
