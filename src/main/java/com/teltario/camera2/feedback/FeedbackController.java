package com.teltario.camera2.feedback;

import android.app.Activity;
import android.content.Context;
import android.os.VibrationEffect;
import android.os.Vibrator;

import java.util.HashSet;
import java.util.Set;

/**
 * Haptic feedback while a capture runs. start gives a short vibration for a feedback type; stop of
 * the last running type ends any vibration still going.
 */
public class FeedbackController {
    private static final long VIBRATION_MS = 50L;
    private static FeedbackController instance;

    private final Set<Integer> activeTypes = new HashSet<>();
    private Vibrator vibrator;

    private FeedbackController() {
    }

    public static synchronized FeedbackController getInstance() {
        if (instance == null) {
            instance = new FeedbackController();
        }
        return instance;
    }

    public synchronized void start(Activity activity, int type) {
        if (activity == null) {
            return;
        }
        vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        activeTypes.add(type);
        if (vibrator != null && vibrator.hasVibrator()) {
            vibrator.vibrate(VibrationEffect.createOneShot(VIBRATION_MS, VibrationEffect.DEFAULT_AMPLITUDE));
        }
    }

    public synchronized void stop(int type) {
        if (activeTypes.remove(type) && activeTypes.isEmpty() && vibrator != null) {
            vibrator.cancel();
        }
    }
}
