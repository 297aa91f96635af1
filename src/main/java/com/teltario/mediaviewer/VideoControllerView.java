/*
 * Builds and drives a bottom-aligned playback control bar for a media viewer. It inflates one of
 * two layouts depending on mode, wires up the buttons and seek bar, and forwards play, pause,
 * seek, save, delete, share and back requests to a MediaPlayerControl supplied by the host.
 * Callers need setAnchorView before show, so the bar has a parent to add itself to, and
 * setMediaPlayer, so callbacks have a target. A Handler holding a weak reference polls progress
 * every 50 ms while playing, and a delayed message removes the bar after a timeout. The attached,
 * dragging and lastPosition fields are shared by the handler, listeners and key handling.
 */
package com.teltario.mediaviewer;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.teltario.selfiemaster.R;
import com.teltario.selfiemaster.beautylive.ScreenUtils;
import com.teltario.selfiemaster.beautylive.AppUtils;

import java.lang.ref.WeakReference;
import java.util.Formatter;
import java.util.Locale;

public class VideoControllerView extends RelativeLayout {
    private static final String TAG = "MediaViewer";
    /**
     * Host callback target, null until setMediaPlayer is called; nearly every method returns early
     * while it is null.
     */
    private MediaPlayerControl mediaPlayer;
    /**
     * Root of the inflated control layout, assigned only in createControllerView; updatePlayButton
     * and refreshControls do nothing until it exists.
     */
    private View controllerView;
    /**
     * True between onStartTrackingTouch and onStopTrackingTouch; while set, updateProgress skips
     * its work and the handler stops rescheduling progress polls.
     */
    private boolean dragging;
    private TextView durationView;
    private TextView currentTimeView;
    /**
     * Reused buffer behind formatter; formatTime clears it before each call because Formatter
     * appends to it.
     */
    StringBuilder formatBuilder;
    Formatter formatter;
    /**
     * Parent that show adds this view to and hide removes it from; while null, show and hide leave
     * the view hierarchy alone.
     */
    private ViewGroup anchor;
    private SeekBar progressBar;
    private ImageButton pauseButton;
    private ImageButton saveButton;
    private ImageButton deleteButton;
    private ImageButton shareButton;
    private boolean topLevel;
    /**
     * 3 selects the standard layout with delete visible and save hidden; 2 selects the layout with
     * a back button; any other value logs and falls back to the standard layout. The default of 2
     * applies when the boolean constructor is used directly.
     */
    private int mode = 2;
    /**
     * Whether this view is currently a child of anchor; show checks it so the view is not added
     * twice, and the progress loop stops once it is false.
     */
    private boolean attached;
    private Activity activity;

    public static interface MediaPlayerControl {
        public boolean onControllerTouch(MotionEvent event);
        void pause();
        int getDuration();
        int getCurrentPosition();
        void seekTo(int pos);
        boolean isPlaying();
        boolean canPause();
        int getBufferPercentage();
        void play();

        void onSaveRequested();
        void onDeleteRequested();
        void onShareRequested();
        void onBackRequested();
    }

    /**
     * Chains to the other constructor and then sets mode; mode must be set before setAnchorView,
     * because createControllerView and bindControls both read it.
     */
    public VideoControllerView(Activity activity, int mode) {
        this(activity, true);
        this.mode = mode;
        Log.i("MediaViewer","MediaViewer");
    }

    public VideoControllerView(Activity activity, boolean top_level) {
        super(activity);
        this.activity = activity;
        this.topLevel = top_level;
        Log.i("MediaViewer","MediaViewer");
    }

    /**
     * Binds controls only if createControllerView has already produced a layout; when inflated
     * from XML without it, nothing is bound here.
     */
    @Override // android.view.View
    public void onFinishInflate() {
        if (controllerView != null) {
            bindControls(controllerView);
        }
    }

    /**
     * Static, and holds the view weakly, so queued delayed messages do not keep a discarded
     * controller alive; messages arriving after the view is collected are dropped.
     */
    private static class ControllerHandler extends Handler {
        private final WeakReference<VideoControllerView> controllerRef;

