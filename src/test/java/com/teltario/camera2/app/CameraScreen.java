package com.teltario.camera2.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.teltario.camera2.CameraController;
import com.teltario.start.CameraDeviceStandIn;
import com.teltario.camera2.capturemode.list.ModeListRegistry;
import com.teltario.camera2.dit.request.FilterChainService;
import com.teltario.camera2.postprocess.PostProcessScheduler;
import com.teltario.camera2.settings.SettingManager;
import com.teltario.camera2.settings.SettingManagerFactory;
import com.teltario.selfiemaster.camera.CameraActivity;
import com.teltario.start.AppStart;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

/**
 * The camera2 screen as a user meets it: CameraActivity on a device model with front flash, the
 * two test cameras with their stream sizes, and the display handing the preview its texture.
 */
public class CameraScreen {
    /** A device model the app lists as having a front flash. */
    public static final String MODEL = "ASUS_Z01RD";
    public static final String MANUFACTURER = "asus";

    public final ActivityController<CameraActivity> controller;
    public final CameraActivity activity;

    private CameraScreen(Intent intent) {
        controller = Robolectric.buildActivity(CameraActivity.class, intent).setup();
        activity = controller.get();
    }

    /** Starts CameraActivity with the intent and hands its preview view the display's texture. */
    public static CameraScreen open(Intent intent) throws Exception {
        return open(intent, false);
    }

    /**
     * As open(intent); with secondFrontLens the device has a second front camera (id 2, a lens
     * like camera 1), for the same-facing lens switch.
     */
    public static CameraScreen open(Intent intent, boolean secondFrontLens) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A new process: no mode lists or settings kept from an earlier test.
        for (String list : new String[]{"cameraModeList", "simpleModeList", "basicModeList"}) {
            ReflectionHelpers.setStaticField(ModeListRegistry.class, list, null);
        }
        ReflectionHelpers.setStaticField(SettingManagerFactory.class, "sSettingManager", null);
        ReflectionHelpers.setStaticField(SettingManagerFactory.class, "sCompatSettingManager", null);
        // The start runner's host: media store, cameras, recording profiles, free storage, granted permissions.
        AppStart.prepareHost(MODEL, true);
        ShadowBuild.setManufacturer(MANUFACTURER);
        if (secondFrontLens) {
            CameraManager manager = app.getSystemService(CameraManager.class);
            CameraCharacteristics front = manager.getCameraCharacteristics("1");
            CameraCharacteristics second = ShadowCameraCharacteristics.newCameraCharacteristics();
            ShadowCameraCharacteristics c = Shadow.extract(second);
            for (CameraCharacteristics.Key key : new CameraCharacteristics.Key[]{CameraCharacteristics.LENS_FACING,
                    CameraCharacteristics.SENSOR_ORIENTATION,
                    CameraCharacteristics.FLASH_INFO_AVAILABLE, CameraCharacteristics.STATISTICS_INFO_AVAILABLE_FACE_DETECT_MODES,
                    CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE,
                    CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP,
                    CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                    CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM}) {
                c.set(key, front.get(key));
            }
            ShadowCameraManager shadowManager = Shadow.extract(manager);
            shadowManager.addCamera("2", second);
        }
        // Front-camera beauty modes are listed only when the device reports preview beauty.
        ShadowSystemProperties.override("ro.asus.camera.preview_beauty", "1:1");
        Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.rgb(40, 160, 60));
        CameraDeviceStandIn.picture = picture;
        ReflectionHelpers.setStaticField(CameraDeviceStandIn.class, "repeating", null);
        CameraScreen screen = new CameraScreen(intent);
        screen.waitFor(() -> screen.findTexture() != null);
        screen.showTexture();
        return screen;
    }

    /** As the main page's camera tile starts it. */
    public static CameraScreen open() throws Exception {
        return open(new Intent(RuntimeEnvironment.getApplication(), CameraActivity.class).setAction("action_mode_camera"));
    }

    TextureView findTexture() {
        return find((ViewGroup) activity.getWindow().getDecorView());
    }

    private static TextureView find(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TextureView) return (TextureView) child;
            if (child instanceof ViewGroup) {
                TextureView found = find((ViewGroup) child);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The display hands the preview view its surface texture, as it does once the view is drawn. */
    public void showTexture() {
        TextureView view = findTexture();
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), view.getWidth(), view.getHeight());
    }

    /** Lets the main looper and the camera threads run until the condition holds (10 s at most). */
    public void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            Thread.sleep(10);
        }
    }

    /** The activity the screen started last, or null; each one is returned once. */
    public Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Waits for the screen to start an activity of the class named and returns its intent. */
    public Intent waitForStarted(String className) throws InterruptedException {
        return waitForStarted(className, false);
    }

    /**
     * As above; forResult takes it from the started-for-result list, which Robolectric fills after
     * it records the request code, so that a reply can follow a start made off the main thread.
     */
    public Intent waitForStarted(String className, boolean forResult) throws InterruptedException {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            Intent next = forResult ? intentOf(shadowOf(activity).getNextStartedActivityForResult()) : nextStarted();
            if (next != null && next.getComponent() != null && className.equals(next.getComponent().getClassName())) {
                found[0] = next;
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static Intent intentOf(ShadowActivity.IntentForResult started) {
        return started == null ? null : started.intent;
    }

    /** The capture session whose preview the camera streams now, or null. */
    public static Object previewSession() {
        Object[] repeating = ReflectionHelpers.getStaticField(CameraDeviceStandIn.class, "repeating");
        return repeating == null ? null : repeating[0];
    }

    /** The repeating request the camera streams the preview with now, or null. */
    public static CaptureRequest previewRequest() {
        Object[] repeating = ReflectionHelpers.getStaticField(CameraDeviceStandIn.class, "repeating");
        return repeating == null ? null : (CaptureRequest) repeating[1];
    }

    /** The settings the camera screen works with. */
    public SettingManager settings() {
        CameraController cameraController = ReflectionHelpers.getField(activity, "controller");
        return (SettingManager) cameraController.getSettings();
    }

    /**
     * Waits until the camera streams a preview other than the one given (or any, for null) and the
     * photo buttons, disabled when the mode's UI is attached, are enabled by the started preview.
     */
    public void waitForPreview(Object before) throws InterruptedException {
        waitFor(() -> previewSession() != null && previewSession() != before);
        // The mode's UI was attached before the camera opened; let it take effect first.
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> view(com.teltario.selfiemaster.R.id.button_second).isEnabled());
    }

    /** Leaves the screen as the user does and comes back once the camera streams a new preview. */
    public void pauseAndResume() throws InterruptedException {
        Object before = previewSession();
        controller.pause().stop();
        controller.restart().start().resume();
        waitForPreview(before);
    }

    /**
     * Closes the screen and waits for the controller's thread to end, then drops the app's
     * process-wide services the screen started, as the end of the process would.
     */
    public void close() throws InterruptedException {
        Object cameraController = ReflectionHelpers.getField(activity, "controller");
        Thread thread = ReflectionHelpers.getField(cameraController, "controllerThread");
        controller.pause().stop().destroy();
        thread.join(5_000);
        ReflectionHelpers.setStaticField(FilterChainService.class, "instance", null);
        ReflectionHelpers.setStaticField(PostProcessScheduler.class, "instance", null);
    }

    public <T extends View> T view(int id) {
        return activity.findViewById(id);
    }
}
