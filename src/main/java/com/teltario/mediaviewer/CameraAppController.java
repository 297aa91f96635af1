/*
 * Starts and stops the preload service through the PreloadServiceManager singleton and gives it a
 * content provider URI built from the camera folder path. Starting sets the context, then starts,
 * binds and sends the URI; stopping unbinds before it stops.
 */
package com.teltario.mediaviewer;

import android.content.Context;
import android.util.Log;

public class CameraAppController {
	final String TAG = "CameraAppController";
	
	protected void stopMiniViewerService() {
        Log.v(TAG, "controller, stopMiniViewerService");
        PreloadServiceManager.getInstance().unbindPreloadService();
        PreloadServiceManager.getInstance().stopPreloadService();
    }

    protected void startMiniViewerService(Context appContext) {
        Log.v(TAG, "controller, startMiniViewerService");
        PreloadServiceManager.getInstance().setContext(appContext);
        PreloadServiceManager.getInstance().startPreloadService();
        PreloadServiceManager.getInstance().bindPreloadService();

        String uriString = "";
        // With no camera path an empty URI is sent, and the manager re-sends a stored URI on
        // connect only when it is non-empty.
        if(ImageStorage.DCIM_CAMERA_PATH != null && ImageStorage.DCIM_CAMERA_PATH.length() > 0) {
			uriString = "content://com.teltario.mediaviewer.PhotoPickerProvider" + ImageStorage.DCIM_CAMERA_PATH + "/";
		} else {
			Log.w(TAG, "updateMiniViewerPreloadServiceConfig(), null == ImageStorage.sDCIMCamera ");
		}

        setPreloadConfig(uriString);
    }
    
    protected void setPreloadConfig(String uriString) {
        PreloadServiceManager.getInstance().setContentProviderUri(uriString);
    }

}
