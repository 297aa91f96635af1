/*
 * Runs a camera screen by turning each public call into an integer-coded Message for a Handler on
 * its own HandlerThread, where MessageHandler passes it to InnerController, which owns the mode
 * list, current mode, recorder, preview and 3A manager. Callbacks from the preview surface,
 * recorder, gyro, orientation monitor, 3A manager and image saver come back in through the private
 * send helpers or call InnerController directly. The expected order is construction, initialize(),
 * then resume(). Before initialize() every public request is dropped. A resume picks and switches
 * to an initial mode, a ready surface then leads to startPreview, pause releases the mode and
 * camera, and destroy queues teardown and quits the thread.
 */
package com.teltario.camera2;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.TransitionDrawable;
import android.hardware.camera2.CameraCharacteristics;
import android.location.Location;
import android.media.AudioManager;
import android.media.CamcorderProfile;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Size;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;

import com.teltario.camera2.capture.Camera2Base;
import com.teltario.camera2.capture.frame.FrameInfoRetainer;
import com.teltario.camera2.capture.frame.FrameInfo;
import com.teltario.camera2.capture.frame.ActiveRegion;
import com.teltario.camera2.imaging.CoordinateTranslator;
import com.teltario.camera2.imaging.ZoomRectMap;
import com.teltario.camera2.image.storage.ImageSaver;
import com.teltario.camera2.image.storage.ImageStorage;
import com.teltario.camera2.util.CameraUtils;
import com.teltario.camera2.capability.CapabilityProvider;
import com.teltario.camera2.capturemode.CameraModes;
import com.teltario.camera2.capturemode.CameraModes.CaptureMode;
import com.teltario.camera2.capturemode.AbstractModeInfo;
import com.teltario.camera2.capturemode.CaptureStateHolder;
import com.teltario.camera2.capturemode.FileSavingCaptureMode;
import com.teltario.camera2.capturemode.RecordingMode;
import com.teltario.camera2.capturemode.list.ModeList;
import com.teltario.camera2.capturemode.list.ModeListRegistry;
import com.teltario.camera2.device.GyroSensor;
import com.teltario.camera2.device.LocationProvider;
import com.teltario.camera2.device.OrientationMonitor;
import com.teltario.camera2.security.SecureModeChecker;
import com.teltario.camera2.dit.request.FilterChainService;
import com.teltario.camera2.dit.request.FilterChainService.Status;
import com.teltario.camera2.dit.request.FilterChainService.StatusListener;
import com.teltario.camera2.feature.AutoBeautifyFeature.AutoBeautifyMode;
import com.teltario.camera2.feature.BokehFeature.BokehMode;
import com.teltario.camera2.feature.CamcorderProfileFeature;
import com.teltario.camera2.feature.CamcorderProfileFeature.QualityLevel;
import com.teltario.camera2.feature.CameraSoundFeature.CameraSoundMode;
import com.teltario.camera2.feature.CaptureFeature;
import com.teltario.camera2.feature.ColorTemperatureFeature.ColorTemperatureMode;
import com.teltario.camera2.feature.ContinuousCaptureFeature.ContinuousCaptureMode;
import com.teltario.camera2.feature.CountdownFeature.CountdownMode;
import com.teltario.camera2.feature.ExposureCompensationFeature.ExposureCompensation;
import com.teltario.camera2.feature.ExposureTimeFeature.ExposureTime;
import com.teltario.camera2.feature.EyeBeautifyFeature.EyeBeautifyLevel;
import com.teltario.camera2.feature.FeatureDependencyMap;
import com.teltario.camera2.feature.FeatureDependencyMap.FeatureValuePair;
import com.teltario.camera2.feature.FeatureSetting.FeatureType;
import com.teltario.camera2.feature.FlashFeature.FlashMode;
import com.teltario.camera2.feature.FocusDistanceFeature.FocusDistance;
import com.teltario.camera2.feature.FocusModeFeature.FocusMode;
import com.teltario.camera2.feature.HdrFeature.HdrMode;
import com.teltario.camera2.feature.LocationFeature.LocationOption;
import com.teltario.camera2.feature.PortraitFeature.PortraitOption;
import com.teltario.camera2.feature.RatioFeature.AspectRatio;
import com.teltario.camera2.feature.RuddyBeautifyFeature.RuddyLevel;
import com.teltario.camera2.feature.SelfieBeautyFeature.SelfieLevel;
import com.teltario.camera2.feature.SensitivityFeature.IsoValue;
import com.teltario.camera2.feature.SetVolumeKeyAsFeature.VolumeKeyOption;
import com.teltario.camera2.feature.SlenderBeautifyFeature.SlenderLevel;
import com.teltario.camera2.feature.SoftSkinBeautifyFeature.SoftSkinBeautifyLevel;
import com.teltario.camera2.feature.TimeLapseFeature.TimeLapseInterval;
import com.teltario.camera2.feature.TouchShutterFeature.TouchShutterState;
import com.teltario.camera2.feature.WhiteSkinBeautifyFeature.WhiteSkinBeautifyLevel;
import com.teltario.camera2.feature.ZoomFeature.ZoomMode;
import com.teltario.camera2.capture3.VideoRecorderBase;
import com.teltario.camera2.capture4.CaptureParams;
import com.teltario.camera2.capture4.CaptureParams.CaptureParamsBuilder;
import com.teltario.camera2.capture4.SurfaceConfig;
import com.teltario.camera2.capture4.SurfaceConfig.SurfaceConfigBuilder;
import com.teltario.camera2.capture3.CameraStateMachine.CameraState;
import com.teltario.camera2.preview.PreviewBase;
import com.teltario.camera2.preview.PreviewBase.PreviewListener;
import com.teltario.camera2.preview.PreviewBase.PreviewUsage;
import com.teltario.camera2.preview.PreviewBase_Texture;
import com.teltario.camera2.settings.SettingsProvider;
import com.teltario.camera2.settings.SettingManager;
import com.teltario.camera2.settings.SettingManagerFactory;
import com.teltario.camera2.sound.SoundManager;
import com.teltario.camera2.threea.ThreeAManager;
import com.teltario.camera2.thumbnail.ThumbnailManager;
import com.teltario.camera2.ui.ReviewActivity;
import com.teltario.camera2.ui.placeholder.EmptyPlaceholderActivity;
import com.teltario.camera2.util2.AppLog;
import com.teltario.camera2.util2.KeyCodeChecks;
import com.teltario.camera2.util2.PerformanceCollector;
import com.teltario.camera2.util2.WaterMarkRenderer;
import com.teltario.filter.BitmapLoader;
import com.teltario.selfiemaster.R;
import com.teltario.selfiemaster.beautylive.AppLauncher;
import com.teltario.selfiemaster.media.RecentThumbnails;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;

public class Camera2AppController implements CameraController {
	private static final String TAG = "Camera2AppController";

	/**
	 * Stays null until init() runs. Which SettingManager it holds depends on the launching intent,
	 * and nearly every InnerController path reads it.
	 */
	private SettingManager cameraSettings;
	/**
	 * Registered with FilterChainService by switchMode whenever the new mode supports DIT post
	 * processing. It only logs each status.
	 */
	private StatusListener statusListener = status -> onFilterStatus(status);
	private InnerController innerController;
	/**
	 * Wraps the launching intent. Its image and video capture flags and its camera and video mode
	 * flags choose the mode list in init(), the initial mode in findInitialMode, and where a saved
	 * photo or clip goes.
	 */
	private CameraIntentHelper intentHelper;
	private HandlerThread controllerThread;
	private Handler messageHandler;
	private CameraUiMessenger cameraView;
	private OrientationMonitor cameraDevice;
	private LocationProvider locationProvider;
	private GyroSensor gyroSensor;
	private AudioManager audioManager;
	private ThumbnailManager resultSaver;
	
