/*
 * Shows a photo with a chosen filter applied, then saves it to the camera folder or saves it and
 * opens a share screen. When the window gains focus, ImageLoadTask loads the source bitmap and
 * shows the first preview. Picking a filter, by tapping the list or swiping the preview, runs
 * PreviewTask for the screen image and prepareFilter, which renders the full-size image into a
 * temporary folder. The arrays savedPaths, savedUris and saveStates hold one slot per filter name
 * and are shared by those background jobs, saveBitmap and the saved instance state. Slot 0 is the
 * unfiltered original.
 */
package com.teltario.filter;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.teltario.microfilm.preview.ShareActivity;
import com.teltario.microfilm.preview.ShareTargetAdapter;
import com.teltario.selfie.ui.SlidingActivity;
import com.teltario.selfiemaster.R;
import com.teltario.selfiemaster.beautylive.AnalyticsUtils;
import com.teltario.selfiemaster.beautylive.PermissionUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class FilterActivity extends SlidingActivity implements View.OnClickListener, FilterAdapter.FilterSelectListener {

	private static final String TAG = FilterActivity.class.getSimpleName() + "_log*";

	private static final String CAMERA_DIR = Environment.getExternalStorageDirectory().toString() + "/DCIM/Camera";
	/**
	 * Rendered files sit in a subfolder of CAMERA_DIR, so saving a filter can be a rename into
	 * CAMERA_DIR instead of a re-encode.
	 */
	private static final String TMP_DIR = CAMERA_DIR + "/.tmp";
	/**
	 * onWindowFocusChanged checks this permission before it loads anything.
	 */
	private static final String[] PERMISSIONS = new String[]{
			Manifest.permission.WRITE_EXTERNAL_STORAGE
	};

	private RecyclerView filterList;
	private ImageView previewView;
	private TextView filterNameView;
	private ProgressBar progressBar;

	private FilterAdapter filterAdapter;
	private Animation fadeAnimation;

	private PreviewTask previewTask;
	private String sourcePath;
	private Bitmap sourceBitmap;
	/**
	 * Each array below is indexed like FilterManager.filterNames and the adapter's selected index.
	 */
	private Uri[] savedUris = new Uri[FilterManager.filterNames.length];
	private String[] savedPaths = new String[FilterManager.filterNames.length];
	private final int STATE_NOT_SAVED = 0;
	private final int STATE_SAVING = 1;
	private final int STATE_SAVED = 2;

	/**
	 * Each slot goes NOT_SAVED, then SAVING, then SAVED, and goes back to NOT_SAVED on failure or
	 * timeout. It is written from executor threads, the waiting thread in saveBitmap, SaveTask
	 * callbacks and the UI thread.
	 */
	private int[] saveStates = new int[FilterManager.filterNames.length];

	/**
	 * Created lazily by prepareFilter and shut down by saveBitmap; the next prepareFilter call
	 * builds a fresh one.
	 */
	private ThreadPoolExecutor executor;

	/**
	 * Rebuilds a typed Uri array from the saved Bundle, keeping its length; null entries stay
	 * null.
	 */
	private static Uri[] toUriArray(Parcelable[] array) {
		Uri[] uris = new Uri[array.length];
		for (int i = 0; i < array.length; i++) {
			if (array[i] != null) {
				uris[i] = (Uri) array[i];
			}
		}
		return uris;
	}

	/**
	 * When the activity is embedded in a parent, the result is set on the parent instead.
	 */
	private void setResultWithUri(int resultCode, Uri uri) {
		Intent resultIntent = new Intent();
		resultIntent.setData(uri);
		if (getParent() == null) {
			setResult(resultCode, resultIntent);
		} else {
			getParent().setResult(resultCode, resultIntent);
		}
	}

	private void startShareActivity(Uri uri) {
		Intent intent = new Intent(this, ShareActivity.class);
		intent.setData(uri);
		intent.putExtra("SHARE_MODE", ShareTargetAdapter.ShareMode.PHOTO_MODE);
		startActivity(intent);
	}


	/**
	 * Synchronized so concurrent callers cannot each create an executor. Out-of-range indices are
	 * ignored.
	 */
	private synchronized void prepareFilter(final int index) {
		if (index < 0 || index >= FilterManager.filterNames.length) {
			return;
		}

		if (executor == null || executor.isShutdown()) {
			LinkedBlockingDeque<Runnable> queue = new LinkedBlockingDeque<>();
			// With an unbounded queue, ThreadPoolExecutor never grows past its core size of 1.
			// Queued renders therefore run one at a time, in the order they were selected.
			executor = new ThreadPoolExecutor(1, 3, 10, TimeUnit.SECONDS, queue);
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				// Only NOT_SAVED slots are rendered, so reselecting a filter that is rendering or
				// rendered queues no duplicate work.
				if (saveStates[index] == STATE_NOT_SAVED) {
					saveStates[index] = STATE_SAVING;
					File dst = new File(TMP_DIR, newFileName());
					// The original needs no rendering: its ready file is the source path itself.
					if (index == 0) {
						savedPaths[0] = sourcePath;
						saveStates[0] = STATE_SAVED;
					} else if (FilterSaver.saveFilteredImage(FilterActivity.this, sourcePath,
							dst.getAbsolutePath(), FilterManager.filterNames[index])) {
						savedPaths[index] = dst.getAbsolutePath();
						saveStates[index] = STATE_SAVED;
					} else {
						// Resetting lets a later selection or a save try again.
						saveStates[index] = STATE_NOT_SAVED;
					}
				}
			}
		});
	}

	private interface SaveCallback {
		void onSaved(Uri uri);
	}

	/**
	 * The visible progress bar doubles as the busy flag, so a second tap during a save returns at
	 * once. Queued renders are cancelled first; one that is already running keeps going unless it
	 * responds to interruption.
	 */
	private void saveBitmap(final SaveCallback callback) {
		if (isSaving()) {
			Log.d(TAG, "save bitmap and return");
			return;
		}

		Log.d(TAG, "save bitmap and continue");

		if (executor != null) {
			executor.shutdownNow();
		} else {
			Log.e(TAG, "mExecutor null");
		}

		final int index = filterAdapter.getSelectedIndex();

		// FLAG_SAVED we only need to update gallery
		if (saveStates[index] == STATE_SAVED) {
			Log.d(TAG, "save bitmap " + "(FLAG_SAVED) " + savedPaths[index]);
			progressBar.setVisibility(View.VISIBLE);

			saveFilteredBitmap(callback, index);
		} else if (saveStates[index] == STATE_SAVING) {
			// FLAG_SAVING we need to wait it complete.
			Log.d(TAG, "save bitmap " + "(FLAG_SAVING) " + savedPaths[index]);
			progressBar.setVisibility(View.VISIBLE);

			// Polls saveStates for up to 10 seconds. For example, if the render finishes after 3
			// s, the loop exits and saveFilteredBitmap runs on this thread. A render that fails
			// sets NOT_SAVED, so the loop keeps polling until the limit, then hides the bar
			// without calling the callback.
			new Thread(new Runnable() {
				@Override
				public void run() {
					long startTime = System.currentTimeMillis();

					while (saveStates[index] != STATE_SAVED) {
						long diffTime = System.currentTimeMillis() - startTime;

						if (diffTime > 10 * 1000) {
							saveStates[index] = STATE_NOT_SAVED;
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									progressBar.setVisibility(View.GONE);
								}
							});
							Log.e(TAG, "timeout: " + diffTime);
							return;
						}
					}

					saveFilteredBitmap(callback, index);
				}
			}).start();
		} else if (saveStates[index] == STATE_NOT_SAVED) {
			// FLAG_NOT_SAVED we need save and update gallery
			Log.d(TAG, "save bitmap " + "(FLAG_NOT_SAVED) " + savedPaths[index]);
			// Marked SAVING before SaveTask starts, so a filter selection made meanwhile does not
			// queue the same render. SaveTask writes straight into CAMERA_DIR rather than the temp
			// folder.
			saveStates[index] = STATE_SAVING;
			final File dst = new File(CAMERA_DIR, newFileName());
			new SaveTask(FilterActivity.this, sourcePath, dst.getAbsolutePath(),
					progressBar, new SaveTask.SaveCallback() {
				@Override
				public void onSaveFailed() {
				}

				@Override
				public void onSaveCompleted(String path, Uri uri) {
					AnalyticsUtils.sendEvent(
							"Filter",
							"Save",
							FilterManager.filterNames[index]);
					savedPaths[index] = path;
					savedUris[index] = uri;
					// The Uri is recorded and returned before the slot is marked SAVED, so the
					// state change is the last step.
					setResultWithUri(RESULT_OK, savedUris[index]);
					callback.onSaved(savedUris[index]);

					saveStates[index] = STATE_SAVED;
				}
			}).execute(FilterManager.filterNames[index]);
		}
	}

	/**
	 * Publishes the ready file for the given slot and ends by calling callback.onSaved exactly
	 * once along each path that reaches the end. If no step succeeds, it returns whatever Uri the
	 * slot already holds.
	 */
	private void saveFilteredBitmap(final SaveCallback callback, final int index) {
		boolean saved = false;
		if (index == 0) {
			// To support rotating the source image.
			int orientation = ImageUtils.getExifOrientation(savedPaths[0]);

			// The pixels are rotated and re-encoded; other orientation values fall back to a plain
			// byte copy.
			if (orientation == ExifInterface.ORIENTATION_ROTATE_90
					|| orientation == ExifInterface.ORIENTATION_ROTATE_180
					|| orientation == ExifInterface.ORIENTATION_ROTATE_270) {

				// Here savedPaths[0] is the source path that prepareFilter stored.
				final Bitmap srcBitmap = BitmapFactory.decodeFile(savedPaths[0]);
				Bitmap dstBitmap = ImageUtils.rotateBitmap(srcBitmap, orientation);

				File dstFile = new File(CAMERA_DIR, newFileName());

				try (OutputStream out = new FileOutputStream(dstFile)) {
					// Re-encoded as JPEG at quality 96.
					dstBitmap.compress(Bitmap.CompressFormat.JPEG, 96, out);

					// The path is updated before scanning so that the new copy, not the source, is
					// registered.
					savedPaths[0] = dstFile.getAbsolutePath();

					scanAndReturn(callback, 0);
					saved = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				File srcFile = new File(savedPaths[0]);
				File dstFile = new File(CAMERA_DIR, newFileName());

				try (InputStream in = new FileInputStream(srcFile);
					 OutputStream out = new FileOutputStream(dstFile)) {
					// Transfer bytes from in to out
					byte[] buf = new byte[1024];
					int len;
					// read returns -1 at end of stream, which ends the loop.
					while ((len = in.read(buf)) > 0) {
						out.write(buf, 0, len);
					}

					savedPaths[0] = dstFile.getAbsolutePath();
					scanAndReturn(callback, 0);
					saved = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} else {
			// Maps a temp path to the same name in CAMERA_DIR. For example, CAMERA_DIR +
			// "/.tmp/SelfieMaster-x.jpg" becomes CAMERA_DIR + "/SelfieMaster-x.jpg". If the path
			// does not change or the rename fails, the fallback below runs.
			String dstPath = savedPaths[index].replaceAll(TMP_DIR, CAMERA_DIR);
			if (!dstPath.equalsIgnoreCase(savedPaths[index]) &&
					new File(savedPaths[index]).renameTo(new File(dstPath))) {
				savedPaths[index] = dstPath;
				scanAndReturn(callback, index);
				saved = true;
			}
		}

		// Still calls the callback, so the UI leaves its busy state even when nothing was written.
		if (!saved) {
			setResultWithUri(RESULT_OK, savedUris[index]);
			callback.onSaved(savedUris[index]);
		}
	}

	private void scanAndReturn(final SaveCallback callback, final int index) {
		// Registers the file with the media store. The completion listener stores the resulting
		// path and content Uri, sets the activity result, then calls the callback. Both callbacks
		// in onClick post their work with runOnUiThread because onSaved can arrive from background
		// threads.
		MediaScannerConnection.scanFile(
				FilterActivity.this,
				new String[] { savedPaths[index] },
				null,
				new MediaScannerConnection.OnScanCompletedListener() {
					public void onScanCompleted(String path, Uri uri) {
						AnalyticsUtils.sendEvent("Filter", "Save", FilterManager.filterNames[index]);
						Log.w(TAG, path + ",\n " + uri);
						savedPaths[index] = path;
						savedUris[index] = uri;
						setResultWithUri(RESULT_OK, savedUris[index]);
						callback.onSaved(savedUris[index]);
					}
				});
	}

	private void initAdapter() {
		filterAdapter = new FilterAdapter(this, this);
		// When the fade ends, the filter-name label is cleared, so the name only flashes after
		// each change.
		fadeAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in_out);
		fadeAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				filterNameView.setText("");
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
	}

	private void findViews() {
		filterList = (RecyclerView) findViewById(R.id.filter_rcv);
		filterNameView = (TextView) findViewById(R.id.tv_filter_name);
		previewView = (ImageView) findViewById(R.id.filter_preview);
		progressBar = (ProgressBar) findViewById(R.id.pgbar);
	}

	private void setupListeners() {
		findViewById(R.id.filter_cancel).setOnClickListener(this);
		findViewById(R.id.filter_share).setOnClickListener(this);
		findViewById(R.id.filter_save).setOnClickListener(this);

		filterAdapter.attachToRecyclerView(filterList);
		// Swiping right selects the previous filter and swiping left the next. At the first or
		// last filter the swipe does nothing.
		previewView.setOnTouchListener(new SwipeListener() {
			@Override
			public void onSwipeRight() {
				if (filterAdapter.getSelectedIndex() > 0) {
					onFilterSelected(filterAdapter.getSelectedIndex() - 1);
				}
			}

			@Override
			public void onSwipeLeft() {
				if (filterAdapter.getSelectedIndex() < FilterManager.filterNames.length - 1) {
					onFilterSelected(filterAdapter.getSelectedIndex() + 1);
				}
			}
		});
	}

	private void updatePreviewName() {
		filterNameView.setText(filterAdapter.getSelectedName());
		filterNameView.startAnimation(fadeAnimation);
	}

	private boolean isSaving() {
		// Also true while ImageLoadTask shows the bar during the first load, so clicks and filter
		// changes are ignored then as well.
		return progressBar.isShown();
	}

	private String newFileName() {
		// Names have millisecond resolution, so files created in different milliseconds get
		// distinct names.
		String fmt = "yyyyMMdd-HHmmssSSS";
		SimpleDateFormat sdf = new SimpleDateFormat(fmt, Locale.ROOT);
		return "SelfieMaster-" + sdf.format(new Date()) + ".jpg";
	}

	private class ImageLoadTask extends AsyncTask<String, Void, Bitmap> {

		int screenWidth;
		int screenHeight;

		/**
		 * Runs on the UI thread each time the task is created, that is on every window focus gain.
		 * If the source already has a media Uri, slot 0 is marked saved with that Uri. Otherwise
		 * slot 0 is queued through prepareFilter.
		 */
		ImageLoadTask () {
			savedUris[0] = ImageUtils.getMediaUri(FilterActivity.this, sourcePath);
			Log.d(TAG, "mSavedUri[0]: " + savedUris[0]);
			if (savedUris[0] != null) {
				// If need not to save, let it return;
				saveStates[0] = STATE_SAVED;
				// Return empty string, can't be null
				savedPaths[0] = "";
			} else {
				saveStates[0] = STATE_NOT_SAVED;
				// Return null, can't be empty string
				savedPaths[0] = null;
				prepareFilter(0);
			}

			DisplayMetrics displayMetrics = new DisplayMetrics();
			// getRealMetrics reports the full display size, system bars included; it becomes the
			// decode target.
			getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);
			screenWidth = displayMetrics.widthPixels;
			screenHeight = displayMetrics.heightPixels;
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			// Load the source bitmap
			sourceBitmap = BitmapLoader.getBitmap();
			if (sourceBitmap == null) {
				try {
					int targetWidth = screenWidth;
					int targetHeight = screenHeight;
					// Glide applies the EXIF orientation when it decodes the file.
					sourceBitmap = Glide.with(FilterActivity.this)
							.load(sourcePath)
							.asBitmap()
							.fitCenter()
							.into(targetWidth, targetHeight)
							.get();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// Stretch a bitmap that is one pixel narrower than the screen to the full width.
			if (sourceBitmap != null && sourceBitmap.getWidth() == (screenWidth - 1)) {
				// For example, with a screen 1080 wide, a 1079-wide bitmap is scaled to 1080 wide
				// at unchanged height.
				sourceBitmap = Bitmap.createScaledBitmap(sourceBitmap, screenWidth, sourceBitmap.getHeight(), true);
			}

			// A restored non-zero selection is rendered here, so the first preview already matches
			// the selected filter.
			return filterAdapter.getSelectedIndex() == 0 ? sourceBitmap :
					FilterManager.applyFilter(FilterActivity.this, sourceBitmap,
							FilterManager.filterNames[filterAdapter.getSelectedIndex()]);
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			// Hiding the bar also clears the isSaving busy flag.
			progressBar.setVisibility(View.GONE);
			recyclePreview();
			previewView.setImageBitmap(result);
		}

		@Override
		protected void onPreExecute() {
			if (!progressBar.isShown()) {
				progressBar.setVisibility(View.VISIBLE);
			}
		}
	}

	private class PreviewTask extends AsyncTask<Void, Integer, Bitmap> {

		@Override
		protected Bitmap doInBackground(Void... params) {
			// Reads the selected index when the task runs, so it renders the filter that is
			// current at that moment.
			return FilterManager.applyFilter(FilterActivity.this, sourceBitmap,
					FilterManager.filterNames[filterAdapter.getSelectedIndex()]);
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			recyclePreview();
			previewView.setImageBitmap(result);
		}

		@Override
		protected void onPreExecute() {
			updatePreviewName();
		}
	}

	private void recyclePreview() {
		if (previewView.getDrawable() instanceof BitmapDrawable) {
			Bitmap bitmap = ((BitmapDrawable) previewView.getDrawable()).getBitmap();
			// sourceBitmap is never recycled, because every filter preview is rendered from it
			// again.
			if (bitmap != null && !bitmap.isRecycled() && bitmap != sourceBitmap) {
				bitmap.recycle();
			}
			previewView.setImageBitmap(null);
		}
	}

	@Override
	public void onFilterSelected(int index) {
		// Ignored while busy or when the same filter is tapped again.
		if (isSaving() || index == filterAdapter.getSelectedIndex()) {
			return;
		}
		filterAdapter.setSelectedIndex(index);

		if (previewTask != null && previewTask.getStatus() != AsyncTask.Status.FINISHED) {
			// cancel(false) does not interrupt the render; a cancelled task delivers its result to
			// onCancelled instead of onPostExecute, so a stale preview is not shown.
			previewTask.cancel(false);
		}

		previewTask = new PreviewTask();
		previewTask.execute();
		prepareFilter(filterAdapter.getSelectedIndex());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		PermissionUtils.requestPermissions(this, PERMISSIONS);

		setContentView(R.layout.activity_filter);

		// On recreation the selection and the per-slot arrays are restored, so finished renders
		// are reused; the Bundle keys match onSaveInstanceState.
		int index = 0;
		if (savedInstanceState != null) {
			index = savedInstanceState.getInt("filter_index");
			savedUris = toUriArray(savedInstanceState.getParcelableArray("uri_array"));
			sourcePath = savedInstanceState.getString("path");
			savedPaths = savedInstanceState.getStringArray("path_array");
			saveStates = savedInstanceState.getIntArray("flag_array");
		} else {
			sourcePath = getIntent().getStringExtra("path_name");
		}

		initAdapter();
		findViews();
		setupListeners();

		if (index != 0) {
			filterAdapter.setSelectedIndex(index);
		}

		File tmpDir = new File(TMP_DIR);
		if (!tmpDir.exists()) {
			// mkdir creates only the last folder level, so this depends on CAMERA_DIR already
			// existing.
			if (tmpDir.mkdir()) {
				Log.d(TAG, String.format("%s created.", tmpDir.getAbsolutePath()));
			}
		}
		// Slot 0 is handled by ImageLoadTask, so only a non-zero restored selection is re-queued
		// here.
		if (index != 0) {
			prepareFilter(index);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
		super.onRequestPermissionsResult(requestCode, permissions, results);
		PermissionUtils.handlePermissionResult(this, permissions, results);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Runs on every focus gain, including a return from the share screen, so the image reloads
		// each time.
		if (!hasFocus || !PermissionUtils.hasPermissions(this, PERMISSIONS)) {
			return;
		}

		// The ImageView layout will be ready here
		new ImageLoadTask().execute(sourcePath);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Lets PermissionUtils re-check the permission after the user comes back from the settings
		// screen.
		PermissionUtils.onSettingsResult(this, requestCode, PERMISSIONS);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		ImageUtils.deleteTempFiles(this);
	}

	@Override
	public void onClick(View view) {
		// Ignore all click events when saving
		if (isSaving()) {
			return;
		}

		SaveCallback callback;
		switch (view.getId()) {
			case R.id.filter_cancel:
				// Cancelling finishes without saving and removes temp files.
				finish();
				ImageUtils.deleteTempFiles(this);
				break;
			case R.id.filter_share:
				// Sharing saves first and opens the share screen with the saved Uri.
				callback = new SaveCallback() {
					@Override
					public void onSaved(final Uri uri) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								progressBar.setVisibility(View.GONE);
								startShareActivity(uri);
							}
						});
					}
				};
				saveBitmap(callback);
				break;
			case R.id.filter_save:
				// Saving finishes the activity once the file is in place.
				callback = new SaveCallback() {
					@Override
					public void onSaved(Uri uri) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								progressBar.setVisibility(View.GONE);
								finish();
								ImageUtils.deleteTempFiles(FilterActivity.this);
							}
						});
					}
				};
				saveBitmap(callback);
				break;
			default:
				break;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Keys must match those read in onCreate.
		super.onSaveInstanceState(outState);
		outState.putInt("filter_index", filterAdapter.getSelectedIndex());
		outState.putString("path", sourcePath);
		outState.putParcelableArray("uri_array", savedUris);
		outState.putStringArray("path_array", savedPaths);
		outState.putIntArray("flag_array", saveStates);
	}

	@Override
	protected void onDestroy() {
		// Release the Bitmap
		BitmapLoader.recycle();
		filterAdapter.detachFromRecyclerView();

		// A recreated activity's saved state still points at the pre-rendered files
		if (isChangingConfigurations()) {
			super.onDestroy();
			return;
		}

		// Delete all temporary files
		new Thread(new Runnable() {
			@Override
			public void run() {
				// listFiles returns null when the folder is missing, which is treated as empty.
				File[] tmpFiles = new File(TMP_DIR).listFiles();
				int length = (tmpFiles == null) ? 0 : tmpFiles.length;
				for (int i = 0; i < length; i++) {
					String path = tmpFiles[i].getAbsolutePath();
					if (tmpFiles[i].delete()) {
						Log.d(TAG, path + " was deleted.");
					}
				}
			}
		}).start();

		super.onDestroy();
	}
}
