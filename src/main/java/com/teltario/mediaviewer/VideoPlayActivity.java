/*
 * Full-screen player for one video given by the intent extras video_path, video_uri and
 * video_play_mode. Mode 1 uses the platform MediaController; modes 2 and 3 attach a
 * VideoControllerView, which drives playback through this activity's MediaPlayerControl methods
 * and reports save, delete, share and back requests. playState, playPosition and duration survive
 * pause, resume and recreation, while playbackCompleted, playRequested and awaitingPlay decide
 * whether the next play rewinds to 0. In mode 2 closing deletes the played file, and sharing first
 * hands it to MoveFileTask with a target in the camera folder.
 */
package com.teltario.mediaviewer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.teltario.selfie.ui.SlidingActivity;
import com.teltario.mediaviewer.e.MoveFileTask;
import com.teltario.microfilm.preview.ShareActivity;
import com.teltario.microfilm.preview.ShareTargetAdapter;
import com.teltario.selfiemaster.R;
import com.teltario.selfiemaster.beautylive.DeviceInfo;
import com.teltario.selfiemaster.beautylive.ScreenUtils;
import com.teltario.selfiemaster.beautylive.AnalyticsUtils;
import com.teltario.selfiemaster.beautylive.DialogHelper;

import java.io.File;
import java.util.concurrent.TimeUnit;

