package com.teltario.camera2.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltario.camera2.util2.AppLog;
import com.teltario.selfiemaster.R;

/**
 * This class is a recording indicator
 * to indicate recording, pause, and resume state of video recording.
 */
public class RecordingIndicatorLayout extends LinearLayout {

    private float playbackFrameRate = 60;
    private float recordingFrameRate = 60;
    private int updateIntervalMs = 1000;
    private boolean showTenths = false;

    private long recordingStartTime = 0;
    private long pauseStartTime = 0;
    private long totalPausedTime = 0;

    private ImageView stateIcon;
    private TextView playbackTimeText;
    private TextView resolutionText;
    private Runnable playbackTimeUpdater = new Runnable() {
		@Override
		public void run() {
            // With a non-positive rate the updater stops rescheduling itself.
            if (playbackFrameRate <= 0 || recordingFrameRate <= 0) {
                AppLog.logWarning("RecordingIndicatorLayout", "mUpdatePlaybackTimeRunnable:: invalid recording or playback frame rate");
                return;
            }

            long playbackElapsedTime = 0;
            // Elapsed time excludes pauses and is scaled by the playback-to-recording rate ratio.
            // For example, recording at 120 and playback at 30 shows 8 s as 2 s.
            long actualElapsedTime = (System.currentTimeMillis() - recordingStartTime) - totalPausedTime;
			playbackElapsedTime = (long)((playbackFrameRate/recordingFrameRate) * actualElapsedTime);
			playbackTimeText.setText(formatTime(playbackElapsedTime));

			// The next update lands on the next whole interval of elapsed time. For example, 2350
			// ms elapsed gives 1000 - 350 = 650 ms.
			long delayTime = updateIntervalMs - (actualElapsedTime%updateIntervalMs);
			postDelayed(playbackTimeUpdater, delayTime);
		}
	};

    /***
     * Animate icon visibility to make recording or pause icon blinking
     */
    private Runnable iconBlinker = new Runnable() {
        // Reposts itself every second until removeCallbacks stops it.
        @Override
        public void run() {
            toggleIconVisibility();
            postDelayed(iconBlinker, 1000);
        }
    };

    private Drawable recordingDrawable;
    private Drawable pauseDrawable;

    /**
     * The constructor of recording indicator layout.
     *
     * @param context The context to access resources.
     * @param attrs The attribute of recording indicator layout.
     */
    public RecordingIndicatorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private String formatTime(long millis) {
		// For example, 3725430 ms gives 01:02:05. With showTenths the last field is (millis %
		// 1000) / 10, here 43, and hours are dropped when zero.
		long seconds = millis / 1000;
		long minutes = seconds / 60;
		long hours = minutes / 60;
		StringBuilder timeTextBuilder = new StringBuilder();
		if (showTenths) {
			if (hours > 0) {
				timeTextBuilder.append(String.format("%02d:%02d:%02d.%02d",
					hours, minutes % 60, seconds % 60, (millis % 1000) / 10));
			} else {
				timeTextBuilder.append(String.format("%02d:%02d.%02d",
					minutes % 60, seconds % 60, (millis % 1000) / 10));
			}
		} else {
			timeTextBuilder.append(String.format("%02d:%02d:%02d",
				hours, minutes % 60, seconds % 60));
		}
		return timeTextBuilder.toString();
	}

    private void resetTimers() {
        recordingStartTime = 0;
        pauseStartTime = 0;
        totalPausedTime = 0;
	}

    /***
     * Toggles visibility status of icon to make icon blinking
     */
    private void toggleIconVisibility() {
        // GONE is left unchanged, so a gone icon stays gone while blinking.
        if (stateIcon.getVisibility() == View.VISIBLE)
            stateIcon.setVisibility(View.INVISIBLE);
        else if (stateIcon.getVisibility() == View.INVISIBLE)
            stateIcon.setVisibility(View.VISIBLE);
    }


    /**
     * Loads the drawables for recording and paused states
     */
    public void loadDrawables() {
        Resources res = this.getContext().getResources();
        this.recordingDrawable = res.getDrawable(R.drawable.asus_camera_ic_recording_state_recording, null);
        this.pauseDrawable = res.getDrawable(R.drawable.asus_camera_ic_recording_state_pause, null);
    }

    /**
     * Starts recording action
     */
    public void startRecording() {

        // The icon starts invisible so the first blink shows it. The drawables come from
        // loadDrawables, which must run first.
        stateIcon.setVisibility(INVISIBLE);
        stateIcon.setImageDrawable(recordingDrawable);
        post(iconBlinker);

        // Timers are cleared before the start time is taken, so pause totals from an earlier
        // recording do not carry over.
        resetTimers();
        recordingStartTime = System.currentTimeMillis();
        post(playbackTimeUpdater);

    }

    /**
     * Stops recording action
     */
    public void stopRecording() {

        // The playback time text keeps its last value.
        stateIcon.setVisibility(INVISIBLE);

        removeCallbacks(iconBlinker);
        removeCallbacks(playbackTimeUpdater);

    }

    /**
     * Resume recording action
     */
    public void resumeRecording() {

        // start recording icon and start timer
        stateIcon.setVisibility(INVISIBLE);
        stateIcon.setImageDrawable(recordingDrawable);
        post(iconBlinker);

        // Update total pause time, when recording is paused
        totalPausedTime += (System.currentTimeMillis() - pauseStartTime);
        // The updater posted here uses the new pause total, so the time continues from where it
        // stopped.
        post(playbackTimeUpdater);

    }

    /**
     * Pause recording action
     */
    public void pauseRecording() {

        // show pause icon and stop playback timer
        stateIcon.setVisibility(VISIBLE);
        stateIcon.setImageDrawable(pauseDrawable);
        // The pause icon stays steady because the blinker is removed.
        removeCallbacks(iconBlinker);

        // Capture moment of recording paused
        pauseStartTime = System.currentTimeMillis();
        removeCallbacks(playbackTimeUpdater);

    }

    /**
     * Inflate layouts from XML.
     */
    @Override
	protected void onFinishInflate() {
		super.onFinishInflate();
        // All three ids must exist in the inflated layout.
        stateIcon = (ImageView) findViewById(R.id.recording_state_icon);
		playbackTimeText = (TextView) findViewById(R.id.text_playback_time);
		resolutionText = (TextView) findViewById(R.id.text_resolution);
	}
}
