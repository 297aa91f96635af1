/*
 * Hosts the camera screen: it creates the device camera config, sends the user to a permission
 * screen when a required permission is missing, and otherwise picks a layout and controller by
 * whether front flash is enabled. Camera start-up is deferred: onResume posts MSG_INIT_CAMERA to a
 * main-looper handler, and initializeCamera then initializes and resumes the controller and sets
 * initialized. After that, pause and resume go to the controller, except that a saved temp video
 * path makes onResume launch the video player and the next onPause skip the controller. Camera,
 * volume and back keys are offered to the controller first.
 */
package com.teltario.selfiemaster.camera;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.teltario.camera2.Camera2AppController;
import com.teltario.camera2.CameraController;
import com.teltario.camera2.util2.KeyCodeChecks;
import com.teltario.selfie.ui.SlidingActivity;
import com.teltario.selfiemaster.PermissionCheckActivityForCameraSeries;
import com.teltario.selfiemaster.R;
import com.teltario.selfiemaster.beautylive.AppLauncher;
import com.teltario.selfiemaster.beautylive.CameraPreferences;
import com.teltario.selfiemaster.beautylive.DeviceInfo;
import com.teltario.selfiemaster.beautylive.PermissionUtils;
import com.teltario.selfiemaster.beautylive.ScreenUtils;
import com.teltario.selfiemaster.camera.config.CameraConfigManager;

import java.io.File;
import java.lang.ref.WeakReference;

public class CameraActivity extends SlidingActivity {
    /**
     * Message code that ActivityHandler turns into a call to initializeCamera.
     */
    private static final int MSG_INIT_CAMERA = 100;
    /**
     * Set by redirectToPermissionCheck so that a second call does nothing.
     */
    boolean redirecting = false;
    boolean permissionsGranted = true;
    private CameraController controller;
    private Handler handler;
    /**
     * Becomes true only in initializeCamera, after the controller has been initialized and
     * resumed; onPause, onResume and onDestroy use it to choose between handling the pending init
     * message and driving the controller.
     */
    private boolean initialized = false;
    /**
     * Set when the system restores saved state; tryResumeVideoViewer reads it and clears it after
     * launching the player.
     */
    private boolean killedBySystem = false;
    /**
     * Set by onResume when it launched the video player instead of resuming the controller, so the
     * next onPause skips controller.pause; that onPause clears it again.
     */
    private boolean resumingVideoViewer = false;

    /**
     * Creates the CameraConfigManager singleton on the first call only; this has to run before any
     * static CameraConfigManager getter, since those read the instance without a null check.
     */
    public static void initCameraConfig(Activity activity) {
        CameraConfigManager.getInstance(activity);
    }

    /**
     * Holds the activity weakly, so a queued message does not keep it in memory; if it has been
     * collected, the message is dropped.
     */
    private static class ActivityHandler extends Handler {
        private final WeakReference<CameraActivity> activityRef;

        public ActivityHandler(CameraActivity activity, Looper looper) {
            super(looper);
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            CameraActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            switch (msg.what) {
                case MSG_INIT_CAMERA:
                    activity.initializeCamera();
                    break;
            }
        }
    }

    private void setNavigationHidden() {
        // ORs the flag into the current flags, so flags already set on the decor view are kept.
        int uiOptions = getWindow().getDecorView().getSystemUiVisibility();
        uiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION; // Lay out as if the navigation bar were hidden
        getWindow().getDecorView().setSystemUiVisibility(uiOptions);
    }

