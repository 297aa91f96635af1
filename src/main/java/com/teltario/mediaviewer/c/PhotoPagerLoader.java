/*
 * Runs a CursorLoader query limited to images. Before each background load it adds
 * contentType=image/ to the stored URI and applies the given or default columns, then runs the
 * standard load, logging its start and end with the worker thread id.
 */
package com.teltario.mediaviewer.c;

import android.content.Context;
import android.content.CursorLoader;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.teltario.mediaviewer.d.MediaColumns;

public class PhotoPagerLoader extends CursorLoader {
	
	private final Uri uri;
	private final String[] projection;

    public PhotoPagerLoader(Context context, Uri uri, String[] projection) {
        super(context);
        this.uri = uri;
        // A null projection falls back to the shared MediaColumns.Projection.columns list.
        this.projection = projection == null ? MediaColumns.Projection.columns : projection;
    }
    
    @Override
    public synchronized Cursor loadInBackground() {
    	//before load
    	try {
        	Log.v("MediaViewer", "PhotoPagerLoader loadInBackground start " + Thread.currentThread().getId());
        	// The parameter is appended to the unchanged field on every load, so repeated loads do
        	// not stack parameters.
        	setUri(uri.buildUpon().appendQueryParameter("contentType", "image/").build());
	        setProjection(projection);
	        return super.loadInBackground();
	    } finally {
	        //after load
	        Log.v("MediaViewer", "PhotoPagerLoader loadInBackground end " + Thread.currentThread().getId());
	    }
    }

}
