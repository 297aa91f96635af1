/*
 * Holds the column-name strings used to query and read media rows, plus a default projection.
 * Loaders pass that projection to the provider, and cursor wrappers resolve column indices by
 * these same names, so a name changed here changes both the query and the lookups.
 */
package com.teltario.mediaviewer.d;

public final class MediaColumns {
	
	public interface Projection {
	    /**
	     * Default column list used when PhotoPagerLoader gets a null projection. Readers look
	     * columns up by name, so this order does not matter to them. LOADING_INDICATOR is not in
	     * this list.
	     */
	    static String[] columns = {
	    		MediaColumns.URI,
	    		MediaColumns.NAME,
	    		MediaColumns.THUMBNAIL_URI,
	    		MediaColumns.THUMBNAIL_ID,
	    		MediaColumns.CONTENT_TYPE,
	    		MediaColumns.DATE_TAKEN,
	    		MediaColumns.CONTENT_HEIGHT,
	    		MediaColumns.CONTENT_WIDTH,
	    		MediaColumns.CONTENT_ORIENTATION,
	    		MediaColumns.CONTENT_BUCKET_ID,
	    		MediaColumns.CONTENT_IS_BURST,
	    		MediaColumns.CONTENT_DATA,
	    		MediaColumns.CONTENT_BUCKET_NAME,
	    		MediaColumns.DATE_MODIFIED
	        		};
	}
	
	public static final String CONTENT_TYPE = "contentType";
    public static final String DATE_TAKEN = "date_taken";
    public static final String NAME = "_display_name";
    public static final String URI = "uri";
    public static final String THUMBNAIL_URI = "thumbnailUri";
    public static final String THUMBNAIL_ID = "thumbnailID";
    public static final String CONTENT_WIDTH = "contentWidth";
    public static final String CONTENT_HEIGHT = "contentHeight";
    public static final String CONTENT_ORIENTATION = "contentOrientation";
    public static final String CONTENT_BUCKET_ID = "contentBucketID";
    public static final String CONTENT_IS_BURST = "contentIsBurst";
    public static final String CONTENT_DATA = "contentdata";
    public static final String CONTENT_BUCKET_NAME = "contentBucketName";
    
    public static final String DATE_MODIFIED = "date_modified";
    /**
     * Not requested by the default projection; MediaCursorWrapper.getLoadingIndicator returns an
     * empty string when a cursor has no column of this name.
     */
    public static final String LOADING_INDICATOR = "loadingIndicator";

}