    /**
     * On notched devices only, pushes the root layout down by the status bar height, added to
     * whatever top margin it already has; the cast requires the root's layout params to be
     * FrameLayout.LayoutParams.
     */
    private void applyTopInsetMargin(Activity activity) {
        if(DeviceInfo.hasNotch(activity)) {
            int topInset = ScreenUtils.getStatusBarHeight(activity);
            View targetView = activity.findViewById(R.id.main_layout_root);
            ViewGroup.MarginLayoutParams params = (FrameLayout.LayoutParams) targetView.getLayoutParams();
            params.topMargin += topInset;
            targetView.setLayoutParams(params);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v("SelfieMaster", "CameraActivity: onCreate");
        // The config must exist before isFrontFlashEnabled below reads it.
        initCameraConfig(this);
        if (!PermissionUtils.hasPermissions(this, getRequiredPermissions())) {
            redirectToPermissionCheck();
            // Stops here after the redirect, so no layout, controller or handler is created.
            return;
        }

        // Devices with front flash get the main layout and a Camera2AppController built on its
        // root view; all others get the video layout and a CameraActivityController.
        if (CameraConfigManager.isFrontFlashEnabled()) {
            setContentView(R.layout.activity_main);
            applyTopInsetMargin(this);
            controller = new Camera2AppController(this, (ViewGroup) this.findViewById(R.id.main_layout_root));
        } else {
            setContentView(R.layout.main_camera_video);
            controller = new CameraActivityController(this);
        }

        setNavigationHidden();

        keepScreenOn();

        // Bound to the main looper, so initializeCamera runs on the UI thread.
        handler = new ActivityHandler(this, getMainLooper());
    }

    /**
     * Make window screen on.
     */
    private void keepScreenOn() {
        Log.v("SelfieMaster", "CameraActivity: keep window screen on");
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i("SelfieMaster", "CameraActivity: onDestroy");
        // A controller that was created but never initialized is not destroyed.
        if (initialized && controller != null) {
            controller.destroy();
        }
    }

    /**
     * The review screen of an intent capture returns here. Done's result goes back to the app that
     * asked for the capture; retake stays on the camera to shoot again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 0 with RESULT_OK passes the result on and closes the camera; any other
        // combination leaves the camera open.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            setResult(resultCode, data);
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only camera, volume and back keys reach the controller, and the event is consumed only
        // when the controller returns true; otherwise the default handling runs.
        if ((KeyCodeChecks.isCameraKey(keyCode) || KeyCodeChecks.isVolumeKey(keyCode) || keyCode == KeyEvent.KEYCODE_BACK) &&
                controller.onKeyDown(keyCode, event.getFlags())) {
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if ((KeyCodeChecks.isCameraKey(keyCode) || KeyCodeChecks.isVolumeKey(keyCode) || keyCode == KeyEvent.KEYCODE_BACK) &&
                controller.onKeyUp(keyCode, event.getFlags())) {
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i("SelfieMaster", "CameraActivity: onPause");
        if (!initialized) {
            // Before initialization, a pending init message is dropped so the camera is not
            // started while paused; the next onResume posts it again.
            handler.removeMessages(MSG_INIT_CAMERA);
        } else {
            // The video player was just launched from onResume and the controller was not resumed,
            // so it is not paused either; the flag is used once.
            if (resumingVideoViewer) {
                Log.i("SelfieMaster", "CameraActivity: Ready resume to video viewer. No need do the pause process");
                resumingVideoViewer = false;
            } else if (controller != null) {
                controller.pause();
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Log.i("SelfieMaster", "CameraActivity: onRestoreInstanceState. Process killed by system.");
        // tryResumeVideoViewer treats a restored activity like an initialized one and may reopen
        // the saved video.
        killedBySystem = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i("SelfieMaster", "CameraActivity: onResume");
        if (!initialized) {
            // Removing first keeps at most one init message queued; the 10 ms delay makes
            // initialization run after onResume has returned.
            handler.removeMessages(MSG_INIT_CAMERA);
            handler.sendEmptyMessageDelayed(MSG_INIT_CAMERA, 10);
        } else {
            // A saved temp video path takes priority over resuming the controller.
            if (tryResumeVideoViewer()) {
                Log.i("SelfieMaster", "CameraActivity: Ready resume to video viewer. No need do the resume process");
                resumingVideoViewer = true;
            } else if (controller != null) {
                controller.resume();
            }
        }
    }

    /**
     * Check whether a temp video file path was saved and clear it.<br>
     * If the activity was initialized or restored after being killed, resume the video viewer;
     * otherwise delete the temp file in storage.
     *
     * @return true if the video viewer was launched.
     */
    private boolean tryResumeVideoViewer() {
        String lastVideoFilePath = CameraPreferences.getTempVideoFilePath(this);
        if (lastVideoFilePath == null) {
            return false;
        }

        // The saved path is cleared before anything else, so each path is acted on at most once.
        CameraPreferences.setTempVideoFilePath(this, null);

        // Without a restore and without initialization, the leftover file is deleted and the
        // normal resume goes ahead.
        if (!killedBySystem && !initialized) {
            File lastVideoFile = new File(lastVideoFilePath);
            if (lastVideoFile.exists()) {
                Log.i("SelfieMaster", "CameraActivity: Manually delete last temp video file");
                lastVideoFile.delete();
            }

            return false;
        }

        Log.i("SelfieMaster", "CameraActivity: tryResumeVideoViewer, mKilledBySystem = " + killedBySystem + ", mInitialized = " + initialized + ", lastVideoFilePath = " + lastVideoFilePath);
        // Cleared so that a later resume without a new restore does not count as one.
        killedBySystem = false;
        AppLauncher.launchVideoPlayer(this, lastVideoFilePath);
        return true;
    }

    /**
     * Re-apply the system UI flags whenever the window regains focus.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            setNavigationHidden();
        }
    }

    private void redirectToPermissionCheck() {
        if (redirecting) return;
        permissionsGranted = false;
        redirecting = true;
        // The permission screen receives the required permissions and this activity's full class
        // name, built from the package and local class name, plus the launching action when there
        // is one.
        Intent intent = new Intent(this, PermissionCheckActivityForCameraSeries.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("needRestartApp", true);
        intent.putExtra(PermissionCheckActivityForCameraSeries.EXTRA_PERMISSIONS, getRequiredPermissions());
        intent.putExtra(PermissionCheckActivityForCameraSeries.EXTRA_REDIRECT_TARGET, getPackageName() + "." + getLocalClassName());
        Intent originIntent = getIntent();
        if (originIntent != null) {
            String originAction = originIntent.getAction();
            if (originAction != null) {
                intent.putExtra(PermissionCheckActivityForCameraSeries.EXTRA_REDIRECT_TARGET_MODE, originAction);
            }
        }
        Log.i("SelfieMaster", "CameraActivity: Ready to redirect to permission request page");
        startActivity(intent);
        finish();
    }

    /**
     * Subclasses may override this; the same array drives both the check in onCreate and the
     * permission screen's request.
     */
    protected String[] getRequiredPermissions() {
        // Override this function. return the permissions you needed.
        return new String[]{
                Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO
        };
    }

    private void initializeCamera() {
        // Calling again after success does nothing.
        if (initialized) {
            return;
        }

        // With no controller, initialized stays false, so each later onResume posts the init
        // message again.
        if (controller != null) {
            controller.initialize();
            controller.resume();
            initialized = true;
        }
    }
}
