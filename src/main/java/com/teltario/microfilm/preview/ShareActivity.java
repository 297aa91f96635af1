/*
 * Shows a just-made photo or movie with a list of share targets. readIntent takes the URI, mode
 * and saved flag from the launching intent. With no URI yet, the activity observes PreviewState,
 * and update() later supplies the URI, hides the loading overlay and starts playback. In video
 * mode, a MovieView plays the file, while a seek bar and elapsed-time text are refreshed every 100
 * ms. Playback setup needs a URI and storage permission, so it is retried after permission
 * results, on resume and on update. While fileSaved is false, going back or home asks for
 * confirmation first.
 */
package com.teltario.microfilm.preview;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.teltario.microfilm.media.TimeFormatter;
import com.teltario.microfilm.preview.ShareTargetAdapter.ShareMode;
import com.teltario.microfilm.preview.ShareTargetAdapter.ShareUriProvider;
import com.teltario.selfie.ui.SlidingActivity;
import com.teltario.selfiemaster.R;
import com.teltario.selfiemaster.SelfieMasterActivity;
import com.teltario.selfiemaster.beautylive.AnalyticsUtils;
import com.teltario.selfiemaster.beautylive.DeviceInfo;
import com.teltario.selfiemaster.beautylive.DialogHelper;
import com.teltario.selfiemaster.beautylive.PermissionUtils;
import com.teltario.selfiemaster.beautylive.ScreenUtils;

import java.util.Observable;
import java.util.Observer;

