/*
 * Counts fixed 500 ms ticks on a Handler and reports two stages to its listener. Stage 1 comes
 * when the count reaches tickMs / 500, and stage 2 when it reaches durationMs / 500, after which
 * no further tick is posted. start() resets the count, and stop() only sets a flag that the next
 * tick checks. Example: 500 and 5000 give stage 1 at tick 1, about 0.5 s, and stage 2 at tick 10,
 * about 5 s.
 */
package com.teltario.livebeautywidget;

import android.os.Handler;

public class TimeoutTimer {
    private int startTicks;
    private int endTicks;
    private boolean stopped;
    private int elapsedTicks;
    private Handler handler;
    private boolean scheduled;
    TimeoutListener listener;

    public TimeoutTimer(int tickMs, int durationMs, TimeoutListener listener) {
        assert durationMs > tickMs;
        this.startTicks = tickMs / 500;
        this.endTicks = durationMs / 500;
        this.listener = listener;
        scheduled = false;
        handler = new Handler();
    }

    public void start() {
        stopped = false;
        elapsedTicks = 0;
        // scheduled prevents a second tick from being posted while one is pending. A restart
        // reuses that tick and only resets the count.
        if (!scheduled) {
            handler.postDelayed(tick, 500);
            scheduled = true;
        }
    }

    public void stop() {
        stopped = true;
    }

    final Runnable tick = new Runnable() {
        public void run() {
            scheduled = false;
            if (stopped) {
                return;
            }
            elapsedTicks++;

            if (elapsedTicks >= startTicks) {
                if (elapsedTicks == startTicks) {
                    if (listener != null) {
                        listener.onTimeout(1);
                    }
                } else if (startTicks < elapsedTicks && elapsedTicks < endTicks) {
                    // Do nothing.
                } else {
                    if (elapsedTicks == endTicks && listener != null) {
                        listener.onTimeout(2);
                    }
                    return;
                }
            }

            handler.postDelayed(tick, 500);
            scheduled = true;
        }
    };

    public interface TimeoutListener {
        void onTimeout(int index);
    }
}
