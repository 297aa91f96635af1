/*
 * Concrete page fragment for the pager. newInstance packs the intent, position, spinner flag and
 * maximum scale under the keys BasePhotoFragment.onCreate reads. The class supplies the zoom rate,
 * which turns the preview into original-size pixels, and the load-error handling.
 */
package com.teltario.mediaviewer.b;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class ImagePhotoFragment extends BasePhotoFragment {
    public static float sScaleFactor = 1.0f;

    public static ImagePhotoFragment newInstance(Activity activity, Intent intent, int position, boolean showSpinner, float maxScale) {
        Bundle args = new Bundle();
        args.putParcelable("arg-intent", intent);
        args.putInt("arg-position", position);
        args.putBoolean("arg-show-spinner", showSpinner);
        args.putFloat("arg-max-scale-value", maxScale);
        ImagePhotoFragment f = new ImagePhotoFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    protected boolean handleLoadError() {
        // Stops the host's list animation for this page. Returning false lets Glide show the error
        // drawable.
        if (this.mHost == null) {
            return false;
        }
        this.mHost.setMediaListAnimated(this, false);
        return false;
    }

    @Override
    protected float getFitToOriginRate() {
        checkFileInformation();
        float imageMax = (float) Math.max(this.mImageWidth, this.mImageHeight);
        float screenMax = (float) Math.max(sScreenWidth.intValue(), sScreenHeight.intValue());
        float rate = this.mIsSmallImage ? 1.0f : imageMax / (sScaleFactor * screenMax);
        Log.d("MediaViewer", "getFitToOriginSizeRate return: " + rate);
        return rate;
    }

    @Override
    protected void showContent() {
        if (!isVideo()) {
            isGif();
        }
    }
}
