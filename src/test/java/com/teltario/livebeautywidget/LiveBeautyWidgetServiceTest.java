/*
 * Tests the floating beauty-live widget service: it broadcasts START and STOP, takes the service
 * intent each one starts, and drives LiveBeautyWidgetService through Robolectric's
 * ServiceController. The first test walks the overlay views in the shadow window manager (button,
 * tutorial, panel), sets a level on the panel's bar, checks it reaches the preferences and the
 * level file, taps torch, mirror, settings and the bare panel, and after stop checks the overlays
 * are gone and the stored value reset. The second denies overlay permission and follows the
 * notification tap to the permission request.
 */
package com.teltario.livebeautywidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.teltario.selfiemaster.R;
import com.teltario.selfiemaster.beautylive.BeautyLiveFileNode;
import com.teltario.selfiemaster.beautylive.BeautyLivePreferences;
import com.teltario.selfiemaster.settings.BeautyLiveSettingsActivity;
import com.teltario.selfiemaster.view.BeautyIntensityBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LiveBeautyWidgetServiceTest {

    private Application app;

    /**
     * The tests take get(0) after each step, so every step relies on the view it wants being first
     * in this list.
     */
    private List<View> overlayViews() {
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        return windows.getViews();
    }

    /**
     * A receiver, not the test, starts the service; idling delivers the broadcast, and
     * getNextStartedService returns the start intent, or null if none was started.
     */
    private Intent broadcastAndTakeServiceIntent(String action) {
        app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }

    /** A finger's tap at the middle of the target, dispatched from the panel's root as the window does. */
    private static void tap(View root, View target) {
        // Positions are made relative to the root's place in the window, because
        // dispatchTouchEvent on the root works in root-local coordinates.
        int[] rootAt = new int[2], at = new int[2];
        root.getLocationInWindow(rootAt);
        target.getLocationInWindow(at);
        // Worked example: root at (0,0) and a 60×20 target at (100,40) give a tap at (130,50).
        float x = at[0] - rootAt[0] + target.getWidth() / 2f, y = at[1] - rootAt[1] + target.getHeight() / 2f;
        // Down at time 0 and up at 10 ms at the same point make a short tap, not a drag.
        root.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        // Idling runs whatever the touch handling posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The level file sits at the fixed path the camera stack reads.
        new File("/data/data/com.teltario.selfiemaster/files/beautylive").delete();
        // Overlays are allowed before each test; the second test turns this off again.
        ShadowSettings.setCanDrawOverlays(true);
    }

    @Test
    public void startShowsButtonTutorialAndPanelWhoseLevelReachesTheFileNodeAndStopResetsIt() {
        // a phone whose beauty live has the torch and the mirror
        ShadowSystemProperties.override("camera.beautylive.support_torch", "1");
        ShadowSystemProperties.override("camera.beautylive.support_flip", "1");
        Intent start = broadcastAndTakeServiceIntent("com.teltario.beautylive_widget.START");
        assertEquals(LiveBeautyWidgetService.class.getName(), start.getComponent().getClassName());
        ServiceController<LiveBeautyWidgetService> service =
                Robolectric.buildService(LiveBeautyWidgetService.class, start).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        // The floating button; its first tap shows the tutorial, whose "Try it" opens the control panel.
        overlayViews().get(0).findViewById(R.id.widget_btn).performClick();
        overlayViews().get(0).findViewById(R.id.tryit_btn).performClick();
        View panel = overlayViews().get(0);
        BeautyIntensityBar bar = panel.findViewById(R.id.beauty_intensity_bar);
        // Setting index 4 stands for moving the slider; both stores are read back below.
        bar.setActiveIntensityIndex(4);

        // Worked example of the stored value: 4*12 = 48, shifted left by one is 96, plus 1 is 97;
        // 4*10 = 40, shifted by 9 is 20,480; total 20,577.
        assertEquals(4, BeautyLivePreferences.getLevel(app));
        // Level 4 encodes as ((4 * 12) << 1) + 1 + ((4 * 10) << 9).
        assertEquals(97 + (40 << 9), BeautyLiveFileNode.readStoredInt(app, -1));

        // the panel's light, mirror and settings each act on a tap; a tap on the bare panel closes it
        shadowOf(Looper.getMainLooper()).idle();
        // Each tap goes through real touch dispatch from the panel root, so it reaches whatever
        // child lies at the target's centre.
        tap(panel, panel.findViewById(R.id.beauty_intensity_bar_torch));
        assertTrue(WidgetUtility.isTorchOn(app));
        tap(panel, panel.findViewById(R.id.beauty_intensity_bar_mirror));
        assertTrue(WidgetUtility.isUpDownFlipped(app));
        tap(panel, panel.findViewById(R.id.beauty_intensity_bar_setting));
        assertEquals(BeautyLiveSettingsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Opening settings leaves the panel showing; only the bare-panel tap below removes it.
        assertTrue(overlayViews().contains(panel));
        // Passing the root as target puts the tap at the panel's own centre, which the test
        // expects to be bare panel.
        tap(panel, panel);
        assertFalse(overlayViews().contains(panel));

        Intent stop = broadcastAndTakeServiceIntent("com.teltario.beautylive_widget.STOP");
        // STOP arrives as a second start command, start id 2, on the same service instance, after
        // which the service must have stopped itself.
        service.withIntent(stop).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        // destroy() runs the service's teardown; then no overlay may remain, and 3 << 17 = 393,216
        // leaves only the two torch mode bits set.
        assertTrue(overlayViews().isEmpty());
        // level 0 and no mirror; the torch the panel turned on stays on (both mode bits)
        assertEquals(3 << 17, BeautyLiveFileNode.readStoredInt(app, -1));
    }

    @Test
    public void withoutOverlayPermissionTheNotificationTapAsksForIt() {
        ShadowSettings.setCanDrawOverlays(false);
        Intent start = broadcastAndTakeServiceIntent("com.teltario.beautylive_widget.START");
        ServiceController<LiveBeautyWidgetService> service =
                Robolectric.buildService(LiveBeautyWidgetService.class, start).create().startCommand(0, 1);
        // Advances the main looper clock by 600 ms, running tasks posted with delays up to that
        // point, after which the notification is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));

        assertTrue(overlayViews().isEmpty());
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // Notification id 101 is where the heads-up is expected when overlays cannot be drawn.
        Notification headsUp = shadowOf(notifications).getNotification(101);
        // The notification's content PendingIntent is unwrapped to its saved intent and fed back
        // to the service as its next command, standing in for a tap.
        service.withIntent(shadowOf(headsUp.contentIntent).getSavedIntent()).startCommand(0, 2);

        assertEquals(3, PreferenceManager.getDefaultSharedPreferences(app).getInt("widget_mode", 0));
        Intent overlayCheck = shadowOf(app).getNextStartedActivity();
        assertEquals(OverlayCheckActivity.class.getName(), overlayCheck.getComponent().getClassName());
        // The permission screen is built from the exact intent the service started.
        OverlayCheckActivity activity = Robolectric.buildActivity(OverlayCheckActivity.class, overlayCheck).setup().get();
        // The dialog's positive button must lead to the system overlay-permission settings action.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
