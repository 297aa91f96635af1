/*
 * Plays a film's background music through one MediaPlayer, loading each track from an app asset
 * descriptor and falling back to a plain path string when that fails, or from a vendor sound
 * folder on one excluded device model. initialize must run first: it creates the player and stores
 * the activity and item that play and seekTo later read from musicStore. The value
 * musicStore.getDuration returns for the item is used as the track's start position when seeking.
 * fadeIn and fadeOut share the volume field and one daemon Timer, and each new fade cancels the
 * previous one. release frees the player and the asset descriptor, and cancels any fade.
 */
package com.teltario.microfilm.preview;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.util.Log;

import com.teltario.microfilm.media.MusicManager;
import com.teltario.microfilm.project.FilmPlayer;
import com.teltario.microfilm.project.FilmPreviewPlayer;
import com.teltario.selfiemaster.devicecheck.DeviceModelDetector;

import java.io.File;
import java.io.FileInputStream;
import java.util.Timer;
import java.util.TimerTask;

public class MusicPlayer {
    /**
     * Used as the log tag in seekTo.
     */
    private String tag = "PlayBackMusic";
    private MediaPlayer player;
    /**
     * Kept open while the player reads from it; closeAssetFd closes it before each reload and on
     * release.
     */
    private AssetFileDescriptor assetFd;
    private boolean fadingOut = false;
    private boolean fadingIn = false;
    /**
     * A daemon timer, so a pending fade does not keep the process alive; a cancelled Timer cannot
     * schedule again, so each fade creates a new one.
     */
    private Timer fadeTimer = new Timer(true);
    private FilmPlayer item;
    private MicroMovieActivity activity;
    /**
     * Percent level from 0 to 100, moved one step per fade tick and turned into a 0..1 gain by
     * changeVolume.
     */
    private int volume;

