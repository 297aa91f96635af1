/*
 * Drives a camera screen in photo or video capture, with the mode fixed once from the launching
 * intent's action. It wires a CameraManager2 device, a settings controller, an orientation
 * tracker, an image saver and a preview view together. Construction builds every component in a
 * fixed order. Resume loads saved settings and opens the camera; the device callbacks then apply
 * mode parameters on open, and start the blur processor and flash setup once frames arrive. Pause
 * closes the camera and saves state, and onDispatch tears everything down. A background handler
 * thread runs thumbnail loading and toasts, and the appClosed flag makes late picture, frame and
 * surface callbacks drop their work.
 */
package com.teltario.selfiemaster.camera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.teltario.camera2.util2.KeyCodeChecks;
import com.teltario.filter.BitmapLoader;
import com.teltario.mediaviewer.PhotoViewActivity;
import com.teltario.photopicker.PhotoPickerActivity;
import com.teltario.selfiemaster.R;
import com.teltario.selfiemaster.SelfieFeature;
import com.teltario.selfiemaster.beautylive.AnalyticsUtils;
import com.teltario.selfiemaster.beautylive.AppLauncher;
import com.teltario.selfiemaster.beautylive.AppUtils;
import com.teltario.selfiemaster.beautylive.CameraPreferences;
import com.teltario.selfiemaster.beautylive.DeviceInfo;
import com.teltario.selfiemaster.beautylive.ScreenRatio;
import com.teltario.selfiemaster.beautylive.ScreenUtils;
import com.teltario.selfiemaster.beautylive.SurfaceCallback;
import com.teltario.selfiemaster.camera.config.CameraConfigManager;
import com.teltario.selfiemaster.camera.params.AntiBandingMode;
import com.teltario.selfiemaster.camera.params.FlashMode;
import com.teltario.selfiemaster.camera.params.FocusMode;
import com.teltario.selfiemaster.camera2.CameraEventListener;
import com.teltario.selfiemaster.camera2.CameraManager2;
import com.teltario.selfiemaster.camera2.Size2;
import com.teltario.selfiemaster.component.BlurFrameProcessor;
import com.teltario.selfiemaster.component.ImageSaver;
import com.teltario.selfiemaster.component.TransitionImageView;
import com.teltario.selfiemaster.media.RecentThumbnails;
import com.teltario.selfiemaster.mode.CaptureMode;
import com.teltario.selfiemaster.ui.ImageFadeController;
import com.teltario.selfiemaster.view.BaseView;
import com.teltario.selfiemaster.view.CameraView;
import com.teltario.selfiemaster.view.VideoView;

import java.util.ArrayList;
import java.util.List;

public class CameraActivityController extends BaseActivityController {

	/**
	 * Values returned by getModeName and sent as the first analytics field in reportShutter.
	 */
	private final static String cameraModeName = SelfieFeature.CAMERA.name();
	private final static String videoModeName = SelfieFeature.VIDEO.name();

	/**
	 * Either a CameraView or a VideoView, chosen by mode in createView; it is set to null in
	 * releasePreviewView during onDispatch.
	 */
	BaseView previewView;

	/**
	 * Built once in the constructor for the mode. applyBeautyLevel pushes parameters only when
	 * this is non-null and the camera is open.
	 */
	private BeautyParams beautyParams;
	
	/**
	 * Created lazily on the first preview frame in processPreviewFrame. startSwitchAnimation
	 * dereferences it, so camera switching relies on a frame having arrived.
	 */
	private BlurFrameProcessor beautyProcessor;
	/**
	 * Path of the current or last recording. It is set by startRecording and later handed to the
	 * video player or to CameraPreferences.
	 */
	private String lastVideoPath;
	/**
	 * Local pause flag. It is set before asking the device to pause and cleared on resume and on
	 * every stop, whatever the device calls return.
	 */
	private boolean recordingPaused = false;
	private CameraActivity activity;
	private Handler backgroundHandler;
	/**
	 * Fixed for the controller's lifetime by readModeFromIntent; nothing in this class assigns the
	 * field again after construction.
	 */
	private CaptureMode mode;
	/**
	 * True between onActivityPause and onActivityResume. Callbacks that can still fire after the
	 * camera is closed read it.
	 */
	private boolean appClosed = false;

	/**
	 * Three-state result of the latest thumbnail load, so openViewer can tell "not checked yet"
	 * apart from "checked and empty".
	 */
	private enum ThumbnailLoadStatus {
		THUMBNAIL_LOAD_STATUS_NOT_LOADED, // Status BEFORE call getLatestThumbnail
		THUMBNAIL_LOAD_STATUS_HAS_FILE_TO_SHOW, 
		THUMBNAIL_LOAD_STATUS_NO_FILE_TO_SHOW 
	}

	/**
	 * Reset to NOT_LOADED on every pause, so openViewer ignores taps until the background load
	 * queued by the next resume finishes.
	 */
	private ThumbnailLoadStatus thumbnailLoadStatus = ThumbnailLoadStatus.THUMBNAIL_LOAD_STATUS_NOT_LOADED;

