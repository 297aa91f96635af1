/*
 * Stages the widget's status notification in two steps. After startTimer, the TimeoutTimer's first
 * stage posts a heads-up notification on a high-importance channel. Its second stage, about 3 s
 * after the start, cancels it and posts a quieter version under the same id 101 on a
 * low-importance channel. A tap on the notification or on its turn-off action sends an intent to
 * LiveBeautyWidgetService, and the settings action opens BeautyLiveSettingsActivity.
 * startForegroundCompat is a separate static helper with its own notification, id 100.
 */
package com.teltario.livebeautywidget;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import com.teltario.selfiemaster.R;
import com.teltario.selfiemaster.settings.BeautyLiveSettingsActivity;

import java.util.ArrayList;

public class NotificationHelper {
    private static final String TAG = "e";

    private TimeoutTimer timer;
    private NotificationManager notificationManager;
    private Context context;

    public NotificationHelper(Context context) {
        this.context = context;
        initTimer();
        createChannels();
    }

    /**
     * From Android O the channel sets the importance, so the id passed in picks heads-up or
     * normal. Before O the channel id is unused and PRIORITY_MAX is set for both kinds.
     * VISIBILITY_SECRET hides the notification on the lock screen, and setOngoing stops the user
     * from swiping it away. when is 0 and setShowWhen is false, so no time is shown.
     */
    private Notification.Builder createBuilder(String channelId) {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(context, channelId);
        } else {
            builder = new Notification.Builder(context);
            builder.setPriority(Notification.PRIORITY_MAX);
        }