	/**
	 * All InnerController work runs on this handler thread. initialize() must run before any posted
	 * request takes effect.
	 */
	public Camera2AppController(Activity activity, ViewGroup cameraViewGroup) {
		this.innerController = new InnerController(activity);
		this.intentHelper = new CameraIntentHelper(activity.getIntent());
		// Each controller gets its own thread, named with its hash code. Handlers run on it one at
		// a time in the order their messages come due.
		this.controllerThread
		= new HandlerThread("Camera2AppController-Thread-"+ this.hashCode());
		this.controllerThread.start();
		Looper looper = this.controllerThread.getLooper();
		// innerController must already exist here, because the handler is built around it and
		// holds it only weakly.
		this.messageHandler = new MessageHandler(this.innerController, looper); 
		this.cameraView =
			new CameraUiMessenger(activity, this, cameraViewGroup);
		// The preview view is shown before initialize(). Surface callbacks that arrive before
		// init() finishes are dropped by the started check in the send helpers.
		this.cameraView.showView(this.innerController.getPreview().getView());
		Context context = activity.getApplicationContext(); 
		// The orientation monitor and gyro are given the controller's handler, and their listeners
		// are added later in onResume and applyMode.
		this.cameraDevice = new OrientationMonitor(context, this.messageHandler);
		this.locationProvider = new LocationProvider(context);
		this.gyroSensor = new GyroSensor(context, this.messageHandler);
		this.audioManager = 
			(AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		// resultSaver judges from frame timestamps when a capture counts as done, is updated for
		// every completed frame, and supplies the thumbnail transition shown on mode and ratio
		// changes.
		this.resultSaver = new ThumbnailManager(activity);
		
		WaterMarkRenderer.getInstance(context);
	}

	// Message sending helpers
	private void sendExifAsync(FrameInfo.ExifData exif) {
		// Every send helper does nothing until initialize() has run init(), because started is set only
		// at the end of init().
		if(this.innerController.isStarted()) {
			// Message 2005 carries the exif data to applyExifRegions, which updates the active
			// crop region used by the coordinate translator and the face rectangles.
			Message message =
				this.messageHandler.obtainMessage(2005, exif);
			this.messageHandler.sendMessage(message);
		}
	}
	
	/**
	 * Static, so the statusListener lambda that calls it needs nothing from this controller. It
	 * only logs.
	 */
	private static void onFilterStatus(Status currentErrorStatus) {
		AppLog.logDebug(
			"DITLibControler",
			"Current Status: "  + currentErrorStatus.toString()
		);
	}
	
	/**
	 * Posted by previewListener when the surface changes size. Message 2001 runs startPreview,
	 * which still waits for canStartPreview before configuring the recorder.
	 */
	private void sendSurfaceReadyAsync() {
		if(this.innerController.isStarted()) {
			Message message =
				this.messageHandler.obtainMessage(2001);
			this.messageHandler.sendMessage(message);
		}
	}
	
	/**
	 * Message 2002 runs stopPreview on the controller thread after previewListener sees the
	 * surface destroyed.
	 */
	private void sendSurfaceDestroyedAsync() {
		if(this.innerController.isStarted()) {
			Message message =
				this.messageHandler.obtainMessage(2002);
			this.messageHandler.sendMessage(message);
		}
	}
	
	/**
	 * The last request wins. A pending 2007 is removed before a new one is queued, so several gyro
	 * state changes in a row lead to a single restartContinuousAf call.
	 */
	private void sendGyroTriggerFocusAsync() {
		if (this.innerController.isStarted()) {
			if (this.messageHandler.hasMessages(2007)) {
				AppLog.logDebug(
					TAG,
					"gyroTriggerFocusAsync: "
						+ "already has pending "
						+ "MSG_GYRO_TRIGGER_FOCUS, remove it"
				);
				this.messageHandler.removeMessages(2007);
			}
			Message message =
				this.messageHandler.obtainMessage(2007);
			this.messageHandler.sendMessage(message);
		}
	}
	
	/**
	 * Same replace-pending rule as sendGyroTriggerFocusAsync, but delayed 1000 ms. Zoom steps at 0
	 * ms and 600 ms therefore cause one refocus, at about 1600 ms.
	 */
	private void sendDelayGyroTriggerFocusAsync() {
		if (this.innerController.isStarted()) {
			if (this.messageHandler.hasMessages(2007)) {
				AppLog.logDebug(
					TAG,
					"gyroTriggerFocusDelayAsync: "
						+ "already has pending "
						+ "MSG_GYRO_TRIGGER_FOCUS, remove it"
				);
				this.messageHandler.removeMessages(2007);
			}
			Message message =
				this.messageHandler.obtainMessage(2007);
			this.messageHandler.sendMessageDelayed(message, 1000L);
		}
	}
	
	/**
	 * Message 2006 runs updateLastImage. It is posted when the recorder reports its lifecycle
	 * created.
	 */
	private void sendUpdateLastImageAsync() {
		if(this.innerController.isStarted()) {
			Message message =
				this.messageHandler.obtainMessage(2006);
			this.messageHandler.sendMessage(message);
		}
	}
	
	/**
	 * Queued 200 ms after the video surface reports its size. Message 2008 runs
	 * startVideoRecordInternal, which records only in a RecordingMode with a supported profile.
	 */
	private void sendStartVideoRecordAsync() {
		if (this.innerController.isStarted()) {
			Message message =
				this.messageHandler.obtainMessage(2008);
			this.messageHandler.sendMessageDelayed(message, 200L);
		}
	}
	
	/**
	 * valueListener posts message 2009, and onCameraOpened then reruns updatePreview once the
	 * recorder reports it.
	 */
	private void sendCameraOpenedAsync() {
		if(this.innerController.isStarted()) {
			Message message =
				this.messageHandler.obtainMessage(2009);
			this.messageHandler.sendMessage(message);
		}
	}

	/**
	 * Message 2010 runs exitVideoMode. recordingListener posts it when a recording is stopped or
	 * released.
	 */
	private void sendVideoRecordDoneAsync() {
		if(this.innerController.isStarted()) {
			Message message =
				this.messageHandler.obtainMessage(2010);
			this.messageHandler.sendMessage(message);
		}
	}

	/**
	 * The sensors and helpers are released on the controller thread after the messages already
	 * queued, and the thread is then quit, so no later message can touch them.
	 */
	private void terminate() {
		this.messageHandler.post(() -> {
			this.cameraDevice.stop();
			this.locationProvider.release();
			this.gyroSensor.stop();
			this.intentHelper.reset();
		});
		// Delayed messages not yet due, such as the 1000 ms gyro refocus or the 200 ms recording
		// start, are discarded by quitSafely rather than run.
		this.controllerThread.quitSafely();
	}
	
	@Override
	public SettingsProvider getSettings() {
		// Returns null until initialize() has run init().
		return this.cameraSettings;
	}

	@Override
	public void touchAutoFocus(Point touchPoint) {
		// The first request wins here. While a 1022 is still queued, new touches are dropped
		// rather than replacing it. A null point is logged and not sent, so
		// InnerController.touchAutoFocus can read its coordinates without a null check.
		if(this.innerController.isStarted()) {
			if(this.messageHandler.hasMessages(1022)) {
				AppLog.logDebug(
					TAG,
					"touchAutoFocusAsync: already has pending "
						+ "MSG_TOUCH_AUTO_FOCUS, drop it"
				);
				return;
			}
			if (touchPoint != null) {
				Message message =
					this.messageHandler.obtainMessage(1022, touchPoint);
				this.messageHandler.sendMessage(message);
				return;
			}
			AppLog.logDebug(
				TAG,
				"touchAutoFocusAsync: no touch point"
			);
		}
	}

	@Override
	public void setSelfieBeauty(SelfieLevel selfieBeautyOption) {
		// Unlike flash or camera switching, a newer selfie level replaces a pending one, so quick
		// slider moves apply only the last value. applySelfieBeauty then hands the derived levels
		// to the recorder.
		if(this.innerController.isStarted()) {
			if(this.messageHandler.hasMessages(11000)) {
				this.messageHandler.removeMessages(11000);
			}
			Message message =
				this.messageHandler.obtainMessage(11000);
			message.obj = selfieBeautyOption;
			this.messageHandler.sendMessage(message);
		}
	}

	@Override
	public void setFlashMode(FlashMode option) {
		// A flash change while another is still queued is dropped, so of two quick taps only the
		// first reaches setFlashMode.
		if(this.innerController.isStarted()) {
			if (this.messageHandler.hasMessages(1014)) {
				AppLog.logDebug(
					TAG,
					"setFlashModeAsync: already has pending "
						+ "MSG_SET_FLASH_MODE, drop it"
				);
			} else {
				Message message =
					this.messageHandler.obtainMessage(1014);
				message.obj = option;
				this.messageHandler.sendMessage(message);
			}
		}
	}

	@Override
	public void switchCamera(String cameraId) {
		// Message 1031 carries the target camera id to InnerController.switchCamera. A second
		// switch while one is pending is dropped.
		if(this.innerController.isStarted()) {
			if(this.messageHandler.hasMessages(1031)) {
				AppLog.logDebug(
					TAG,
					"switchCameraAsync: "
						+ "already has pending MSG_SWITCH_CAMERA, drop it"
				);
			} else {
				Message message =
					this.messageHandler.obtainMessage(1031, cameraId);
				this.messageHandler.sendMessage(message);
			}
		}
	}

	/**
	 * Returns false, without posting, before initialize().
	 */
	@Override
	public boolean onKeyDown(int keyCode, int flags) {
		if (this.innerController.isStarted()) {
			Message message =
				this.messageHandler.obtainMessage(1027, keyCode, flags);
			this.messageHandler.sendMessage(message);
			return true;
		}
		return false;
	}

	@Override
	public void initialize() {
		// Runs init() on the calling thread, not the controller thread, so the settings and mode
		// list exist before the first resume message is handled. A second call does nothing.
		this.innerController.init();
	}

	@Override
	public void triggerThreeALock(Point touchPoint) {
		// Same first-wins rule as touchAutoFocus. Message 1024 leads to
		// InnerController.triggerThreeALock, which acts only in modes with the 3A lock feature.
		if (this.innerController.isStarted()) {
			if (this.messageHandler.hasMessages(1024)) {
				AppLog.logDebug(
					TAG,
					"triggerThreeALock: already has pending "
						+ "MSG_TRIGGER_THREE_A_LOCK, drop it"
				);
				return;
			}
			if (touchPoint != null) {
				Message message =
					this.messageHandler.obtainMessage(1024, touchPoint);
				this.messageHandler.sendMessage(message);
				return;
			}
			AppLog.logDebug(
				TAG,
				"triggerThreeALock: no touch point"
			);
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, int flags) {
		// The picture, burst end or back action is decided later on the controller thread. true
		// only means the event was queued.
		if (this.innerController.isStarted()) {
			Message message =
				this.messageHandler.obtainMessage(1029, keyCode, flags);
			this.messageHandler.sendMessage(message);
			return true;
		}
		return false;
	}
	
	@Override
	public void resume() {
		// Message 1001 runs onResume, which reloads settings and switches to the initial mode.
		if(this.innerController.isStarted()) {
			Message message =
				this.messageHandler.obtainMessage(1001);
			this.messageHandler.sendMessage(message);
		}
	}
	
	@Override
	public void pause() {
		// Message 1002 runs onPause, which releases the current mode, clears it and closes the
		// camera.
		if(this.innerController.isStarted()) {
			Message message =
				this.messageHandler.obtainMessage(1002);
			this.messageHandler.sendMessage(message);
		}
	}
	
	@Override
	public void destroy() {
		// Message 1003 is queued before terminate() posts its teardown runnable, so onDestroy runs
		// first. terminate() runs even if initialize() was never called.
		if(this.innerController.isStarted()) {
			Message message =
				this.messageHandler.obtainMessage(1003);
			this.messageHandler.sendMessage(message);
		}
		this.terminate();
	}
	
	@Override
	public void takePicture() {
		// Message 1004 runs InnerController.takePicture, which ignores new presses while a capture
		// is pending.
		if(this.innerController.isStarted()) {
			Message message =
				this.messageHandler.obtainMessage(1004);
			this.messageHandler.sendMessage(message);
		}
	}
	
	@Override
	public void startVideoRecord() {
		// Message 1008 does not record directly. prepareVideoRecord resizes the video surface, and
		// surfaceListener then queues 2008 to start recording.
		if(this.innerController.isStarted()) {
			Message message =
				this.messageHandler.obtainMessage(1008);
			this.messageHandler.sendMessage(message);
		}
	}
	
	@Override
	public void pauseVideoRecord() {
		// Messages 1009 and 1010 reach the recording only when the current mode is a
		// RecordingMode.
		if(this.innerController.isStarted()) {
			Message message =
				this.messageHandler.obtainMessage(1009);
			this.messageHandler.sendMessage(message);
		}
	}
	
	@Override
	public void resumeVideoRecord() {
		if(this.innerController.isStarted()) {
			Message message =
				this.messageHandler.obtainMessage(1010);
			this.messageHandler.sendMessage(message);
		}
	}
	
	@Override
	public void stopVideoRecord() {
		// surfaceListener also calls this when the video surface is destroyed. Message 1011
		// reaches stopRecording only in a RecordingMode.
		if(this.innerController.isStarted()) {
			Message message =
				this.messageHandler.obtainMessage(1011);
			this.messageHandler.sendMessage(message);
		}
	}

	@Override
	public void toggleFrontBackCamera() {
		// Message 1013 moves to the first camera whose lens facing differs from the current one.
		// Toggles while one is queued are dropped.
		if(this.innerController.isStarted()) {
			if (this.messageHandler.hasMessages(1013)) {
				AppLog.logDebug(
					TAG,
					"toggleFrontBackCameraAsync: already has pending "
						+ "MSG_TOGGLE_FRONT_BACK_CAMERA, drop it"
				);
			} else {
				Message message =
					this.messageHandler.obtainMessage(1013);
				this.messageHandler.sendMessage(message);
			}
		}
	}
	
	@Override
	public void zoomIn() {
		// Each call moves one step through the camera's zoom regions. Zoom messages are not
		// deduplicated, so every rapid call applies.
		if(this.innerController.isStarted()) {
			Message message =
				this.messageHandler.obtainMessage(1020);
			this.messageHandler.sendMessage(message);
		}
	}
	
	@Override
	public void zoomOut() {
		if(this.innerController.isStarted()) {
			Message message =
				this.messageHandler.obtainMessage(1021);
			this.messageHandler.sendMessage(message);
		}
	}
	
	@Override
	public void showGallery() {
		// Message 1025 opens the photo picker only when storage reports a latest item.
		if(this.innerController.isStarted()) {
			Message message =
				this.messageHandler.obtainMessage(1025);
			this.messageHandler.sendMessage(message);
		}
	}
	
	public void touchShutter() {
		// The 3A listener calls this after metering regions change. Message 1042 takes a picture
		// only when touch shutter is both supported and on.
		if(this.innerController.isStarted()) {
			Message message =
				this.messageHandler.obtainMessage(1042);
			this.messageHandler.sendMessage(message);
		}
	}
	
	/**
	 * Its state is read and changed by the handlers MessageHandler dispatches. The listener fields
	 * below receive callbacks from the preview, recorder, gyro, orientation monitor, 3A manager
	 * and image saver, and route most of them back through the outer send helpers.
	 */
	private class InnerController {
		private ModeList modeList;
		private CameraModes currentMode;
		/**
		 * The non-bokeh mode remembered on entering bokeh, so applyMode can show its camera and
		 * findBokehCounterpart can return to it. updateBokehMode clears it when bokeh is left.
		 */
		private CameraModes backupMode;
		private ThreeAManager threeA;
		/**
		 * Set only at the end of init() and not reset anywhere in this class. Every outer send
		 * helper checks it.
		 */
		private boolean started = false;
		/**
		 * Created by initCameraController only while null and dropped by closeCamera, so mode
		 * switches on the same camera keep using it.
		 */
		private VideoRecorderBase recorder = null;
		private PreviewBase preview = null;
		private boolean capturing = false;

		/**
		 * Pushes each orientation value to the UI and, when one is set, to the current mode. It is
		 * added in onResume and removed in onPause.
		 */
		private OrientationMonitor.Listener orientationListener =
				new OrientationMonitor.Listener() {
			@Override
			public void onOrientationChanged(
					OrientationMonitor monitor,
					OrientationMonitor.Orientation orientation) {
				int value = orientation.getValue();
				Camera2AppController.this.cameraView.notifyCameraState(value);
				if (InnerController.this.currentMode != null) {
					InnerController.this.currentMode.setOrientation(value);
				}
			}
		};

		/**
		 * Used for photo and plain preview sizing. A size change queues startPreview (2001) and
		 * destruction queues stopPreview (2002).
		 */
		private PreviewListener previewListener = 
				new PreviewListener() {
			@Override
			public void onSurfaceDestroyed() {
				Camera2AppController.this.sendSurfaceDestroyedAsync();
			}

			@Override
			public void onSurfaceChanged(int width, int height) {
				AppLog.logDebug(TAG, "onSurfaceReady");
				Camera2AppController.this.sendSurfaceReadyAsync();
			}
			
			@Override
			public void onSurfaceCreated(Surface drawingSurface) {}
		};

		/**
		 * Installed by updateVideoPreview for recording. Once the surface reaches its size, a
		 * sound plays and recording is queued for 200 ms later. Destruction requests a stop.
		 */
		private PreviewListener surfaceListener = 
				new PreviewListener() {
			@Override
			public void onSurfaceDestroyed() {
				Camera2AppController.this.stopVideoRecord();
			}

			@Override
			public void onSurfaceChanged(int width, int height) {
				SoundManager.getInstance().play(activity, 2);
				Camera2AppController.this.sendStartVideoRecordAsync();
			}
			
			@Override
			public void onSurfaceCreated(Surface drawingSurface) {}
		};

		/**
		 * onValueChanged queues onCameraOpened, and onValueReset resets the thumbnail manager.
		 * onValueSet does nothing.
		 */
		private VideoRecorderBase.ValueListener valueListener = 
				new VideoRecorderBase.ValueListener() {
			@Override
			public void onValueChanged(VideoRecorderBase recorder) {
				Camera2AppController.this.sendCameraOpenedAsync();
			}
			
			@Override
			public void onValueSet(VideoRecorderBase recorder, int error) {}
			
			@Override
			public void onValueReset(VideoRecorderBase recorder) {
				Camera2AppController.this.resultSaver.reset();
			}
		};

		/**
		 * The UI is told preview-resume for a FileSavingCaptureMode or video-ready for a
		 * RecordingMode, and in both cases the last stored image is reloaded.
		 */
		private VideoRecorderBase.LifecycleListener lifecycleListener =
				new VideoRecorderBase.LifecycleListener() {
			@Override
			public void onLifecycleCreated(VideoRecorderBase recorder) {
				CameraModes currentModeRef =
					InnerController.this.currentMode;
				if (currentModeRef instanceof FileSavingCaptureMode) {
					Camera2AppController.this.cameraView.notifyPreviewResume();
				} else if (currentModeRef instanceof RecordingMode) {
					Camera2AppController.this.cameraView.notifyVideoReady();
				}
				Camera2AppController.this.sendUpdateLastImageAsync();
			}
			        
			@Override
			public void onLifecycleDestroyed(VideoRecorderBase recorder) {}
		};

		/**
		 * Forwards each ext session event to the current mode's preview callback. Events that
		 * arrive while no mode is set, such as after onPause, are dropped.
		 */
		private VideoRecorderBase.ExtSessionListener extSessionListener = 
				new VideoRecorderBase.ExtSessionListener() {
			@Override
			public void onExtStarted() {
				CameraModes currentModeRef =
					InnerController.this.currentMode;
				if (currentModeRef != null) {
					currentModeRef.getPreviewCallback().onExtStarted();
				}
			}

			@Override
			public void onExtProgress(int width, int height, FrameInfoRetainer frame) {
				CameraModes currentModeRef =
					InnerController.this.currentMode;
				if (currentModeRef != null) {
					currentModeRef.getPreviewCallback().onExtProgress(width, height, frame);
				}
			}

			@Override
			public void onExtStopped() {
				CameraModes currentModeRef =
					InnerController.this.currentMode;
				if (currentModeRef != null) {
					currentModeRef.getPreviewCallback().onExtStopped();
				}
			}

			@Override
			public void onExtError() {
				CameraModes currentModeRef =
					InnerController.this.currentMode;
				if (currentModeRef != null) {
					currentModeRef.getPreviewCallback().onExtError();
				}
			}
		};

		/**
		 * Forwards session events only to the save listener of a FileSavingCaptureMode. Other mode
		 * types ignore them.
		 */
		private VideoRecorderBase.SessionListener sessionListener =
				new VideoRecorderBase.SessionListener() {
			@Override
			public void onSessionStarted() {
				CameraModes currentModeRef =
					InnerController.this.currentMode;
				if (currentModeRef != null
					&& currentModeRef instanceof FileSavingCaptureMode) {
					((FileSavingCaptureMode) currentModeRef)
						.getSaveListener().onSessionStarted();
				}
			}

			@Override
			public void onSessionProgress(int width, int height, FrameInfoRetainer frame) {
				CameraModes currentModeRef =
					InnerController.this.currentMode;
				if (currentModeRef != null
					&& currentModeRef instanceof FileSavingCaptureMode) {
					((FileSavingCaptureMode) currentModeRef)
						.getSaveListener().onSessionProgress(width, height, frame);
				}
			}

			@Override
			public void onSessionStopped() {
				CameraModes currentModeRef =
					InnerController.this.currentMode;
				if (currentModeRef != null
					&& currentModeRef instanceof FileSavingCaptureMode) {
					((FileSavingCaptureMode) currentModeRef)
						.getSaveListener().onSessionStopped();
				}
			}
		};

		/**
		 * Both released and stopped queue exitVideoMode. Saved decides where the finished clip
		 * goes.
		 */
		private VideoRecorderBase.RecordingListener recordingListener =
				new VideoRecorderBase.RecordingListener() {
			@Override
			public void onRecordingReleased(VideoRecorderBase recorder) {
				Camera2AppController.this.sendVideoRecordDoneAsync();
			}

			@Override
			public void onRecordingSaved(
					VideoRecorderBase recorder, File videoFile, 
					Size videoSize) {
				Uri clipboardImageUri = null;
				// An intent capture returns the output URI it supplied, or else the clip's file,
				// and opens no player. Review opens only for video capture intents.
				if (Camera2AppController.this.intentHelper.hasOutputUri()) {
					clipboardImageUri = 
						Camera2AppController.this.intentHelper.getOutputUri();
				} else if (Camera2AppController.this.intentHelper.isVideoCapture()) {
					clipboardImageUri = Uri.fromFile(videoFile);
				} else {
					if(videoFile != null 
						&& videoFile.exists()
						&& videoSize != null
					) {
						AppLauncher.launchVideoPlayer(activity, videoFile.getPath());
					} else {
						AppLog.logError(
							TAG,
							"onVideoRecordFinished output file not exist."
								+ " videoSize:" + videoSize
								+ ", file:" + videoFile,
							new Throwable()
						);
					}
				}
				if (Camera2AppController.this.intentHelper.isVideoCapture()) {
					startReview(clipboardImageUri, videoFile.getAbsolutePath(), false);
				}
			}

			// Clears the capturing flag through onCaptureDone and sends the UI notifyVideoEnd.
			@Override
			public void onRecordingResumed(VideoRecorderBase recorder) {
				InnerController.this.onCaptureDone();
				Camera2AppController.this.cameraView.notifyVideoEnd();
			}

			@Override
			public void onRecordingStopped(
					VideoRecorderBase recorder, File videoFile, 
					Size videoSize) {
				Camera2AppController.this.sendVideoRecordDoneAsync();
			}

			@Override
			public void onRecordingPrepared(VideoRecorderBase recorder) {
				Camera2AppController.this.cameraView.notifyVideoResume();
			}

			@Override
			public void onRecordingStarted(VideoRecorderBase recorder) {
				Camera2AppController.this.cameraView.notifyVideoStart();
				SoundManager.getInstance().play(activity, 3);
			}

			@Override
			public void onRecordingPaused(VideoRecorderBase recorder) {
				Camera2AppController.this.cameraView.notifyVideoPause();
			}
		};

		/**
		 * Receives every image ImageSaver finishes. It is set in init() and cleared in onDestroy.
		 */
		private ImageSaver.Listener saveListener = 
				new ImageSaver.Listener() {
			@Override
			public void onImageSaved(FrameInfo captureInfo,
					String itemPath) {
				AppLog.logVerbose(TAG, "onSaveImageDone: save image done");
				PerformanceCollector.logReport();
				// Image capture intents go to review and return before the image is added to the
				// filter store or announced. The photo goes to the caller's Uri when the request
				// names one, and that Uri is what review returns.
				if(Camera2AppController.this.intentHelper.isImageCapture()) {
					Uri photoUri = Uri.fromFile(new File(itemPath));
					CaptureParams request = captureInfo.getRotationSource();
					if (request != null && request.hasOutputUri()) {
						// Copies the saved file into the caller's Uri through the content resolver
						// in 8 KB chunks. On an IOException the error is logged and review gets
						// the local file Uri instead.
						try (InputStream in = new FileInputStream(itemPath);
								OutputStream out = activity.getContentResolver().openOutputStream(request.getOutputUri())) {
							byte[] buffer = new byte[8192];
							for (int n; (n = in.read(buffer)) > 0; ) {
								out.write(buffer, 0, n);
							}
							photoUri = request.getOutputUri();
						} catch (IOException e) {
							AppLog.logError(TAG, "onSaveImageDone: cannot write " + request.getOutputUri(), e);
						}
					}
					startReview(photoUri, itemPath, true);
					return;
				}
				// Outside image capture intents, the saved file is loaded and the filter screen
				// opened on it.
				BitmapLoader.loadFile(activity, itemPath);
				AppLauncher.launchFilter(activity, itemPath);
			}
		};

		/**
		 * Completed exif data goes to the controller thread. Completed frames drive the
		 * capture-done state, the thumbnail and the filter chain.
		 */
		private VideoRecorderBase.CaptureListener captureListener =
				new VideoRecorderBase.CaptureListener() {
			@Override
			public void onCaptureCompleted(FrameInfo.ExifData exif) {
				if (exif == null) {
					return;
				}
				// A null exif is ignored, so sendExifAsync only ever posts real data.
				Camera2AppController.this.sendExifAsync(exif);
			}
			
			@Override
			public void onCaptureResult(FrameInfoRetainer frame) {
				FrameInfo info = frame.acquire();
				// onCaptureDone fires only when the frame's timestamp counts as new for
				// resultSaver. update() runs for every completed frame either way.
				if (Camera2AppController.this.resultSaver.shouldUpdate(
						info.getTimestamp())) {
					InnerController.this.onCaptureDone();
				}
				Camera2AppController.this.resultSaver.update(
					info,
					CameraUtils.getDisplayRotationDegrees(activity)
				);
				// Only modes with DIT post processing submit the frame, and only when settings
				// exist. The submission carries the mode's capture mode and the capture and
				// preview settings.
				if (InnerController.this.currentMode != null
					&& Camera2AppController.this.cameraSettings != null
					&& supportsFeature(
						InnerController.this.currentMode,
						FeatureType.DIT_POST_PROCESS_FEATURE
					)
				) {
					FilterChainService.getInstance().submitCapture(
						InnerController.this.currentMode.getCaptureMode(),
						Camera2AppController.this.cameraSettings.getCaptureSetting(),
						frame.acquire(), 
						Camera2AppController.this.cameraSettings.getPreviewSetting()
					);
				}
			}
		};

		/**
		 * Only gyro state 2 triggers a refocus. applyMode adds this listener when needGyroFocus
		 * holds, and releaseCameraController removes it.
		 */
		private GyroSensor.Listener focusListener = new GyroSensor.Listener() {
			@Override
			public void onStateChanged(int state) {
				if (2 == state) {
					Camera2AppController.this.sendGyroTriggerFocusAsync();
				}
			}
		};

		/**
		 * Only a change of metering regions acts here. The other callbacks are left empty.
		 */
		private ThreeAManager.ThreeAListener threeAListener =
				new ThreeAManager.ThreeAListener() {
			@Override
			public void onFocusStarted() {}

			@Override
			public void onFocusRegionsChanged(List<Point> touchPoints) {}

			@Override
			public void onContinuousFocus() {}

			// A finished touch focus posts 1042. A picture is taken only when touch shutter is both
			// supported and turned on.
			@Override
			public void onMeteringRegionsChanged(List<Point> touchPoints) {
				Camera2AppController.this.touchShutter();
			}

			@Override
			public void onWhiteBalanceRegionsChanged(List<Point> touchPoints) {}
		};

		/**
		 * The activity used for intents, content access, UI-thread posts and finishing.
		 */
		private Activity activity;
		private CoordinateTranslator coordinateTranslator;
		
		/**
		 * Only the texture preview and coordinate translator are built here. Everything else waits
		 * for init() or the first mode switch.
		 */
		public InnerController(Activity activity) {
			this.activity = activity;
			this.preview = new PreviewBase_Texture(activity);
			this.coordinateTranslator = new CoordinateTranslator();
		}
		
		/**
		 * Runs once. Capture intents get the basic mode list with the compat setting manager,
		 * plain launches get the camera mode list, and camera-mode or video-mode launches get the
		 * simple mode list, each with the regular manager.
		 */
		private void init() {
			if (this.started) {
				return;
			}
			
			Context context = this.activity.getApplicationContext();
			SettingManager settings;
			if (Camera2AppController.this.intentHelper.isImageCapture()
				|| Camera2AppController.this.intentHelper.isVideoCapture()) {
				this.modeList = 
					ModeListRegistry.getBasicModeList(context);
				settings =
					SettingManagerFactory.getCompatSettingManager(
						context,
						this.modeList
					);
			} else {
				if (!Camera2AppController.this.intentHelper.isCameraMode()
					&& !Camera2AppController.this.intentHelper.isVideoMode()) {
					this.modeList =
						ModeListRegistry.getCameraModeList(context);
				} else {
					this.modeList =
						ModeListRegistry.getSimpleModeList(context);
				}
				settings =
					SettingManagerFactory.getSettingManager(
						context,
						this.modeList
					);
			}
			Camera2AppController.this.cameraSettings = settings;
			// The preview stays hidden until a mode starts. Both the UI and threeAListener receive
			// 3A events.
			Camera2AppController.this.cameraView.hidePreview();
			this.threeA = 
				new ThreeAManager(this.coordinateTranslator);
			this.threeA.addListener(Camera2AppController.this.cameraView);
			this.threeA.addListener(this.threeAListener);
			
			ImageStorage.getInstance().updateDirectory();
			
			ImageSaver.getInstance().setListener(this.saveListener);
			
			// Set last, so the send helpers start posting only after everything above exists.
			this.started = true;
		}
		
		/**
		 * Stores the current mode's zoom key in settings. The back-key path in onKeyUp calls it.
		 */
		private void saveZoomLevel() {
			CameraModes currentModeRef = this.currentMode;
			if (currentModeRef != null) {
				Integer zoomKey =
					currentModeRef.getZoomKey();
				Camera2AppController.this.cameraSettings.setZoomLevel(
					zoomKey
				);
			}
		}
		
		/**
		 * Runs after a camera opens, after a ratio change and after a mode switch. It sizes the
		 * surface for the mode's picture size, or its video size for non-photo modes, and does
		 * nothing until recorder, mode, surface and settings all exist.
		 */
		private void updatePreview() {
			CameraModes currentModeRef = this.currentMode;
			if(this.recorder == null 
			|| currentModeRef == null 
			|| this.preview == null 
			|| this.preview.getSurface() == null
			|| Camera2AppController.this.cameraSettings == null) {
				return;
			}
			PreviewUsage previewType =
				this.supportsFeature(
					this.currentMode,
					FeatureType.PREVIEW_FRAME_PROCESSOR_FEATURE
				)
					? PreviewUsage.USAGE_PREVIEW_FRAME_PROCESSOR
					: PreviewUsage.USAGE_CAMERA_DIRECT;
			Size previewSize;
			if (currentModeRef instanceof FileSavingCaptureMode) {
				previewSize =
					Camera2AppController.this.cameraSettings.getPictureSize();	
			} else {
				previewSize = 
					Camera2AppController.this.cameraSettings.getVideoSize();
			}
			// true means a new surface size was requested and previewListener fires when the
			// surface changes. false means the size already fits, so the listener is called
			// directly and still queues startPreview.
			boolean asynPreview = 
				updatePreviewSize(
					previewSize, this.previewListener, previewType
				);
			if(!asynPreview){
				this.previewListener.onSurfaceChanged(
					previewSize.getWidth(),
					previewSize.getHeight()
				);
			}
		}
		
		/**
		 * Recording counterpart of updatePreview. It uses camera-direct usage sized to the video
		 * size, with surfaceListener, so the size callback queues recording instead of preview.
		 */
		private void updateVideoPreview() {
			CameraModes currentModeRef = this.currentMode;
			if(this.recorder == null || !(currentModeRef instanceof RecordingMode)
			|| this.preview == null 
			|| this.preview.getSurface() == null
			|| Camera2AppController.this.cameraSettings == null) {
				return;
			}
			
			PreviewUsage previewType = PreviewUsage.USAGE_CAMERA_DIRECT;
			Size previewSize = 
				Camera2AppController.this.cameraSettings.getVideoSize();
			boolean asynPreview =
				this.updatePreviewSize(
					previewSize, this.surfaceListener, previewType
			    );
			if(!asynPreview){
				this.surfaceListener.onSurfaceChanged(
					previewSize.getWidth(),
					previewSize.getHeight()
				);
			}
		}
		
		/**
		 * Handles message 2001. Besides the null checks, it proceeds only when canStartPreview
		 * agrees, so a surface callback at a size that does not fit configures nothing.
		 */
		private void startPreview() {
			CameraModes currentModeRef = this.currentMode;
			if(this.recorder == null 
				|| currentModeRef == null 
				|| this.preview == null 
				|| this.preview.getSurface() == null
				|| Camera2AppController.this.cameraSettings == null) {
				return;
			}
			boolean canStartPreview = this.canStartPreview();
			if (!canStartPreview) {
				return;
			}
			Surface previewSurface = this.preview.getSurface();
			Size pictureSize;
			if (currentModeRef instanceof FileSavingCaptureMode) {
				pictureSize =
					Camera2AppController.this.cameraSettings.getPictureSize();
			} else {
				pictureSize =
					Camera2AppController.this.cameraSettings.getVideoSize();
			}
			
			// Input and output both use the preview size from settings. Bokeh then clears the
			// output size, and frame-processor modes add a rotation taken from the camera info.
			SurfaceConfigBuilder previewParams =
				new SurfaceConfigBuilder();
			previewParams
				.setSurface(previewSurface)
				.setInputSize(Camera2AppController.this.cameraSettings.getPreviewSize())
				.setOutputSize(Camera2AppController.this.cameraSettings.getPreviewSize())
				.setPictureSize(pictureSize)
				.setFormat(Camera2AppController.this.cameraSettings.getCameraId())
				.setMirrored(false);
			if (this.supportsFeature(
				currentModeRef,
				FeatureType.PREVIEW_FRAME_PROCESSOR_FEATURE
			)) {
				previewParams.setRotation(
					SurfaceConfig.Rotation.fromCameraInfo(currentModeRef.getCameraInfo())
				);
			}
			if (this.supportsFeature(
				currentModeRef,
				FeatureType.BOKEH_FEATURE
			)) {
				previewParams.setOutputSize(null);
			}
			// The mode takes the settings before the recorder gets the new surface config. The
			// translator is refreshed afterwards so touches and faces map with the new sizes.
			currentModeRef.applySettings(
				Camera2AppController.this.cameraSettings
			);
			this.recorder.setSurfaceConfig(previewParams.build());
			this.updateCoordinateTranslator();
		}
		
		/**
		 * Allows preview when the camera is OPENED and the surface equals the settings preview
		 * size, or when it is already CAMERA_PREVIEWING and the surface differs from the
		 * recorder's preview size. With OPENED, a 1440x1080 surface and 1440x1080 in settings
		 * gives true. With a 1920x1080 surface it gives false and logs the state. Any missing
		 * value makes its own clause false.
		 */
		private boolean canStartPreview() {
			CameraState cameraState = null;
			if(this.recorder != null) {
				cameraState = this.recorder.getCallbackSnapshot();
			}
			Size previewSize = null;
			if(Camera2AppController.this.cameraSettings != null) {
				previewSize =
					Camera2AppController.this.cameraSettings.getPreviewSize();
			}
			Size videoRecordSize = null;
			if(this.recorder != null) {
				videoRecordSize =
					this.recorder.getPreviewSize();
			}
			Size surfaceSize = null;
			if(this.preview != null) {
				surfaceSize =
					new Size(this.preview.getWidth(), this.preview.getHeight());
			}
			boolean isCameraOpened = 
				(cameraState != null) 
				&& (cameraState == CameraState.OPENED);
			boolean isCameraStartPreviewing =
				(cameraState != null) 
				&& (cameraState == CameraState.CAMERA_PREVIEWING);
			boolean isSurfaceSizeTheSame = 
				(surfaceSize != null) 
				&& (previewSize != null)
				&& (surfaceSize.equals(previewSize));
			boolean isPreviewSizeTheSame =
				(surfaceSize != null)
				&& (videoRecordSize != null)
				&& surfaceSize.equals(videoRecordSize);
			if (((isCameraOpened) && (isSurfaceSizeTheSame))
				|| ((isCameraStartPreviewing) && (!isPreviewSizeTheSame))
			) {
				return true;
			}
			AppLog.logDebug(
				TAG,
				"Can not start preview at this moment,"
				+" cameraState: " + cameraState
			);
			return false;
		}
		
		/**
		 * Does nothing without a recorder. Callers use it before releasing a mode, before resizing
		 * the surface and when the surface is destroyed.
		 */
		private void stopPreview() {
			if(this.recorder != null){
				this.recorder.startPreview();
			}
		}
		
		/**
		 * Feeds the translator the sensor orientation (0 when unknown), display rotation,
		 * front-lens mirroring, the preview view size and the recorder's recording size. It is
		 * only called after startPreview has checked that the recorder exists.
		 */
		private void updateCoordinateTranslator() {
			CameraModes currentModeRef = this.currentMode;
			if (currentModeRef == null) {
				return;
			}
			CapabilityProvider currentCapability = currentModeRef.getCameraInfo();
			int sensorOrientation = 0;
			Integer sensorOrientationInt =
				currentCapability.getSensorOrientation();
			if (sensorOrientationInt !=  null) {
				sensorOrientation = sensorOrientationInt;
			}
			int displayRotation =
				CameraUtils.getDisplayRotationDegrees(this.activity);
			boolean facingFront = false;
			Integer facing = currentCapability.getLensFacing();
			if(facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT) {
				facingFront = true;
			}
			Size displaySize = new Size(
					this.preview.getView().getWidth(),
					this.preview.getView().getHeight()
			);
			Size videoSize =
				this.recorder.getRecordingSize();
			
			this.coordinateTranslator.setSensorOrientation(sensorOrientation);
			this.coordinateTranslator.setDeviceOrientation(displayRotation);
			this.coordinateTranslator.setMirror(facingFront);
			this.coordinateTranslator.setPreviewSize(videoSize);
			this.coordinateTranslator.setViewSize(displaySize);
		}
		
		/**
		 * Null-safe lookup that returns null when no mode is set. It is used in log messages.
		 */
		private CaptureMode getCurrentCaptureMode() {
			CaptureMode captureMode = null;
			if (this.currentMode != null) {
				captureMode =
				this.currentMode.getCaptureMode();
			}
			return captureMode;
		}
		
		/**
		 * Picks the camera from the intent: a back-still request takes the first camera with
		 * facing 1, a front-still request the first with facing 0, and otherwise the saved camera
		 * id. The capture mode comes from the intent or from settings. If that camera lacks the
		 * mode, the first mode of another camera is used.
		 */
		private CameraModes findInitialMode() {
			CameraModes currentBestMode = null;
			ModeList currentModeList = this.modeList;
			String defaultCameraId = null;
			if(Camera2AppController.this.intentHelper.isBackCameraStill() 
			&& currentModeList != null) {
				defaultCameraId = 
					this.findCameraIdForMode(
						currentModeList.getCameraIds(), 1
					);
			} else if(!Camera2AppController.this.intentHelper.isFrontCameraStill() 
				|| currentModeList == null) {
				defaultCameraId =
					Camera2AppController.this.cameraSettings.getCurrentCameraId();
			} else {
				defaultCameraId =
					this.findCameraIdForMode(
							currentModeList.getCameraIds(),
							0
					);
			}
			
			CaptureMode mode;
			
			if (Camera2AppController.this.intentHelper.isImageCapture()) {
				mode = CaptureMode.INTENT_CAPTURE_MODE;
			} else if (Camera2AppController.this.intentHelper.isVideoCapture()) {
				mode =
					CaptureMode.INTENT_VIDEO_MODE;
			} else {
				mode =
					Camera2AppController.this.cameraSettings.getCurrentCaptureMode();
			}
			
			// Saved auto and pro video modes reopen as their capture counterparts. A camera-mode
			// or video-mode intent then overrides with the beauty modes, even over an intent
			// capture mode.
			if (mode == CaptureMode.AUTO_VIDEO_MODE) {
				mode = CaptureMode.AUTO_CAPTURE_MODE;
			} else if (mode == CaptureMode.PRO_VIDEO_MODE) {
				mode = CaptureMode.PRO_CAPTURE_MODE;
			}
			if (Camera2AppController.this.intentHelper.isCameraMode()) {
				mode = CaptureMode.BEAUTY_CAPTURE_MODE;
			} else if (Camera2AppController.this.intentHelper.isVideoMode()) {
				mode = CaptureMode.BEAUTY_VIDEO_MODE;
			}
			currentBestMode = this.modeList.getMode(
					defaultCameraId, mode
			);
			// Fallback: the first mode of the first camera with facing 1 is tried, then facing 0.
			// The result is null if neither camera has any mode.
			if (currentBestMode == null) {
				LinkedList<String> cameraIdList = this.modeList.getCameraIds();
				Integer[] cameraFacing = {1, 0};
				for (Integer facing : cameraFacing) {
					String bestCameraId =
						this.findCameraIdForMode(cameraIdList, facing);
					LinkedList<CameraModes> availableModes = 
						this.modeList.getModes(bestCameraId);
					if (availableModes != null 
						&& availableModes.size() > 0
					) {
						currentBestMode = availableModes.getFirst();
					} else {
						currentBestMode = null;
					}
					if (currentBestMode != null) {
						break;
					}
				}
			}
			return currentBestMode;
		}

		/**
		 * Returns the first id, in list order, whose lens facing equals cameraFacing, or null when
		 * none matches. Ids without capabilities never match, because their facing is null.
		 */
		private String findCameraIdForMode(
			LinkedList<String> cameraIdList, Integer cameraFacing
		) {
			String cameraId = null;
			for (String id : cameraIdList) {
				CapabilityProvider capability = this.modeList.getCamera(id);
				Integer facing = capability != null ? capability.getLensFacing() : null;
				if(facing == cameraFacing
					&& TextUtils.isEmpty(cameraId)
					) {
					cameraId = id;
					break;
				}
			}
			return cameraId;
		}

		private int getOrientation() {
			return Camera2AppController.this.cameraDevice.getOrientation().getValue();
		}
		
		/**
		 * A location is attached to captures only while the location setting is on.
		 */
		private Location getLocation() {
			if(Camera2AppController.this.cameraSettings.getLocationAction()
					== LocationOption.LOCATION_ON
				&& Camera2AppController.this.locationProvider != null) {
				return Camera2AppController.this.locationProvider.getLocation();
			}
			return null;
		}

		/**
		 * Handles message 2007. It restarts continuous autofocus through the 3A manager.
		 */
		private void gyroTriggerFocus() {
			AppLog.logDebug(TAG, "gyroTriggerFocus");
			this.threeA.restartContinuousAf();
		}
		
		private void onZoomStart() {
			Camera2AppController.this.cameraView.notifyZoomStart();
		}

		/**
		 * The picture goes through the outer takePicture, so it is queued again as message 1004
		 * rather than taken inline.
		 */
		private void touchShutter() {
			boolean isTouchShutterSupport =
				(this.currentMode != null)
					&& (this.currentMode.getModeInfo()
						.hasFeatureValues(FeatureType.TOUCH_SHUTTER_FEATURE));
			boolean isTouchShutterOn = 
				Camera2AppController.this.cameraSettings.getTouchShutterAction()
					== TouchShutterState.TOUCH_SHUTTER_ON;
			if(isTouchShutterSupport && isTouchShutterOn) {
				Camera2AppController.this.takePicture();
			}
		}
		
		private void onStarted() {}
		
		private void onDestroyed() {}
		
		/**
		 * Opens the placeholder settings screen with a slide transition and the secure-mode flag,
		 * but only in modes listing the show-camera-setting feature.
		 */
		private void openCameraSetting() {
			boolean shouldStartCameraSettings = 
				this.currentMode != null
				&& this.currentMode.getModeInfo().hasFeatureValues(
						FeatureType.SHOW_CAMERA_SETTING_FEATURE
				);
			if (shouldStartCameraSettings) {
				Intent intent = new Intent(
					this.activity, EmptyPlaceholderActivity.class
				);
				intent.putExtra(
					"IS_SECURE",
					SecureModeChecker.isSecureMode(this.activity)
				);
				this.activity.startActivity(intent);
				this.activity.overridePendingTransition(
						R.anim.right_slide_in,
						R.anim.left_slide_out
				);
			}
		}

		/**
		 * Gyro refocus is wanted unless the scene focus is infinity, and only in modes with touch
		 * autofocus.
		 */
		private boolean needGyroFocus() {
			return Camera2AppController.this.cameraSettings.getSceneSetting()
					!= FocusMode.AF_MODE_INFINITY
				&& this.supportsFeature(this.currentMode, FeatureType.TOUCH_AUTO_FOCUS_FEATURE);
		}
		
		/**
		 * Asks for transient audio focus on the music stream without a listener. A refusal is only
		 * logged, and recording still goes ahead.
		 */
		private void requestAudioFocus() {
			if (
				Camera2AppController.this.audioManager.requestAudioFocus(
					null,
					AudioManager.STREAM_MUSIC,
					AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
				)	== AudioManager.AUDIOFOCUS_REQUEST_FAILED
			) {
				AppLog.logWarning(TAG, "Audio focus request failed");
			}
		}
		
		/**
		 * onKeyUp posts this to the UI thread, since key handling runs on the controller thread.
		 */
		private void handleBackPressed() {
			this.activity.onBackPressed();
		}

		/**
		 * Beauty video fits the output sizes to both the ratio and the picture size, slow motion
		 * uses the video size unchanged, and other modes pick by ratio alone. With no mode set the
		 * result is 0x0.
		 */
		private Size pickPreviewSize(Size pictureSize) {
			float targetRatio =
				AspectRatio.getWidthToHeightRatio(pictureSize);
			CameraModes currentModeRef = this.currentMode;
			if(currentModeRef != null){
				List<Size> outputSize =
					currentModeRef.getOutputSizes(this.preview.getHolderClass());
				switch(currentModeRef.getCaptureMode()) {
					case BEAUTY_VIDEO_MODE:
						return CameraUtils.pickPreviewSizeFor(
							this.activity, outputSize,
							targetRatio, pictureSize
						);
					case SLOW_MOTION_VIDEO_MODE:
						return Camera2AppController.this.cameraSettings.getVideoSize();
					default:
						return CameraUtils.pickPreviewSize(
							this.activity,
							outputSize,
							targetRatio
						);
				}
			}
			return new Size(0, 0);
		}

		/**
		 * Only volume keys act on key down, and only to zoom. Pictures and bursts are decided on
		 * key up and long press.
		 */
		private void onKeyDown(int keyCode, int flags) {
			if (KeyCodeChecks.isVolumeKey(keyCode)) {
				VolumeKeyOption option =
					Camera2AppController.this.cameraSettings.getVolumeKeyAction();
				if (this.supportsFeatureValue(
						this.currentMode,
						FeatureType.SET_VOLUME_KEY_AS_FEATURE,
						option)
					&& option == VolumeKeyOption.SET_VOLUME_KEY_AS_ZOOM) {
					// The volume up and volume down keys zoom only when the mode supports the
					// volume-key option and it is set to zoom.
					if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
						this.zoomIn();
					} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
						this.zoomOut();
					}
				}
			}
		}

		/**
		 * point is non-null here, because the outer touchAutoFocus posts only non-null points.
		 * Modes without touch autofocus ignore it.
		 */
		private void touchAutoFocus(Point point) {
			CameraModes currentModeRef = this.currentMode;
			if (currentModeRef != null
				&& currentModeRef.getModeInfo().hasFeatureValues(FeatureType.TOUCH_AUTO_FOCUS_FEATURE)) {
				AppLog.logDebug(
					TAG,
					"touchAutoFocus, receive touch point = (" + point.x + "," + point.y + ")"
				);
				if (this.threeA != null) {
					this.threeA.touchFocus(point);
				}
			}
		}
		
		private void setActiveArray(Rect activeSensor) {
			this.coordinateTranslator.setActiveRect(activeSensor);
		}

		/**
		 * Used for image capture intents from onImageSaved and for video capture intents from
		 * onRecordingSaved. The result comes back under request code 0.
		 */
		private void startReview(Uri uri, String filePath, boolean isImage) {
			String mimeType = isImage ? "image/jpeg" : "video/mp4";
			Intent intent = new Intent(this.activity, ReviewActivity.class);
			intent.setData(uri);
			intent.putExtra("filepath", filePath);
			intent.putExtra("MINE", mimeType);
			intent.putExtra("is_secure", SecureModeChecker.isSecureMode(this.activity));
			// Without an output Uri, the caller of the image capture intent reads a small bitmap.
			if (isImage && !Camera2AppController.this.intentHelper.hasOutputUri()) {
				intent.putExtra("data", Camera2AppController.this.intentHelper.createThumbnail(filePath));
			}
			this.activity.startActivityForResult(intent, 0);
		}

		/**
		 * Only exif is passed here, so there is no frame to close, unlike applyFrameInfo.
		 */
		private void applyExifRegions(FrameInfo.ExifData exif) {
			if (exif == null) {
				return;
			}
			this.setActiveArray(exif.getCropRect());
			this.updateFaces(exif.getFaces());
		}
			
		/**
		 * Handles message 2004 and closes the frame after reading its exif, whether or not exif
		 * was present.
		 */
		private void applyFrameInfo(FrameInfo frame) {
			if (frame == null) {
				return;
			}
			FrameInfo.ExifData exif = frame.getExif();
			if (exif != null) {
				this.setActiveArray(exif.getCropRect());
				this.updateFaces(exif.getFaces());
			}
			frame.close();
		}
		
		/**
		 * supportsFeatureValue is false for a null mode, so the mode is used without a separate
		 * check. The level is saved to settings first, then the mode gets its percent. An
		 * unsupported level is only logged.
		 */
		private void applyRuddyBeautify(RuddyLevel ruddyBeautifyOption) {
			CameraModes currentModeRef = currentMode;
			if (supportsFeatureValue(currentModeRef, FeatureType.RUDDY_BEAUTIFY_FEATURE, ruddyBeautifyOption)) {
				Camera2AppController.this.cameraSettings.setRuddyBeautify(
					ruddyBeautifyOption
				);
				currentModeRef.setRuddyLevel(
					ruddyBeautifyOption.getPercent()
				);
			} else {
				AppLog.logDebug(
					TAG,
					"currentMode: "
						+ getCurrentCaptureMode()
						+ " doesn't support ruddyBeautifyOption: "
						+ ruddyBeautifyOption
				);
			}
		}
		
		/**
		 * One selfie level drives two recorder levels by shared ordinal. For example, ordinal 2
		 * picks SoftSkinBeautifyLevel.fromOrdinal(2) and WhiteSkinBeautifyLevel.fromOrdinal(2),
		 * and their angles go to recorder.setBeautyLevels rather than to the mode.
		 */
		private void applySelfieBeauty(SelfieLevel selfieBeautyOption) {
			if (supportsFeatureValue(currentMode, FeatureType.SELFIE_BEAUTY_FEATURE, selfieBeautyOption)) {
				Camera2AppController.this.cameraSettings.setSelfieBeauty(
					selfieBeautyOption
				);
				int selfieBeautyOptionLevel =
					selfieBeautyOption.ordinal();
				int softSkinBeautifyLevel =
					SoftSkinBeautifyLevel.fromOrdinal(selfieBeautyOptionLevel).getAngle();
				int whiteSkinBeautifyLevel =
					WhiteSkinBeautifyLevel.fromOrdinal(selfieBeautyOptionLevel).getAngle();
				recorder.setBeautyLevels(softSkinBeautifyLevel, whiteSkinBeautifyLevel);
			} else {
				AppLog.logDebug(
					TAG,
					"currentMode: "
						+ getCurrentCaptureMode()
						+ " doesn't support selfieBeautyOption: "
						+ selfieBeautyOption
				);
			}
		}

		/**
		 * Same pattern as ruddy: the setting is saved, then the mode gets the level's percent.
		 * Unsupported levels are only logged.
		 */
		private void applySlenderBeautify(SlenderLevel slenderBeautifyOption) {
			CameraModes currentModeRef = currentMode;
			if (supportsFeatureValue(currentModeRef, FeatureType.SLENDER_BEAUTIFY_FEATURE, slenderBeautifyOption)) {
				Camera2AppController.this.cameraSettings.setSlenderBeautify(
					slenderBeautifyOption
				);
				currentModeRef.setSlenderLevel(
					slenderBeautifyOption.getPercent()
				);
			} else {
				AppLog.logDebug(
					TAG,
					"currentMode: "
						+ getCurrentCaptureMode()
						+ " doesn't support slenderBeautifyOption: "
						+ slenderBeautifyOption
				);
			}
		}

		/**
		 * The setting is saved, then the mode gets the level's angle. Unsupported levels are only
		 * logged.
		 */
		private void applySoftSkinBeautify(SoftSkinBeautifyLevel softSkinBeautifyOption) {
			CameraModes currentModeRef = currentMode;
			if (supportsFeatureValue(currentModeRef, FeatureType.SOFT_SKIN_BEAUTIFY_FEATURE, softSkinBeautifyOption)) {
				Camera2AppController.this.cameraSettings.setSoftSkinBeautify(
					softSkinBeautifyOption
				);
				currentModeRef.setSoftSkinLevel(
					softSkinBeautifyOption.getAngle()
				);
			} else {
				AppLog.logDebug(
					TAG,
					"currentMode: "
						+ getCurrentCaptureMode()
						+ " doesn't support softSkinBeautifyOption: "
						+ softSkinBeautifyOption
				);
			}
		}
		
		/**
		 * Only the pairs listed by the mode list's FeatureDependencyMap for this feature and value
		 * are applied. applyDependentFeature does not call back here, so dependencies do not
		 * cascade.
		 */
		private <T> void applyDependentFeatures(FeatureType featureType, T option) {
			ModeList modeListRef = this.modeList;
			FeatureDependencyMap dependency = null;
			if (modeListRef != null) {
				dependency = this.modeList.getCapabilities();
			}
			
			List<FeatureValuePair> dependantList = null;
			
			if (dependency != null) {
				dependantList =
					dependency.getRelated(
						featureType,
						option
					);
			}
			
			if(dependantList != null){
				for (FeatureValuePair valuePair : dependantList) {
					this.applyDependentFeature(valuePair.getFeature(), valuePair.getValue());
			    }
			}
		}

		/**
		 * Same as soft skin: the setting is saved, then the mode gets the angle, and unsupported
		 * levels are logged.
		 */
		private void applyWhiteSkinBeautify(WhiteSkinBeautifyLevel whiteSkinBeautifyOption) {
			CameraModes currentModeRef = currentMode;
			if (supportsFeatureValue(currentModeRef, FeatureType.WHITE_SKIN_BEAUTIFY_FEATURE, whiteSkinBeautifyOption)) {
				Camera2AppController.this.cameraSettings.setWhiteSkinBeautify(
					whiteSkinBeautifyOption
				);
				currentModeRef.setWhiteSkinLevel(
					whiteSkinBeautifyOption.getAngle()
				);
			} else {
				AppLog.logDebug(
					TAG,
					"currentMode: "
						+ getCurrentCaptureMode()
						+ " doesn't support whiteSkinBeautifyOption: "
						+ whiteSkinBeautifyOption
				);
			}
		}

		/**
		 * A null option, or one the mode does not list, is ignored without a log. Otherwise 3A
		 * applies it before it is saved.
		 */
		private void setExposureCompensation(ExposureCompensation option) {
			boolean isECSupport = 
				(option != null)
				&& this.supportsFeatureValue(
					this.currentMode,
					FeatureType.EXPOSURE_COMPENSATION_FEATURE,
					option
				);
			if (this.threeA != null && isECSupport) {
				this.threeA.setExposureCompensation(option);
				Camera2AppController.this.cameraSettings.setExposureCompensation(option);
			}
		}
		
		/**
		 * The mode gets the level value after the setting is saved. Unsupported levels are only
		 * logged.
		 */
		private void applyEyeBeautify(EyeBeautifyLevel eyeLevel) {
			CameraModes currentModeRef = currentMode;
			if (supportsFeatureValue(currentModeRef, FeatureType.EYE_BEAUTIFY_FEATURE, eyeLevel)) {
				Camera2AppController.this.cameraSettings.setEyeBeautify(eyeLevel);
				currentModeRef.setEyeLevel(eyeLevel.getLevelValue());
			} else {
				AppLog.logDebug(
					TAG,
					"currentMode: "
						+ getCurrentCaptureMode()
						+ " doesn't support eyeBeautifyOption: "
						+ eyeLevel
				);
			}
		}
		
		/**
		 * Expects initCameraController to have run, because the mode is initialized with the
		 * current recorder. currentMode is assigned first, so the checks below already see the new
		 * mode. A null target changes nothing.
		 */
		private void applyMode(CameraModes targetMode) {
			if(targetMode != null){
				this.currentMode = targetMode;
				Camera2AppController.this.cameraSettings.setModeConfig(
					this.currentMode.getModeInfo()
				);
				this.threeA.setCameraParameters(this.currentMode);
				targetMode.initialize(
					this.recorder,
					Camera2AppController.this.cameraView,
					this.activity,
					Camera2AppController.this.cameraSettings
				);
				targetMode.setOrientation(
					Camera2AppController.this.cameraDevice.getOrientation().getValue()
				);
				// In bokeh mode the camera of the mode it was toggled from is shown
				CameraModes cameraMode =
					this.supportsFeature(this.currentMode, FeatureType.BOKEH_FEATURE)
						&& this.backupMode != null
						? this.backupMode
						: this.currentMode;
				String cameraId = cameraMode.getCameraId();
				// The indicator gets the current mode, the saved favorite capture mode on the
				// shown camera when that camera has one, and all mode instances of that camera.
				CameraModes favoriteMode = this.modeList.getMode(
					cameraId, Camera2AppController.this.cameraSettings.getCaptureMode());
				AbstractModeInfo favoriteInfo =
					favoriteMode != null ? favoriteMode.getModeInfo() : null;
				CaptureStateHolder holder =
						new CaptureStateHolder(
							this.currentMode.getModeInfo(), favoriteInfo,
							this.modeList.getModeInstances(cameraId));
				Camera2AppController.this.cameraView.showIndicator(
					holder,
					Camera2AppController.this.cameraDevice.getOrientation().getValue()
				);
			
				// The gyro starts only when needGyroFocus holds, and releaseCameraController
				// undoes it on the next switch.
				if (this.needGyroFocus()) {
					Camera2AppController.this.gyroSensor.start();
					Camera2AppController.this.gyroSensor.addListener(this.focusListener);
				}
			}
		}
		
		/**
		 * Keeps backupMode in step with bokeh. Leaving bokeh for a mode with the toggle feature
		 * clears it. Entering bokeh from a mode with the toggle feature stores that mode, so an
		 * auto photo mode on the back camera becomes backupMode when bokeh starts. Entering from
		 * null leaves it unchanged.
		 */
		private void updateBokehMode(CameraModes oldMode, CameraModes newMode) {
			if ((oldMode == null
					|| oldMode.getCaptureMode() == CaptureMode.BOKEH_CAPTURE_MODE)
				&& newMode != null
				&& newMode.getCaptureMode() != CaptureMode.BOKEH_CAPTURE_MODE) {
				if (!this.supportsFeature(newMode,
						FeatureType.TOGGLE_BOKEH_FEATURE)) {
					return;
				}
				this.backupMode = null;
			} else if ((oldMode == null
					|| oldMode.getCaptureMode() != CaptureMode.BOKEH_CAPTURE_MODE)
				&& newMode != null
				&& newMode.getCaptureMode() == CaptureMode.BOKEH_CAPTURE_MODE) {
				if (!this.supportsFeature(oldMode,
						FeatureType.TOGGLE_BOKEH_FEATURE)) {
					return;
				}
				this.backupMode = oldMode;
			}
		}
		
		/**
		 * Overload that also starts the thumbnail transition.
		 */
		private void switchMode(String targetCameraId, CaptureMode targetCaptureMode) {
			this.switchMode(
					targetCameraId,
					targetCaptureMode,
					true
			);
		}
		
		/**
		 * The full switch: resolve the target and its bokeh substitute, update bokeh bookkeeping,
		 * release the old mode, reopen the camera if needed, apply the new mode, then start
		 * preview or recording. A missing target mode is logged and nothing changes.
		 */
		private void switchMode(String targetCameraId, CaptureMode targetCaptureMode, boolean updateThumbnail) {
			ModeList currentModeList = this.modeList;
			
			if(currentModeList == null) {
				return;
			}
			
			// An empty camera id keeps the current camera, or in bokeh the remembered mode's
			// camera. Without a current mode nothing happens.
			String currentCameraId = targetCameraId;
			if(TextUtils.isEmpty(currentCameraId)) {
				if(this.currentMode == null) {
					return;
				}
				CameraModes oldMode = this.currentMode;
				if (this.supportsFeature(this.currentMode,
						FeatureType.BOKEH_FEATURE) &&
						this.backupMode != null) {
					oldMode = this.backupMode;
				}
				currentCameraId = oldMode.getCameraId();
			}
			CameraModes targetMode = 
				currentModeList.getMode(
					currentCameraId,
					targetCaptureMode
				);	
			if(targetMode == null) {
				AppLog.logError(
					TAG,
					"new mode " + targetCaptureMode.toString()
						+ " is not exist"
					);
				return;
			}
			
			// The old side of the bokeh bookkeeping is the bokeh counterpart of the current mode,
			// or of the target when no mode is set, and that is backupMode whenever one is stored.
			CameraModes newMode = resolveBokehMode(targetMode);
			
			this.updateBokehMode(
				this.findBokehCounterpart(
					this.currentMode != null ? this.currentMode : targetMode
				),
				newMode
			);
				
			String val;
			if(this.currentMode != null) {
				val = "switch mode from " 
						+ this.currentMode.getCameraId() 
						+ ":"
						+ this.currentMode.getCaptureMode()
					+ " to "
					+ newMode.getCameraId()
					+ ":"
					+ newMode.getCaptureMode();
			} else {
				val =
					"switch mode to "
						+ newMode.getCameraId()
						+ ":"
						+ newMode.getCaptureMode();
			}
			AppLog.logInfo(TAG, val);
			
			if (updateThumbnail) {
				this.updateThumbnail();
			}
			
			// The camera is closed only when the requested id differs from the old mode's id. Mode
			// changes on one camera keep the recorder, and only the new mode is applied to it.
			CameraModes oldModeRef = this.currentMode;
			this.stopPreview();
			this.stopVideoRecord();
			this.releaseCameraController(oldModeRef);
			if(oldModeRef != null
				&& !TextUtils.equals(currentCameraId, oldModeRef.getCameraId())
			) {
				this.closeCamera();
			}
			
			this.initCameraController(newMode.getCameraInfo());
			
			this.applyMode(newMode);	

			// Auto and pro video use the outer startVideoRecord (message 1008) instead of
			// updatePreview, so their surface is sized for recording.
			if(targetCaptureMode != CaptureMode.AUTO_VIDEO_MODE
			&& targetCaptureMode != CaptureMode.PRO_VIDEO_MODE
			) {
				this.updatePreview();
			} else {
				Camera2AppController.this.startVideoRecord();
			}

			// The filter chain gets the larger side of the mode's largest size, so 4000x3000
			// passes 4000. Integer.parseInt needs a numeric camera id.
			if (supportsFeature(this.currentMode,
					FeatureType.DIT_POST_PROCESS_FEATURE)) {
				AppLog.logVerbose(TAG, "Support DIT Post Process.");
				Size previewSize = this.currentMode.getModeInfo().getLargestSize();
				int maxPreviewSize =
					(previewSize.getWidth() > previewSize.getHeight() ?
						previewSize.getWidth() : previewSize.getHeight());
				FilterChainService.getInstance()
					.setStatusListener(Camera2AppController.this.statusListener);
				FilterChainService.getInstance()
					.onParamsChanged(Integer.parseInt(currentCameraId), maxPreviewSize);
			} else {
				AppLog.logVerbose(TAG, "Not Support DIT Post Process.");
			}
		}
		
		/**
		 * Faces reach the mode and the UI only in modes with face detection.
		 */
		private void updateFaces(ActiveRegion[] faces) {
			if (this.currentMode != null
				&& this.currentMode.hasFeature(FeatureType.FACE_DETECTION_FEATURE)) {
				this.currentMode.setRegions(faces);
	    		this.dispatchFaceRects(faces);	
			}
		}
		
		/**
		 * Returns true after requesting a new surface size, and false when the current one fits.
		 * For example, a 4000x3000 target has a ratio near 1.33 and a 1920x1080 surface near 1.78,
		 * so the preview is stopped and a size with the target's ratio is picked.
		 */
		private boolean updatePreviewSize(
				Size pictureSize,
				PreviewListener listener,
				PreviewUsage previewType
			) {
			if(this.preview != null) {
				float targetRatio =
					AspectRatio.getWidthToHeightRatio(pictureSize);
				Size previewSize = 
					new Size(this.preview.getWidth(), this.preview.getHeight());

				if(previewType == PreviewUsage.USAGE_PREVIEW_FRAME_PROCESSOR) {
					previewSize = SurfaceConfig.Rotation.rotatedSizeFor(
						this.currentMode.getCameraInfo(),
						previewSize
					);
				}
				float currentRatio = 
					AspectRatio.getAspectRatio(previewSize);
				AppLog.logDebug(
					TAG,
					"needChangePreviewSize ? surfaceRatio= " 
							+ currentRatio + ", pictureRatio=" + targetRatio
				);

				CameraModes currentModeRef = this.currentMode;
				boolean needChangePreviewSize =
					currentModeRef != null
					&& currentModeRef.getCaptureMode() == CaptureMode.SLOW_MOTION_VIDEO_MODE
					&& !pictureSize.equals(previewSize);
				// A change is also forced when the surface usage must change, or in slow motion
				// whenever the target and surface sizes differ.
				if (this.needsSurfaceRecreate(previewType)
					|| !AspectRatio.isApproximately(currentRatio, targetRatio)
					|| needChangePreviewSize
				) {
					AppLog.logDebug(TAG, "Need to change preview size");
					this.stopPreview();
					
					Size finalPreviewSize =
						this.pickPreviewSize(pictureSize);
					Size surfaceSize;
					if (previewType == PreviewUsage.USAGE_PREVIEW_FRAME_PROCESSOR) {
						surfaceSize = SurfaceConfig.Rotation.rotatedSizeFor(
									this.currentMode.getCameraInfo(),
									finalPreviewSize
								);
					} else {
						surfaceSize = finalPreviewSize;
					}
					// The listener is installed before the size is requested, so the resulting
					// callback reaches previewListener or surfaceListener as the caller chose.
					this.preview.setListener(listener);
					this.preview.setRequestedSize(
						surfaceSize.getWidth(),
						surfaceSize.getHeight()
					);
					if(this.needsSurfaceRecreate(previewType)) {
						this.recreatePreviewSurface(previewType);
					}
					// Settings keep the unrotated size picked above, and the UI is told the
					// matching aspect ratio.
					Camera2AppController.this.cameraSettings.setPreviewSize(
						finalPreviewSize
					);
					AspectRatio previewRatio =
						AspectRatio.findMatchingRatio(finalPreviewSize);
					Camera2AppController.this.cameraView.notifyShutterPressed(previewRatio);
					return true;
				}
			}
			AppLog.logDebug(TAG, "No need to change preview size");
			return false;
		}
		
		/**
		 * false for a null mode or missing mode info. Many callers rely on this before using the
		 * mode without a null check.
		 */
		private boolean supportsFeature(CameraModes currentModule, FeatureType featureType) {
			AbstractModeInfo info = null;
			if (currentModule != null) {
				info =
					currentModule.getModeInfo();
			}
			boolean supportedFeature = false;
			if (info != null) {
				supportedFeature =
				    info.hasFeatureValues(featureType);
			}
			return supportedFeature;
		}
		
		/**
		 * Same null handling as supportsFeature, but checks that this exact value is listed for
		 * the feature.
		 */
		private <T> boolean supportsFeatureValue(
			CameraModes currentModule, FeatureType featureType, T value
		) {
			AbstractModeInfo info = null;
			if (currentModule != null) {
				info =
					currentModule.getModeInfo();
			}
			boolean supportsFeatureValue = false;
			if (info != null) {
				supportsFeatureValue =
					info.containsFeatureValue(featureType, value);
			}
			return supportsFeatureValue;
		}
			
		/**
		 * A visible preview needs a new surface when it has no usage yet or a different one.
		 */
		private boolean needsSurfaceRecreate(PreviewUsage previewType) {
			return this.preview != null
			&& this.preview.getView() != null
			&& this.preview.getView().getVisibility() == View.VISIBLE
			&& (
				this.preview.getUsage() == null
				|| this.preview.getUsage() != previewType
			);
		}

		/**
		 * A long press starts a burst for a volume key set as shutter, or for the camera key in a
		 * mode with capture. Other keys are ignored.
		 */
		private void onKeyLongPress(int keyCode, int flags) {
			if (KeyCodeChecks.isVolumeKey(keyCode)) {
				VolumeKeyOption option =
					Camera2AppController.this.cameraSettings.getVolumeKeyAction();
				if (!this.supportsFeatureValue(
						this.currentMode,
						FeatureType.SET_VOLUME_KEY_AS_FEATURE,
						option)
					|| option != VolumeKeyOption.SET_VOLUME_KEY_AS_SHUTTER) {
					return;
				}
			} else if (!KeyCodeChecks.isCameraKey(keyCode)
				|| !this.supportsFeature(this.currentMode, FeatureType.CAPTURE_FEATURE)) {
				return;
			}
			this.startBurstCapture();
		}

		/**
		 * Locks 3A at the point only in modes with the lock feature. The log line is written only
		 * when lockThreeA reports success.
		 */
		private void triggerThreeALock(Point point) {
			CameraModes currentModeRef = this.currentMode;
			if (currentModeRef != null
				&& currentModeRef.getModeInfo().hasFeatureValues(FeatureType.THREE_A_LOCK_FEATURE)
				&& this.threeA != null
				&& this.threeA.lockThreeA(point)) {
				AppLog.logDebug(TAG, "triggerThreeALock");
			}
		}
		
		/**
		 * Only flash and HDR dependents are applied, and the value must match that feature's type
		 * for its cast. Other features are skipped.
		 */
		private <T> void applyDependentFeature(FeatureType featureType, T value) {
			CameraModes currentModeRef = this.currentMode;
			AbstractModeInfo infoRef = null;
			if (currentModeRef != null) {
				infoRef =
					currentModeRef.getModeInfo();
			}
			if (infoRef != null) {
				switch (featureType) {
				case FLASH_FEATURE: {
					Camera2AppController.this.cameraSettings.setFlash(
						(FlashMode)value
					);
					// The mode and UI receive the value read back from settings after setFlash,
					// not the cast value itself.
					FlashMode currentFlashMode =
						Camera2AppController.this.cameraSettings.getCaptureSetting();
					currentModeRef.setFlashMode(currentFlashMode);
					Camera2AppController.this.cameraView.notifyFlashModeChanged(currentFlashMode);
					} break;
				case HDR_FEATURE: {
						Camera2AppController.this.cameraSettings.setHdr(
							(HdrMode)value
						);
						HdrMode currentHdrMode =
							Camera2AppController.this.cameraSettings.getPreviewSetting();
						currentModeRef.setHdrMode(currentHdrMode);
						Camera2AppController.this.cameraView.notifyHdrModeChanged(currentHdrMode);
					} break;
				default:
					break;
				}
			}
		}

		/**
		 * The gyro listener is removed and the gyro stopped for every mode; applyMode adds it
		 * again when needed.
		 */
		private void releaseCameraController(CameraModes mode) {
			if (mode != null) {
				Camera2AppController.this.gyroSensor.removeListener(this.focusListener);
				Camera2AppController.this.gyroSensor.stop();
				mode.release();
				Camera2AppController.this.cameraView.requestCapture();
				SoundManager.getInstance().play(4);
			}
		}
		
		/**
		 * Only sets the preview's usage to the requested type, and only when a preview exists.
		 */
		private void recreatePreviewSurface(PreviewUsage previewType) {
			if (this.preview != null) {
				AppLog.logDebug(TAG, "recreatePreviewSurface");
				this.preview.setUsage(previewType);
			}
		}
		
		/**
		 * Face regions go through the translator last set by updateCoordinateTranslator and
		 * setActiveArray. Null faces pass a null array on to toViewRects.
		 */
		private void dispatchFaceRects(ActiveRegion[] rawFaceRects) {
			if (Camera2AppController.this.cameraView != null) {
				Rect[] faceRects = null;
				if (rawFaceRects != null) {
					faceRects = new Rect[rawFaceRects.length];
					for (int i = 0; i < rawFaceRects.length ; i++) {
						faceRects[i] = rawFaceRects[i].getRegion();
					}
				}
				Rect[] translatedRects = coordinateTranslator.toViewRects(faceRects);
				Camera2AppController.this.cameraView.updateFocusRects(translatedRects);
			}
		}

		/**
		 * An auto photo mode with the toggle feature becomes the first bokeh mode found on any
		 * camera while the bokeh setting is on. Otherwise the target is returned unchanged.
		 */
		private CameraModes resolveBokehMode(CameraModes targetMode) {
			if (this.modeList != null
				&& Camera2AppController.this.cameraSettings != null
				&& targetMode != null
				&& targetMode.getCaptureMode() == CaptureMode.AUTO_CAPTURE_MODE
				&& this.supportsFeature(targetMode, FeatureType.TOGGLE_BOKEH_FEATURE)
				&& Camera2AppController.this.cameraSettings.getBokehAction() == BokehMode.BOKEH_ON) {
				for(String cameraId : this.modeList.getCameraIds()) {
					CameraModes bokehMode =
						this.modeList.getMode(
							cameraId,
							CaptureMode.BOKEH_CAPTURE_MODE
						);
					if(bokehMode != null) {
						return bokehMode;
					}
				}
			}
			return targetMode;
		}

		/**
		 * Decides between a single picture, ending a burst, and the back action. Volume keys act
		 * only when set as shutter. Other non-camera keys do nothing except back.
		 */
		private void onKeyUp(int keyCode, int flags) {
			if (KeyCodeChecks.isVolumeKey(keyCode)) {
				VolumeKeyOption option =
					Camera2AppController.this.cameraSettings.getVolumeKeyAction();
				if (!this.supportsFeatureValue(
						this.currentMode,
						FeatureType.SET_VOLUME_KEY_AS_FEATURE,
						option)
					|| option != VolumeKeyOption.SET_VOLUME_KEY_AS_SHUTTER) {
					return;
				}
				// With FLAG_CANCELED_LONG_PRESS set in flags, releasing the volume-as-shutter key
				// ends a burst instead of taking one picture.
				if ((flags & KeyEvent.FLAG_CANCELED_LONG_PRESS) != 0) {
					this.stopBurstCapture();
					return;
				}
			} else {
				if (!KeyCodeChecks.isCameraKey(keyCode)) {
					// The back key is handled only without FLAG_CANCELED_LONG_PRESS. During a
					// recording it stops the recording. Otherwise the back press is posted to the
					// UI thread, because this code runs on the controller thread.
					// The zoom level is saved in both cases.
					if (keyCode == KeyEvent.KEYCODE_BACK && (flags & KeyEvent.FLAG_CANCELED_LONG_PRESS) == 0) {
						CameraState state = this.recorder != null
							? this.recorder.getCallbackSnapshot()
							: CameraState.CLOSED;
						switch (state) {
							case VIDEO_RECORD_STARTED:
							case VIDEO_RECORD_PAUSED:
								this.stopVideoRecord();
								break;
							default:
								if (this.activity != null) {
									this.activity.runOnUiThread(() -> handleBackPressed());
								}
								break;
						}
						this.saveZoomLevel();
					}
					return;
				}
				if (!this.supportsFeature(this.currentMode, FeatureType.CAPTURE_FEATURE)) {
					return;
				}
				// As with the volume key, FLAG_CANCELED_LONG_PRESS ends a burst. A plain shutter-key release
				// falls through to a single picture.
				if ((flags & KeyEvent.FLAG_CANCELED_LONG_PRESS) != 0) {
					this.stopBurstCapture();
					return;
				}
			}
			this.takePicture();
		}

		/**
		 * Prefers backupMode. Otherwise it searches cameras with the same facing as a bokeh mode,
		 * or facing 1 for other modes, for the first mode that can toggle bokeh but is not bokeh
		 * itself. The result is null when none is found.
		 */
		private CameraModes findBokehCounterpart(CameraModes mode) {
			if (this.backupMode != null) {
				return this.backupMode;
			}
			Integer oldLensFacing =
				this.supportsFeature(mode, FeatureType.BOKEH_FEATURE)
					? mode.getCameraInfo().getLensFacing().intValue()
					: 1;
			for (String id : this.modeList.getCameraIds()) {
				CapabilityProvider idCapabilities =
					this.modeList.getCamera(id);
				Integer lensFacing = null;
				if (idCapabilities != null) {
					lensFacing = idCapabilities.getLensFacing();
				}
				if (oldLensFacing != lensFacing) {
					continue;
				}
				LinkedList<CameraModes> allModes =
					this.modeList.getModes(id);
				if (allModes == null) {
					continue;
				}
				for (CameraModes modeRef : allModes) {
					if (this.supportsFeature(modeRef, FeatureType.TOGGLE_BOKEH_FEATURE)
						&& !this.supportsFeature(modeRef, FeatureType.BOKEH_FEATURE)) {
						return modeRef;
					}
				}
			}
			return null;
		}

		/**
		 * Handles message 1023 with a position value. The UI gets the raw value, and the mode's
		 * zoom rectangle changes only when the mapped key differs from the saved one, followed by
		 * a delayed refocus.
		 */
		public void setZoom(int value) {
			this.onZoomStart();
			CameraModes currentModeRef = this.currentMode;
			if (this.supportsFeatureValue(
					currentModeRef,
					FeatureType.ZOOM_FEATURE,
					ZoomMode.ZOOM_ON
				)) {
				TreeMap<Integer, Rect> zoomRectMap =
					currentModeRef.getCameraInfo().getZoomRegions();
				Integer previousZoomStep =
					Camera2AppController.this.cameraSettings.getSettingId();
				Integer currentZoomRect = ZoomRectMap.zoomKeyAt(value, zoomRectMap);
				Camera2AppController.this.cameraView.notifyZoom(value);
				if (previousZoomStep != null
					&& currentZoomRect != null
					&& previousZoomStep.intValue() != currentZoomRect.intValue()
				) {
					Camera2AppController.this.cameraSettings.setZoomLevel(
						currentZoomRect
					);
					currentModeRef.setZoomRect(zoomRectMap.get(currentZoomRect));
					Camera2AppController.this.sendDelayGyroTriggerFocusAsync();
				}
			} else {
				AppLog.logDebug(
					TAG,
					"currentMode: "
						+ this.getCurrentCaptureMode()
						+ " doesn't support zoom: "
				);
			}
		}

		/**
		 * Handles message 1044, passing the result code and data to the activity before finishing
		 * it.
		 */
		public void finishWithResult(int resultCode, Intent data) {
			this.activity.setResult(resultCode, data);
			this.activity.finish();
		}
			
		/**
		 * Builds the recorder and registers every listener only when none exists. When a recorder
		 * is kept across a same-camera switch, the capabilities argument is not used.
		 */
		public void initCameraController(
				CapabilityProvider capabilities
			) {
			if(this.recorder == null) {
				this.recorder =
					new Camera2Base(
						this.activity,
						Camera2AppController.this.messageHandler
					);
				this.recorder.addValueListener(this.valueListener);
				this.recorder.addLifecycleListener(this.lifecycleListener);
				this.recorder.addExtSessionListener(this.extSessionListener);
				this.recorder.addSessionListener(this.sessionListener);
				this.recorder.addRecordingListener(this.recordingListener);
				this.recorder.addCaptureListener(this.captureListener);
				// The 3A result listener must already exist, so this depends on init() having run.
				this.recorder.addStateListener(this.threeA.getResultListener());
				this.recorder.setCameraDevice(capabilities);
			}
		}
		
		/**
		 * Only photo modes change ratio, and only to a supported ratio different from the current
		 * picture size's. Before the preview is resized, the thumbnail transition starts and the
		 * saved ratio is read back; the UI and dependent features are updated afterwards.
		 */
		public void setRatio(AspectRatio option) {
			CameraModes currentModeRef =
				this.currentMode;		
			if (currentModeRef instanceof FileSavingCaptureMode) {
				boolean isRatioSupport =
					this.supportsFeatureValue(
						currentModeRef,
						FeatureType.RATIO_FEATURE,
						option
				    );
				float oldRatio = AspectRatio.getAspectRatio(
						Camera2AppController.this.cameraSettings.getPictureSize()
					);
				if (isRatioSupport && !option.matches(oldRatio)) {
					this.updateThumbnail();
					Camera2AppController.this.cameraSettings.setAspectRatio(option);
					AspectRatio currentRatio =
						Camera2AppController.this.cameraSettings.getPhotoSizeInfo();
					this.updatePreview();
					Camera2AppController.this.cameraView.notifyRatioSelected(currentRatio);
					this.applyDependentFeatures(FeatureType.RATIO_FEATURE, option);
				} else {
					AppLog.logDebug(
						TAG,
						"currentMode: "
							+ this.getCurrentCaptureMode()
							+ " doesn't support ratioOption: "
							+ option
					);
				}
			} else {
				AppLog.logWtf(
					TAG,
					"CANNOT setPicRatio when capture mode!"
				);
			}
		}
		
		/**
		 * Needs the feature and a 3A manager, but only stores the value in settings here.
		 * Otherwise it logs a warning.
		 */
		public void setSensitivity(IsoValue isoValue) {
			if (this.supportsFeature(currentMode, FeatureType.SENSITIVITY_FEATURE)
				&& this.threeA != null) {
			    Camera2AppController.this.cameraSettings.setSensitivity(isoValue);
			    return;
			}
			AppLog.logWarning(TAG, "setSensitivity fail.");
		}

		/**
		 * Saves the interval only when the mode lists it. startVideoRecordInternal later reads it
		 * back for the frame rate.
		 */
		public void setTimeLapseInterval(TimeLapseInterval timeLaspseIntervalOption) {
			if (this.supportsFeatureValue(
					this.currentMode,
					FeatureType.TIME_LAPSE_FEATURE,
					timeLaspseIntervalOption
			)) {
				Camera2AppController.this.cameraSettings.setTimeLapse(
					timeLaspseIntervalOption
				);
			} else {
				AppLog.logDebug(
					TAG,
					"currentMode: "
						+ this.getCurrentCaptureMode()
						+ " doesn't support timeLapseIntervalOption: "
						+ timeLaspseIntervalOption
				);
			}
		}
		
		/**
		 * Saves the auto-beautify option when the mode lists it, and otherwise only logs.
		 */
		void setAutoBeautify(AutoBeautifyMode autoBeautifyOption) {
			if (this.supportsFeatureValue(
					this.currentMode,
					FeatureType.AUTO_BEAUTIFY_FEATURE,
					autoBeautifyOption
			)) {
				Camera2AppController.this.cameraSettings.setAutoBeautify(
					autoBeautifyOption
				);
			} else {
				AppLog.logDebug(
					TAG,
					"currentMode: "
						+ this.getCurrentCaptureMode()
						+ " doesn't support autoBeautifyOption: "
						+ autoBeautifyOption
				);
			}
		}
		
		/**
		 * A value the mode does not list falls back to COLOR_TEMPERATURE_AUTO, so an unlisted
		 * value still applies as auto, both in 3A and in settings.
		 */
		public void setColorTemperature(
			ColorTemperatureMode colorTemperatureMode
		) {
			boolean isSupport =
				this.currentMode != null 
					&& this.currentMode.hasFeature(
						FeatureType.COLOR_TEMPERATURE_FEATURE
					   );
			if (isSupport && this.threeA != null) {
				if (!this.currentMode.getModeInfo().containsFeatureValue(
						FeatureType.COLOR_TEMPERATURE_FEATURE,
						colorTemperatureMode)) {
					colorTemperatureMode = ColorTemperatureMode.COLOR_TEMPERATURE_AUTO;
				}
			    this.threeA.applyCaptureOption(colorTemperatureMode);
			    Camera2AppController.this.cameraSettings.setColorTemperature(colorTemperatureMode);
			}
		}
		
		/**
		 * Saves the countdown option when the mode lists it, and otherwise only logs.
		 */
		public void setCountdown(CountdownMode contdownOption) {
			if (this.supportsFeatureValue(
					this.currentMode,
					FeatureType.COUNTDOWN_FEATURE,
					contdownOption
			)) {
				Camera2AppController.this.cameraSettings.setCountdown(
					contdownOption
				);
			} else {
				AppLog.logDebug(
					TAG,
					"currentMode: "
						+ this.getCurrentCaptureMode()
						+ " doesn't support countdownOption: "
						+ contdownOption
				);
			}
		}
		
		/**
		 * Same as setSensitivity: stored in settings once the feature and 3A manager are present.
		 */
		public void setExposureTime(ExposureTime exposureTime) {
			if (this.supportsFeature(currentMode, FeatureType.EXPOSURE_TIME_FEATURE)
				&& this.threeA != null) {
				Camera2AppController.this.cameraSettings.setExposureTime(exposureTime);
				return;
			}
			AppLog.logWarning(TAG, "setExposureTime fail.");
		}
		
		/**
		 * The mode and UI get the flash value read back from settings. Dependent features from the
		 * mode list's dependency map are applied after it.
		 */
		public void setFlashMode(FlashMode option) {
			CameraModes currentModeRef = this.currentMode;
			if (this.supportsFeatureValue(
					currentModeRef,
					FeatureType.FLASH_FEATURE,
					option
			)) {
				Camera2AppController.this.cameraSettings.setFlash(option);
				FlashMode currentFlashMode =
					Camera2AppController.this.cameraSettings.getCaptureSetting();
				currentModeRef.setFlashMode(currentFlashMode);
				Camera2AppController.this.cameraView.notifyFlashModeChanged(currentFlashMode);
				this.applyDependentFeatures(
					FeatureType.FLASH_FEATURE, option
				);
			} else {
				AppLog.logDebug(
					TAG,
					"currentMode: "
						+ this.getCurrentCaptureMode()
						+ " doesn't support flashOption: "
						+ option
				);
			}
		}
		
		/**
		 * AUTO hands the saved scene focus mode to 3A. Any other distance reaches 3A only when
		 * settings accept it. A missing feature or 3A manager is logged as an error.
		 */
		public void setFocusMode(FocusDistance focusDistance) {
			CameraModes currentModeRef = this.currentMode;
			String message;
			if (focusDistance == FocusDistance.AUTO) {
				if (this.supportsFeature(currentModeRef, FeatureType.FOCUS_MODE_FEATURE) 
					&& this.threeA != null
				) {
					this.threeA.setFocusMode(
						Camera2AppController.this.cameraSettings.getSceneSetting()
					);
					return;
				}
				message = "setFocusMode fail";
			} else {
				if (this.supportsFeature(
					currentModeRef, FeatureType.FOCUS_DISTANCE_FEATURE) && 
					this.threeA != null
				) {
					if (Camera2AppController.this.cameraSettings.setFocusDistance(focusDistance)) {
						this.threeA.setFocusDistance(focusDistance);
					}
					return;
				}
				message = "setFocusDistance fail";
			}
			AppLog.logError(TAG, message);
		}

		/**
		 * Same flow as setFlashMode, using the HDR value read back from settings.
		 */
		public void setHdrMode(HdrMode option) {
			CameraModes currentModeRef = this.currentMode;
			if (this.supportsFeatureValue(
					currentModeRef,
					FeatureType.HDR_FEATURE,
					option
			)) {
				Camera2AppController.this.cameraSettings.setHdr(option);
				HdrMode currentHdrMode =
					Camera2AppController.this.cameraSettings.getPreviewSetting();
				currentModeRef.setHdrMode(currentHdrMode);
				Camera2AppController.this.cameraView.notifyHdrModeChanged(currentHdrMode);
				this.applyDependentFeatures(
					FeatureType.HDR_FEATURE, option
				);
			} else {
				AppLog.logDebug(
					TAG,
					"currentMode: "
						+ this.getCurrentCaptureMode()
						+ " doesn't support hdrOption: "
						+ option
				);
			}
		}

		/**
		 * Saves the favorite capture mode and notifies the UI only when the current camera has
		 * that mode. No switch happens here.
		 */
		public void setFavoriteMode(CaptureMode mode) {
			CameraModes currentModeRef =
				this.currentMode;
			if (this.supportsFeature(
					currentModeRef,
					FeatureType.FAVORITE_MODE_FEATURE
			)) {
				if (this.modeList.getMode(currentModeRef.getCameraId(), mode) != null) {
					Camera2AppController.this.cameraSettings.setCaptureMode(mode);
					Camera2AppController.this.cameraView.notifyCaptureMode(mode);
				} else {
					AppLog.logDebug(
						TAG,
						"currentCamera: "
							+ currentModeRef.getCameraId()
							+ " doesn't support "
							+ mode
					);
				}
			} else {
				AppLog.logDebug(
					TAG,
					"currentMode: "
						+ this.getCurrentCaptureMode()
						+ " doesn't support setFavoriteMode"
				);
			}
		}

		/**
		 * A switch to the current camera does nothing. If the target camera lacks the current
		 * capture mode, its auto photo mode is used, and if neither exists nothing happens.
		 */
		public void switchCamera(String targetCameraId) {
			CameraModes currentModeRef =
				this.currentMode;
			if (currentModeRef == null) {
				return;
			}
			String oldCameraId = currentModeRef.getCameraId();
			if (TextUtils.equals(oldCameraId, targetCameraId)) {
				return;
			}
			CameraModes targetMode = 
				this.modeList.getMode(
					targetCameraId,
					currentModeRef.getCaptureMode()
				);
			if (targetMode == null) {
				targetMode = 
					this.modeList.getMode(
							targetCameraId,
							CaptureMode.AUTO_CAPTURE_MODE
					);
			}
			if (targetMode != null) {
				AppLog.logInfo(
					TAG,
					"switch camera from " + oldCameraId + " to " + targetCameraId
				);
				this.switchMode(targetCameraId, targetMode.getCaptureMode());
			}
		}

		public boolean isStarted() {
			return this.started;
		}

		/**
		 * The saved settings are reloaded before findInitialMode, which reads the saved camera and
		 * mode from them. The switch skips the thumbnail transition, and location starts only when
		 * its setting is on.
		 */
		public void onResume() {
			this.capturing = false;
			Camera2AppController.this.cameraSettings.initSettings();
			CameraModes targetMode = this.findInitialMode();
			if(targetMode != null) {
				this.switchMode(
					targetMode.getCameraId(), targetMode.getCaptureMode(), false
				);
			}
			SoundManager.getInstance().load(this.activity);
			boolean isMute =
				Camera2AppController.this.cameraSettings.getCameraSoundAction()
					== CameraSoundMode.CAMERA_SOUND_OFF;
			SoundManager.getInstance().setMuted(isMute);
			Camera2AppController.this.cameraDevice.start();
			Camera2AppController.this.cameraDevice.addListener(this.orientationListener);
			if (Camera2AppController.this.cameraSettings.getLocationAction()
					== LocationOption.LOCATION_ON) {
				Camera2AppController.this.locationProvider.start();
			}
			this.onStarted();
		}
		
		/**
		 * Settings are applied before the mode is released. currentMode is cleared, so later
		 * mode-dependent messages do nothing until the next resume, and closeCamera makes the next
		 * switch build a new recorder.
		 */
		public void onPause() {
			Camera2AppController.this.cameraSettings.applySettings();
			this.stopPreview();
			this.stopVideoRecord();
			this.releaseCameraController(this.currentMode);
			this.currentMode = null;
			this.closeCamera();
			Camera2AppController.this.cameraDevice.stop();
			Camera2AppController.this.locationProvider.stop();
			Camera2AppController.this.cameraDevice.removeListener(this.orientationListener);	
			SoundManager.getInstance().release();
		}
		
		/**
		 * Clears the ImageSaver listener set in init().
		 */
		public void onDestroy() {
			ImageSaver.getInstance().clearListener();
			this.onDestroyed();
		}
		
		/**
		 * The capturing flag drops repeated shutter presses while a capture is pending. In this
		 * class it is reset when the capture is done, when capture() returns false and in onResume.
		 */
		public void takePicture() {
			if(this.capturing) {
				return;
			}
			CameraModes currentModeRef = this.currentMode;
			if(this.supportsFeatureValue(
					currentModeRef,
					FeatureType.CAPTURE_FEATURE,
					CaptureFeature.CaptureMode.CAPTURE_ON
			)) {
				this.capturing = true;
				CaptureParamsBuilder extraParams =
					new CaptureParamsBuilder()
						.setCameraId(this.getOrientation())
						.setLocation(this.getLocation());
				// Only image capture intents pass their output Uri, which onImageSaved later reads
				// back from the saved frame's CaptureParams.
				if (Camera2AppController.this.intentHelper.isImageCapture()) {
					extraParams.setOutputUri(Camera2AppController.this.intentHelper.getOutputUri());
				}
				if (!currentModeRef.submitRequest(extraParams)) {
					this.capturing = false;
				}
			}
		}

		/**
		 * Bursts need a photo mode with continuous capture on, and each burst gets a new folder
		 * from ImageStorage.
		 */
		public void startBurstCapture() {
			CameraModes currentModeRef = this.currentMode;
			if(this.supportsFeatureValue(
					currentModeRef,
					FeatureType.CONTINUOUS_CAPTURE_FEATURE,
					ContinuousCaptureMode.CONTINUOUS_CAPTURE_ON
				)
				&& (currentModeRef instanceof FileSavingCaptureMode)
			) {
				((FileSavingCaptureMode) currentModeRef).captureContinuous(
					new CaptureParamsBuilder()
						.setCameraId(this.getOrientation())
						.setLocation(this.getLocation())
						.setDescription(ImageStorage.getInstance().createBurstFolder())
				);
			}
		}
		
		/**
		 * Ends a burst under the same conditions that allow one to start.
		 */
		public void stopBurstCapture() {
			CameraModes currentModeRef = this.currentMode;
			if(this.supportsFeatureValue(
					currentModeRef,
					FeatureType.CONTINUOUS_CAPTURE_FEATURE,
					ContinuousCaptureMode.CONTINUOUS_CAPTURE_ON
				)
				&& (currentModeRef instanceof FileSavingCaptureMode)
			) {
				((FileSavingCaptureMode) currentModeRef).stopContinuousCapture();
				SoundManager.getInstance().play(4);
			}
		}
	
		/**
		 * Handles message 2009 from valueListener by retrying preview sizing with the recorder in
		 * place.
		 */
		public void onCameraOpened() {
			AppLog.logDebug(TAG, "camera opened");
			this.updatePreview();
		}

		/**
		 * Maps auto, pro and beauty photo modes to their video modes on the same camera. Other
		 * modes, or cameras without the target mode, stay as they are.
		 */
		public void switchToVideoMode() {
			CameraModes currentModeRef = this.currentMode;
			if (currentModeRef != null && !(currentModeRef instanceof RecordingMode)) {
				CameraModes targetCameraMode = null;
				CaptureMode targetMode;
				switch (currentModeRef.getCaptureMode()) {
					case AUTO_CAPTURE_MODE:
						targetMode = CaptureMode.AUTO_VIDEO_MODE;
						break;
					case PRO_CAPTURE_MODE:
						targetMode = CaptureMode.PRO_VIDEO_MODE;
						break;
					case BEAUTY_CAPTURE_MODE:
						targetMode = CaptureMode.BEAUTY_VIDEO_MODE;
						break;
					default:
						targetMode = null;
						break;
				}
				if (targetMode != null) {
					targetCameraMode =
						this.modeList.getMode(
							currentModeRef.getCameraId(),
							targetMode
						);
				}
				if (targetCameraMode != null) {
					this.switchMode(targetCameraMode.getCameraId(), targetCameraMode.getCaptureMode());
				}
			}
		}

		/**
		 * Handles message 1008 in recording modes: audio focus is requested, then the video
		 * surface is sized, which leads through surfaceListener to message 2008.
		 */
		public void prepareVideoRecord() {
			if(this.currentMode instanceof RecordingMode){
				this.stopPreview();
				this.requestAudioFocus();
				this.updateVideoPreview();
			}
		}

		/**
		 * Handles message 2008. Recording starts only in a RecordingMode with enough storage and a
		 * profile that is both listed by the mode and returned for its camera.
		 */
		public void startVideoRecordInternal() {
			CameraModes currentModeRef = this.currentMode;
			if(currentModeRef instanceof RecordingMode) {
				RecordingMode module =
						(RecordingMode)currentModeRef;
				long availableSpace = 
					ImageStorage.getInstance().getRemainingStorage();
				// Only a negative remaining size counts as no space, and then the app leaves
				// recording through exitVideoMode. Zero still records.
				if (availableSpace < 0L) {
					AppLog.logWarning(
						TAG,
						"startVideoRecordInternal: no enough space"
					);
					this.exitVideoMode();
					return;
				}
				
				QualityLevel qualityLevel =
					Camera2AppController.this.cameraSettings.getVideoProfile();
				boolean profileSupported = 
					this.supportsFeatureValue(
						module,
						FeatureType.CAMCORDER_PROFILE_FEATURE,
						qualityLevel
					);
				CamcorderProfile profile = 
					CamcorderProfileFeature.getProfile(
						module.getCameraInfo(), qualityLevel
					);
				// Without a supported profile, nothing is recorded and nothing is logged.
				if (profileSupported && profile != null) {
					Surface previewSurface = this.preview.getSurface();
					// The player's temp path from RecentThumbnails is preferred. Only when it is
					// null, or for a video capture intent (whose caller gets the clip and no
					// player), is a file created through ImageStorage.
					String specificFilePath =
						Camera2AppController.this.intentHelper.isVideoCapture()
							? null : RecentThumbnails.newCameraFilePath();
					File videoFile = specificFilePath != null
						? new File(specificFilePath)
						: ImageStorage.getInstance().createOutputFile(2);
					boolean needClipImage =
						this.supportsFeatureValue(
							module, 
							FeatureType.CAPTURE_FEATURE,
							CaptureFeature.CaptureMode.CAPTURE_ON
						);
					CaptureParamsBuilder extraParams =
						new CaptureParamsBuilder();
					extraParams
						.setCameraId(this.getOrientation())
						.setLocation(this.getLocation())
						.setOrientation(Integer.parseInt(module.getCameraId()))
						.setSceneSettings(module.getCaptureMode())
						.setSizeLimit(availableSpace);
					if (Camera2AppController.this.intentHelper.isVideoCapture()) {
						extraParams.setOutputUri(Camera2AppController.this.intentHelper.getOutputUri());
						// The intent gives the limit in seconds; the recorder takes milliseconds.
						extraParams.setImageFormat(Camera2AppController.this.intentHelper.getDurationLimit() * 1000);
						extraParams.setSizeLimit(Camera2AppController.this.intentHelper.getSizeLimit());
					}
					// A listed time-lapse interval takes precedence over slow motion. Slow motion
					// passes the profile's frame rate, so a 120 fps profile passes 120. With
					// neither, no rate is set.
					TimeLapseInterval interval =
						Camera2AppController.this.cameraSettings.getTimeLapseAction();
					double fps;
					if (this.supportsFeatureValue(
						module,
						FeatureType.TIME_LAPSE_FEATURE,
						interval)
					) {
						fps = interval.getFps();
						extraParams.setAspectRatio(fps);
					} else if (this.supportsFeature(
							module,
							FeatureType.SLOW_MOTION_FEATURE
					)) {
						fps = profile.videoFrameRate;
						extraParams.setAspectRatio(fps);
					}
					module.applySettings(
						Camera2AppController.this.cameraSettings
					);
					module.startRecording(
						previewSurface,
						profile,
						videoFile,
						extraParams.build(),
						needClipImage
					);
				}
			}
		}

		/**
		 * Audio focus is given up for every mode. Auto and pro video return to their photo modes,
		 * while beauty, slow-motion and time-lapse video stay and only refresh the preview.
		 */
		public void exitVideoMode() {
			Camera2AppController.this.audioManager.abandonAudioFocus(null);
			if (this.currentMode instanceof RecordingMode) {
				RecordingMode recordMode = 
					(RecordingMode) this.currentMode;
				String cameraId =
					recordMode.getCameraId();
				CaptureMode targetCaptureMode;
				switch(recordMode.getCaptureMode()) {
					case AUTO_VIDEO_MODE:
						targetCaptureMode =
							CaptureMode.AUTO_CAPTURE_MODE;
						break;
					case PRO_VIDEO_MODE:
						targetCaptureMode =
							CaptureMode.PRO_CAPTURE_MODE;
						break;
					case BEAUTY_VIDEO_MODE:
					case SLOW_MOTION_VIDEO_MODE:
					case TIME_LAPSE_VIDEO_MODE:
						this.updatePreview();
						return;
					default:
						return;
				}
				this.switchMode(cameraId, targetCaptureMode);
			}
		}

		/**
		 * Pauses the recording only in a RecordingMode. Other modes ignore it.
		 */
		public void pauseVideoRecord() {
			CameraModes currentModeRef = this.currentMode;
			if(currentModeRef instanceof RecordingMode) {
				((RecordingMode) currentModeRef).pauseRecording();
			}
		}

		public void resumeVideoRecord() {
			CameraModes currentModeRef = this.currentMode;
			if(currentModeRef instanceof RecordingMode){
				((RecordingMode) currentModeRef).resumeRecording();
		    }
	    }

		public void stopVideoRecord() {
			if(this.currentMode instanceof RecordingMode){
				((RecordingMode) this.currentMode).stopRecording();
			}
		}

		/**
		 * Walks the system camera id list and picks the first id whose facing differs from the
		 * current one. The current capture mode is kept when the target camera has it, otherwise
		 * beauty photo is used.
		 */
		public void toggleFrontBackCamera() {
			CameraModes currentModeRef = this.currentMode;
			if (this.modeList != null && currentModeRef != null) {
				String[] cameraIds = 
					CameraUtils.getCameraIdList(this.activity);
				Integer currentFacing =
					currentModeRef.getCameraInfo().getLensFacing();
				if((cameraIds != null) && (currentFacing != null)) {
					String currentCameraId = currentModeRef.getCameraId();
					String targetCameraId = currentCameraId;
					for(String cameraId : cameraIds) {
						CapabilityProvider capability = 
							this.modeList.getCamera(cameraId);
						Integer facing = capability != null ? capability.getLensFacing() : null;
						if (facing != currentFacing) {
							targetCameraId = cameraId;
							break;
						}
					}
					if (TextUtils.equals(currentCameraId, targetCameraId)) {
						return;
					}
					CameraModes supportedMode = 
						this.modeList.getMode(targetCameraId, currentModeRef.getCaptureMode());
					if (supportedMode == null) {
						supportedMode = 
							this.modeList.getMode(
									targetCameraId,
									CaptureMode.BEAUTY_CAPTURE_MODE
							);
					}
					if (supportedMode != null) {
						this.switchMode(targetCameraId, supportedMode.getCaptureMode());
					}
				}
			}
		}

		/**
		 * Flips the saved portrait option. After saving it, the mode gets portrait parameters from
		 * the zoom level, and the flash and HDR values read back from settings are pushed to the
		 * mode and UI.
		 */
		public void togglePortrait() {
			CameraModes currentModeRef =
				this.currentMode;
			PortraitOption targetOption =
				Camera2AppController.this.cameraSettings.getPortraitAction() ==
					PortraitOption.PORTRAIT_ON
					? PortraitOption.PORTRAIT_OFF
					: PortraitOption.PORTRAIT_ON;
			if(this.supportsFeatureValue(
					currentModeRef,
					FeatureType.PORTRAIT_FEATURE,
					targetOption)) {
				Camera2AppController.this.cameraSettings.setPortraitMode(
					targetOption
				);
				currentModeRef.setPortraitParams(
					Camera2AppController.this.cameraSettings.getZoomLevel()
				);
				Camera2AppController.this.cameraView.notifyDialogResult(targetOption);
				FlashMode currentFlashMode =
					Camera2AppController.this.cameraSettings.getCaptureSetting();
				currentModeRef.setFlashMode(currentFlashMode);
				Camera2AppController.this.cameraView.notifyFlashModeChanged(currentFlashMode);
				HdrMode currentHdrMode =
					Camera2AppController.this.cameraSettings.getPreviewSetting();
				currentModeRef.setHdrMode(currentHdrMode);
				Camera2AppController.this.cameraView.notifyHdrModeChanged(currentHdrMode);
			} else {
				AppLog.logDebug(
					TAG,
					"currentMode: "
						+ this.getCurrentCaptureMode()
						+ " doesn't support portraitOption: "
						+ targetOption
				);
			}
		}

		/**
		 * The bokeh setting is saved before switchMode, because resolveBokehMode reads it. Turning
		 * bokeh off first keeps an auto photo target from being resolved back into bokeh. When no
		 * target exists, the setting stays as it was.
		 */
		public void toggleBokeh() {
			CameraModes currentModeRef = this.currentMode;
			if (this.supportsFeature(
					currentModeRef, 
					FeatureType.TOGGLE_BOKEH_FEATURE
				)) {
				BokehMode targetBokehMode;
				if (Camera2AppController.this.cameraSettings.getBokehAction() == BokehMode.BOKEH_ON) {
					targetBokehMode = BokehMode.BOKEH_OFF;
				} else {
					targetBokehMode = BokehMode.BOKEH_ON;
				} 
				CameraModes targetMode = null;
				if (targetBokehMode == BokehMode.BOKEH_ON) {
					for(String cameraId : this.modeList.getCameraIds()) {
						targetMode =
							this.modeList.getMode(
								cameraId,
								CaptureMode.BOKEH_CAPTURE_MODE
							);
						if(targetMode != null) {
							break;
						}
					}
				} else {
					targetMode = this.findBokehCounterpart(currentModeRef);
				}
				if (targetMode != null) {
					Camera2AppController.this.cameraSettings.setBokeh(
						targetBokehMode
					);
					this.switchMode(targetMode.getCameraId(), targetMode.getCaptureMode());
				} else {
					AppLog.logError(TAG, "Failed to toggle Bokeh mode");
				}
			} else {
				AppLog.logDebug(
					TAG,
					"currentMode: "
						+ this.getCurrentCaptureMode()
						+ " doesn't support ToggleBokehFeature"
				);
			}
		}

		/**
		 * Steps to the next zoom key and tells the UI its index in the sorted keys. With keys 100,
		 * 150 and 200 and a saved key of 150, the next key is 200 and the UI gets 2. The mode
		 * changes only when the key actually moved.
		 */
		public void zoomIn() {
			this.onZoomStart();
			CameraModes currentModeRef = this.currentMode;
			if (this.supportsFeatureValue(
					currentModeRef,
					FeatureType.ZOOM_FEATURE,
					ZoomMode.ZOOM_ON
			)) {
				TreeMap<Integer, Rect> zoomRectMap =
					currentModeRef.getCameraInfo().getZoomRegions();
				Integer previousZoomStep = 
					Camera2AppController.this.cameraSettings.getSettingId();
				Integer currentZoomRect =
				    ZoomRectMap.nextZoomStep(previousZoomStep, zoomRectMap);
				Camera2AppController.this.cameraView.notifyZoom(
					Arrays.binarySearch(
						zoomRectMap.keySet().toArray(),
						currentZoomRect
					)
				);
				if (previousZoomStep != null
					&& currentZoomRect != null
					&& previousZoomStep.intValue() != currentZoomRect.intValue()
				) {
					Camera2AppController.this.cameraSettings.setZoomLevel(
						currentZoomRect
					);
					currentModeRef.setZoomRect(zoomRectMap.get(currentZoomRect));
					Camera2AppController.this.sendDelayGyroTriggerFocusAsync();
				}
			} else if (currentModeRef != null) {
				AppLog.logDebug(
					TAG,
					"currentMode: "
						+ this.getCurrentCaptureMode()
						+ " doesn't support zoom: "
				);
			}
		}

		/**
		 * Mirror of zoomIn using the previous key. From 150 in the same keys, the UI gets 0 and
		 * the mode gets the rectangle for 100.
		 */
		public void zoomOut() {
			this.onZoomStart();
			CameraModes currentModeRef = this.currentMode;
			if (this.supportsFeatureValue(
					currentModeRef,
					FeatureType.ZOOM_FEATURE,
					ZoomMode.ZOOM_ON
			)) {
				TreeMap<Integer, Rect> zoomRectMap =
					currentModeRef.getCameraInfo().getZoomRegions();
				Integer previousZoomStep =
					Camera2AppController.this.cameraSettings.getSettingId();
				Integer currentZoomRect = 
				    ZoomRectMap.previousZoomStep(previousZoomStep, zoomRectMap);
				Camera2AppController.this.cameraView.notifyZoom(
					Arrays.binarySearch(
						zoomRectMap.keySet().toArray(),
						currentZoomRect
					)
				);
				if (previousZoomStep != null
					&& currentZoomRect != null
					&& previousZoomStep.intValue() != currentZoomRect.intValue()
				) {
					Camera2AppController.this.cameraSettings.setZoomLevel(
						currentZoomRect
					);
					currentModeRef.setZoomRect(zoomRectMap.get(currentZoomRect));
					Camera2AppController.this.sendDelayGyroTriggerFocusAsync();
				}
			} else {
				AppLog.logDebug(
					TAG,
					"currentMode: "
						+ this.getCurrentCaptureMode()
						+ " doesn't support zoom: "
				);
			}
		}

		/**
		 * Refreshes the storage source through the content resolver and hands the latest thumbnail
		 * to the UI.
		 */
		public void updateLastImage() {
			ContentResolver resolver = 
				this.activity.getContentResolver();
			ImageStorage storage = ImageStorage.getInstance();
			storage.updateSourceMode(resolver);
			Camera2AppController.this.cameraView.onBitmapReady(
				storage.getThumbnail(resolver)
			);
		}

		/**
		 * Uses the application context's resolver, and returns without opening the picker when
		 * storage has no latest item.
		 */
		public void showGallery() {
			ContentResolver resolver = 
					this.activity.getApplicationContext().getContentResolver();
			if (ImageStorage.getInstance().getLatestMetadata(resolver) == null) {
				AppLog.logDebug(
					TAG,
					"InnerController showGallery: Image is not found."
				);
				return;
			}
			AppLauncher.launchPhotoPicker(this.activity);
		}

		/**
		 * Starts the thumbnail transition only when resultSaver has one.
		 */
		public void updateThumbnail() {
			TransitionDrawable thumbnail =
				Camera2AppController.this.resultSaver.getThumbnail();
			if (thumbnail != null) {
				Camera2AppController.this.cameraView.startTransition(thumbnail);
			}
		}

		/**
		 * Clears capturing so the next takePicture is accepted, and tells the UI the capture
		 * ended.
		 */
		public void onCaptureDone() {
			this.capturing = false;
			Camera2AppController.this.cameraView.notifyCaptureEnd();
		}

		/**
		 * The recorder is prepared and released, then dropped, so the next initCameraController
		 * builds a new one.
		 */
		public void closeCamera() {
			if(this.recorder != null){
				this.recorder.prepare();
				this.recorder.release();
				this.recorder = null;
			}
		}

		public PreviewBase getPreview() {
			return this.preview;
		}
	}
		
