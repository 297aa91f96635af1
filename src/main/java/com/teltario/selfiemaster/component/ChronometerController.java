/*
 * Wraps a Chronometer in a STOP/START/PAUSE state machine and renders its elapsed time as
 * HH:MM:SS. start acts only from STOP, pause only from START, resume only from PAUSE, and stop
 * from either running state; any other call returns without effect. Pausing records the wall-clock
 * time, and resuming shifts the base later by the paused span so the shown time continues where it
 * stopped.
 */
package com.teltario.selfiemaster.component;

import android.view.View;
import android.widget.Chronometer;

public class ChronometerController {
    public enum TimerState { STOP, START, PAUSE }
    private Chronometer chronometer;
    private TimerState state = TimerState.STOP;
    private long pauseTimeMillis;

    public ChronometerController(Chronometer chronometer) {
        this.chronometer = chronometer;
        setupChronometer();
    }

    private void setupChronometer() {
        chronometer.setOnChronometerTickListener(
                new Chronometer.OnChronometerTickListener() {
                    @Override
                    public void onChronometerTick(Chronometer chronometer) {
                        // Splits elapsed milliseconds into hours, minutes and seconds, with a
                        // leading zero below 10. For example, 3,725,000 ms gives h=1, m=2, s=5 and
                        // the text "01:02:05"; hours above 99 simply print more digits.
                        long time = System.currentTimeMillis() - chronometer.getBase();
                        int h = (int) (time / 3600000);
                        int m = (int) (time - h * 3600000) / 60000;
                        int s = (int) (time - h * 3600000 - m * 60000) / 1000;
                        String hoursShow = h < 10 ? "0" + h : h + "";
                        String minutesShow = m < 10 ? "0" + m : m + "";
                        String secondsShow = s < 10 ? "0" + s : s + "";
                        chronometer.setText(hoursShow + ":" + minutesShow + ":"
                                + secondsShow);
                    }
                });
        // Text shown before the first tick arrives.
        chronometer.setText("00:00:00");
    }

    public void start() {
        if(state != ChronometerController.TimerState.STOP) {
            return;
        }
        state = ChronometerController.TimerState.START;
        chronometer.setVisibility(View.VISIBLE);
        chronometer.setBase(System.currentTimeMillis());
        chronometer.start();
    }

    public void pause() {
        if(state != ChronometerController.TimerState.START) {
            return;
        }
        state = ChronometerController.TimerState.PAUSE;
        pauseTimeMillis = System.currentTimeMillis();
        chronometer.stop();
    }

    public void resume() {
        if(state != ChronometerController.TimerState.PAUSE) {
            return;
        }
        state = ChronometerController.TimerState.START;
        // Moving the base later by the pause length freezes the elapsed time across the pause:
        // paused at 30 s for 5 s, the base moves 5000 ms and the display resumes at 30 s.
        long newBase = chronometer.getBase() + (System.currentTimeMillis() - pauseTimeMillis);
        chronometer.setBase(newBase);
        chronometer.start();
    }

    public void stop() {
        if(state == ChronometerController.TimerState.STOP) {
            return;
        }
        state = ChronometerController.TimerState.STOP;
        // Hides the widget but keeps its last text; the next start sets a fresh base.
        chronometer.setVisibility(View.GONE);
        chronometer.stop();
    }

}
