package com.teltario.microfilm.project;

import android.app.Activity;

import com.teltario.microfilm.app.ScreenInfo;
import com.teltario.microfilm.preview.MicroMovieActivity;

/**
 * Media clock that tracks elapsed time for a play session.
 */
public class PlaybackTimer {
    private static String TAG = "Timer";
    private Activity activity;
    private ScreenInfo screenInfo;
    private long startTime;
    private long offset = 0;
    private long duration;
    private long lastTick = 0;
    private long fixedElapsed = 0;

    /**
     * Creates a timer and starts it immediately.
     *
     * @param activity The host activity
     * @param screenInfo Source of the current time and of the fixed-time mode
     */
    public PlaybackTimer(Activity activity, ScreenInfo screenInfo) {
        this.activity = activity;
        this.screenInfo = screenInfo;
        reset();
    }

    public void reset() {
        startTime = System.currentTimeMillis();
        offset = 0;
    }

    /**
     * Sets a fixed elapsed time that the timer returns
     * instead of computing it from the clock.
     *
     * @param fixedElapsed The elapsed time to report, in milliseconds
     */
    public void setOffset(long fixedElapsed) {
        // Only the fixed-time value is stored. The offset field and the start time are left
        // untouched.
        this.fixedElapsed = fixedElapsed;
    }

    /**
     * @return Elapsed time in milliseconds since the start time, plus the offset;
     * the fixed elapsed time while the screen info is in fixed-time mode
     */
    public long elapsed() {
        // Fixed-time mode ignores both clocks and returns whatever setOffset last stored.
        if (screenInfo.isFixedTime()) {
            return fixedElapsed;
        }

        // During a transition the timer reads the system clock and records lastTick, which now()
        // then reports frozen.
        if (activity instanceof MicroMovieActivity && ((MicroMovieActivity) activity).applyTransition()) {
            lastTick = System.currentTimeMillis();
            return lastTick - startTime + offset;
        }

        long currentTime = screenInfo.getCurrentTime();
        return currentTime - startTime + offset;
    }

    /**
     * Restarts the clock so that elapsed time continues from the given value. resumeFrom(2000)
     * reports about 2000 immediately and grows from there.
     */
    public void resumeFrom(long time) {
        lastTick = System.currentTimeMillis();
        startTime = lastTick;
        offset = time;
    }

    public long now() {
        if (activity instanceof MicroMovieActivity && ((MicroMovieActivity) activity).applyTransition()) {
            return lastTick - startTime + offset;
        }

        lastTick = System.currentTimeMillis();
        return lastTick - startTime + offset;
    }

    /**
     * The start time must come from the same clock the later reads use. Neither reset nor restart
     * clears the fixed elapsed time.
     */
    public void restart(long startTime)  {
        this.startTime = startTime;
        offset = 0;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public long getTotalDuration() {
        return duration;
    }

    /**
     * duration starts at 0, so this stays false until setDuration receives a value above the
     * elapsed time.
     */
    public boolean isRunning() {
        return elapsed() < duration;
    }
}
