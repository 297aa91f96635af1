/*
 * Keeps the seek bar, time labels and timeline in step with a theme's playback and moves the
 * player view and the music player to the same position together. start sets the total length and
 * a fresh music player, then play, pause, resume and stop drive both sides, with pauseTime holding
 * the position playback picks up from. progressUpdater reposts itself on the seek bar every 100 ms
 * while playing, and each start removes it first so only one loop runs. Dragging the seek bar
 * pauses on touch and plays from where the thumb is released.
 */
package com.teltario.microfilm.preview;

import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.teltario.microfilm.media.TimeFormatter;
import com.teltario.microfilm.project.FilmPlayer;
import com.teltario.selfiemaster.R;

/**
 * The controls under the movie preview: the play/pause button, the seek bar with the timeline of
 * the theme and the elapsed and total time. It drives the player view's playback and the theme
 * music together, and follows the playback every 100 ms.
 */
public class PreviewControlPanel implements SeekBar.OnSeekBarChangeListener {
    private final MicroMovieActivity activity;
    private final MicroMoviePlayerView playerView;
    private MusicPlayer musicPlayer = new MusicPlayer();
    private PlaybackTimelineView timelineView;
    private RelativeLayout layout;
    private ImageButton controlButton;
    private SeekBar seekBar;
    private TextView elapsedText;
    private TextView totalText;
    private FilmPlayer theme;
    private int totalTime = 0;
    /**
     * Position in milliseconds that resume and play(-1) continue from; 0 after start and stop.
     */
    private int pauseTime = 0;
    private boolean pausedByUser = false;
    private boolean seeking = false;
    private boolean refresh = false;
    /**
     * One-shot callback run by the next play call.
     */
    private MicroMovieActivity.SaveCallback ddsSave;

    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (theme == null || playerView.isStopped) {
                return;
            }
            int position = getPosition();
            showPosition(position);
            if (!playerView.isPaused()) {
                seekBar.postDelayed(this, 100);
            }
        }
    };

    public PreviewControlPanel(MicroMovieActivity activity, MicroMoviePlayerView playerView, RelativeLayout layout) {
        this.activity = activity;
        this.playerView = playerView;
        attachLayout(layout);
    }

    /**
     * Binds the controls of a (new) layout and adds the timeline to it.
     */
    public void attachLayout(RelativeLayout layout) {
        this.layout = layout;
        controlButton = (ImageButton) layout.findViewById(R.id.micromovie_control_btn);
        seekBar = (SeekBar) layout.findViewById(R.id.micromovie_seekbar);
        elapsedText = (TextView) layout.findViewById(R.id.micromovie_eclipsetime);
        totalText = (TextView) layout.findViewById(R.id.micromovie_eclipsetime_total);
        seekBar.setOnSeekBarChangeListener(this);
        timelineView = new PlaybackTimelineView(activity);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.BELOW, R.id.micromovie_seekbar);
        params.addRule(RelativeLayout.ALIGN_START, R.id.micromovie_seekbar);
        params.addRule(RelativeLayout.ALIGN_END, R.id.micromovie_seekbar);
        layout.addView(timelineView, params);
        // On a new layout while a theme is loaded, the total and the paused position are shown
        // again.
        if (theme != null) {
            showTotal();
            showPosition(pauseTime);
        }
        updateButton();
    }

    /**
     * Plays a theme from its start, with its music.
     */
    public void start(FilmPlayer theme) {
        this.theme = theme;
        // getBorderWidth() plus 100 ms, so a value of 30000 gives a total and seek bar maximum of
        // 30100.
        totalTime = theme.getBorderWidth() + 100;
        // The previous music player is released before a new one is made, so only one plays.
        musicPlayer.release();
        musicPlayer = new MusicPlayer();
        musicPlayer.initialize(activity, theme.getFrameIndex(), null, theme, activity);
        showTotal();
        pausedByUser = false;
        refresh = false;
        pauseTime = 0;
        startAt(0);
    }

    private void startAt(int position) {
        // The player view stops any running playback thread before it starts, then the music is
        // moved to the same position.
        playerView.startPlayback(position);
        musicPlayer.seekTo(position);
        musicPlayer.start();
        activity.setPlaybackPaused(false);
        updateButton();
        seekBar.removeCallbacks(progressUpdater);
        seekBar.post(progressUpdater);
    }

    /**
     * Plays from a time in milliseconds; -1 plays on from where it was paused.
     */
    public void play(int position) {
        if (theme == null) {
            return;
        }
        if (ddsSave != null) {
            MicroMovieActivity.SaveCallback callback = ddsSave;
            // Cleared before it runs, so the callback fires once even if it leads to another play
            // call.
            ddsSave = null;
            callback.onDDSSave();
        }
        if (position < 0) {
            position = pauseTime;
        }
        pausedByUser = false;
        refresh = false;
        startAt(position);
    }

    /**
     * Pauses playback and music; byUser tells whether the user asked for it.
     */
    public void pause(boolean byUser) {
        if (theme == null || playerView.isStopped) {
            return;
        }
        // Taken before the player is paused, so it is the position the playback had reached.
        pauseTime = getPosition();
        pausedByUser = byUser;
        playerView.pausePlayback();
        musicPlayer.pause();
        activity.setPlaybackPaused(true);
        seekBar.removeCallbacks(progressUpdater);
        showPosition(pauseTime);
        updateButton();
    }

    public void resume(boolean byUser) {
        if (theme == null) {
            return;
        }
        // When playback was stopped or its thread has ended there is nothing to resume, so it
        // restarts from pauseTime through play.
        if (playerView.isStopped || !playerView.isRunning()) {
            play(pauseTime);
            return;
        }
        pausedByUser = false;
        // The timer is set back to pauseTime before the playback thread and the music go on.
        playerView.getTimer().resumeFrom(pauseTime);
        playerView.resumePlayback();
        musicPlayer.start();
        activity.setPlaybackPaused(false);
        updateButton();
        seekBar.post(progressUpdater);
    }

    public void stop() {
        seekBar.removeCallbacks(progressUpdater);
        playerView.stopPlayback();
        // The music player is only paused, not released, so a later play can seek and restart it.
        musicPlayer.pause();
        // Reset so a later play(-1) or resume starts from the beginning.
        pauseTime = 0;
        refresh = true;
        activity.setPlaybackPaused(false);
        updateButton();
    }

    public int getPauseTime() {
        return pauseTime;
    }

    public boolean isPausedByUser() {
        return pausedByUser;
    }

    public boolean isSeeking() {
        return seeking;
    }

    /**
     * True once playback was stopped and is to be played again from the start.
     */
    public boolean needsRefresh() {
        return refresh;
    }

    public void setSeekBarEnable(boolean enable) {
        seekBar.setEnabled(enable);
    }

    public void setVisibility(int visibility) {
        layout.setVisibility(visibility);
    }

    public void setDDSSave(MicroMovieActivity.SaveCallback callback) {
        ddsSave = callback;
    }

    public void release() {
        seekBar.removeCallbacks(progressUpdater);
        musicPlayer.release();
        // With no theme, play, pause and resume return at once.
        theme = null;
    }

    private int getPosition() {
        if (playerView.isStopped) {
            return pauseTime;
        }
        // Clamped to the total, so a timer reading of 30250 against a total of 30100 shows 30100.
        return (int) Math.min(playerView.getTimer().now(), totalTime);
    }

    private void showTotal() {
        seekBar.setMax(totalTime);
        totalText.setText(TimeFormatter.formatTime(totalTime));
        timelineView.setThemeTotalTime(totalTime);
    }

    private void showPosition(int position) {
        seekBar.setProgress(position);
        elapsedText.setText(TimeFormatter.formatTime(position));
        // The indicator is a fraction of the total, 15050 of 30100 giving 0.5; a zero total gives
        // 0 instead of dividing.
        timelineView.setPlayBackIndicator(totalTime > 0 ? (float) position / totalTime : 0f);
    }

    private void updateButton() {
        boolean playing = theme != null && !playerView.isStopped && !playerView.isPaused();
        controlButton.setImageResource(playing ? R.drawable.mov_asus_micromovie_press_icon
                : R.drawable.mov_asus_micromovie_play_icon);
    }

    @Override
    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
        // During a drag only the elapsed text follows the thumb; playback moves when the touch
        // ends.
        if (fromUser) {
            elapsedText.setText(TimeFormatter.formatTime(progress));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar bar) {
        seeking = true;
        // Paused as not by the user, so pausedByUser stays false during a seek.
        pause(false);
    }

    @Override
    public void onStopTrackingTouch(SeekBar bar) {
        seeking = false;
        // Progress is in milliseconds because the seek bar maximum is totalTime, so playback
        // restarts at the released position.
        play(bar.getProgress());
    }
}