        ControllerHandler(VideoControllerView controller) {
            controllerRef = new WeakReference<VideoControllerView>(controller);
        }

        @Override
        public void handleMessage(Message msg) {
            VideoControllerView controller = controllerRef.get();
            if (controller == null) {
                return;
            }

            if (controller.mediaPlayer == null) {
                return;
            }

            // The values match MSG_UPDATE_PROGRESS (2) and MSG_FADE_OUT (1), which are declared
            // further down.
            switch (msg.what) {
                case 2:
                    controller.updateProgress();
                    // Reschedules itself only while playing, attached and not dragging; once any
                    // condition fails, the loop stops until show or onStopTrackingTouch sends a
                    // fresh message.
                    if (!controller.dragging && controller.attached && controller.mediaPlayer.isPlaying()) {
                        msg = obtainMessage(2);
                        sendMessageDelayed(msg, 50L);
                    }
                    break;
                case 1:
                    controller.hide();
                    break;
            }
        }
    }

    private Handler handler = new ControllerHandler(this);

    /**
     * Looks up each control in the inflated layout, installs its listener, and sets the seek bar
     * scale; each lookup tolerates a missing view except the save/delete visibility step.
     */
    private void bindControls(View v) {
        pauseButton = (ImageButton)v.findViewById(R.id.mediaviewer_vcv_pause);
        if (pauseButton != null) {
            pauseButton.requestFocus();
            pauseButton.setOnClickListener(pauseClickListener);
        }

        saveButton = (ImageButton)v.findViewById(R.id.mediaviewer_vcv_save);
        if (saveButton != null) {
            saveButton.requestFocus();
            saveButton.setOnClickListener(saveClickListener);
        }

        deleteButton = (ImageButton)v.findViewById(R.id.mediaviewer_vcv_delete);
        if (deleteButton != null) {
            deleteButton.requestFocus();
            deleteButton.setOnClickListener(deleteClickListener);
        }

        // Mode 3 shows delete and hides save; every other mode does the opposite. INVISIBLE keeps
        // the hidden button's space, so the layout does not shift.
        boolean isSecureCamera = mode == 3;
        if (isSecureCamera) {
            deleteButton.setVisibility(View.VISIBLE);
            saveButton.setVisibility(View.INVISIBLE);
        } else {
            deleteButton.setVisibility(View.INVISIBLE);
            saveButton.setVisibility(View.VISIBLE);
        }

        shareButton = (ImageButton)v.findViewById(R.id.mediaviewer_vcv_share);
        if (shareButton != null) {
            shareButton.requestFocus();
            shareButton.setOnClickListener(shareClickListener);
        }

        progressBar = (SeekBar)v.findViewById(R.id.mediaviewer_vcv_progress);
        if (progressBar != null) {
            progressBar.setOnSeekBarChangeListener(progressChangeListener);
            // A scale of 1000 makes progress tenths of a percent; updateProgress and
            // onProgressChanged convert with the same 1000 factor.
            progressBar.setMax(1000);
        }
    
        durationView = (TextView)v.findViewById(R.id.mediaviewer_vcv_time);
        currentTimeView = (TextView)v.findViewById(R.id.mediaviewer_vcv_time_current);
        formatBuilder = new StringBuilder();
        formatter = new Formatter(formatBuilder, Locale.getDefault());

        onViewBound();
    }

    private void onViewBound() {
    }

    /**
     * Splits milliseconds into h:mm:ss, or mm:ss under an hour. For example, 3725000 ms gives 3725
     * s, which is 1 h, 2 min, 5 s, so "1:02:05"; 65000 ms gives "01:05".
     */
    private String formatTime(int timeMs) {
        int totalSeconds = timeMs / 1000;

        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours   = totalSeconds / 3600;

        // Formatter appends to formatBuilder, so without this reset each result would include all
        // earlier ones.
        formatBuilder.setLength(0);
        return hours > 0 ? formatter.format("%d:%02d:%02d", hours, minutes, seconds).toString()
                : formatter.format("%02d:%02d", minutes, seconds).toString();
    }