	/**
	 * Builds all components through initComponents, then shifts the root view below the status bar
	 * on notched devices.
	 */
	CameraActivityController(CameraActivity activity) {
		super();
		this.activity = activity;
		initComponents();
		adjustForStatusBar(activity);
		Log.i("SelfieMaster", "CameraActivityController: Init done");
	}

	@Override
	public void onActivityPause() {
		Log.i("SelfieMaster", "CameraActivityController: onActivityPause start");
		
		// Set first so picture, frame and surface callbacks that arrive during teardown skip their
		// work.
		appClosed = true;
		thumbnailLoadStatus = ThumbnailLoadStatus.THUMBNAIL_LOAD_STATUS_NOT_LOADED;

		// A recording in progress is stopped without launching the player. Its path is stored
		// through CameraPreferences only when the device reports a successful stop.
		if (isRecording()) {
			if (stopRecording(false))
				saveLastTempVideo();
		}
		// The callback is detached after closing; onActivityResume attaches it again before the
		// next open.
		cameraDevice.closeCamera();
		cameraDevice.setCameraCallback(null);
		cameraSettings.saveState();
		sensorHelper.stop();
		previewView.onActivityPause();
		
		Log.i("SelfieMaster", "CameraActivityController: onActivityPause end");
	}

	@Override
	public void onActivityResume() {
		Log.i("SelfieMaster", "CameraActivityController: onActivityResume start");

		appClosed = false;
		// Settings load before the camera opens because the stored camera id picks which camera to
		// open. The callbacks also read beauty level and flash mode from them.
		cameraSettings.loadState();
		refreshUi();
		// The callback must be attached before openLegacyCamera so that onCameraOpened and
		// onCameraOpenFailed reach this controller.
		cameraDevice.setCameraCallback(cameraCallback);
		cameraDevice.openLegacyCamera(cameraSettings.getCameraId());
		sensorHelper.start();
		previewView.onActivityResume();
		
		Log.i("SelfieMaster", "CameraActivityController: onActivityResume end");
	}

	@Override
	public void onDispatch() {
		Log.i("SelfieMaster", "CameraActivityController: onDispatch start");
		
		// Final teardown after onActivityPause. cameraDevice and activity are set to null here,
		// and later UI runnables test those fields for null.
		if (beautyProcessor != null) {
			beautyProcessor.release();
			beautyProcessor = null;
		}
		cameraDevice.shutdown();
		cameraDevice = null;
		releasePreviewView();
		// Quitting the looper ends the background thread; messages not yet delivered are dropped.
		backgroundHandler.getLooper().quit();
		pictureSaver.release();
		activity = null;
		
		Log.i("SelfieMaster", "CameraActivityController: onDispatch end");
	}