        builder
                .setVisibility(Notification.VISIBILITY_SECRET)
                .setSmallIcon(R.drawable.asus_selfiemaster_ic_notification)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                        R.mipmap.ic_launcher))
                .setContentTitle(getString(R.string.beauty_intensity_bar_text))
                .setContentText(getString(R.string.widget_nfn_content))
                .setStyle(new Notification.BigTextStyle().bigText(
                        getString(R.string.widget_nfn_content)))
                .setOngoing(true)
                .setShowWhen(false)
                .setWhen(0);
        return builder;
    }

    private String getString(int id) {
        return context.getResources().getString(id);
    }

    private void addTurnOffAction(Notification.Builder builder) {
        // Add turnoff action.
        android.util.Log.d(TAG, "addNotificationTurnOffAction");
        Intent turnOffIntent = new Intent(context, LiveBeautyWidgetService.class);
        turnOffIntent.setAction("com.teltario.livebeautywidget.action.turnoffbeauty");
        // The content intent also uses request code 0, but its action differs, so this intent gets
        // its own PendingIntent. FLAG_ONE_SHOT lets it be sent only once.
        PendingIntent piTurnOff = PendingIntent.getService(context, 0, turnOffIntent,
                PendingIntent.FLAG_ONE_SHOT);
        builder.addAction(R.drawable.asus_selfiemaster_ic_notification_turnoff,
                getString(R.string.widget_nfnaction_turnoff),
                piTurnOff);
    }

    /**
     * Needs no instance. From O it creates an IMPORTANCE_NONE channel, so the required foreground
     * notification makes no sound and shows no heads-up; earlier releases build it without a
     * channel. Its id, 100, differs from 101, so cancel() never removes it.
     */
    public static void startForegroundCompat(Service service) {
        Notification notification;
        PendingIntent piIntent = PendingIntent.getActivity(service, 0,
                new Intent(service, service.getClass()), 0);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "FOREGROUND_CHANNEL_ID";
            NotificationManager notificationManager =
                    (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel(channelId,
                    "FOREGROUND_CHANNEL_NAME",
                    NotificationManager.IMPORTANCE_NONE);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationManager.createNotificationChannel(channel);

            notification = new Notification.Builder(service, channelId)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setContentIntent(piIntent)
                    .build();
        } else {
            notification = new Notification.Builder(service)
                    .setContentIntent(piIntent)
                    .build();
        }

        service.startForeground(100, notification);
    }

    private void addSettingsAction(Notification.Builder builder) {
        android.util.Log.d(TAG, "addNotificationSettingAction");
        Intent itSettings = new Intent(context, BeautyLiveSettingsActivity.class);
        itSettings.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        // Same flags as the panel's settings button. The FBS_Notification extra marks this entry
        // point.
        itSettings.putExtra("Setting", "FBS_Notification");
        PendingIntent pi = PendingIntent.getActivity(
                context,
                0 /* requestCode */,
                itSettings,
                PendingIntent.FLAG_ONE_SHOT);
        builder.addAction(
                R.drawable.asus_selfiemaster_ic_beautylive_settings,
                getString(R.string.title_activity_beauty_live_settings),
                pi);
    }

    /**
     * A 500 ms tick and a 3000 ms duration give stage 1 after about 0.5 s and stage 2 after about
     * 3 s. Stage 2 cancels 101 first, so the normal notification is posted fresh instead of
     * updating the heads-up one. notificationManager is set in createChannels after this runs, but
     * the callbacks only fire once startTimer is called.
     */
    private void initTimer() {
        timer = new TimeoutTimer(
                500 /* tickMs */,
                3000 /* durationMs */,
                new TimeoutTimer.TimeoutListener() {
                    public void onTimeout(int index) {
                        android.util.Log.d(TAG, "timeout index: " + index);
                        if (index == 1) { // Level 1.
                            showHeadsUpNotification();
                        } else if (index == 2) { // Level 2.
                            notificationManager.cancel(101);
                            showNormalNotification();
                        } else {
                            android.util.Log.w(TAG, "timeout error index: " + index);
                        }
                    }
                });
    }

    /**
     * Notification channels only exist from O. Earlier releases skip creating them but still get
     * the manager that the rest of the class uses.
     */
    private void createChannels() {
        notificationManager = (NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ArrayList<NotificationChannel> channels = new ArrayList<>();
            channels.add(new NotificationChannel(
                    "HEADS_UP_CHANNEL_ID",
                    "HEADS_UP_CHANNEL_NAME",
                    NotificationManager.IMPORTANCE_HIGH));
            channels.add(new NotificationChannel(
                    "NORMAL_CHANNEL_ID",
                    "NORMAL_CHANNEL_NAME",
                    NotificationManager.IMPORTANCE_LOW));
            notificationManager.createNotificationChannels(channels);
        }
    }

    private void showHeadsUpNotification() {
        android.util.Log.d(TAG, "showHeadsUpNotification");
        PendingIntent piContent = createContentIntent();
        Notification.Builder builder = createBuilder("HEADS_UP_CHANNEL_ID")
                .setContentIntent(piContent)
                .setVibrate(new long[]{0}); // trigger heads-up notification

        notificationManager.notify(101, builder.build());
    }

    /**
     * A tap sends the nfn_click action to LiveBeautyWidgetService. With FLAG_ONE_SHOT, the
     * PendingIntent can be sent only once.
     */
    private PendingIntent createContentIntent() {
        Intent tapIntent = new Intent(context, LiveBeautyWidgetService.class);
        tapIntent.setAction("com.teltario.livebeautywidget.action.nfn_click");
        PendingIntent piContent = PendingIntent.getService(context, 0, tapIntent,
                PendingIntent.FLAG_ONE_SHOT);
        return piContent;
    }

    /**
     * Stopping the timer first means a pending stage cannot post 101 again after it is removed.
     */
    public void cancel() {
        timer.stop();
        notificationManager.cancel(101);
    }

    /**
     * Each call restarts the count from zero, so both stages follow the most recent call.
     */
    public void startTimer() {
        android.util.Log.d(TAG, "showStartupNotification");
        timer.start();
    }

    public void showNormalNotification() {
        android.util.Log.d(TAG, "showNormalNotification");
        PendingIntent piContent = createContentIntent();
        Notification.Builder builder = createBuilder("NORMAL_CHANNEL_ID")
                .setContentIntent(piContent);

        // The turn-off action is added only while the stored beauty level is nonzero. The settings
        // action is always added.
        if (WidgetUtility.getBeautyLiveLevel(context) != 0) {
            addTurnOffAction(builder);
        }
        addSettingsAction(builder);

        notificationManager.notify(101, builder.build());
    }
}
