/*
 * Forwards the activity's pause, resume and destroy events to a BeautyLiveController, which is
 * created only when the permissions are granted. After a permission redirect no controller exists,
 * so onPause and onResume then finish the activity. Each resume first broadcasts a stop message to
 * a widget receiver, and back presses are swallowed while the controller reports the beauty bar as
 * visible.
 */
package com.teltario.selfiemaster.live;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

import com.teltario.selfiemaster.PermissionCheckActivityForCameraSeries;
import com.teltario.selfiemaster.R;
import com.teltario.selfiemaster.beautylive.BeautyLiveDb;
import com.teltario.selfiemaster.beautylive.PermissionUtils;
import com.teltario.selfiemaster.camera.config.CameraConfigManager;
import com.teltario.selfie.ui.SlidingActivity;

/**
 * Hosts the live beauty preview. Without the permissions from getRequiredPermissions it sends the
 * user to the permission check screen and finishes.
 */
public class BeautyLiveActivity extends SlidingActivity {

    private static final String TAG = "SelfieMaster";

    private BeautyLiveController controller;
    /**
     * Guards redirectToPermissionCheck so the permission screen is started at most once per
     * instance; resumeAllowed is cleared on the same path.
     */
    boolean permissionRedirected = false;
    boolean resumeAllowed = true;

    /**
     * The returned manager is discarded, so the call is made only for what getInstance does with
     * this activity.
     */
    public static void initCameraConfig(Activity activity) {
        CameraConfigManager.getInstance(activity);
    }

    private void keepScreenOn() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void sendStopWithEffectBroadcast() {
        // The ComponentName built from this context limits delivery to that receiver class inside
        // this app's package.
        sendBroadcast(new Intent("com.teltario.beautylive_widget.STOP_WITH_EFFECT_ENABLE")
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .setComponent(new ComponentName(this, "com.teltario.livebeautywidget.LiveBeautyWidgetReceiver")));
    }

    private void initController() {
        controller = new BeautyLiveController(this);
        // The controller is built before the content check, so it exists even when default content
        // is inserted.
        int dbVersion = BeautyLiveDb.getDbContentVersion(this);
        Log.i(TAG, "dbVersion: " + dbVersion);
        // Default content is inserted only below version 29: a stored version of 28 inserts it, 29
        // or higher skips it.
        if (dbVersion < 29) {
            BeautyLiveDb.insertDefaultContent(this);
        }
    }

    /**
     * The null check and reset let this run safely from onDestroy even when onCreate took the
     * redirect path and no controller was made.
     */
    private void releaseController() {
        if (controller != null) {
            controller.release();
            controller = null;
        }
    }

    private void redirectToPermissionCheck() {
        if (permissionRedirected) return;
        resumeAllowed = false;
        permissionRedirected = true;

        Intent intent = new Intent();
        intent.setClass(this, PermissionCheckActivityForCameraSeries.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("needRestartApp",true);
        intent.putExtra(PermissionCheckActivityForCameraSeries.EXTRA_PERMISSIONS, getRequiredPermissions());
        // getLocalClassName gives the class name relative to the app package, so joining it with
        // the package name and "." rebuilds the full class name to return to.
        intent.putExtra(PermissionCheckActivityForCameraSeries.EXTRA_REDIRECT_TARGET, getPackageName() + "." +getLocalClassName());
        startActivity(intent);
        // Finishing here leaves only the permission screen, which gets the target name to open
        // again.
        finish();
    }

    /**
     * Used both for the permission test in onCreate and as the list passed to the permission
     * screen, so an override changes both.
     */
    protected String[] getRequiredPermissions() {
        return new String[] {
          CAMERA,
          WRITE_EXTERNAL_STORAGE
        };
    }

    @Override
    public void onBackPressed() {
        Log.v(TAG, "BeautyLiveActivity: onBackPressed");
        // While the beauty bar is visible the press is consumed and the activity stays open.
        if (controller != null && controller.isBeautyBarVisible()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.v(TAG, "BeautyLiveActivity: onCreate");
        super.onCreate(savedInstanceState);
        // Runs before the permission test, so the camera config is set up even on the redirect
        // path.
        initCameraConfig(this);
        if (!PermissionUtils.hasPermissions(this, getRequiredPermissions())) {
            redirectToPermissionCheck();
        } else {
            // The layout must be set before initController, because the controller's constructor
            // looks up camera_preview with findViewById.
            setContentView(R.layout.main_beauty_live);
            initController();
            keepScreenOn();
        }
    }

    @Override
    protected void onDestroy() {
        Log.v(TAG, "BeautyLiveActivity: onDestroy");
        super.onDestroy();
        releaseController();
    }

    @Override
    protected void onPause() {
        Log.v(TAG, "BeautyLiveActivity: onPause");
        super.onPause();
        // A null controller here means the redirect path was taken, so the activity closes itself.
        if (controller != null) {
            controller.onActivityPause();
        } else {
            Log.e(TAG, "BeautyLiveActivity: onPause() : controller not found, close BeautyLive");
            finish();
        }
    }

    @Override
    protected void onResume() {
        Log.v(TAG, "BeautyLiveActivity: onResume");
        // Sent on every resume, before super.onResume and before the controller reopens the
        // camera.
        sendStopWithEffectBroadcast();
        super.onResume();
        if (controller != null) {
            controller.onActivityResume();
        } else {
            Log.e(TAG, "BeautyLiveActivity: onResume() : controller not found, close BeautyLive");
            finish();
        }
    }
}