	@Override
	public boolean onKeyDown(int keyCode, int repeatCount) {
		Log.i("SelfieMaster", "CameraActivityController: onKeyDown keyCode = " + keyCode);
		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, int repeatCount) {
		Log.i("SelfieMaster", "CameraActivityController: onKeyUp keyCode = " + keyCode);
		// Volume and camera keys act as the shutter. Back stops an active recording, which opens
		// the player, instead of leaving the screen; otherwise back is forwarded to the activity
		// on the UI thread. Other keys return false so the caller can handle them.
		if (KeyCodeChecks.isVolumeKey(keyCode)
				|| KeyCodeChecks.isCameraKey(keyCode)) {
			takeCapture();
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (isRecording()){
				stopRecord();
			} else {
				activity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						activity.onBackPressed();
					}
				});
			}
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Latest orientation from the tracker, passed to takePicture and startRecording.
	 */
	public int getOrientation() {
		return sensorHelper.getOrientation();
	}

	/**
	 * The answer comes from isFrontCameraId for the stored id. Every front/back choice in this class
	 * follows it.
	 */
	public boolean isFrontCamera() {
		String cameraId = cameraSettings.getCameraId();
		return cameraDevice.isFrontCameraId(cameraId);
	}

	private void onModeChanged(CaptureMode newMode) {
		// Do nothing.
	}

	/**
	 * Dispatches on the fixed mode. Analytics are reported only when the handler returns true,
	 * which in video means a recording started, not one that stopped.
	 */
	public void takeCapture() {
		boolean success = false;
		switch (mode) {
		case CAMERA:
			success = handleCameraCapture();
			break;
		case VIDEO:
			success = handleVideoCapture();
			break;
		}

		if (success) {
			reportShutter();
		}
	}

	/**
	 * False in photo mode even if the device reports recording, so back-key and pause handling
	 * treat only video sessions as recording.
	 */
	public boolean isRecording() {
		return (mode == CaptureMode.VIDEO) && cameraDevice.isRecordingActive();
	}

	/**
	 * Returns false without touching the device when no output path can be made. On success the
	 * preview is suspended, which also blocks photo capture in handleCameraCapture. The mode is
	 * stored in settings whether or not recording started.
	 */
	public boolean startRecording() {
		Log.i("SelfieMaster", "CameraActivityController: start record begin");

		lastVideoPath = RecentThumbnails.newCameraFilePath();
		if (lastVideoPath == null) {
			Log.w("SelfieMaster", "CameraActivityController: Can't get video file path! Skip recording operation.");
			return false;
		}

		boolean started = cameraDevice.startRecording(getOrientation(), lastVideoPath);
		if (started) {
			previewView.setSuspended(true);
		} else {
			Log.w("SelfieMaster", "CameraActivityController: start record failed!");
		}

		cameraSettings.setMode(mode);

		Log.i("SelfieMaster", "CameraActivityController: start record end");
		
		return started;
	}

	private boolean stopRecord() {
		return stopRecording(true);
	}

	/**
	 * A second call while already paused returns at once. The local flag stays true even if the
	 * device pause fails.
	 */
	public void pauseRecording() {
		boolean isPaused = isRecordingPaused();
		Log.i("SelfieMaster", "CameraActivityController: pause record start, recordingPause = "
				+ isPaused);
		if (isPaused) {
			return;
		}

		recordingPaused = true;
		boolean success = cameraDevice.pauseRecording();
		if (!success) {
			Log.w("SelfieMaster", "CameraActivityController: pause record failed!!");
		}

		Log.i("SelfieMaster", "CameraActivityController: pause record end");
	}

	/**
	 * Acts only when paused. The flag is cleared before the device call, so a failed resume still
	 * reads as not paused.
	 */
	public void resumeRecording() {
		boolean isPaused = isRecordingPaused();
		Log.i("SelfieMaster", "CameraActivityController: resume record start, recordingPause = "
				+ isPaused);
		if (isPaused) {
			recordingPaused = false;
			boolean success = cameraDevice.resumeRecording();
			if (!success) {
				Log.w("SelfieMaster", "CameraActivityController: resume record failed!!");
			}
		}
		Log.i("SelfieMaster", "CameraActivityController: resume record end");
	}

	public boolean isRecordingPaused() {
		return recordingPaused;
	}

	/**
	 * Does nothing until the first background thumbnail load after resume has run. It then either
	 * opens the picker or queues a no-images toast on the background handler.
	 */
	public void openViewer() {
		if (hasThumbnailStatus()) {
			if (hasFileToShow()) {
				launchViewer();
			} else {
				showNoImagesToast();
			}
		}
	}

	/**
	 * Swaps the current id with the remembered opposite-facing id. For example, with current "1"
	 * and remembered "0", it opens "0" and remembers "1", so the next call goes back. The switch
	 * is skipped when no preview is running.
	 */
	public void switchCameraFacing() {
		Log.i("SelfieMaster", "CameraActivityController: switch camera facing start");

		if (!cameraDevice.isPreviewing()) {
			Log.i("SelfieMaster",
					"CameraActivityController: preview not started...Skip this switch operation.");
			return;
		}

		previewView.showBeautificationOverlay(false);
		// Shows a blurred snapshot while the camera reopens; onFrameData hides it once the new
		// camera delivers a frame.
		startSwitchAnimation();

		String lastId = cameraSettings.getCameraId();
		String nextId = cameraSettings.getLastFacingCameraId();
		// The old camera closes before the new one opens. Settings are updated after the open is
		// issued, so the new id is what onActivityPause later saves.
		cameraDevice.closeCamera();
		cameraDevice.openLegacyCamera(nextId);
		cameraSettings.setCameraId(nextId);
		cameraSettings.setLastFacingCameraId(lastId);

		previewView.resetFlashToOff();
		previewView.startIconAnimation();

		Log.i("SelfieMaster", "CameraActivityController: switchCameraFacing end");
	}

	public void switchSameSideCamera() {
		Log.i("SelfieMaster", "CameraActivityController: switch same side camera start");

		if (!cameraDevice.isPreviewing() || !canSwitchSameSide()) {
			Log.i("SelfieMaster",
					"CameraActivityController: preview start = "
							+ cameraDevice.isPreviewing()
							+ " same side camera switch support = "
							+ canSwitchSameSide());
			return;
		}
		// The switch happens only when the current side has more than one camera.
		int cameraCount = isFrontCamera() ? cameraDevice.getFrontCameraCount()
				: cameraDevice.getBackCameraCount();

		// Cycles through the side's id list with nextCameraId, which throws if the current id is
		// missing from it.
		if (cameraCount > 1) {
			previewView.showBeautificationMenu();
			startSwitchAnimation();
			List<String> cameraList = getCameraIdList(isFrontCamera());
			String nextId = nextCameraId(cameraList);
			// Uses switchCamera here, rather than the close and open that switchCameraFacing uses.
			cameraDevice.switchCamera(nextId);
			cameraSettings.setCameraId(nextId);
		}

		Log.i("SelfieMaster", "CameraActivityController: switch same side camera end");
	}

	public int getBeautyLevel() {
		return cameraSettings.getBeautyLevel();
	}

	public void setBeautyLevel(int level) {
		applyBeautyLevel(level, true);
	}

	/**
	 * One level drives both smoothing and face slimming. If the camera is not open or beautyParams
	 * is null, the call is dropped entirely, including the stored setting. applyMode passes
	 * refresh false because a single applyParameters call follows there.
	 */
	public void applyBeautyLevel(int level, boolean refresh) {
		if (cameraDevice.isCameraOpened() && beautyParams != null) {
			cameraSettings.setBeautyLevel(level);
			beautyParams.setSmoothLevel(level);
			beautyParams.setFaceSlimLevel(level);
			cameraDevice.setCameraParameter(beautyParams.getSceneName(),
					beautyParams.toParameterString(), refresh);
		}
	}

	/**
	 * Flash is stored per capture mode, so photo and video keep separate flash choices.
	 */
	public void setFlashMode(FlashMode flashMode) {
		cameraSettings.setFlashMode(mode, flashMode);
		cameraDevice.setFlashMode(flashMode);
	}

	/**
	 * Only the requested mode is stored; the intermediate off setting is sent to the device alone.
	 */
	public void setFlashModeWithTorch(FlashMode flashMode) {
		cameraSettings.setFlashMode(mode, flashMode);
		// make sure flash mode turn off before turn on 
		if (flashMode == FlashMode.FLASH_TORCH) {
			cameraDevice.setFlashMode(FlashMode.FLASH_OFF);
		}
		cameraDevice.setFlashMode(flashMode);
	}

	/**
	 * Order matters. The mode must be read before the preview view and beauty params are built
	 * from it. The device must exist before settings ask it for camera ids, and settings must
	 * exist before prepareBeautyParams reads the beauty level.
	 */
	private void initComponents() {
		readModeFromIntent();
		initAnimationView();
		initPictureSaver();
		initCameraDevice();
		initCameraSettings();
		createPreviewView();
		startBackgroundThread();
		prepareBeautyParams(getMode());
	}

	/**
	 * Any other action leaves mode null, and createView then throws IllegalArgumentException
	 * during construction.
	 */
	private void readModeFromIntent() {
		String action = activity.getIntent().getAction();
		if (action.equals("action_mode_camera")) {
			mode = CaptureMode.CAMERA;
		}
		if (action.equals("action_mode_video")) {
			mode = CaptureMode.VIDEO;
		}
	}

	private void initAnimationView() {
		TransitionImageView animationView = (TransitionImageView) activity
				.findViewById(R.id.camera_video_fullscreen_animation_view);
		transitionAnimator = new ImageFadeController(activity, animationView);
	}

	/**
	 * Settings are seeded with the device's camera ids. The tracker receives this controller, and
	 * getOrientation reads from it.
	 */
	private void initCameraSettings() {
		String[] cameraIds = cameraDevice.getCameraIds();
		cameraSettings = new CameraSettingsController(activity, cameraIds);
		sensorHelper = new OrientationTracker(activity, this);
	}

	/**
	 * The thumbnail size is a dimension resource in pixels, truncated to an int by the cast.
	 */
	private void initPictureSaver() {
		pictureSaver = new ImageSaver(activity);
		pictureSaver.setSaveCallback(pictureSavedListener);
		int thumbnailSize = (int) activity.getResources().getDimension(
				R.dimen.camera_viewer_inner_image_size);
		mediaFileManager = new RecentThumbnails(activity);
		mediaFileManager.setThumbnailSize(thumbnailSize);
	}

	private void initCameraDevice() {
		cameraDevice = new CameraManager2(activity);
	}

	/**
	 * Photo mode uses a fixed 1280x960 (4:3) preview, matching the RATIO_4_3 the view gets from
	 * getPreviewRatio.
	 */
	private void setupPhotoMode() {
		setPhotoModeParams();
		cameraDevice.setPreviewSize(1280, 960);
		configurePictureSize();
	}

	private void setPhotoModeParams() {
		cameraDevice.setCameraParameter("mode", "BF");
	}


	/**
	 * Capture size comes from CameraConfigManager's preview size, with JPEG quality set to 96.
	 */
	private void configurePictureSize() {
		Size2 pictureSize = CameraConfigManager.getPreviewSize();
		cameraDevice.setCaptureSize(pictureSize.width, pictureSize.height);
		cameraDevice.setJpegQualityDefault(96);

	}

	/**
	 * Video uses 1280x720 (16:9) for both preview and recording, matching RATIO_16_9.
	 */
	private void setupVideoMode() {
		setVideoModeParams();
		cameraDevice.setPreviewSize(1280, 720);
		cameraDevice.setVideoSize(1280, 720);
		cameraDevice.setRecordingMode(true);
	}

	private void setVideoModeParams() {
		cameraDevice.setCameraParameter("mode", "vBF");
	}

	/**
	 * Continuous-picture focus is set only when the device lists it; otherwise no focus call is
	 * made.
	 */
	private void applyContinuousFocus() {
		List<FocusMode> focusModes = cameraDevice.getSupportedFocusModes();
		if (focusModes.contains(FocusMode.FOCUS_MODE_CONTINUOUS_PICTURE)) {
			cameraDevice
					.setFocusMode(FocusMode.FOCUS_MODE_CONTINUOUS_PICTURE);
		}
	}

	private void applyAntibanding() {
		AntiBandingMode antibanding = AppUtils.getAntiBandingMode();
		cameraDevice.setAntibanding(antibanding);
		Log.d("SelfieMaster", "adjust antibanding: " + antibanding);
	}

	/**
	 * Restores the saved flash for the current mode only if the open camera lists it; otherwise no
	 * flash call is made. It goes through setFlashMode, which writes the same value back into
	 * settings.
	 */
	private void applyFlashMode() {
		FlashMode saved = cameraSettings.getState().getFlashMode(mode);
		List<FlashMode> supportedModes = cameraDevice
				.getSupportedFlashModes();
		if (supportedModes.contains(saved)) {
			setFlashMode(saved);
		}
	}

	/**
	 * The view's layout ratio follows the mode (4:3 for photo, 16:9 for video), while
	 * setScreenRatio gets the physical screen's ratio.
	 */
	private void createPreviewView() {
		previewView = createView(mode);
		ScreenRatio ratio = getPreviewRatio(mode);
		previewView.switchRatio(ratio);
		previewView.setScreenRatio(ScreenUtils.getScreenRatio(activity));
		applyNavigationBarOffset();
	}

	/**
	 * Thumbnail loading and toast requests run on this dedicated thread, away from the caller's
	 * thread. Its looper is quit in onDispatch.
	 */
	private void startBackgroundThread() {
		HandlerThread thread = new HandlerThread(
				"CameraActivityController-BackgroundThread");
		thread.start();
		backgroundHandler = new ControllerHandler(thread.getLooper());
	}

	/**
	 * The bottom margin is raised by a dimension resource only in landscape, and only when the
	 * navigation bar height is above zero.
	 */
	private void applyNavigationBarOffset() {
		if (ScreenUtils.getNavigationBarHeight(activity) > 0
				&& AppUtils.isLandscape(activity)) {
			int offset = activity.getResources()
					.getDimensionPixelSize(R.dimen.camera_bottom_view_offset_for_navigationbar);
			previewView.adjustBottomMargin(offset);
		}

	}

	/**
	 * The beauty level UI updates on the UI thread, the thumbnail reload is queued on the
	 * background thread, and the switch icon is set directly.
	 */
	private void refreshUi() {
		updateSettingsUi();
		sendRefreshMessage();
		updateSwitchButton();
	}

	/**
	 * On notched devices the root view's top margin grows by the status bar height. The cast
	 * requires the root's layout params to be FrameLayout params.
	 */
	private void adjustForStatusBar(Activity activity) {
		if (DeviceInfo.hasNotch(activity)) {
			int statusBarHeight = ScreenUtils.getStatusBarHeight(activity);
			View rootView = activity.findViewById(R.id.main_camera_video);
			FrameLayout.LayoutParams topRootLayout = (FrameLayout.LayoutParams) rootView
					.getLayoutParams();
			topRootLayout.topMargin += statusBarHeight;
			rootView.setLayoutParams(topRootLayout);
		}
	}

	private void updateSwitchButton() {
		previewView.setFrontBackIcon(
				R.drawable.asus_selfiemaster_ic_btn_reverse_camera);
	}

	private void saveLastTempVideo() {
		Log.i("SelfieMaster", "CameraActivityController: saveLastTempVideoFile = "
				+ lastVideoPath);
		CameraPreferences.setTempVideoFilePath(activity,lastVideoPath);
	}

	/**
	 * Message codes: 1 carries a CaptureMode in obj, 2 reloads the thumbnail, and 3 shows a toast
	 * whose string resource id is in arg1. Each is handled on the background thread.
	 */
	private class ControllerHandler extends Handler {

		public ControllerHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				if (msg.obj instanceof CaptureMode) {
					onModeChanged((CaptureMode) msg.obj);
				}
				break;

			case 2:
				loadThumbnail();
				break;
			case 3:
				AppUtils.showBottomToast(activity, msg.arg1);
				break;
			}
		}
	}

	private boolean isAppClosed() {
		return appClosed;
	}

	/**
	 * Runs when a camera opens, since flash support and same-side switching depend on which camera
	 * is active.
	 */
	private void refreshCameraControls() {
		updateFlashOptions();
		updateSettingsUi();
		updateFrontCameraIcon();
	}

	/**
	 * The state is read on the calling thread. The runnable checks cameraDevice for null because
	 * onDispatch can clear it before the UI thread runs. The picker is set to the saved mode only
	 * when more than one option is shown.
	 */
	private void updateFlashOptions() {
		final CameraSettingsState state = cameraSettings.getState();
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (cameraDevice != null) {
					List<FlashMode> flashModes = cameraDevice
							.getSupportedFlashModes();
					List<FlashMode> shownFlashModes = filterFlashModes(flashModes);
					previewView.showFlashOptions(shownFlashModes);
					if (shownFlashModes.size() > 1) {
						previewView.setFlashMode(state.getFlashMode(mode));
					}
				}
			}
		});
	}

	private void updateSettingsUi() {
		final CameraSettingsState state = cameraSettings.getState();
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				previewView.updateBeautyLevel(state.getBeautyLevel());
			}
		});
	}

	/**
	 * An icon is chosen only when the side has exactly two ids. For ["2","3"] with current "2",
	 * the 2_head icon shows; otherwise the 1_head icon shows. Any other count leaves the switch
	 * untouched.
	 */
	private void updateFrontCameraIcon() {
		if (!canSwitchSameSide()) {
			previewView.hideSameSideSwitch();
			return;
		}
		List<String> cameraIds = getCameraIdList(isFrontCamera());
		if (cameraIds != null && cameraIds.size() == 2) {
			int resourceId = cameraSettings.getCameraId().equals(
					cameraIds.get(0)) ? R.drawable.ic_asus_camera_frontcam_ic_2_head
					: R.drawable.ic_asus_camera_frontcam_ic_1_head;
			previewView.showSameSideSwitch(resourceId);
		}
	}

	/**
	 * Keeps only off, on, auto and torch, in the order the device lists them. An empty input gives
	 * an empty list.
	 */
	private List<FlashMode> filterFlashModes(List<FlashMode> rawModes) {

		List<FlashMode> targetFlashModes = new ArrayList<FlashMode>();
		for (FlashMode mode : rawModes) {
			if (mode == FlashMode.FLASH_OFF || mode == FlashMode.FLASH_ON
					|| mode == FlashMode.FLASH_AUTO || mode == FlashMode.FLASH_TORCH) {
				targetFlashModes.add(mode);
			}
		}
		return targetFlashModes;
	}

	/**
	 * The list from CameraConfigManager is used when present. A null list falls back to the
	 * device's ids for that side, while an empty list is returned as is.
	 */
	private List<String> getCameraIdList(boolean isFrontCam) {
		List<String> cameraIds = isFrontCam ? CameraConfigManager
				.getModelBlacklist() : CameraConfigManager
				.getDeviceBlacklist();
		if (cameraIds == null) {
			cameraIds = isFrontCam ? cameraDevice.getFrontCameraIds()
					: cameraDevice.getBackCameraIds();
		}
		return cameraIds;
	}

	/**
	 * Runs on the background thread. The status is set before the view is updated, so openViewer
	 * sees the result even while the UI post is pending.
	 */
	private void loadThumbnail() {
		Bitmap thumbnail = mediaFileManager.getLatestThumbnail();
		thumbnailLoadStatus = (thumbnail != null) ? ThumbnailLoadStatus.THUMBNAIL_LOAD_STATUS_HAS_FILE_TO_SHOW
				: ThumbnailLoadStatus.THUMBNAIL_LOAD_STATUS_NO_FILE_TO_SHOW;
		updateViewerThumbnail(thumbnail);
	}

	/**
	 * activity is checked here and again inside the runnable, since onDispatch can clear it
	 * between the post and the run. When the circular bitmap is null, the default viewer icon
	 * shows.
	 */
	private void updateViewerThumbnail(Bitmap thumbnail) {
		Log.v("SelfieMaster", "CameraActivityController: updateViewerThumbnail");
		if (activity==null) {
			return;
		}
		final ImageView thumbnailView = (ImageView) activity
				.findViewById(R.id.camera_video_viewer_btn);
		final Bitmap toShow = AppUtils.toCircleBitmap(thumbnail, activity);
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (activity == null ) {
					return;
				}
				Drawable drawable = (toShow == null) ? activity.getDrawable(R.drawable.asus_selfiemaster_ic_viewer) : new BitmapDrawable(activity.getResources(), toShow);
				thumbnailView.setImageDrawable(drawable);
			}
		});
	}

	/**
	 * Called from onCameraOpened. Mode-specific sizes come first, then focus, antibanding and
	 * beauty without refresh, followed by one applyParameters call.
	 */
	private void applyMode(CaptureMode newMode) {
		if (newMode == CaptureMode.CAMERA) {
			setupPhotoMode();
		} else if (newMode == CaptureMode.VIDEO) {
			setupVideoMode();
		}
		applyContinuousFocus();
		applyAntibanding();
		applyBeautyLevel(cameraSettings.getBeautyLevel(), false);
		cameraDevice.applyParameters();
	}

	private CameraEventListener cameraCallback = new CameraEventListener() {

		@Override
		public void onCameraOpenFailed(String cameraId) {
			// A failed open ends the activity.
			Log.e("SelfieMaster", "CameraActivityController: Open camera failed. Finish self!");
			activity.finish();
		}

		@Override
		public void onPictureData(byte[] pictureData) {
			if (isAppClosed()) {
				Log.v("SelfieMaster", "CameraActivityController: App closed. Skip this picture taken data...");
			} else {
				savePicture(pictureData);
			}
		}

		// Each call resyncs parameters, restores the saved flash and registers the blur
		// processor's frame callback again before feeding it this frame.
		@Override
		public void onFrameData(byte[] frameData) {
			Log.i("SelfieMaster", "CameraActivityController: preview started");

			if (isAppClosed()) {
				Log.i("SelfieMaster", "CameraActivityController: App closed. No need to do the process after preview stared...");
			} else {
				cameraDevice.syncParameters();
				applyFlashMode();
				processPreviewFrame(frameData);
				// Ends the blur transition started by either switch method.
				if (transitionAnimator.isShowing()) {
					activity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							transitionAnimator.hideImage();
						}
					});
				}
			}
		}

		// lockFocus is issued only after applyMode has set the focus mode and applied parameters.
		// Unlike the other callbacks, this one does not check appClosed.
		@Override
		public void onCameraOpened(String cameraId) {
			refreshCameraControls();
			applyMode(getMode());
			cameraDevice.lockFocus();
		}

	};

	private SurfaceCallback surfaceCallback = new SurfaceCallback() {

		@Override
		public void onSurfaceReady(SurfaceHolder surfaceHolder) {
			if (!isAppClosed()) {
				cameraDevice.setSurfaceHolder(surfaceHolder);
			}
		}
	};

	/**
	 * The raw bytes go to BitmapLoader on the callback's thread, then the filter screen opens for
	 * the saved file on the UI thread.
	 */
	private ImageSaver.SaveCallback pictureSavedListener = new ImageSaver.SaveCallback() {

		@Override
		public void onImageSaved(byte[] pictureData, final String outFileName) {
			applyBeautyFilter(pictureData);
			Activity activity = CameraActivityController.this.activity;
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					launchFilter(outFileName);
				}
			});
		}
	};

	private void applyBeautyFilter(byte[] pictureData) {
		BitmapLoader
				.loadBytes(activity, pictureData);
	}

	/**
	 * Opens the photo picker in camera mode, with PhotoViewActivity passed as the class to open
	 * next.
	 */
	private Intent createViewerIntent() {
		Intent intent = new Intent();
		intent.putExtra("CAMERA_MODE", true);
		intent.putExtra("NEXT_ACTIVITY_CLASS", PhotoViewActivity.class);
		intent.setClass(activity, PhotoPickerActivity.class);
		return intent;
	}

	/**
	 * Refuses when the mode is not photo, while a recording is active, or while the preview is
	 * suspended, as capturePicture leaves it, which blocks repeated shutter presses.
	 */
	private boolean handleCameraCapture() {
		CaptureMode currentMode = getMode();
		if (currentMode != CaptureMode.CAMERA) {
			Log.w("SelfieMaster", "CameraActivityController: Can't handle camera capture. Current mode = "
					+ currentMode);
			return false;
		}

		if (cameraDevice.isRecordingActive() || previewView.isSuspended()) {
			Log.i("SelfieMaster",
					"CameraActivityController: Capturing...skip this takePicture operation");
			return false;
		}

		if (cameraDevice.isReadyForCapture()) {
			return capturePicture();
		} else {
			Log.v("SelfieMaster", "CameraActivityController: Not ready to take picture");
			return false;
		}
	}

	/**
	 * A press while recording stops it, which opens the player, and returns false, so only a
	 * recording start is reported to analytics.
	 */
	private boolean handleVideoCapture() {
		CaptureMode currentMode = getMode();
		if (currentMode != CaptureMode.VIDEO) {
			Log.w("SelfieMaster", "CameraActivityController: Can't handle video capture. Current mode = "
					+ currentMode);
			return false;
		}

		if (cameraDevice.isRecordingActive()) {
			stopRecord();
			return false;
		}

		if (cameraDevice.isReadyForRecord()) {
			return startRecording();
		} else {
			Log.v("SelfieMaster", "CameraActivityController: Not ready to record video");
			return false;
		}
	}

	/**
	 * Returns true as soon as the request is sent; the picture arrives later through
	 * onPictureData.
	 */
	private boolean capturePicture() {
		Log.i("SelfieMaster", "CameraActivityController: takePicture start");
		previewView.setSuspended(true);
		cameraSettings.setMode(CaptureMode.CAMERA);
		cameraDevice.takePicture(getOrientation());
		Log.i("SelfieMaster", "CameraActivityController: takePicture end");
		return true;
	}

	/**
	 * For video on the front camera at level 3, this sends videoModeName, "FrontCamera" and
	 * "BeautyLevel_3".
	 */
	private void reportShutter() {
		CaptureMode currentMode = getMode();
		int beautyLevel = cameraSettings.getBeautyLevel();
		AnalyticsUtils
				.sendEvent(getModeName(currentMode),
						isFrontCamera()?"FrontCamera":"BackCamera",
						"BeautyLevel_" + beautyLevel);
	}

	private CaptureMode getMode() {
		return this.mode;
	}

	/**
	 * Clears the pause flag and unsuspends the preview whatever the device returns. The player
	 * opens only when saveMedia is true and the stop succeeded.
	 */
	private boolean stopRecording(boolean saveMedia) {
		Log.i("SelfieMaster", "CameraActivityController: stop record begin");

		recordingPaused = false;
		boolean recordingStopped = cameraDevice.stopRecording();
		previewView.setSuspended(false);

		if (recordingStopped && saveMedia) {
			AppLauncher.launchVideoPlayer(activity, lastVideoPath);
		}
		Log.i("SelfieMaster", "CameraActivityController: stop record end");
		return recordingStopped;
	}

	private boolean hasThumbnailStatus() {
		return thumbnailLoadStatus != ThumbnailLoadStatus.THUMBNAIL_LOAD_STATUS_NOT_LOADED;
	}

	private boolean hasFileToShow() {
		return (thumbnailLoadStatus == ThumbnailLoadStatus.THUMBNAIL_LOAD_STATUS_HAS_FILE_TO_SHOW);

	}

	private void launchViewer() {
		Log.i("SelfieMaster", "CameraActivityController: Ready launch viewer");
		AppUtils.launchIntent(activity, createViewerIntent());
	}

	private void showNoImagesToast() {
		obtainToastMessage(R.string.no_images_in_gallery).sendToTarget();
	}

	private boolean canSwitchSameSide() {
		return isFrontCamera() ? CameraConfigManager.isSpecialDevice()
				: CameraConfigManager.isSmartBeautyEnabled();
	}

	/**
	 * Blurred drawables arrive asynchronously. The transition is built on the callback's thread
	 * and shown on the UI thread, timed by the processor's frame delay.
	 */
	private void startSwitchAnimation() {
		beautyProcessor
				.requestBlurredDrawables(new BlurFrameProcessor.BlurCallback() {

					@Override
					public void onDrawablesReady(Drawable[] drawables) {
						final TransitionDrawable transition = new TransitionDrawable(
								drawables);
						activity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								transitionAnimator.showImage(transition,
										beautyProcessor.getFrameDelay());
							}
						});
					}
				});
	}

	private void sendRefreshMessage() {
		obtainUpdateMessage().sendToTarget();
	}

	private Message obtainUpdateMessage() {
		return backgroundHandler
				.obtainMessage(2);
	}

	/**
	 * The string resource id travels in arg1, which handler case 3 reads.
	 */
	private Message obtainToastMessage(int stringResId) {
		Message toastMsg = backgroundHandler.obtainMessage(3);
		toastMsg.arg1 = stringResId;
		return toastMsg;
	}

	/**
	 * Uses the same mode split as createView; a mode other than CAMERA or VIDEO throws.
	 */
	private ScreenRatio getPreviewRatio(CaptureMode mode) {
		ScreenRatio ratio = null;
		if (mode == CaptureMode.CAMERA) {
			ratio = ScreenRatio.RATIO_4_3;
		} else if (mode == CaptureMode.VIDEO) {
			ratio = ScreenRatio.RATIO_16_9;
		} else {
			throw new IllegalArgumentException(
					"Can't get preview ratio for unknown mode = " + mode);
		}
		return ratio;
	}

	/**
	 * Wraps to the start. For ["0","2","3"] with current "3", the index is 2, (2+1)%3 = 0, so the
	 * result is "0". Throws when the list is null or does not contain the current id.
	 */
	private String nextCameraId(List<String> availableIds) {
		if (availableIds != null) {
			String currentId = cameraSettings.getCameraId();
			int index = availableIds.indexOf(currentId);
			if (index >= 0) {
				return availableIds.get((index + 1) % availableIds.size());
			}
		}

		throw new IllegalStateException(
				"Next available camera id not found!  cameraIdList = "
						+ availableIds);
	}

	private void launchFilter(String filePath) {
		AppLauncher.launchFilter(activity, filePath);
	}

	/**
	 * The processor is created on the first frame. Later frames reuse it but register its callback
	 * again and reinitialise it with the current preview size and facing.
	 */
	private void processPreviewFrame(byte[] frameData) {
		if (beautyProcessor == null) {
			beautyProcessor = new BlurFrameProcessor(activity);
		}
		cameraDevice.setPreviewCallback(beautyProcessor.getFrameCallback());
		Size2 previewSize = cameraDevice.getPreviewSize();
		beautyProcessor.initFrame(previewSize.width, previewSize.height,
				isFrontCamera(), frameData);
	}

	/**
	 * Calls refreshRatioView once, then drops the reference, so a second call does nothing.
	 */
	private void releasePreviewView() {
		if (previewView != null) {
			previewView.refreshRatioView();
			previewView = null;
		}
	}

	/**
	 * A null mode makes the switch itself throw NullPointerException, before the default branch is
	 * reached.
	 */
	private String getModeName(CaptureMode mode) {
		String modeName = null;
		switch (mode) {
		case CAMERA:
			modeName = cameraModeName;
			break;
		case VIDEO:
			modeName = videoModeName;
			break;
		default:
			throw new IllegalStateException("Unknown mode = " + mode);

		}
		return modeName;
	}

	private BaseView createView(CaptureMode mode) {
		BaseView view = null;
		if (mode == CaptureMode.CAMERA) {
			view = new CameraView(activity, this, surfaceCallback);
		} else if (mode == CaptureMode.VIDEO) {
			view = new VideoView(activity, this, surfaceCallback);
		} else {
			throw new IllegalArgumentException("Can't get view! Unknown mode = "
					+ mode);
		}
		return view;
	}

	private RecentThumbnails mediaFileManager;

	/**
	 * The level comes from settings, so cameraSettings must exist before this runs.
	 */
	private void prepareBeautyParams(CaptureMode newMode) {
		BeautyParams.Mode mode = null;
		if (newMode == CaptureMode.CAMERA) {
			mode = BeautyParams.Mode.CAMERA;

		} else if (newMode == CaptureMode.VIDEO) {
			mode = BeautyParams.Mode.VIDEO;
		} else {
			throw new IllegalArgumentException(
					"Can't prepare beauty parameter for unknown mode = "
							+ newMode);
		}
		beautyParams = BeautyParams.create(mode, getBeautyLevel());
	}

	/**
	 * Writes to a temporary path from the media manager; completion is reported through
	 * pictureSavedListener.
	 */
	private void savePicture(byte[] data) {
		String filePath = mediaFileManager.getTempFilePath();
		pictureSaver.saveImage(data, filePath);
	}

	/**
	 * Created in initComponents and set to null in onDispatch. The runnable in updateFlashOptions
	 * tests it for null.
	 */
	private CameraManager2 cameraDevice;
	private ImageFadeController transitionAnimator;
	private ImageSaver pictureSaver;
	private OrientationTracker sensorHelper;
	private CameraSettingsController cameraSettings;

}