public class ShareActivity extends SlidingActivity
        implements SeekBar.OnSeekBarChangeListener, Observer {

    /**
     * Without this permission, video playback is never set up and the fileIsSaved extra is
     * ignored.
     */
    private static final String[] storagePermissions = new String[] {
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    private View shareActionBar;

    private View goBackButton;
    private View homeButton;

    private ImageView sharePreviewImage;

    private RecyclerView shareRecyclerView;
    private ShareTargetAdapter shareController;

    private View loadingView;
    private View blockView;

    /**
     * Chooses the action bar height dimension and is passed to the share adapter along with the
     * mode.
     */
    private boolean cameraMode = true;
    private ShareMode shareMode = ShareMode.PHOTO_MODE;
    /**
     * Starts true and is set back to true by update(), by confirming the leave dialog, or by a
     * permission grant once encoding has stopped.
     */
    private boolean fileSaved = true;
    private Uri shareUri;
    private AlertDialog dialog;

    private ImageView controlButton;
    private boolean playing = false;
    /**
     * True at first and after completion, so the next play starts from 0. A user seek clears it so
     * play resumes from the dragged spot.
     */
    private boolean needsRewind = true;
    private TextView elapsedTimeText;
    private TextView totalTimeText;
    private TextView progressText;
    private SeekBar seekBar;
    private MovieView shareVideoView;
    /**
     * Filled in onPause and applied in onPrepared, so a reloaded video continues where it was
     * paused.
     */
    private int savedPosition = 0;

    private String saveAction = "Save";
    private int photoCount = 0;

    /**
     * Copies the player position into the seek bar and elapsed text. It reschedules itself every
     * 100 ms only while playing is true, so clearing that flag ends the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if(seekBar != null) {
                int position = shareVideoView.getCurrentPosition();
                seekBar.setProgress(position);
                elapsedTimeText.setText(TimeFormatter.formatTime(position));
            }
            if (playing)
                seekBar.postDelayed(progressUpdater, 100);
        }
    };

    /**
     * Polls the encoding percentage every 100 ms and stops rescheduling as soon as
     * getEncodingProgress returns -1.
     */
    private Runnable encodingProgressUpdater = new Runnable() {
        @Override
        public void run() {
            if(progressText != null && MicroMovieActivity.getEncodingProgress() != -1) {
                progressText.setText(" " + String.valueOf(MicroMovieActivity.getEncodingProgress()) + " %");
                progressText.postDelayed(encodingProgressUpdater, 100);
            }
        }
    };

    /**
     * On a notched device, sizes a placeholder view to the status bar height and returns that
     * height; otherwise it returns 0.
     */
    private int applyNotchHeight() {
        if (DeviceInfo.hasNotch(this)) {
            int statusBarHeight = ScreenUtils.getStatusBarHeight(this);
            // notch height
            View viewNotchFeature = findViewById(R.id.view_notch_feature);
            ViewGroup.LayoutParams displayMask = viewNotchFeature.getLayoutParams();
            displayMask.height = statusBarHeight;
            viewNotchFeature.setLayoutParams(displayMask);
            return statusBarHeight;
        }
        return 0;
    }

    /**
     * Pushes the block overlay below the action bar plus any notch. For example, a 150 px action
     * bar and an 80 px notch give a top margin of 230.
     */
    private void setBlockTopMargin(int topMargin) {
        float fActionBarHeight = getResources().getDimension(this.cameraMode ? R.dimen.ppk_action_bar_height_camera : R.dimen.ppk_action_bar_height);

        RelativeLayout.LayoutParams blockLayoutParams = (RelativeLayout.LayoutParams) blockView.getLayoutParams();
        blockLayoutParams.topMargin = ((int) fActionBarHeight) + topMargin;
        blockView.setLayoutParams(blockLayoutParams);
    }

    /**
     * The dialog is kept in a field so update() can close it through its negative button once
     * saving ends. It is not cancelable, so only the buttons close it.
     */
    private void showLeaveDialog(DialogInterface.OnClickListener listener) {
        AlertDialog.Builder b = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        b.setTitle(R.string.discard);
        b.setMessage(getString(R.string.cancel_creatte_video) + "\n"
                + getString(R.string.leave_dialog_content));
        b.setCancelable(false);
        b.setPositiveButton(android.R.string.yes, listener);
        b.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        dialog = b.create();
        dialog.show();
        DialogHelper.styleDialog(dialog);
    }

    /**
     * The fileIsSaved extra is read only when storage permission is held; otherwise fileSaved
     * keeps its default of true. saveAction and photoCount are used only for the analytics event
     * in update().
     */
    private void readIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            this.shareUri = intent.getData();
            if (intent.hasExtra("SHARE_MODE")){
                this.shareMode
                        = (ShareMode) intent.getSerializableExtra("SHARE_MODE");
            }
            if (intent.hasExtra("fileIsSaved") && PermissionUtils.hasPermissions(this, storagePermissions)){
                this.fileSaved = intent.getBooleanExtra("fileIsSaved", true);
            }
            this.cameraMode = intent.getBooleanExtra("CAMERA_MODE", true);
            this.saveAction = intent.getStringExtra("GA_MOV_ACTION_SAVE");
            this.photoCount = intent.getIntExtra("GA_MOV_PHOTO_COUNT", 0);
        }

        // no uri yet: wait to be notified when the file is saved
        if (shareUri == null) {
            PreviewState.getInstance().addObserver(this);
        }
    }

    private void setOverlayVisibility(int visible) {
        this.loadingView.setVisibility(visible);

        this.blockView.setVisibility(visible);
   }

    /**
     * Can run several times. Each run reloads the URI and replaces the listeners, and MovieView
     * recomputes its aspect ratio.
     */
    private void setupVideoPlayback(boolean willPlay) {
        if(shareMode != ShareMode.VIDEO_MODE || shareUri == null || !PermissionUtils.hasPermissions(this, storagePermissions)) {
            return;
        }

        seekBar.setOnSeekBarChangeListener(this);
        shareVideoView.setVideoURI(shareUri);

        controlButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (shareVideoView.isPlaying()) {
                    shareVideoView.pause();
                    playing = false;
                    controlButton.setImageResource(R.drawable.mov_asus_micromovie_play_icon);
                }
                else {
                    // Playback after completion or at the first start rewinds to 0. After a user
                    // seek, it continues from the seek bar position instead.
                    if (needsRewind) {
                        shareVideoView.seekTo(0);
                        needsRewind = false;
                    }
                    playing = true;
                    controlButton.setImageResource(R.drawable.mov_asus_micromovie_press_icon);
                    shareVideoView.start();
                    // Starts the progress loop; it keeps running while playing stays true.
                    seekBar.post(progressUpdater);
                }
            }
        });

        elapsedTimeText.setText(TimeFormatter.formatTime(0));
        playing = false;

        shareVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Seek bar progress uses the same millisecond units as the player, because its
                // maximum is set to the duration.
                shareVideoView.seekTo(savedPosition);
                seekBar.setMax(shareVideoView.getDuration());
                seekBar.setProgress(savedPosition);
                elapsedTimeText.setText(TimeFormatter.formatTime(savedPosition));
                totalTimeText.setText(TimeFormatter.formatTime(shareVideoView.getDuration()));
            }
        });

        // An empty total time means onPrepared hasn't run yet, so the first setup auto-plays even
        // when willPlay is false. performClick goes through the toggle above, so it pauses a video
        // that is already playing.
        if(TextUtils.isEmpty(totalTimeText.getText()) || willPlay) {
            controlButton.performClick();
        }

        shareVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                seekBar.removeCallbacks(progressUpdater);
                // Seeking to one millisecond before the end keeps the last frame on screen instead
                // of a blank surface.
                shareVideoView.seekTo(shareVideoView.getDuration() - 1);
                needsRewind = true;
                playing = false;
                seekBar.setProgress(seekBar.getMax());
                elapsedTimeText.setText(totalTimeText.getText());
                controlButton.setImageResource(R.drawable.mov_asus_micromovie_play_icon);
            }
        });
    }

    /**
     * Must run after setContentView and before setupViews, which uses every field set here.
     */
    private void bindViews() {
        this.shareActionBar = findViewById(R.id.shareActionBar);

        this.goBackButton = findViewById(R.id.actionBarGoBack);
        ((ImageView)(findViewById(R.id.imgIconBack)))
                .getDrawable().setAutoMirrored(true);
        this.homeButton = findViewById(R.id.actionBarGoHome);

        this.sharePreviewImage = (ImageView) findViewById(R.id.imgSharePreview);
        this.shareRecyclerView = (RecyclerView) findViewById(R.id.rcvShare);

        this.loadingView = findViewById(R.id.viewLoading);
        this.blockView = findViewById(R.id.viewBlock);

        this.shareVideoView = (MovieView) findViewById(R.id.shareVideoView);
        this.controlButton = (ImageView) findViewById(R.id.share_activity_control_btn);
        this.elapsedTimeText = (TextView) findViewById(R.id.share_activity_eclipsetime);
        this.totalTimeText = (TextView) findViewById(R.id.micromovie_eclipsetime_total);
        this.seekBar = (SeekBar) findViewById(R.id.share_activity_seekbar);
        this.progressText = (TextView) findViewById(R.id.share_progress_text);
    }

    /**
     * Must run after readIntent, because shareUri and shareMode decide what preview is loaded and
     * which container is shown.
     */
    private void setupViews() {
        float fActionBarHeight = getResources().getDimension(this.cameraMode ? R.dimen.ppk_action_bar_height_camera : R.dimen.ppk_action_bar_height);

        ViewGroup.LayoutParams actionBarlayoutParams = this.shareActionBar.getLayoutParams();
        actionBarlayoutParams.height = (int) fActionBarHeight;
        this.shareActionBar.setLayoutParams(actionBarlayoutParams);

        // The empty listener consumes taps so that share targets under the overlay can't be
        // pressed while it is shown.
        this.blockView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        this.goBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        this.homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!fileSaved) {
                    showLeaveDialog(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // decide to leave
                            fileSaved = true;
                            goHome();
                        }
                    });
                } else {
                    goHome();
                }
            }
        });

        // The overlay is hidden whether the preview loads or fails. Returning false lets Glide
        // still apply its normal result to the image view.
        if (this.shareUri != null) {
            Glide.with(ShareActivity.this)
                    .load(shareUri)
                    .listener(new RequestListener<Uri, GlideDrawable>() {
                        @Override
                        public boolean onException(Exception e, Uri uri, Target<GlideDrawable> target, boolean isFirstResource) {
                            setOverlayVisibility(View.INVISIBLE);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(GlideDrawable resource, Uri uri, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            setOverlayVisibility(View.INVISIBLE);
                            return false;
                        }
                    })
                    .into(this.sharePreviewImage);
        }

        // The provider reads the field on each call, so a URI set later by update() is seen by the
        // adapter.
        this.shareController = new ShareTargetAdapter(this, this.shareRecyclerView, new ShareUriProvider() {
            @Override
            public Uri getShareUri() {
                return ShareActivity.this.shareUri;
            }
        });
        this.shareController.setShareMode(this.shareMode, this.cameraMode);
        this.shareController.setShareUri(shareUri);

        if(shareMode == ShareMode.PHOTO_MODE) {
            this.sharePreviewImage.setVisibility(View.VISIBLE);
            findViewById(R.id.videoSharePreview).setVisibility(View.GONE);
        } else if (shareMode == ShareMode.VIDEO_MODE) {
            this.sharePreviewImage.setVisibility(View.GONE);
            findViewById(R.id.videoSharePreview).setVisibility(View.VISIBLE);

            // Puts the video surface above the window and makes it transparent, so it is drawn
            // over the rest of the layout.
            this.shareVideoView.setZOrderOnTop(true);
            this.shareVideoView.getHolder().setFormat(PixelFormat.TRANSPARENT);

            if(shareUri != null) {
                setupVideoPlayback(true);
            }
        }
    }

    /**
     * CLEAR_TOP brings back an existing home activity and finishes the activities above it in the
     * task.
     */
    private void goHome() {
        AnalyticsUtils.sendEvent("Share", "ActionBar", "GoHome", null);

        Intent intentBack = new Intent(this, SelfieMasterActivity.class);
        intentBack.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        this.startActivity(intentBack);
    }

    /**
     * Called from onResume. When the file is saved, it shows the page and prepares playback
     * without auto-playing. When encoding has stopped without a save, it leaves. Otherwise it
     * shows the encoding percentage.
     */
    private void checkReturnFromMicroMovie() {
        Log.w("ShareActivity", "detectBackToMicroMovie:mIsSaved " + fileSaved);
        Log.w("ShareActivity", "detectBackToMicroMovie:mUri " + shareUri);
        // check from mov page
        if (fileSaved) {
            // don't cover share page
            setOverlayVisibility(View.GONE);

            setupVideoPlayback(false);
        } else if (!MicroMovieActivity.isEncoding()) {
            // micromovie is not encoding, go back
            super.onBackPressed();
        } else {
            //micromovie encoding rightnow, show encoding progress percentage
            progressText.post(encodingProgressUpdater);
        }
    }

    /**
     * Runs only when onSettingsResult accepts the result as the storage-permission settings flow.
     * A newly granted permission, with nothing saved and no encoding running, marks the file saved
     * and leaves.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(PermissionUtils.onSettingsResult(this, requestCode, storagePermissions)) {
            if(PermissionUtils.hasPermissions(this, storagePermissions) && fileSaved == false && !MicroMovieActivity.isEncoding()) {
                fileSaved = true;
                onBackPressed();
            }
            setupVideoPlayback(false);
        }
    }

    /**
     * Confirming the dialog sets fileSaved and calls this method again, which then takes the plain
     * back path.
     */
    @Override
    public void onBackPressed() {
        if (!fileSaved) {
            showLeaveDialog(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // decide to leave
                    fileSaved = true;
                    ShareActivity.this.onBackPressed();
                }
            });
        } else {
            AnalyticsUtils.sendEvent("Share", "ActionBar", "Back", null);

            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The permission request starts here, but onCreate continues without waiting for the
        // answer, which arrives in onRequestPermissionsResult.
        PermissionUtils.requestPermissions(this, storagePermissions);

        this.setContentView(R.layout.mov_activity_share);
        super.setReverseSlide(true);
        readIntent();

        bindViews();
        setupViews();
        int statusBarHeight = applyNotchHeight();
        setBlockTopMargin(statusBarHeight);
    }

    @Override
    protected void onDestroy() {
        // Stops PreviewState from calling update() on a destroyed activity.
        PreviewState.getInstance().deleteObserver(this);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Uses the same guard as setupVideoPlayback, so it never touches a player that was never
        // set up.
        if(shareMode == ShareMode.VIDEO_MODE && shareUri != null && PermissionUtils.hasPermissions(this, storagePermissions)) {
            controlButton.setImageResource(R.drawable.mov_asus_micromovie_play_icon);
            shareVideoView.pause();
            savedPosition = shareVideoView.getCurrentPosition();
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only drags by the user seek the player. Updates from progressUpdater pass fromUser as
        // false and are ignored.
        if(fromUser) {
            this.needsRewind = false;
            shareVideoView.seekTo(progress);
            elapsedTimeText.setText(TimeFormatter.formatTime(progress));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Same rule as onActivityResult: a grant with an unsaved file and no encoding running
        // leaves the page. Playback setup is retried either way.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionUtils.handlePermissionResult(this, permissions, grantResults);

        if(PermissionUtils.hasPermissions(this, storagePermissions) && fileSaved == false && !MicroMovieActivity.isEncoding()) {
            fileSaved = true;
            onBackPressed();
        }

        setupVideoPlayback(false);
    }

    /**
     * Runs after onCreate, so shareController already exists. addObserver ignores an observer that
     * is already registered, so calling it again here does no harm.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        cameraMode = savedInstanceState.getBoolean("CAMERA_MODE");
        shareMode = (ShareMode) savedInstanceState
                .getSerializable("SHARE_MODE");
        shareUri = savedInstanceState.getParcelable("URI");
        fileSaved = savedInstanceState.getBoolean("fileIsSaved", true);

        PreviewState.getInstance().addObserver(this);

        this.shareController.setShareMode(this.shareMode, this.cameraMode);
        this.shareController.setShareUri(this.shareUri);
        // The adapter gets the restored mode and URI before its targets are rebuilt.
        this.shareController.refreshTargets();

        if (this.shareUri != null) {
            Glide.with(ShareActivity.this)
                    .load(shareUri)
                    .into(this.sharePreviewImage);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Playback setup comes before setShareMode, and may leave the page when an unsaved file's
        // encoding has already stopped.
        checkReturnFromMicroMovie();
        this.shareController.setShareMode(this.shareMode, this.cameraMode);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The keys match the ones onRestoreInstanceState reads back.
        outState.putBoolean("CAMERA_MODE", cameraMode);
        outState.putSerializable("SHARE_MODE", shareMode);
        outState.putParcelable("URI", shareUri);
        outState.putBoolean("fileIsSaved", fileSaved);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Stops the progress loop so it doesn't move the thumb while the user drags it.
        this.seekBar.removeCallbacks(progressUpdater);
        if(shareVideoView.isPlaying()) {
            shareVideoView.pause();
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        this.seekBar.post(progressUpdater);
        // playing is unchanged by the drag, so a video that was playing before the touch starts
        // again.
        if(playing) {
            shareVideoView.start();
        }
    }

    /**
     * Called by PreviewState when saving finishes. It marks the file saved, closes any leave
     * dialog, loads the new URI into the preview and the adapter, and starts video playback.
     */
    @Override
    public void update(Observable observable, Object data) {
        AnalyticsUtils.sendEvent("MiniMovie", this.saveAction, MicroMovieActivity.getEventLabel() + "_" + this.photoCount);
        fileSaved = true;
        // saving finished; hide the overlay
        setOverlayVisibility(View.GONE);

        if(dialog != null) {
            Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            // Clicking the negative button closes the dialog without leaving, because that
            // button's listener does nothing.
            negativeButton.performClick();
        }

        // uri may be null
        shareUri = PreviewState.getInstance().getUri();
        if (shareUri != null) {
            Glide.with(ShareActivity.this)
                    .load(shareUri)
                    .listener(new RequestListener<Uri, GlideDrawable>() {
                        @Override
                        public boolean onException(Exception e, Uri uri, Target<GlideDrawable> target, boolean isFirstResource) {
                            setOverlayVisibility(View.INVISIBLE);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(GlideDrawable resource, Uri uri, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            setOverlayVisibility(View.INVISIBLE);
                            return false;
                        }
                    })
                    .into(this.sharePreviewImage);
        }

        this.shareController.setShareMode(this.shareMode, this.cameraMode);
        this.shareController.setShareUri(this.shareUri);

        // In video mode, the still image is hidden and playback starts at once.
        if(shareMode == ShareMode.VIDEO_MODE) {
            sharePreviewImage.setVisibility(View.GONE);
            setupVideoPlayback(true);
        }
    }
}
