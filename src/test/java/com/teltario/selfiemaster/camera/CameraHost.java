package com.teltario.selfiemaster.camera;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.teltario.start.CameraDeviceStandIn;
import com.teltario.start.DeviceRenderScript;
import com.teltario.selfiemaster.R;
import com.teltario.selfiemaster.beautylive.OrientationTracker;
import com.teltario.selfiemaster.camera2.CameraManager2;
import com.teltario.selfiemaster.media.RecentThumbnails;
import com.teltario.stubs.MediaStoreStubProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

/**
 * The host of the camera tests (with the DeviceCamera and DeviceRenderScript shadows): a back
 * camera 0 and a front camera 1, granted permissions and the media store. It starts
 * CameraActivity the way the main page does and creates its preview surface, as the window does.
 */
final class CameraHost {

    static void addDevice() {
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
            info.orientation = id == 0 ? 90 : 270;
            ShadowCamera.addCameraInfo(id, info);
        }
        Robolectric.setupContentProvider(MediaStoreStubProvider.class, MediaStore.AUTHORITY);
        DeviceRenderScript.setUp(RuntimeEnvironment.getApplication());
        // what the camera sees
        CameraDeviceStandIn.picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        // Robolectric keeps the app's classes across tests but gives each test new storage: point
        // the camera folder at this test's storage, as a new process would.
        ReflectionHelpers.setStaticField(RecentThumbnails.class, "cameraDir",
                Environment.getExternalStorageDirectory().getPath() + "/DCIM/Camera/");
    }

    /** The lifecycle of the screen that start started last. */
    static ActivityController<CameraActivity> started;

    /** Starts the camera screen in the given mode and waits until its preview runs. */
    static CameraActivity start(String action) throws InterruptedException {
        addDevice();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        started = Robolectric.buildActivity(CameraActivity.class, new Intent(action)).setup();
        CameraActivity activity = started.get();
        ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        // The device is held upright.
        OrientationEventListener sensor = ReflectionHelpers.getField(OrientationTracker.INSTANCE, "orientationListener");
        sensor.onOrientationChanged(0);
        // The window creates the preview's surface.
        SurfaceView preview = activity.findViewById(R.id.camera_preview);
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
        waitForPreview(activity);
        return activity;
    }

    /** Waits until the camera previews: the app has its first preview frame. */
    static void waitForPreview(CameraActivity activity) throws InterruptedException {
        for (int i = 0; i < 250 && !manager(activity).isPreviewing(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        ShadowLooper.idleMainLooper();
    }

    static CameraManager2 manager(CameraActivity activity) {
        return ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "controller"), "cameraDevice");
    }

    static Camera camera(CameraActivity activity) {
        return ReflectionHelpers.getField(ReflectionHelpers.getField(manager(activity), "controller"), "camera");
    }

    /** The next activity the given one starts, waiting for the app's worker threads. */
    static Intent nextStarted(Activity activity) throws InterruptedException {
        Intent next = null;
        for (int i = 0; i < 250 && next == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
            next = shadowOf(activity).getNextStartedActivity();
        }
        return next;
    }

    private CameraHost() {
    }
}