    /**
     * Pushes the player's position, duration and buffer level into the bar and time labels, and
     * returns the position in ms, or 0 when skipped because there is no player or a drag is in
     * progress.
     */
    private int updateProgress() {
        if (mediaPlayer == null || dragging) {
            return 0;
        }
        int position = mediaPlayer.getCurrentPosition();
        int duration = mediaPlayer.getDuration();
        if (progressBar != null) {
            if (duration > 0) {
                // use long to avoid overflow
                long pos = 1000L * position / duration;
                // Keeps the bar from moving backward between resets. A lower computed value
                // advances the stored value by one instead, so 500 followed by a computed 498
                // shows 501. A reset to -1 lets the next value through unchanged.
                if (pos >= lastPosition) {
                    lastPosition = pos;
                } else {
                    lastPosition++;
                }
                progressBar.setProgress( (int) lastPosition);
            }
            int percent = mediaPlayer.getBufferPercentage();
            // The buffer percentage, 0 to 100, is multiplied by 10 to match the 1000-step scale.
            progressBar.setSecondaryProgress(percent * 10);
        }

        if (durationView != null)
            durationView.setText(formatTime(duration));
        if (currentTimeView != null)
            currentTimeView.setText(formatTime(position));
        return position;
    }

    /**
     * Last progress value shown, used as a floor by updateProgress; -1 means no floor, so the bar
     * may jump back after a toggle, drag or key press.
     */
    long lastPosition = -1;
    private OnClickListener pauseClickListener = new OnClickListener() {
        public void onClick(View v) {
            lastPosition = -1;
            togglePlayback();
            show(0); // show until hide is called
        }
    };

