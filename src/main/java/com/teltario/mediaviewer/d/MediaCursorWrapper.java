/*
 * Wraps a media cursor and gives named getters for the columns listed in MediaColumns. Column
 * indices are resolved together on the first getter call and cached in fields, so later calls skip
 * the name lookups. Each getter reads the wrapped cursor's current row, so the caller must move
 * the cursor to a row first.
 */
package com.teltario.mediaviewer.d;

import android.database.Cursor;
import android.database.CursorWrapper;

public class MediaCursorWrapper extends CursorWrapper {

	/**
	 * -1 means either "not yet resolved" or "column not present", and only uriIndex is used to
	 * tell which.
	 */
	protected int uriIndex = -1;
	protected int displayNameIndex = -1;
	protected int thumbnailUriIndex = -1;
	protected int thumbnailIdIndex = -1;
	protected int contentTypeIndex = -1;
	protected int dateTakenIndex = -1;
	protected int contentHeightIndex = -1;
	protected int contentWidthIndex = -1;
	protected int contentOrientationIndex = -1;
	protected int bucketIdIndex = -1;
	protected int isBurstIndex = -1;
	protected int contentDataIndex = -1;
	protected int bucketNameIndex = -1;
	protected int dateModifiedIndex = -1;
	protected int loadingIndicatorIndex = -1;
	
	public MediaCursorWrapper(Cursor cursor) {
		super(cursor);
	}

	// Resolves all column indices once, on first access.
	private void initColumnIndices() {
		// Because uriIndex doubles as the resolved flag, a cursor without a uri column leaves it
		// at -1, and every getter call then repeats all fifteen lookups.
		if (-1 != uriIndex) {
			return;
		}
		uriIndex = getColumnIndex(MediaColumns.URI);
		displayNameIndex = getColumnIndex(MediaColumns.NAME);
		thumbnailUriIndex = getColumnIndex(MediaColumns.THUMBNAIL_URI);
		thumbnailIdIndex = getColumnIndex(MediaColumns.THUMBNAIL_ID);
		contentTypeIndex = getColumnIndex(MediaColumns.CONTENT_TYPE);
		dateTakenIndex = getColumnIndex(MediaColumns.DATE_TAKEN);
		contentHeightIndex = getColumnIndex(MediaColumns.CONTENT_HEIGHT);
		contentWidthIndex = getColumnIndex(MediaColumns.CONTENT_WIDTH);
		contentOrientationIndex = getColumnIndex(MediaColumns.CONTENT_ORIENTATION);
		bucketIdIndex = getColumnIndex(MediaColumns.CONTENT_BUCKET_ID);
		isBurstIndex = getColumnIndex(MediaColumns.CONTENT_IS_BURST);
		contentDataIndex = getColumnIndex(MediaColumns.CONTENT_DATA);
		bucketNameIndex = getColumnIndex(MediaColumns.CONTENT_BUCKET_NAME);
		dateModifiedIndex = getColumnIndex(MediaColumns.DATE_MODIFIED);
		loadingIndicatorIndex = getColumnIndex(MediaColumns.LOADING_INDICATOR);
	}
	
	public String getLoadingIndicator() {
		initColumnIndices();
		// Only this getter checks for a missing column, returning "" instead of reading at index
		// -1; for example, a cursor built from the default projection takes this branch.
		if (-1 == loadingIndicatorIndex) {
			return "";
		}
		return getString(loadingIndicatorIndex);
	}
	
	public String getUri() {
		initColumnIndices();
		return getString(uriIndex);
	}
	
	public String getThumbnailId() {
		initColumnIndices();
		return getString(thumbnailIdIndex);
	}
	
	public String getContentData() {
		initColumnIndices();
		return getString(contentDataIndex);
	}
	
	public String getContentType() {
		initColumnIndices();
		return getString(contentTypeIndex);
	}
	
	public String getContentOrientation() {
		initColumnIndices();
		return getString(contentOrientationIndex);
	}
	
	public String getBucketId() {
		initColumnIndices();
		return getString(bucketIdIndex);
	}
	
	public String getIsBurst() {
		initColumnIndices();
		return getString(isBurstIndex);
	}
	
	public String getBucketName() {
		initColumnIndices();
		return getString(bucketNameIndex);
	}
	
	public String getDateModified() {
		initColumnIndices();
		return getString(dateModifiedIndex);
	}
}
