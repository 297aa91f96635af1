/*
 * Shows a grid of device media with a horizontal strip of the chosen items, and hands the chosen
 * paths to an activity named by the caller. In camera mode the grid holds camera images and
 * videos, newest first; otherwise it holds what MediaLoader.loadNonSelfieImages returns. onCreate
 * reads the intent extras, builds the views and lists, then requests storage permission;
 * permission results and returns from Settings rebuild both lists. onResume and a MediaStore
 * observer reload the photos while keeping the selection by path. PickerAdapter holds the
 * selection, and listeners in both directions keep the strip and the count text in step with it.
 */
package com.teltario.photopicker;

import android.Manifest;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.teltario.photopicker.adapter.PhotoItem;
import com.teltario.photopicker.adapter.PickerAdapter;
import com.teltario.photopicker.adapter.SelectedAdapter;
import com.teltario.selfie.ui.SlidingActivity;
import com.teltario.selfiemaster.R;
import com.teltario.selfiemaster.beautylive.DeviceInfo;
import com.teltario.selfiemaster.beautylive.PermissionUtils;
import com.teltario.selfiemaster.beautylive.ScreenUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class PhotoPickerActivity extends SlidingActivity {

	private static final String LOG_TAG = PhotoPickerActivity.class.getSimpleName();

	/**
	 * Requested in onCreate and checked again by PermissionUtils when the user comes back from
	 * Settings.
	 */
	private static final String STORAGE_PERMISSIONS[] = { Manifest.permission.WRITE_EXTERNAL_STORAGE };

	private View actionBarView;
	private TextView titleText;
	private ImageView backIcon;
	private TextView nextText;
	private View nextContainer;
	private TextView informationText;
	private RecyclerView photoListView;
	private RecyclerView selectedListView;
	private View emptyView;

	private PickerAdapter photoAdapter;
	private SelectedAdapter selectedAdapter;

	/**
	 * These keys name both the incoming intent extras and the saved-instance entries;
	 * SELECTED_PATHS also carries the chosen paths to the next activity.
	 */
	private final String cameraModeKey = "CAMERA_MODE";
	private final String maxCountKey = "MAX_COUNT";
	private final String nextActivityKey = "NEXT_ACTIVITY_CLASS";
	private final String selectedPathsKey = "SELECTED_PATHS";
	private final String photoBufferKey = "PHOTO_BUFFER";
	private final String titleResIdKey = "TITLE_RES_ID";
	private final String nextStringResIdKey = "NEXT_STRING_RES_ID";

	private boolean cameraMode;
	private int maxCount = 1;
	private Class nextActivityClass;
	private boolean photoBuffer;
	/**
	 * One list that both setupPhotoList and refreshPhotos clear and refill in place before giving
	 * it to the grid adapter.
	 */
	private ArrayList<PhotoItem> photoItems = new ArrayList<>();
	private int titleResId = R.string.empty_string;
	private int nextStringResId = R.string.ppk_action_bar_next_movie;

	/**
	 * Created on the thread that builds the activity, so the observer's onChange is delivered
	 * there and may touch views.
	 */
	private Handler handler = new Handler();
	/**
	 * Registered only between onStart and onStop; any change under the external images URI reloads
	 * the grid and the count text.
	 */
	private ContentObserver contentObserver = new ContentObserver(handler) {
		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			refreshPhotos();
			updateSelectionInfo();
		}
	};

	/**
	 * Build HTML source for informationText.
	 */
	private String buildInfoText(String currentPhotoCount, String selectablePhotoCount) {
		// Masking off the alpha byte leaves six hex digits for the font tag, e.g. a color of
		// 0xFF3366CC becomes "#3366CC".
		String selectedTextColorHex = String.format("#%06X", (0xFFFFFF & getResources().getColor(R.color.ppk_info_selected_text_color)));
		// With arguments "2" and "9" and that color, the result is "<font color='#3366CC'>2</font>
		// / 9", so only the current count is tinted.
		return String.format("<font color='%s'>%s</font> / %s", selectedTextColorHex, currentPhotoCount, selectablePhotoCount);
	}

	/**
	 * Must run before setupViews, because cameraMode, maxCount and the two string resource ids
	 * decide the layout. Camera mode forces maxCount to 1 whatever MAX_COUNT says. With no intent,
	 * the picker is non-camera with up to 9 picks, and the other fields keep their defaults.
	 */
	private void readIntentExtras() {
		Intent intent = getIntent();
		if (null == intent) {
			cameraMode = false;
			maxCount = 9;
		} else {
			cameraMode = intent.getBooleanExtra(cameraModeKey, false);
			if (cameraMode) {
				maxCount = 1;
			} else {
				maxCount = intent.getIntExtra(maxCountKey, 1);
			}
			titleResId = intent.getIntExtra(titleResIdKey, R.string.empty_string);
			nextStringResId = intent.getIntExtra(nextStringResIdKey, R.string.ppk_action_bar_next_movie);
			// Stays null when the extra is absent; startNextActivity catches any failure to start
			// and shows a toast instead.
			nextActivityClass = (Class) intent.getSerializableExtra(nextActivityKey);
			photoBuffer = intent.getBooleanExtra(photoBufferKey, false);
		}
	}

	/**
	 * Starts the configured next activity with the selected paths.
	 */
	@SuppressWarnings("unchecked")
	private void startNextActivity(ArrayList<String> paths) {
		// Every extra of the incoming intent is copied, so the next activity sees the same
		// configuration keys, and then the paths are added under SELECTED_PATHS. Request code
		// 2017001 is the one onActivityResult checks for RESET_SELECTION.
		try {
			Intent intent = new Intent();
			if (null != getIntent()) {
				intent.putExtras(getIntent().getExtras());
			}
			intent.setClass(this, nextActivityClass);
			intent.putExtra(selectedPathsKey, paths);
			startActivityForResult(intent, 2017001);
		} catch (Exception e) {
			Log.e(LOG_TAG, e.toString());
			Toast.makeText(this, "Unable to start next activity", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The order matters: the layout must exist before findViews, and the lists are built
		// before permission is asked for, since the permission result rebuilds them.
		setContentView(R.layout.ppk_activity_photo_picker);

		readIntentExtras();
		findViews();
		setupViews();
		applyNotchPadding();

		PermissionUtils.requestPermissions(this, STORAGE_PERMISSIONS);
	}

	private void findViews() {
		actionBarView = findViewById(R.id.lloActionBar);
		titleText = findViewById(R.id.txtTitle);
		backIcon = findViewById(R.id.imgIconBack);
		// Lets the back arrow flip horizontally in right-to-left layouts.
		backIcon.getDrawable().setAutoMirrored(true);
		nextText = findViewById(R.id.txtNext);
		nextContainer = findViewById(R.id.rloNext);
		informationText = findViewById(R.id.txtInformation);
		photoListView = findViewById(R.id.rcvPhotoPicker);
		selectedListView = findViewById(R.id.rcvPhotoSelected);
		emptyView = findViewById(R.id.emptyView);
	}

	private void setupViews() {
		//setup action bar height
		ViewGroup.LayoutParams layParam = actionBarView.getLayoutParams();
		// Camera mode uses its own action bar height dimension.
		layParam.height = (int) getResources().getDimension(cameraMode ? R.dimen.ppk_action_bar_height_camera
				: R.dimen.ppk_action_bar_height);
		actionBarView.setLayoutParams(layParam);

		//setup back button
		backIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		nextContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ArrayList<String> selectedPaths = photoAdapter.getSelectedPaths();
				// A click with nothing chosen does nothing; updateSelectionInfo also hides this
				// container while the count is 0.
				if (selectedPaths.size() > 0) startNextActivity(selectedPaths);
			}
		});

		//setup title
		titleText.setText(getString(titleResId));

		TextView nextTextView = findViewById(R.id.txtNext);
		// If cameraMode is true, hidden info and next button
		if (cameraMode) {
			findViewById(R.id.txtLayout).setVisibility(View.GONE);
			nextTextView.setVisibility(View.INVISIBLE);
			informationText.setVisibility(View.GONE);
		} else {
			// setup next button
			nextTextView.setVisibility(View.VISIBLE);
			// setup info text
			updateSelectionInfo();
		}
		nextText.setText(getString(nextStringResId));

		//setup photo list
		setupPhotoList();

		//setup selected list
		setupSelectedList();
	}

	// Apply notch padding in status bar background view
	private void applyNotchPadding() {
		if (DeviceInfo.hasNotch(this)) {
			View view = findViewById(R.id.view_notch_feature);
			ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
			layoutParams.height = ScreenUtils.getStatusBarHeight(this);
			view.setLayoutParams(layoutParams);
		}
	}

	/**
	 * Builds a new PickerAdapter on every call, so any earlier selection is dropped.
	 * setupSelectedList must follow it, because the strip reads its items from this adapter. The
	 * empty view replaces the grid when nothing was found.
	 */
	private void setupPhotoList() {
		photoItems.clear();
		photoItems.addAll(loadPhotoItems());
		if (0 == photoItems.size()) {
			emptyView.setVisibility(View.VISIBLE );
			photoListView.setVisibility(View.GONE);
		} else {
			emptyView.setVisibility(View.GONE);
			photoListView.setVisibility(View.VISIBLE);
		}

		photoAdapter = new PickerAdapter(this);
		photoAdapter.setMaxSelect(maxCount);
		photoAdapter.setItems(photoItems);
		// In camera mode, selecting an item forwards it at once when exactly one path is chosen,
		// and then clears the selection so the grid holds no lasting pick. In normal mode, the
		// position is used as an index into the strip for its insert and remove notifications.
		photoAdapter.setSelectionListener(cameraMode ? new PickerAdapter.OnSelectionChangeListener() {
			@Override
			public void onItemSelected(int position) {
				ArrayList<String> selectedPath = photoAdapter.getSelectedPaths();
				if (selectedPath.size() == 1) {
					startNextActivity(selectedPath);
				}
				photoAdapter.resetSelection();
			}

			@Override
			public void onItemDeselected(int position) {
			}
		} : new PickerAdapter.OnSelectionChangeListener() {
			@Override
			public void onItemSelected(int position) {
				selectedAdapter.notifyItemInserted(position);
				selectedListView.smoothScrollToPosition(position);
				updateSelectionInfo();
				preloadThumbnails();
			}

			@Override
			public void onItemDeselected(int position) {
				// Capping the scroll target at the adapter's selected count keeps the strip from
				// scrolling past the items still left after a removal.
				int initialCount = photoAdapter.getSelectedCount();
				selectedAdapter.notifyItemRemoved(position);
				selectedListView.smoothScrollToPosition(Math.min(position, initialCount));
				updateSelectionInfo();
			}
		});
		photoListView.setAdapter(photoAdapter);
		// The grid span and the adapter's column count are both 3 and must stay equal.
		GridLayoutManager layoutManager = new GridLayoutManager(this, 3);
		photoListView.setLayoutManager(layoutManager);

		photoAdapter.setColumns(3);
	}

	/**
	 * In camera mode, images and videos are merged and sorted by timestamp, newest first.
	 * Collections.sort is stable, so items with equal timestamps keep their merge order, images
	 * before videos. Thumbnail paths are then fetched in one query keyed by id; an item with no
	 * entry, or an empty path, keeps its own thumbnail URI.
	 */
	private ArrayList<PhotoItem> loadPhotoItems() {
		ArrayList<PhotoItem> result = new ArrayList<>();

		if (cameraMode) {
			result.addAll(MediaLoader.loadCameraImages(this));
			result.addAll(MediaLoader.loadCameraVideos(this));
			Collections.sort(result, new Comparator<PhotoItem>() {
				@Override
				public int compare(PhotoItem o1, PhotoItem o2) {
					if (o1.getTimestamp() > o2.getTimestamp()) return -1;
					if (o1.getTimestamp() < o2.getTimestamp()) return 1;
					return 0;
				}
			});
		} else {
			result.addAll(MediaLoader.loadNonSelfieImages(this));
		}

		int photoCount = result.size();
		int[] photoIDs = new int[photoCount];
		for (int i = 0; i < photoCount; i++) photoIDs[i] = result.get(i).getId();
		SparseArray<String> thumbnailMap = MediaLoader.queryThumbnailPaths(this, photoIDs);
		for (PhotoItem item : result) {
			String thumbnailPath = thumbnailMap.get(item.getId());
			if (!TextUtils.isEmpty(thumbnailPath)) {
				item.setThumbnailUri(thumbnailPath);
			}
		}

		return result;
	}

	/**
	 * Removing an item from the strip redraws that grid cell, refreshes the grid's selection and
	 * updates the count text. Each strip item gets a gap of ppk_selected_item_divider on its right
	 * side.
	 */
	private void setupSelectedList() {
		selectedAdapter = new SelectedAdapter(this);
		selectedAdapter.setRemoveListener(new SelectedAdapter.OnItemRemovedListener() {
			@Override
			public void onItemRemoved(PhotoItem item) {
				photoAdapter.refreshItem(item);
				photoAdapter.refreshSelection();
				updateSelectionInfo();
			}
		});
		selectedAdapter.setItems(photoAdapter.getSelectedItems());
		selectedListView.setAdapter(selectedAdapter);

		LinearLayoutManager layoutManager = new LinearLayoutManager(this);
		layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
		selectedListView.setLayoutManager(layoutManager);

		selectedListView.addItemDecoration(new RecyclerView.ItemDecoration() {
			int dividerWidth = (int) getResources().getDimension(R.dimen.ppk_selected_item_divider);

			@Override
			public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
				outRect.set(0, 0, dividerWidth, 0);
			}
		});
	}

	/**
	 * Update count text and next button and selected list.
	 */
	private void updateSelectionInfo() {
		// Update next text, next button and selected list
		int selectCount = photoAdapter == null ? 0 : photoAdapter.getSelectedCount();
		// With a count of 0 the strip is removed from the layout (GONE), while the next controls
		// only go INVISIBLE and keep their space in the action bar.
		if (selectCount > 0) {
			nextText.setVisibility(View.VISIBLE);
			nextContainer.setVisibility(View.VISIBLE);
			selectedListView.setVisibility(View.VISIBLE);
		} else {
			nextText.setVisibility(View.INVISIBLE);
			nextContainer.setVisibility(View.INVISIBLE);
			selectedListView.setVisibility(View.GONE);
		}

		// Update info text
		String info = buildInfoText(
				String.format(getString(R.string.ppk_selected_photo_count), selectCount),
				String.format(getString(R.string.ppk_selectable_maximum_photo_count), maxCount));
		// fromHtml turns the font tag from buildInfoText into a colored span.
		informationText.setText(Html.fromHtml(info));
	}

	/**
	 * Pre-loads thumbnails of the selected photos into {@link PhotoThumbnailCache}
	 * when photo buffering is enabled. The cache is cleared in onDestroy.
	 */
	private void preloadThumbnails() {
		// Runs on each pick in normal mode; loadThumbnails returns at once for an empty list, and
		// items that are already cached are skipped.
		if (photoBuffer) PhotoThumbnailCache.loadThumbnails(this, photoAdapter.getSelectedItems());
	}

	/**
	 * Captures the selected paths before reloading and reapplies them afterwards, so the selection
	 * survives MediaStore changes and resumes. Both adapters are then told their data changed, and
	 * the empty view is toggled as in setupPhotoList. It needs photoAdapter and selectedAdapter,
	 * which onCreate has set by the time onResume or the observer can call it.
	 */
	private void refreshPhotos() {
		ArrayList<String> paths = photoAdapter.getSelectedPaths();
		photoItems.clear();
		photoItems.addAll(loadPhotoItems());
		photoAdapter.setSelectedPaths(paths);
		selectedAdapter.setItems(photoAdapter.getSelectedItems());
		photoAdapter.notifyDataSetChanged();
		selectedAdapter.notifyDataSetChanged();

        if (0 == photoItems.size()) {
            emptyView.setVisibility(View.VISIBLE );
            photoListView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            photoListView.setVisibility(View.VISIBLE);
        }
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Check if we just returned from Settings, and handle permission updates and
		// workflow appropriately.
		if (PermissionUtils.onSettingsResult(this, requestCode, STORAGE_PERMISSIONS)) {
			// Permissions were updated, refresh the photo lists
			setupPhotoList();
			setupSelectedList();
			return;
		}

		// Only the presence of RESET_SELECTION matters, not its value; it clears both the grid
		// selection and the strip.
		if (2017001 == requestCode) {
			if (RESULT_OK == resultCode) {
				if (null != data && data.hasExtra("RESET_SELECTION")) {
					photoAdapter.setSelectedPaths(null);
					selectedAdapter.setItems(null);
					updateSelectionInfo();
				}
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Both lists are rebuilt whether the permission was granted or not.
		PermissionUtils.handlePermissionResult(this, permissions, grantResults);

		// Refresh current states
		setupPhotoList();
		setupSelectedList();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		//保存资源
		if (null != photoAdapter) outState.putStringArrayList(selectedPathsKey, photoAdapter.getSelectedPaths());
		// These configuration values are saved next to the selection so they can be restored.
		outState.putBoolean(cameraModeKey, cameraMode);
		outState.putInt(maxCountKey, maxCount);
		outState.putSerializable(nextActivityKey, nextActivityClass);
		outState.putBoolean(photoBufferKey, photoBuffer);
		outState.putInt(titleResIdKey, titleResId);
		outState.putInt(nextStringResIdKey, nextStringResId);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		//恢复资源
		cameraMode = savedInstanceState.getBoolean(cameraModeKey);
		maxCount = savedInstanceState.getInt(maxCountKey);
		nextActivityClass = (Class) savedInstanceState.getSerializable(nextActivityKey);
		photoBuffer = savedInstanceState.getBoolean(photoBufferKey);
		if (null != photoAdapter) photoAdapter.setSelectedPaths(savedInstanceState.getStringArrayList(selectedPathsKey));
		titleResId = savedInstanceState.getInt(titleResIdKey, R.string.empty_string);
		nextStringResId =savedInstanceState.getInt(nextStringResIdKey, R.string.ppk_action_bar_next_movie);

		updateSelectionInfo();
	}

	@Override
	protected void onResume() {
		super.onResume();
		refreshPhotos();
		updateSelectionInfo();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Passing true also reports changes to URIs below the images collection.
		getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, contentObserver);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Unregistering here keeps the observer from reloading while the activity is stopped.
		getContentResolver().unregisterContentObserver(contentObserver);
	}

	@Override
	protected void onDestroy() {
		// The process-wide thumbnail cache is emptied before the activity is torn down.
		PhotoThumbnailCache.clearCache();
		super.onDestroy();
	}
}
