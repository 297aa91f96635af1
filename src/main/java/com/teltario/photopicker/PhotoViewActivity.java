/*
 * Shows one photo in a zoomable view; its path arrives as PHOTO_PATH in the saved state or the
 * intent extras. loadPhoto shows a non-cancelable progress dialog. On the shared thread pool it
 * then takes the bitmap from PhotoThumbnailCache, or decodes it with Glide to fit 1280x1280 and
 * caches it. Finally it shows the bitmap and dismisses the dialog. onDestroy cancels the task and
 * dismisses the dialog.
 */
package com.teltario.photopicker;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;
import com.teltario.photopicker.view.TouchImageView;
import com.teltario.selfiemaster.R;

public class PhotoViewActivity extends Activity {

	private TouchImageView photoImageView;
	private ProgressDialog progressDialog;
	private String photoPath = "";
	private AsyncTask<String, Void, Bitmap> loadTask;

	private void loadPhoto() {
		loadTask = new AsyncTask<String, Void, Bitmap>() {

			// 1280 is the same bound PhotoThumbnailCache uses, so a cached bitmap and a freshly
			// decoded one share one size limit.
			private int maxSize = 2560 / 2;

			@Override
			protected void onPreExecute() {
				progressDialog = ProgressDialog.show(PhotoViewActivity.this, "", getString(R.string.loading));
				progressDialog.setView(new ProgressBar(PhotoViewActivity.this));
				progressDialog.setCancelable(false);
			}

			@Override
			protected Bitmap doInBackground(String... strings) {
				try {
					Bitmap bitmap = PhotoThumbnailCache.getCachedBitmap(strings[0]);
					// A recycled cached bitmap is treated as missing and decoded again.
					if (null == bitmap || bitmap.isRecycled()) {
						bitmap = Glide.with(PhotoViewActivity.this).load(strings[0]).asBitmap().fitCenter().into(
								maxSize, maxSize).get();
						PhotoThumbnailCache.cacheBitmap(strings[0], bitmap);
					}
					return bitmap;
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				showBitmap(bitmap);
			}

			private void showBitmap(Bitmap bitmap) {
				// When loading fails, the bitmap is null and the view stays empty, but the dialog
				// is still dismissed.
				if (null != bitmap) photoImageView.setImageBitmap(bitmap);
				if (null != progressDialog) progressDialog.dismiss();
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, photoPath);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.clg_activity_photo_view);
		photoImageView = (TouchImageView) findViewById(R.id.touchImageView);
		// Saved state takes precedence over the intent extras; when neither is present, no photo
		// is loaded.
		if (null == savedInstanceState) {
			savedInstanceState = null == getIntent() ? null : getIntent().getExtras();
		}
		if (null != savedInstanceState) {
			photoPath = savedInstanceState.getString("PHOTO_PATH");
			loadPhoto();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("PHOTO_PATH", photoPath);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		photoPath = savedInstanceState.getString("PHOTO_PATH");
	}

	@Override
	protected void onDestroy() {
		// cancel(false) does not interrupt a decode in progress, but it stops onPostExecute from
		// running, so the destroyed view is not updated.
		if (null != loadTask) loadTask.cancel(false);
		if (null != progressDialog) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		super.onDestroy();
	}
}
