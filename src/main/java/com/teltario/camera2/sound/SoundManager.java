package com.teltario.camera2.sound;

import android.app.Activity;
import android.content.Context;
import android.media.MediaActionSound;

/**
 * Plays the camera's action sounds. A sound id is one of MediaActionSound's sounds (0 shutter,
 * 1 focus done, 2 recording start, 3 recording stop); other ids play nothing. Nothing plays while
 * muted or before load.
 */
public class SoundManager {
    private static final int SOUND_COUNT = 4;
    private static SoundManager instance;

    private MediaActionSound sound;
    private boolean muted = false;

    private SoundManager() {
    }

    public static synchronized SoundManager getInstance() {
        if (instance == null) {
            instance = new SoundManager();
        }
        return instance;
    }

    public synchronized void load(Context context) {
        if (sound == null) {
            sound = new MediaActionSound();
            for (int id = 0; id < SOUND_COUNT; id++) {
                sound.load(id);
            }
        }
    }

    public synchronized void setMuted(boolean muted) {
        this.muted = muted;
    }

    public void play(Activity activity, int soundId) {
        play(soundId);
    }

    public synchronized void play(int soundId) {
        if (sound != null && !muted && soundId >= 0 && soundId < SOUND_COUNT) {
            sound.play(soundId);
        }
    }

    public synchronized void release() {
        if (sound != null) {
            sound.release();
            sound = null;
        }
    }
}
