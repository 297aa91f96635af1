/*
 * Robolectric tests that drive CameraActivity through CameraScreen the way a user would, with
 * clicks, taps, pinches, key presses and leaving and returning. Each step checks its effect in the
 * repeating preview request, the current capture session or the saved settings. Camera work
 * finishes off the calling thread, so every check polls with waitFor rather than asserting at
 * once. Each test ends with close, so the next test starts without the singletons this one
 * created.
 */
package com.teltario.camera2.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.camera2.CaptureRequest;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltario.start.CameraDeviceStandIn;
import com.teltario.start.MediaThumbnails;
import com.teltario.camera2.feature.FlashFeature.FlashMode;
import com.teltario.camera2.feature.SelfieBeautyFeature.SelfieLevel;
import com.teltario.camera2.feature.SetVolumeKeyAsFeature.VolumeKeyOption;
import com.teltario.camera2.settings.CameraPrefs;
import com.teltario.selfiemaster.R;
import com.teltario.selfiemaster.camera.CameraActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

/**
 * CameraDeviceStandIn has to be a shadow here, because previewSession and previewRequest read its
 * static repeating field, which these tests assert on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CameraDeviceStandIn.class, CameraDeviceStandIn.FramedImage.class,
        MediaThumbnails.Images.class, MediaThumbnails.Video.class})
public class CameraControlsTest {

    // Builds a single-pointer event. Giving DOWN and UP the same downTime makes them one gesture.
    // The event is recycled after dispatch because obtain takes it from a pool.
    private static void touch(View view, int action, float x, float y, long downTime) {
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Two fingers moving apart on the view. */
    private static void pinchOut(View view) {
        // All steps share one down time. Finger spread is d = 20 + 15 * step on each side of
        // centre, so step 1 puts the fingers 70 px apart and step 10 puts them 340 px apart.
        long down = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        props[0].id = 0;
        props[1].id = 1;
        float cx = view.getWidth() / 2f, cy = view.getHeight() / 2f;
        for (int step = 0; step <= 10; step++) {
            float d = 20 + step * 15;
            MotionEvent.PointerCoords a = new MotionEvent.PointerCoords(), b = new MotionEvent.PointerCoords();
            a.x = cx - d; a.y = cy; b.x = cx + d; b.y = cy;
            // Step 0 puts pointer 0 down. Step 1 adds pointer 1, and its down must carry index 1
            // in the action bits, or it reads as pointer 0 going down again. Later steps are
            // moves.
            int action = step == 0 ? MotionEvent.ACTION_DOWN : step == 1
                    ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE;
            // With a count of 1, only the first entry of props and coords is read, so pointer b is
            // ignored at step 0.
            int count = step == 0 ? 1 : 2;
            // The event time advances 20 ms per step from the shared down time, so the moves form
            // one continuous gesture.
            MotionEvent e = MotionEvent.obtain(down, down + step * 20L, action, count, props,
                    new MotionEvent.PointerCoords[]{a, b}, 0, 0, 1, 1, 0, 0, 0, 0);
            view.dispatchTouchEvent(e);
            e.recycle();
        }
    }

    @Test
    public void beautyLensGalleryFlashZoomFocusLockAndKeptSettings() throws Exception {
        // A photo taken earlier, as the media store lists it.
        File dir = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DCIM + "/Camera");
        dir.mkdirs();
        // The file is written as a real JPEG compressed from a 64x48 bitmap, so it is not empty.
        File earlier = new File(dir, "P_20240101_120000.jpg");
        try (FileOutputStream out = new FileOutputStream(earlier)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Passing true adds camera 2, a second front lens copied from camera 1, which the
        // dual-lens button switches to.
        CameraScreen screen = CameraScreen.open(new Intent(RuntimeEnvironment.getApplication(), CameraActivity.class)
                .setAction("action_mode_camera"), true);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, earlier.getAbsolutePath());
        screen.activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        // null means any streamed preview will do, because none existed before.
        screen.waitForPreview(null);

        // Beauty level: the button opens the arc bar, whose gesture ends on level 6.
        screen.view(R.id.camera_video_ui_beautification_btn).performClick();
        View bar = screen.view(R.id.beauty_intensity_bar);
        // updateIndex is called by reflection with 6, the level the arc gesture would end on, so
        // the test needs no drag along the arc.
        ReflectionHelpers.callInstanceMethod(bar, "updateIndex", ReflectionHelpers.ClassParameter.from(int.class, 6));
        // The level is read back through getFocusSetting, and the test polls because the change
        // may land after the call returns.
        screen.waitFor(() -> screen.settings().getFocusSetting() == SelfieLevel.LEVEL_6);
        assertEquals("6", ((TextView) screen.view(R.id.beautification_btn_level_text)).getText().toString());

        // Tap to focus meters where the finger is (and closes the beauty panel).
        View overlay = screen.view(R.id.preview_overlay);
        long down = SystemClock.uptimeMillis();
        // DOWN and UP at the same point with the same down time make a tap, not a drag.
        touch(overlay, MotionEvent.ACTION_DOWN, 160, 200, down);
        touch(overlay, MotionEvent.ACTION_UP, 160, 200, down);
        // The check is only that AF regions are now set. Their coordinates are not checked.
        screen.waitFor(() -> CameraScreen.previewRequest().get(CaptureRequest.CONTROL_AF_REGIONS) != null);

        // Same-facing lens switch: the other front lens streams its preview.
        View otherLens = screen.view(R.id.button_dual_lens_right);
        // The right lens button is waited for until it is shown before it is clicked.
        screen.waitFor(otherLens::isShown);
        // The current session is kept so that waitForPreview waits for a new one instead of
        // returning at once.
        Object firstLens = CameraScreen.previewSession();
        otherLens.performClick();
        screen.waitForPreview(firstLens);
        // Id 2 is the second front lens that open added.
        assertEquals("2", screen.settings().getCurrentCameraId());

        // Gallery button: the picker opens on the photos.
        screen.view(R.id.button_first).performClick();
        // waitForStarted drains started intents until one of them names the picker class.
        screen.waitForStarted("com.teltario.photopicker.PhotoPickerActivity");

        // Front/back switch: the back camera streams its preview.
        Object frontPreview = CameraScreen.previewSession();
        // Starting from front lens 2, the switch lands on camera 0.
        screen.view(R.id.button_third).performClick();
        screen.waitForPreview(frontPreview);
        assertEquals("0", screen.settings().getCurrentCameraId());

        // Flash menu: torch lights the preview.
        screen.view(R.id.button_flash).performClick();
        screen.view(R.id.button_flash_torch).performClick();
        // Integer.valueOf puts the constant first, so a missing FLASH_MODE compares as false
        // instead of throwing.
        screen.waitFor(() -> Integer.valueOf(CaptureRequest.FLASH_MODE_TORCH)
                .equals(CameraScreen.previewRequest().get(CaptureRequest.FLASH_MODE)));
        // The flash button's icon must now come from the torch drawable resource.
        assertEquals(R.drawable.torch_btn, shadowOf(((ImageView) screen.view(R.id.button_flash)).getDrawable()).getCreatedFromResId());

        // Pinch zoom narrows the camera's crop.
        pinchOut(overlay);
        // Any crop narrower than 640 px passes. The exact zoom ratio reached by the pinch is not
        // checked.
        screen.waitFor(() -> {
            Rect crop = CameraScreen.previewRequest().get(CaptureRequest.SCALER_CROP_REGION);
            return crop != null && crop.width() < 640;
        });

        // A long press locks exposure and white balance.
        down = SystemClock.uptimeMillis();
        touch(overlay, MotionEvent.ACTION_DOWN, 100, 150, down);
        // UP is sent only after the lock shows in the request, so the press is held long enough to
        // count as long.
        screen.waitFor(() -> Boolean.TRUE.equals(CameraScreen.previewRequest().get(CaptureRequest.CONTROL_AE_LOCK)));
        touch(overlay, MotionEvent.ACTION_UP, 100, 150, down);

        // Settings are kept across leaving and coming back.
        screen.pauseAndResume();
        // The back camera and torch survive pause, stop, restart and resume.
        assertEquals("0", screen.settings().getCurrentCameraId());
        assertEquals(FlashMode.FLASH_TORCH, screen.settings().getCaptureSetting());
        // close joins the controller thread and clears the shared services, so the next test
        // starts fresh.
        screen.close();
    }

    @Test
    public void volumeUpZoomsInWhenTheVolumeKeyIsSetToZoom() throws Exception {
        // open() uses the camera tile's action with a single front lens.
        CameraScreen screen = CameraScreen.open();
        screen.waitForPreview(null);
        // The camera screen saves its settings when left for the settings screen, which sets the
        // volume key to zoom in the same store; the camera screen loads it on coming back.
        Object before = CameraScreen.previewSession();
        // The screen saves its settings while it is left. The poll below waits until the volume
        // key entry exists in the store.
        screen.controller.pause().stop();
        SharedPreferences store = screen.activity.getSharedPreferences("camera_setting", Context.MODE_PRIVATE);
        screen.waitFor(() -> store.contains(CameraPrefs.getKeys().getVolumeKeyActionKey()));
        // The option is stored by its ordinal. commit writes synchronously, so the value is in
        // place before the restart reads it.
        store.edit().putInt(CameraPrefs.getKeys().getVolumeKeyActionKey(), VolumeKeyOption.SET_VOLUME_KEY_AS_ZOOM.ordinal())
                .commit();
        // The restart loads the store again, and the test waits for the new session that follows.
        screen.controller.restart().start().resume();
        screen.waitForPreview(before);

        // Both DOWN and UP are dispatched, making one full key press.
        screen.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        screen.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        screen.waitFor(() -> {
            Rect crop = CameraScreen.previewRequest().get(CaptureRequest.SCALER_CROP_REGION);
            return crop != null && crop.width() < 640;
        });
        screen.close();
    }
}