public class VideoPlayActivity extends SlidingActivity
                               implements View.OnClickListener, VideoControllerView.MediaPlayerControl {
    static final String TAG = VideoPlayActivity.class.getSimpleName();
    
    protected View actionBarContainer;
    protected ImageButton homeButton;

    private VideoView videoView;
    /**
     * From video_play_mode, default 1. Mode 2 also hides the action bar, deletes the file on close
     * and saves before sharing.
     */
    private int playMode;
    /**
     * From the video_uri extra; in mode 2 it is replaced by the saved file's URI before sharing.
     */
    private Uri videoUri;

    private MediaController mediaController;
    /**
     * Created only in modes 2 and 3; while null, updateControllerMode and toggleControls do
     * nothing.
     */
    private VideoControllerView playerController = null;
    private boolean controlsVisible = false;

    private String filePath = null;

    /**
     * Also serves as a busy flag: saveVideoCopy returns early while it is shown.
     */
    private ProgressBar progressBar = null;

    /**
     * Set by the completion listener. While set, getCurrentPosition reports the full duration and
     * the next play rewinds to 0.
     */
    private boolean playbackCompleted = false;

    /**
     * Set only in mode 2, and cleared by the first resume, which prepares a start from 0 and shows
     * the controls instead of playing.
     */
    private boolean awaitingPlay = false;

    /**
     * Set by startPlayback. While set, play seeks to 0 before starting.
     */
    private boolean playRequested = false;

    private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener(){
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            playbackCompleted = true;
            // Any state other than 1 maps to the controller's non-playing mode.
            updateControllerMode(2);
        }
    };

    // play state: 0 = idle, 1 = playing, 2 = paused
    private int playState;
    /**
     * Last position in ms, set by seekToPosition or captured by pause, and saved across
     * recreation.
     */
    private int playPosition;
    private int duration;

    private MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mediaPlayer) {
            // Duration is only known once the player is prepared; the controller is then synced to
            // the current or restored playState.
            duration = mediaPlayer.getDuration();
            updateControllerMode(playState);
        }
    };

    /**
     * Strips one leading dot and turns a .self suffix into .mp4: ".clip.self" becomes
     * "SelfieMaster-clip.mp4", and "movie.mp4" becomes "SelfieMaster-movie.mp4".
     */
    private String buildSavedFileName(String fileName) {
        String savedFileName;
        Log.d(TAG, "getSavedFileName: src= " + fileName);

        if(fileName.startsWith(".")) {
            fileName = fileName.substring(1);
        }
        savedFileName = "SelfieMaster-" + (fileName.endsWith(".self")?fileName.substring(0, fileName.length() - ".self".length()) + ".mp4":fileName);
        Log.d(TAG, "getSavedFileName: ret= " + savedFileName);
        return savedFileName;
    }

    /**
     * Skipped while a previous task still shows the progress bar. The target is the camera folder
     * under external storage with the built name, and the callback runs when MoveFileTask reports
     * the file scanned.
     */
    private void saveVideoCopy(MoveFileTask.MoveCallback callback) {
        if(progressBar.isShown()) return;

        sendSaveAnalytics();
        String fileName = buildSavedFileName((new File(filePath)).getName());
        File dstFile = new File(Environment.getExternalStorageDirectory().toString() + "/DCIM/Camera", fileName);
        new MoveFileTask(this, progressBar, filePath, dstFile.getAbsolutePath(), callback).execute();
    }

    /**
     * Maps playState 1 to controller state 0 and every other state to 1.
     */
    private void updateControllerMode(int playState) {
        if(playerController == null) {
            return;
        }
        if(playState == 1) {
            playerController.onPlaybackStateChanged(0);
        } else {
            playerController.onPlaybackStateChanged(1);
        }
    }

    private void enterFullscreen() {
        int uiOptions = getWindow().getDecorView().getSystemUiVisibility();
        // OR keeps the existing UI flags and adds hide-navigation layout on top.
        int newUiOptions = uiOptions | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        getWindow().getDecorView().setSystemUiVisibility(newUiOptions);
    }

    // size the notch spacer to the status bar height on notched devices
    private void applyNotchPadding() {
        if(DeviceInfo.hasNotch(this)) {
            View padding = actionBarContainer.findViewById(R.id.view_notch_feature);
            ViewGroup.LayoutParams layoutParams = padding.getLayoutParams();
            layoutParams.height = ScreenUtils.getStatusBarHeight(this);
            padding.setLayoutParams(layoutParams);
        }
    }

    private void initActionBar() {
        actionBarContainer = findViewById(R.id.mediaviewer_actionbar_container);
        homeButton = (ImageButton)findViewById(R.id.mediaviewer_actionbar_home);

        homeButton.setOnClickListener(this);
    }

    /**
     * Flips controlsVisible. Showing brings the action bar back except in mode 2; hiding hides it
     * in every mode.
     */
    private void toggleControls() {
        if(playerController != null) {
            if (!controlsVisible) {
                if (playMode != 2) {
                    actionBarContainer.setVisibility(View.VISIBLE);
                }
                playerController.show();
                controlsVisible = true;
            } else{
                actionBarContainer.setVisibility(View.INVISIBLE);
                playerController.hide();
                controlsVisible = false;
            }
        }
    }

    private void startShare() {
        Intent shareIntent = new Intent(VideoPlayActivity.this, ShareActivity.class);
        shareIntent.setData(videoUri);
        shareIntent.putExtra("SHARE_MODE", ShareTargetAdapter.ShareMode.VIDEO_MODE);
        // Request code 100 lets onActivityResult close the activity after sharing in mode 2.
        startActivityForResult(shareIntent, 100);
    }

    private void closeActivity() {
        // in play mode 2 the played file is deleted on close
        if(playMode == 2 && filePath != null) {
            File file = new File(filePath);
            if(file.exists()) file.delete();
        }
        finish();
    }

    private void sendSaveAnalytics() {
        AnalyticsUtils.sendEvent("MediaViewer", "VideoSave", "Camera");

        int[] ranges = {0, 1, 2, 4, 8, 16, 32, 60, 120, 180};
        // Duration is truncated to whole minutes before bucketing.
        long videoLength = TimeUnit.MILLISECONDS.toMinutes(duration);
        Log.d(TAG, "gaSendSave video length=" + videoLength);
        int i;
        // Each bucket is labelled by its upper bound: 5 minutes falls in 4..8 and sends
        // LABEL_MV_VL_8, and under one minute sends LABEL_MV_VL_1.
        for (i = 1; i < ranges.length; i++) {
            if (ranges[i - 1] <= videoLength && videoLength < ranges[i]) {
                String value = "LABEL_MV_VL_" + String.valueOf(ranges[i]);
                AnalyticsUtils.sendEvent("MediaViewer", "VideoLength", value);

                Log.d(TAG, "gaSendSave video length value=" + value);
                break;
            }
        }

        // The loop only ends without a break at 180 minutes or more, which sends the 9999 label.
        if (i >= ranges.length) {
            AnalyticsUtils.sendEvent("MediaViewer", "VideoLength", "LABEL_MV_VL_9999");
            Log.d(TAG, "gaSendSave video length value=" + "LABEL_MV_VL_9999");
        }
    }

    public void seekToPosition(int position) {
        // Recording the target lets a later resume return to this position.
        playPosition = position;
        videoView.seekTo(position);
    }

    /**
     * Does not start the player. It seeks to 1 ms and marks the request so the next
     * play begins from 0.
     */
    private void startPlayback() {
        playRequested = true;
        seekToPosition(1);
    }

    /**
     * From idle, this either plays, or on mode 2's first resume only prepares a start from 0 and
     * shows the controls. From paused, it seeks back to playPosition, or calls startPlayback when
     * that is 0, and syncs the controller without restarting the player.
     */
    private void resumePlayback() {
        if(playState == 0) {
            if(!awaitingPlay) {
                play();
            } else {
                awaitingPlay = false;
                startPlayback();
                toggleControls();
            }
        } else if(playState == 2) {
            if(playPosition == 0) {
                startPlayback();
            }else{
                seekToPosition(playPosition);
            }
            updateControllerMode(playState);
        }
    }
        
    @Override
    public void play() {
        // Rewinds when the last play reached the end or startPlayback asked for a fresh start;
        // playRequested is consumed, so only the next play rewinds.
        if(playbackCompleted || playRequested) {
            playRequested = false;
            seekTo(0);
        }

        playState = 1;
        videoView.start();
    }

    @Override
    public void seekTo(int position) {
        // Any explicit seek ends the completed state, so getCurrentPosition reports the real
        // position again.
        playbackCompleted = false;
        seekToPosition(position);
    }

    @Override
    public boolean onControllerTouch(MotionEvent event) {
        return onTouchEvent(event);
    }

    @Override
    public void pause() {
        playState = 2;
        // The position is captured before pausing so resume and getCurrentPosition can fall back
        // to it.
        playPosition = videoView.getCurrentPosition();
        videoView.pause();
        updateControllerMode(playState);
    }

    @Override
    public int getDuration() {
        return duration;
    }

    @Override
    public int getCurrentPosition() {
        int position = videoView.getCurrentPosition();
        // Example: paused at 4000 ms while the view reports 0 returns 4000. After completion, the
        // full duration is returned instead.
        if (position <= 0 && playState == 2) {
            position = playPosition;
        }
        if(playbackCompleted) {
            position = getDuration();
        }
        return position;
    }

    @Override
    public boolean isPlaying() {
        return videoView.isPlaying();
    }

    @Override
    public int getBufferPercentage() {
        return 0;
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public void onSaveRequested() {
        // Closing is posted through runOnUiThread, so finish runs on the UI thread whichever
        // thread reports the scan; in mode 2 closing also deletes the file at filePath.
        saveVideoCopy(new MoveFileTask.MoveCallback() {
            @Override
            public void onFileScanned(String targetFile, Uri uri) {
                // file saved, close activity
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        closeActivity();
                    }
                });
            }
        });
    }

    @Override
    public void onDeleteRequested() {
        // Delete current file
        pause();

        AlertDialog dialog = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert)
                .setMessage(getResources().getString(R.string.mv_delete_message))
                .setPositiveButton(getResources().getString(R.string.mv_yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Sends filePath as a delete-by-URI command, which reaches the service
                        // only if the manager is connected, then finishes without going through
                        // closeActivity.
                        PreloadServiceManager.getInstance().deleteByUri(filePath);
                        finish();
                    }
                })
                .setNegativeButton(getResources().getString(R.string.mv_no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setCancelable(true)
                .create();
        dialog.show();
        DialogHelper.styleDialog(dialog);
    }

    @Override
    public void onShareRequested() {
        // Pauses and flips the controls before either branch runs.
        pause();
        toggleControls();

        // start share
        if(playMode == 2) {
            AnalyticsUtils.sendEvent("MediaViewer", "VideoShare", "Camera");
            saveVideoCopy(new MoveFileTask.MoveCallback() {
                @Override
                public void onFileScanned(String targetFile, Uri uri) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // start share when copy complete
                            videoUri = uri;
                            startShare();
                        }
                    });
                }
            });
        } else {
            if (videoUri != null) {
                AnalyticsUtils.sendEvent("MediaViewer", "VideoShare", "PhotoViewer");
                startShare();
            } else {
                Log.d(TAG, "toggleShare fail, uri is null");
            }
        }
    }

    @Override
    public void onBackRequested() {
        closeActivity();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code is ignored; returning from the share screen in mode 2 always closes,
        // which deletes the played file.
        if(requestCode == 100 && playMode == 2) {
            closeActivity();
        }
    }

    @Override
    public void onBackPressed() {
        // closeActivity already calls finish; super then handles back as usual.
        closeActivity();
        super.onBackPressed();
    }

    /*
     * Views onClick
     */
    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.mediaviewer_actionbar_home:
                closeActivity();
                break;
        }
    }

    /*
     * Activity Life Cycle Functions
     */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mediaviewer_video_play_activity);

		progressBar = (ProgressBar)findViewById(R.id.mediaviewer_vplay_pgbar);

		// Restores state after recreation; a fresh start begins idle at 0, and duration is filled
		// in by the prepared listener.
		if(savedInstanceState != null) {
            playState = savedInstanceState.getInt("tag_play_state");
            playPosition = savedInstanceState.getInt("tag_play_pos");
            duration = savedInstanceState.getInt("tag_play_dur");
        } else {
            playState = 0;
            playPosition = 0;
        }

        Intent intent = this.getIntent();
        if(intent != null) {
            playMode = intent.getIntExtra("video_play_mode", 1);
        }

        initActionBar();

        // Mode 2 starts with the action bar hidden, and toggleControls never shows it in that
        // mode.
        if(playMode == 2) {
            actionBarContainer.setVisibility(View.INVISIBLE);
        } else {
            actionBarContainer.setVisibility(View.VISIBLE);
        }
        // hide actionbar
        if (getActionBar() != null) {
            getActionBar().hide();
            getWindow().getDecorView().invalidate();
        }

        // set full screen flags
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        videoView = (VideoView)findViewById(R.id.mediaviewer_videoview);
		
		if(intent != null) {
		    filePath = intent.getStringExtra("video_path");
		    videoUri = intent.getParcelableExtra("video_uri");
		    // A mode outside 1 to 3 gets no controller but still loads the video.
		    if(filePath != null) {
                if (playMode == 1) {
                    mediaController = new MediaController(this, false);
                    mediaController.setAnchorView(videoView);
                    videoView.setMediaController(mediaController);
                } else if(playMode == 2) {
                    awaitingPlay = true;

                    playerController = new VideoControllerView(this, 2);
                    playerController.setMediaPlayer(this);
                    playerController.setAnchorView((RelativeLayout) findViewById(R.id.mediaviewer_videoviewContainer));

                } else if(playMode == 3) {
                    playerController = new VideoControllerView(this, 3);
                    playerController.setMediaPlayer(this);
                    playerController.setAnchorView((RelativeLayout) findViewById(R.id.mediaviewer_videoviewContainer));

                }
                videoView.setVideoPath(filePath);
                videoView.setOnCompletionListener(completionListener);
                videoView.setOnPreparedListener(preparedListener);

            } else {
                Log.d(TAG, "mPlayFile is null");
                // finish does not end onCreate; enterFullscreen and applyNotchPadding below still
                // run.
                finish();
            }

		} else {
			Log.d(TAG, "intent is null");
			finish();
		}

        enterFullscreen();
        applyNotchPadding();

	}

	@Override
	protected void onDestroy() {
		if(videoView != null) {
			videoView.stopPlayback();
		}
		super.onDestroy();
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home) {
            closeActivity();
            return true;
        }
        return false;
    }

	@Override
	protected void onPause() {
		super.onPause();
        // Every pause stores playState 2 and the position, so the following onResume takes the
        // paused branch.
        pause();
	}

	@Override
	protected void onResume() {
		super.onResume();
        resumePlayback();
	}
	
	@Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys match those read back in onCreate.
        outState.putInt("tag_play_state", playState);
        outState.putInt("tag_play_pos", playPosition);
        outState.putInt("tag_play_dur", duration);
	}

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Controller touches are routed here too via onControllerTouch; each finger lift toggles
        // the controls, and every event is consumed.
        if(event.getAction() == MotionEvent.ACTION_UP) {
            toggleControls();
        }
        return true;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {
            // Reapplies the navigation flag each time the window regains focus.
            enterFullscreen();
        }
    }
}
