/*
 * Runs FilterSaver.saveFilteredImage off the main thread with the filter name passed to execute.
 * progressBar is shown in onPreExecute and hidden in onPostExecute. On success the task asks
 * MediaScannerConnection to scan destPath and reports the path and Uri through SaveCallback when
 * the scan completes; on failure it calls onSaveFailed. The scan is asynchronous, so the bar can
 * be hidden before onSaveCompleted arrives.
 */
package com.teltario.filter;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

/**
 * Saves the filtered image to the destination path and asks the media scanner to scan it.
 */

class SaveTask extends AsyncTask<String, Void, Void> {

    private static final String logTag = SaveTask.class.getSimpleName() + "_log*";

    private Context context;
    private String srcPath;
    private String destPath;
    private ProgressBar progressBar;

    private SaveCallback callback;

    interface SaveCallback {
        void onSaveCompleted(String path, Uri uri);

        void onSaveFailed();
    }

    SaveTask(Context context,String srcPath, String destPath, ProgressBar progressBar,
             SaveCallback callback) {
        this.context = context;
        this.srcPath = srcPath;
        this.destPath = destPath;
        this.progressBar = progressBar;
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(String... filterName) {
        // Only the first execute argument is read, so at least one filter name must be passed.
        boolean success = FilterSaver.saveFilteredImage(context, srcPath, destPath, filterName[0]);
        if (success) {
            // Let the media store pick up the saved file
            Log.d(logTag, "MediaScannerConnection.scanFile");
            MediaScannerConnection.scanFile(context,
                    new String[]{destPath}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, final Uri uri) {
                            Log.d(logTag, String.format(
                                    "ScanCompleted\npath:%s\nuri:%s", path, uri));
                            if (callback != null) {
                                // Delivered from the scan completion callback rather than through
                                // onPostExecute; the Uri is null if scanning failed.
                                callback.onSaveCompleted(path, uri);
                            }
                        }
                    }
            );
        } else {
            Log.d(logTag, "SaveManager.save failed");
            if (callback != null) {
                // Called on the background thread inside doInBackground, so the callback must not
                // touch views directly.
                callback.onSaveFailed();
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void vod) {
        super.onPostExecute(vod);
        progressBar.setVisibility(View.GONE);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (!progressBar.isShown()) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }
}