	/**
	 * Static and holding InnerController weakly, so queued messages keep neither this controller
	 * nor its activity alive. Codes 1001 to 1045 come from the public API, codes from 2001 are
	 * internal, and 11000 sets the selfie level.
	 */
	private static class MessageHandler extends Handler {

		private final WeakReference<InnerController> controllerRef;
	
		private MessageHandler(InnerController controller, Looper looper) {
			super(looper);
			this.controllerRef =
				new WeakReference<InnerController>(controller);
		}

		@Override
		public void handleMessage(Message msg) {
			// Once InnerController has been collected, every remaining message is ignored.
			InnerController controller = this.controllerRef.get();
			if (controller == null) {
				return;
			}

			switch (msg.what) {
				case 1001:
					controller.onResume();
					break;
				case 1002:
					controller.onPause();
					break;
				case 1003:
					controller.onDestroy();
					break;
				// Codes 1004 and 1012 both take a picture.
				case 1004:
				case 1012:
					controller.takePicture();
					break;
				case 1005:
					controller.startBurstCapture();
					break;
				case 1006:
					controller.stopBurstCapture();
					break;
				case 1007:
					controller.switchToVideoMode();
					break;
				case 1008:
					controller.prepareVideoRecord();
					break;
				case 1009:
					controller.pauseVideoRecord();
					break;
				case 1010:
					controller.resumeVideoRecord();
					break;
				case 1011:
					controller.stopVideoRecord();
					break;
				case 1013:
					controller.toggleFrontBackCamera();
					break;
				case 1014:
					controller.setFlashMode((FlashMode) msg.obj);
					break;
				case 1015:
					controller.setHdrMode((HdrMode) msg.obj);
					break;
				case 1016:
					controller.setRatio((AspectRatio) msg.obj);
					break;
				case 1017:
					controller.setTimeLapseInterval((TimeLapseInterval) msg.obj);
					break;
				case 1018:
					controller.togglePortrait();
					break;
				case 1019:
					controller.toggleBokeh();
					break;
				case 1020:
					controller.zoomIn();
					break;
				case 1021:
					controller.zoomOut();
					break;
				case 1022:
					controller.touchAutoFocus((Point) msg.obj);
					break;
				case 1023:
					controller.setZoom(msg.arg1);
					break;
				case 1024:
					controller.triggerThreeALock((Point) msg.obj);
					break;
				case 1025:
					controller.showGallery();
					break;
				case 1026:
					controller.openCameraSetting();
					break;
				case 1027:
					controller.onKeyDown(msg.arg1, msg.arg2);
					break;
				case 1028:
					controller.onKeyLongPress(msg.arg1, msg.arg2);
					break;
				case 1029:
					controller.onKeyUp(msg.arg1, msg.arg2);
					break;
				case 1030:
					controller.setExposureCompensation((ExposureCompensation) msg.obj);
					break;
				case 1031:
					controller.switchCamera((String) msg.obj);
					break;
				case 1032:
					controller.setAutoBeautify((AutoBeautifyMode) msg.obj);
					break;
				case 1033:
					controller.applyRuddyBeautify((RuddyLevel) msg.obj);
					break;
				case 1034:
					controller.applySoftSkinBeautify((SoftSkinBeautifyLevel) msg.obj);
					break;
				case 1035:
					controller.applyWhiteSkinBeautify((WhiteSkinBeautifyLevel) msg.obj);
					break;
				case 1036:
					controller.applyEyeBeautify((EyeBeautifyLevel) msg.obj);
					break;
				case 1037:
					controller.applySlenderBeautify((SlenderLevel) msg.obj);
					break;
				case 1038:
					controller.setColorTemperature((ColorTemperatureMode) msg.obj);
					break;
				case 1039:
					controller.setSensitivity((IsoValue) msg.obj);
					break;
				case 1040:
					controller.setExposureTime((ExposureTime) msg.obj);
					break;
				case 1041:
					controller.setFocusMode((FocusDistance) msg.obj);
					break;
				case 1042:
					controller.touchShutter();
					break;
				case 1043:
					controller.setCountdown((CountdownMode) msg.obj);
					break;
				case 1044:
					controller.finishWithResult(msg.arg1, (Intent) msg.obj);
					break;
				case 1045:
					controller.setFavoriteMode((CaptureMode) msg.obj);
					break;
				// Internal codes come from the send helpers and listeners in this class.
				case 2001:
					controller.startPreview();
					break;
				case 2002:
					controller.stopPreview();
					break;
				case 2003:
					controller.switchMode((String) msg.obj, CaptureMode.fromOrdinal(msg.arg1));
					break;
				case 2004:
					controller.applyFrameInfo((FrameInfo) msg.obj);
					break;
				case 2005:
					controller.applyExifRegions((FrameInfo.ExifData) msg.obj);
					break;
				case 2006:
					controller.updateLastImage();
					break;
				case 2007:
					controller.gyroTriggerFocus();
					break;
				case 2008:
					controller.startVideoRecordInternal();
					break;
				case 2009:
					controller.onCameraOpened();
					break;
				case 2010:
					controller.exitVideoMode();
					break;
				// Codes not listed here fall through to the default branch and are ignored.
				case 11000:
					controller.applySelfieBeauty((SelfieLevel) msg.obj);
					break;
				default:
					break;
			}
		}
	}

}