    // Reads the music file from the vendor sound folder instead of the app assets.
    private void setVendorSource(String path) {
        // The file length is passed as the data length; errors are only printed, so the player is
        // left without a source and the caller's prepare throws.
        try {
            File file = new File("/vendor/camera_sound/" + path);
            try (FileInputStream input = new FileInputStream(file)) {
                player.setDataSource(input.getFD(), 0, file.length());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The field is cleared even when close throws, so the same descriptor is never closed twice.
     */
    private void closeAssetFd() {
        if (this.assetFd != null) {
            try {
                this.assetFd.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            this.assetFd = null;
        }
    }

    /**
     * True only on Android P or later and only for the D_ZE620KL model; every loading path then
     * reads from the vendor folder instead of assets.
     */
    private boolean isDeviceExcluded() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            switch (DeviceModelDetector.getInstance().getDeviceModel()) {
                case D_ZE620KL:
                    return true;
                default:
                    break;
            }
        }
        return false;
    }

    private void changeVolume(int value) {
        volume += value;
        if (volume < 0) {
            volume = 0;
        } else if (volume > 100) {
            volume = 100;
        }
        // Works out to volume / 100, e.g. volume 37 gives 1 - 63/100 = 0.37; the clamps keep the
        // gain in the 0..1 range.
        float fixedVolume = 1 - ((float) (100 - volume) / 100);
        if (fixedVolume < 0) {
            fixedVolume = 0;
        } else if (fixedVolume > 1) {
            fixedVolume = 1;
        }
        // Fade timers call this from their own thread, so a failure here is printed and not
        // thrown.
        try {
            if (player != null) {
                player.setVolume(fixedVolume, fixedVolume);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int getDuration() {
        // Rounds down to whole 100 ms, e.g. 12345 becomes 12300; returns 0 when there is no
        // player.
        return player != null ? (player.getDuration() / 100) * 100 : 0;
    }

    /**
     * Sets the gain directly and leaves the volume field unchanged, so the next fade starts from
     * the field's value.
     */
    public void setVolume(float volume) {
        if (player != null) {
            player.setVolume(volume, volume);
        }
    }

    /**
     * Reloads the current item's track, then seeks to its start position plus offset and starts
     * playing. If the asset route fails, it resets and retries with the path string; a failure in
     * the retry is caught by the outer catch. A null player also lands in the outer catch.
     */
    public void play(int offset) {
        try {
            // A player that already has a source cannot take another until it is reset.
            player.reset();
            closeAssetFd();
            try {
                if (isDeviceExcluded()) {
                    setVendorSource(activity.musicStore.getPath(this.item.getId()));
                } else {
                    this.assetFd = activity.getAssets().openFd(activity.musicStore.getPath(this.item.getId()));
                    player.setDataSource(this.assetFd.getFileDescriptor(), this.assetFd.getStartOffset(), this.assetFd.getLength());
                }
                player.prepare();
                if (offset < 0) {
                    offset = 0;
                }
                // With a start of 5000 and an offset of 2000, playback begins at 7000 ms.
                player.seekTo(activity.musicStore.getDuration(this.item.getId()) + offset);
                player.start();
            } catch (Exception e) {
                e.printStackTrace();
                player.reset();
                if (isDeviceExcluded()) {
                    setVendorSource(activity.musicStore.getPath(this.item.getId()));
                } else {
                    player.setDataSource(activity.musicStore.getPath(this.item.getId()));
                }
                player.prepare();
                if (offset < 0) {
                    offset = 0;
                }
                player.seekTo(activity.musicStore.getDuration(this.item.getId()) + offset);
                player.start();
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    /**
     * The fade starts at 0 when time is positive and at 100 otherwise, and a positive startVolume
     * replaces that. A tick then adds 1 every time/100 ms (at least 1) until 100. For example,
     * time 3000 gives a 30 ms step, so a fade from 40 takes 60 steps, about 1800 ms. The fadingIn
     * flag is not set here: callers use setFadingIn, and the last tick clears it.
     */
    public void fadeIn(int time, int startVolume) {
        if (time > 0) {
            this.volume = 0;
        } else {
            this.volume = 100;
        }
        if (startVolume > 0) {
            this.volume = startVolume;
        }
        changeVolume(0);
        if (time > 0) {
            // Stops any running fade so two timers never change volume at once.
            this.fadeTimer.cancel();
            this.fadeTimer = new Timer(true);
            // The task cancels the timer it runs on, even after a later fade has replaced the
            // field.
            final Timer timer = this.fadeTimer;
            TimerTask timerTask = new TimerTask() {
                public void run() {
                    try {
                        MusicPlayer.this.changeVolume(1);
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                    if (MusicPlayer.this.volume == 100) {
                        timer.cancel();
                        MusicPlayer.this.fadingIn = false;
                    }
                }
            };
            int period = time / 100;
            if (period == 0) {
                period = 1;
            }
            this.fadeTimer.schedule(timerTask, (long) period, (long) period);
        }
    }

    /**
     * A nodeId of -1 makes musicID the data source itself; any other value loads that node's theme
     * asset. The track is prepared and seeked to position (negative becomes 0) but not started.
     * Errors are only printed.
     */
    public void load(Context context, int nodeId, String musicID, int position) {
        try {
            player.reset();
            closeAssetFd();
            if (nodeId == -1) {
                if (isDeviceExcluded()) {
                    setVendorSource(musicID);
                } else {
                    player.setDataSource(musicID);
                }
            } else {
                if (isDeviceExcluded()) {
                    setVendorSource(MusicManager.getThemePath(nodeId));
                } else {
                    this.assetFd = context.getAssets().openFd(MusicManager.getThemePath(nodeId));
                    player.setDataSource(this.assetFd.getFileDescriptor(), this.assetFd.getStartOffset(), this.assetFd.getLength());
                }
            }
            player.prepare();
            if (position < 0) {
                position = 0;
            }
            player.seekTo(position);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void initialize(Context context, int nodeId, String musicID, FilmPlayer item, MicroMovieActivity activity) {
        this.activity = activity;
        this.item = item;
        this.player = new MediaPlayer();
        // The stream type is set before any data source is attached.
        this.player.setAudioStreamType(3);
        try {
            // With no track for the item, no source is loaded, and the player stays idle.
            if (this.activity.musicStore.getTrack(this.item.getId()) != null) {
                if (this.activity.musicStore.isEnabled(this.item.getId())) {
                    try {
                        this.assetFd = this.activity.getAssets().openFd(this.activity.musicStore.getPath(this.item.getId()));
                        this.player.setDataSource(this.assetFd.getFileDescriptor(), this.assetFd.getStartOffset(), this.assetFd.getLength());
                        this.player.prepare();
                        this.player.seekTo(this.activity.musicStore.getDuration(this.item.getId()));
                    } catch (Exception e) {
                        e.printStackTrace();
                        this.player.reset();
                        this.player.setDataSource(this.activity.musicStore.getPath(this.item.getId()));
                        this.player.prepare();
                        this.player.seekTo(this.activity.musicStore.getDuration(this.item.getId()));
                        this.player.setVolume(0.0f, 0.0f);
                    }
                } else if (nodeId != -1 && !(this.activity.musicStore.isLooping(this.item.getId()) && ((FilmPreviewPlayer) this.item).hasSound())) {
                    if (isDeviceExcluded()) {
                        setVendorSource(MusicManager.getThemePath(nodeId));
                    } else {
                        this.assetFd = context.getAssets().openFd(MusicManager.getThemePath(nodeId));
                        this.player.setDataSource(this.assetFd.getFileDescriptor(), this.assetFd.getStartOffset(), this.assetFd.getLength());
                    }
                    this.player.prepare();
                } else {
                    // Only item id 9999999999999L with a non-null musicID uses musicID; every
                    // other item uses the stored path.
                    if (this.item.getId() != 9999999999999L || musicID == null) {
                        this.player.setDataSource(this.activity.musicStore.getPath(this.item.getId()));
                    } else {
                        this.player.setDataSource(musicID);
                    }
                    this.player.prepare();
                    this.player.seekTo(this.activity.musicStore.getDuration(this.item.getId()));
                }
            }
            this.player.setLooping(false);
            // In theme mode 1002, for a looping track that is not enabled, the loop count becomes
            // the smaller of the item's border width and the track length. For example, width 8000
            // and length 12000 store 8000.
            if (this.activity.getThemeMode() == 1002 && this.activity.musicStore.isLooping(this.item.getId()) && !this.activity.musicStore.isEnabled(this.item.getId())) {
                if (this.item.getBorderWidth() < this.player.getDuration()) {
                    this.activity.musicStore.setLoopCount(this.item.getId(), this.item.getBorderWidth());
                } else {
                    this.activity.musicStore.setLoopCount(this.item.getId(), this.player.getDuration());
                }
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    public void setFadingIn(boolean fading) {
        this.fadingIn = fading;
    }

    public int getPosition() {
        return this.player != null ? this.player.getCurrentPosition() : 0;
    }

    /**
     * Tracks that are absent, or neither enabled nor looping, seek straight to time. Others wrap
     * time inside the loop window: gap = loop count - start. For example, a start of 2000 and a
     * loop count of 10000 give a gap of 8000, so time 19000 seeks to 2000 + 3000 = 5000. A gap of
     * 0 or less causes no seek.
     */
    public void seekTo(int time) {
        if (this.player != null) {
            if (this.activity.musicStore.getTrack(this.item.getId()) == null ||
                    (!this.activity.musicStore.isEnabled(this.item.getId()) &&
                            !this.activity.musicStore.isLooping(this.item.getId()))) {

                this.player.seekTo(time);
            } else {
                int gap = this.activity.musicStore.getLoopCount(this.item.getId()) - this.activity.musicStore.getDuration(this.item.getId());
                if (gap > 0) {
                    this.player.seekTo(this.activity.musicStore.getDuration(this.item.getId()) + (time % gap));
                    Log.v(this.tag, "seekTo: " + this.activity.musicStore.getDuration(this.item.getId()) + (time % gap));
                }
            }
        } else {
            Log.e(this.tag, "seek to: player is null");
        }
    }

    /**
     * The fade starts at 100 when time is positive and at 0 otherwise, and a positive endVolume
     * replaces that starting level. A tick then subtracts 1 every time/100 ms (at least 1) until
     * 0.
     */
    public void fadeOut(int time, int endVolume) {
        if (time > 0) {
            this.volume = 100;
        } else {
            this.volume = 0;
        }
        if (endVolume > 0) {
            this.volume = endVolume;
        }
        changeVolume(0);

        if (time > 0) {
            this.fadeTimer.cancel();
            this.fadeTimer = new Timer(true);
            final Timer timer = this.fadeTimer;
            TimerTask timerTask = new TimerTask() {
                public void run() {
                    // After release nulls the player, the next tick cancels its own timer.
                    if (MusicPlayer.this.player != null) {
                        try {
                            MusicPlayer.this.changeVolume(-1);
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
                        if (MusicPlayer.this.volume == 0) {
                            timer.cancel();
                            MusicPlayer.this.fadingOut = false;
                        }
                    } else {
                        timer.cancel();
                    }
                }
            };
            int period = time / 100;
            if (period == 0) {
                period = 1;
            }
            this.fadeTimer.schedule(timerTask, (long) period, (long) period);
        }
    }

    public void setFadingOut(boolean fading) {
        this.fadingOut = fading;
    }

    public void start() {
        if (this.player != null) {
            this.player.start();
        }
    }

    public void pause() {
        // Pausing is done only while playing.
        if (this.player != null && this.player.isPlaying()) {
            this.player.pause();
        }
    }

    /**
     * The player is stopped and reset before release, and the asset descriptor is closed only
     * after that. Afterwards hasPlayer returns false, and play or load do nothing until initialize
     * runs again.
     */
    public void release() {
        if (this.player != null) {
            if (this.player.isPlaying()) {
                this.player.stop();
            }
            this.player.reset();
            this.player.release();
            this.player = null;
        }
        closeAssetFd();
        this.fadeTimer.cancel();
        this.fadingIn = false;
        this.fadingOut = false;
    }

    public boolean isPlaying() {
        return this.player != null ? this.player.isPlaying() : false;
    }

    public boolean hasPlayer() {
        return this.player != null;
    }

    public boolean isFadingIn() {
        return this.fadingIn;
    }

    public boolean isFadingOut() {
        return this.fadingOut;
    }

    public int getVolume() {
        return this.volume;
    }

    /**
     * Leaves volume at whatever level the fade had reached.
     */
    public void stopFade() {
        this.fadeTimer.cancel();
        this.fadingIn = false;
        this.fadingOut = false;
    }
}