    /**
     * Flips between pause and play based on the player's current state, then syncs the button icon
     * with the new state.
     */
    private void togglePlayback() {
        if (mediaPlayer == null) {
            return;
        }
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        } else {
            // Resuming calls play.
            mediaPlayer.play();
        }
        updatePlayButton();
    }

    private void checkPlayer() {
        if (mediaPlayer == null) {
        }
    }

    private OnClickListener saveClickListener = new OnClickListener() {
        public void onClick(View v) {
            saveMedia();
        }
    };

    private void saveMedia() {
        if (mediaPlayer == null) {
            return;
        }
        mediaPlayer.onSaveRequested();
    }

    private OnClickListener deleteClickListener = new OnClickListener() {
        public void onClick(View v) {
            deleteMedia();
        }
    };

    private void deleteMedia() {
        if (mediaPlayer == null) {
            return;
        }
        mediaPlayer.onDeleteRequested();
    }

    private OnClickListener shareClickListener = new OnClickListener() {
        public void onClick(View v) {
            shareMedia();
        }
    };

    private void shareMedia() {
        if (mediaPlayer == null) {
            return;
        }
        mediaPlayer.onShareRequested();
    }

    private void closeViewer() {
        if (mediaPlayer == null) {
            return;
        }
        mediaPlayer.onBackRequested();
    }

    /**
     * Only ever disables the pause button, when the player reports it cannot pause.
     * AbstractMethodError is a subclass of IncompatibleClassChangeError, so a player class lacking
     * canPause leaves the button as it is instead of crashing.
     */
    private void updatePauseButton() {
        if (mediaPlayer == null) {
            return;
        }
        try {
            if (pauseButton != null && !mediaPlayer.canPause()) {
                pauseButton.setEnabled(false);
            }
        } catch (IncompatibleClassChangeError ex) {
            // Ignored: the pause button stays enabled.
        }
    }

    // 0 shows the play icon, 1 shows the pause icon
    private void setPlayButtonImage(int state) {
        // Values other than 0 and 1 leave the icon and description unchanged.
        if (state == 0) {
            pauseButton.setImageResource(R.drawable.asus_selfiemaster_ic_viewer_play_s);
            pauseButton.setContentDescription(getResources().getString(R.string.mediaviewer_vcv_playdesc));
        } else if (state == 1) {
            pauseButton.setImageResource(R.drawable.asus_selfiemaster_ic_viewer_pause_s);
            pauseButton.setContentDescription(getResources().getString(R.string.mediaviewer_vcv_pausedesc));
        }
    }

    private SeekBar.OnSeekBarChangeListener progressChangeListener = new SeekBar.OnSeekBarChangeListener() {
        public void onStartTrackingTouch(SeekBar bar) {
            // An hour-long timeout keeps the bar on screen for the whole drag.
            show(3600000);

            dragging = true;
            // Clears the floor so the bar may settle at an earlier position than before the drag.
            lastPosition = -1;

            // By removing these pending progress messages we make sure
            // that we won't update the progress while the user adjusts
            // the seekbar.
            handler.removeMessages(MSG_UPDATE_PROGRESS);
        }

        public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
            if (mediaPlayer == null || !fromuser) {
                // We're not interested in programmatically generated changes to
                // the progress bar's position.
                return;
            }

            // Converts bar units back to ms. For example, duration 200000 and progress 250 give
            // 50000. The long cast avoids overflow for long durations.
            long newposition = (long)mediaPlayer.getDuration() * progress / 1000;
            mediaPlayer.seekTo( (int) newposition);
            if (currentTimeView != null) {
                currentTimeView.setText(formatTime( (int) newposition));
            }
        }

        public void onStopTrackingTouch(SeekBar bar) {
            // Must clear dragging before updateProgress, which returns immediately while dragging
            // is true.
            dragging = false;
            updateProgress();
            updatePlayButton();
            show(0);

            // Restart the periodic progress updates.
            handler.sendEmptyMessage(MSG_UPDATE_PROGRESS);
        }
    };

    /**
     * Enables or disables the interactive controls together; updatePauseButton runs afterward, so
     * enabling still leaves pause disabled for a player that cannot pause.
     */
    @Override
    public void setEnabled(boolean enabled) {
        if (pauseButton != null) {
            pauseButton.setEnabled(enabled);
        }
        if (progressBar != null) {
            progressBar.setEnabled(enabled);
        }
        updatePauseButton();
        super.setEnabled(enabled);
    }

    /**
     * Lifts the bar above the navigation bar only when one is present and the device is in
     * landscape; otherwise it returns 0.
     */
    private int getBottomOffset() {
        if (ScreenUtils.getNavigationBarHeight(activity) > 0) {
            if (AppUtils.isLandscape(activity)) {
                return activity.getResources().getDimensionPixelSize(R.dimen.video_controller_view_bottom_offset_for_navigationbar);
            }
        }
        return 0;
    }

    /**
     * Full parent width, with a fixed height taken from a dimension resource; used both inside
     * this view and when attaching to anchor.
     */
    private LayoutParams getVcvLayoutParams() {
        int height = getResources().getDimensionPixelSize(R.dimen.mediaviewer_vcv_height);
        return new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, height);
    }

    /**
     * Inflates the layout that matches mode and binds its controls; the result is stored in
     * controllerView and returned for the caller to add.
     */
    protected View createControllerView() {
        LayoutInflater inflater =
                 (LayoutInflater) activity.getSystemService(
                         Context.LAYOUT_INFLATER_SERVICE);
        if (mode == 3) {
            controllerView =
                     inflater.inflate(R.layout.mediaviewer_video_controller, null);
        } else if (mode == 2) {
            controllerView =
                     inflater.inflate(R.layout.mediaviewer_video_controller_fmode, null);
            ImageButton backBtn = (ImageButton)controllerView.findViewById(R.id.mediaviewer_vcv_back);
            // Only the mode 2 layout is looked up for a back button, which routes to
            // onBackRequested.
            backBtn.setOnClickListener(backClickListener);
        } else {
            Log.d(TAG, "!!!!! unknown Mode= " + mode);
            controllerView =
                     inflater.inflate(R.layout.mediaviewer_video_controller, null);
        }
        bindControls(controllerView);
        return controllerView;
    }

    /**
     * Installs the host callbacks and immediately syncs the play/pause icon to the player's state.
     */
    public void setMediaPlayer(MediaPlayerControl player) {
        mediaPlayer = player;
        updatePlayButton();
        refreshControls();
    }

    /**
     * Sets the ViewGroup for the controller to attach its layout params to 
     * @param view The containing ViewGroup that controller view should attach {@link LayoutParams} to
     */
    public void setAnchorView(ViewGroup view) {
        // Stores the parent used later by show, and rebuilds this view's contents from a fresh
        // inflation; it does not attach this view to the anchor, which show does.
        anchor = view;
        RelativeLayout.LayoutParams frameParams = getVcvLayoutParams();

        removeAllViews();
        View v = createControllerView();
        addView(v, frameParams);
    }

    /**
     * Show the controller on screen until hide() is called.
     */
    public void show() {
        show(0);
    }

    /**
     * Updates the play button for the given playback state
     * (0 shows the pause icon, 1 shows the play icon) and refreshes the progress.
     */
    public void onPlaybackStateChanged(int state) {
        if (state == 0) {
            setPlayButtonImage(1);
        } else if (state == 1) {
            setPlayButtonImage(0);
        }
        updateProgress();
    }

    private static final int MSG_UPDATE_PROGRESS = 2;

    /**
     * Show the controller on screen. It will go away
     * automatically after 'timeout' milliseconds of inactivity.
     * @param timeout The timeout in milliseconds. Use 0 to show
     * the controller until hide() is called.
     */
    public void show(int timeout) {
        // The first show after construction or hide refreshes state and adds this view to the
        // anchor; later calls skip this block.
        if (!attached && anchor != null) {
            updateProgress();
            if (pauseButton != null) {
                pauseButton.requestFocus();
            }
            updatePauseButton();
            
            LayoutParams vcvLayoutParams = getVcvLayoutParams();
            // The bottom-alignment rule only takes effect when anchor is a RelativeLayout.
            vcvLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
            vcvLayoutParams.setMargins(0, 0, 0, getBottomOffset());
            anchor.addView(this, vcvLayoutParams);
            attached = true;
        }
        updatePlayButton();
        refreshControls();

        // cause the progress bar to be updated even if dragging
        // is happening.
        handler.sendEmptyMessage(MSG_UPDATE_PROGRESS);

        // A non-zero timeout replaces any pending fade-out. A timeout of 0 schedules none and
        // leaves any already queued fade-out in place.
        Message msg = handler.obtainMessage(MSG_FADE_OUT);
        if (timeout != 0) {
            handler.removeMessages(MSG_FADE_OUT);
            handler.sendMessageDelayed(msg, timeout);
        }
    }

    /**
     * Remove the controller from the screen.
     */
    public void hide() {
        // Without an anchor the view was never attached, so there is nothing to remove.
        if (anchor == null) {
            return;
        }

        try {
            anchor.removeView(this);
            // Stops the progress loop while the bar is off screen; the handler would also stop it
            // once attached becomes false.
            handler.removeMessages(MSG_UPDATE_PROGRESS);
        } catch (IllegalArgumentException ex) {
            Log.w("MediaController", "already removed");
        }
        // Cleared even when removal fails, so the next show adds the view again.
        attached = false;
    }

    private static final int MSG_FADE_OUT = 1;

    /**
     * A playing player gets the pause icon (1), a stopped one gets the play icon (0); it returns
     * early if the layout, button or player is missing.
     */
    public void updatePlayButton() {
        if (controllerView == null) {
            return;
        }
        if (pauseButton == null) {
            return;
        }
        if (mediaPlayer == null) {
            return;
        }

        int state = mediaPlayer.isPlaying() ? 1 : 0;
        setPlayButtonImage(state);
    }

    /**
     * Called to process key events. Keys which toggle, start or stop
     * playback are handled; back and menu hide the controller.
     * 
     * @param event
     *            the key event to be processed
     * @return true if the event was consumed, otherwise the superclass result
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // With no player every key is swallowed, including back.
        if (mediaPlayer == null) {
            return true;
        }

        int keyCode = event.getKeyCode();
        // True only for the first down event of a press, so held keys and key-up events do not
        // toggle more than once.
        final boolean uniqueDown = event.getRepeatCount() == 0
                && event.getAction() == KeyEvent.ACTION_DOWN;
        if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK
                || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                || keyCode == KeyEvent.KEYCODE_SPACE) {
            if (uniqueDown) {
                lastPosition = -1;
                togglePlayback();
                show(0); // show until hide is called
                if (pauseButton != null) {
                    pauseButton.requestFocus();
                }
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
            // Play and pause keys act only when they would change state, but they are consumed
            // either way.
            if (uniqueDown && !mediaPlayer.isPlaying()) {
                lastPosition = -1;
                mediaPlayer.play();
                updatePlayButton();
                show(0); // show until hide is called
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP
                || keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
            if (uniqueDown && mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                updatePlayButton();
                show(0); // show until hide is called
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                || keyCode == KeyEvent.KEYCODE_VOLUME_UP
                || keyCode == KeyEvent.KEYCODE_VOLUME_MUTE) {
            // don't show the controls for volume adjustment
            return super.dispatchKeyEvent(event);
        } else if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) {
            // Back and menu hide the bar and are consumed, so they do not reach the activity.
            if (uniqueDown) {
                hide();
            }
            return true;
        }

        // Any other key shows the bar and then gets default handling.
        show(0); // show on every other key
        return super.dispatchKeyEvent(event);
    }

    private OnClickListener backClickListener = new OnClickListener() {
        public void onClick(View v) {
            closeViewer();
        }
    };

    private OnClickListener hideClickListener = new OnClickListener() {
        public void onClick(View v) {
            checkPlayer();
            show(0);
        }
    };

    /**
     * Jumps 5 s back from the current position; forwardClickListener jumps 15 s ahead. Both
     * refresh the bar and keep it shown.
     */
    private OnClickListener rewindClickListener = new OnClickListener() {
        public void onClick(View v) {
            if (mediaPlayer == null) {
                return;
            }

            int pos = mediaPlayer.getCurrentPosition();
            pos -= 5000; // milliseconds
            mediaPlayer.seekTo(pos);
            updateProgress();
            show(0);
        }
    };

    private OnClickListener forwardClickListener = new OnClickListener() {
        public void onClick(View v) {
            if (mediaPlayer == null) {
                return;
            }

            int pos = mediaPlayer.getCurrentPosition();
            pos += 15000; // milliseconds
            mediaPlayer.seekTo(pos);
            updateProgress();
            show(0);
        }
    };

    /**
     * Returns early when the layout or player is missing and otherwise does nothing.
     */
    public void refreshControls() {
        if (controllerView == null) {
            return;
        }
        if (mediaPlayer == null) {
            return;
        }
    }

    /**
     * When the layout changes, copies the seek bar's left and right padding into the time labels'
     * margins, so the labels line up with the ends of the track.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (changed) {
            SeekBar progressBar = (SeekBar) findViewById(R.id.mediaviewer_vcv_progress);
            int paddingLeft = progressBar.getPaddingLeft();
            int paddingRight = progressBar.getPaddingRight();

            TextView currentTime = (TextView) findViewById(R.id.mediaviewer_vcv_time_current);
            RelativeLayout.LayoutParams curLayoutParams =
                    (RelativeLayout.LayoutParams) currentTime.getLayoutParams();
            curLayoutParams.leftMargin = paddingLeft;
            currentTime.setLayoutParams(curLayoutParams);

            TextView totalTime = (TextView) findViewById(R.id.mediaviewer_vcv_time);
            RelativeLayout.LayoutParams totalLayoutParams =
                    (RelativeLayout.LayoutParams) totalTime.getLayoutParams();
            totalLayoutParams.rightMargin = paddingRight;
            totalTime.setLayoutParams(totalLayoutParams);
        }
    }

    /**
     * Touches on the bar go to the host, whose return value decides whether they are consumed;
     * with no player they are always consumed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mediaPlayer == null) {
            return true;
        }
        return mediaPlayer.onControllerTouch(event);
    }

    /**
     * A trackball event reveals the bar but is not consumed, so default handling still runs.
     */
    @Override
    public boolean onTrackballEvent(MotionEvent ev) {
        show(0);
        return false;
    }
}
