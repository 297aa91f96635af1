/*
 * Builds one image fragment for each pager position from the media cursor. getItem reads the
 * current row's URI, file path, type, orientation and modification date into Intent extras, then
 * passes them with the position and zoom scale to ImagePhotoFragment.newInstance.
 * BasePhotoFragment.onCreate later reads those same extra keys back out of the arguments.
 * swapCursor records the new cursor before handing it to the parent adapter.
 */
package com.teltario.mediaviewer.a;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.teltario.mediaviewer.b.ImagePhotoFragment;
import com.teltario.mediaviewer.d.MediaCursorWrapper;

public class PhotoPagerAdapter extends CursorPagerAdapter {
    private static final String TAG = "b";
    private MediaCursorWrapper mCursor = null;
    private float mZoomScale;

    public PhotoPagerAdapter(Context context, FragmentManager fragmentManager, MediaCursorWrapper cursor, float zoomScale) {
        super(context, fragmentManager, cursor);
        this.mZoomScale = zoomScale;
    }

    @Override
    public Fragment getItem(Context c, MediaCursorWrapper cursor, int position) {
        String contentPhotoUri = cursor.getUri();
        String contentData = cursor.getContentData();
        String contentOrientation = cursor.getContentOrientation();
        String contentType = cursor.getContentType();
        String dateModified = cursor.getDateModified();
        String loadingIndicator = cursor.getLoadingIndicator();
        // The loading indicator is parsed as a boolean only when it is non-empty, so an empty
        // value means no spinner.
        boolean showSpinner = loadingIndicator.length() > 0 ? Boolean.valueOf(loadingIndicator).booleanValue() : false;
        // The spinner is kept only for a row that has no URI yet. For example, "true" with a null
        // URI gives true, while any non-null URI gives false.
        if (contentPhotoUri == null && showSpinner) {
            showSpinner = true;
        } else {
            showSpinner = false;
        }
        Intent viewIntent = new Intent();
        // These extra keys must match the ones BasePhotoFragment.onCreate reads back.
        viewIntent.putExtra("photo_uri", contentPhotoUri);
        viewIntent.putExtra("photo_path", contentData);
        viewIntent.putExtra("content_type", contentType);
        viewIntent.putExtra("orientation", contentOrientation);
        viewIntent.putExtra("date_modified", dateModified);
        Log.d(TAG, "PhotoPagerAdapter getItem: " + position);
        // mContext is cast to Activity, so the adapter must be built with an Activity context or
        // this call throws.
        return ImagePhotoFragment.newInstance((Activity) this.mContext, viewIntent, position, showSpinner, this.mZoomScale);
    }

    @Override
    public MediaCursorWrapper swapCursor(MediaCursorWrapper cursor) {
        this.mCursor = cursor;
        return super.swapCursor(cursor);
    }
}
