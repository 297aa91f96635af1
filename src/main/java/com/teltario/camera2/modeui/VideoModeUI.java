/*
 * Video base built on the beauty UI. It keeps the recording state in currentMode and updates the
 * bars, buttons and action indicator as the controller reports that recording is ready, started,
 * stopped, paused or resumed. toggleRecording and onPauseButtonClicked read that state to choose
 * the next controller call. The still-capture callbacks only log, and all of them but
 * onSaveImageDone are final. Taps autofocus, while long presses get only the default handling.
 */
package com.teltario.camera2.modeui;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.teltario.camera2.CameraController;
import com.teltario.camera2.capturemode.AbstractModeInfo;
import com.teltario.camera2.util2.AppLog;
import com.teltario.camera2.widget.CameraLayoutHelper;
import com.teltario.camera2.widget.LensSwitchHelper;
import com.teltario.selfiemaster.R;

public abstract class VideoModeUI extends BeautyModeUI {
    /**
     * Holds one of the STATE_ constants. The initial -1 counts as neither recording nor idle, so
     * toggleRecording and onPauseButtonClicked do nothing until onReadyForRecord runs.
     */
    private int currentMode = -1;

    public VideoModeUI(Context context,
                       View rootView,
                       CameraController controller,
                       CameraLayoutHelper previewInfo,
                       LensSwitchHelper uiController) {
        super(context, rootView, controller, previewInfo, uiController);
    }

    /**
     * Recording, resumed and paused all count as an active recording; idle, stopped and -1 do not.
     */
    protected boolean isRecording() {
        if (getRecordState() == STATE_RECORDING || getRecordState() == STATE_RESUMED
                || getRecordState() == STATE_PAUSED)
            return true;
        return false;
    }

    /**
     * Stops an active recording, or starts one from idle. From STATE_STOPPED neither branch runs,
     * so a new recording needs onReadyForRecord to set idle first.
     */
    protected void toggleRecording() {
        if (getController() != null) {
            if (isRecording()) {
                getController().stopVideoRecord();
            } else if (getRecordState() == STATE_IDLE) {
                getController().startVideoRecord();
            }
        }
    }

    /**
     * Pauses while recording or resumed, resumes while paused, and ignores every other state.
     */
    protected void onPauseButtonClicked() {
        if (getController() != null) {
            if (getRecordState() == STATE_RECORDING || getRecordState() == STATE_RESUMED) {
                getController().pauseVideoRecord();
            } else if (getRecordState() == STATE_PAUSED) {
                getController().resumeVideoRecord();
            }
        }
    }

    protected int getRecordState() {
        return currentMode;
    }

    @Override
    public void release() {
        super.release();
    }

    @Override
    public final void onContinuousPicture(int previewCount, int captureCount) {
        AppLog.logDebug("VideoModeUI", "You SHOULD NOT call onContinuousPicture in VideoModeUI.");
    }

    @Override
    public void initialize(AbstractModeInfo captureSettings, int modeId) {
        super.initialize(captureSettings, modeId);
    }

    @Override
    public final void onPreviewReady() {
        AppLog.logDebug("VideoModeUI", "You SHOULD NOT call onPreviewReady in VideoModeUI.");
    }

    @Override
    public final void onContinuousPictureStop() {
        AppLog.logDebug("VideoModeUI", "You SHOULD NOT call onContinuousPictureStop in VideoModeUI.");
    }

    @Override
    protected void onMenuVisibilityChanged(int visibility) {
        if (!isRecording()) {
            return;
        }

        if (visibility == View.VISIBLE) {
            getActionIndicator().setVisibility(View.INVISIBLE);
            int topBottomBarColor = getContext().getColor(R.color.camera_video_ui_top_bottom_menu_bg_color_semi_transparent);
            getTopBar().setBackgroundColor(topBottomBarColor);
        } else {
            getActionIndicator().setVisibility(View.VISIBLE);
            int colorId = android.R.color.transparent;
            int topBottomBarColor = getContext().getColor(colorId);
            getTopBar().setBackgroundColor(topBottomBarColor);
        }
    }

    @Override
    public void onReadyForRecord() {
        // Idle layout: semi-transparent bars, the first three buttons visible with the record icon
        // on the second, and the fourth hidden.
        currentMode = VideoModeUI.STATE_IDLE;
        int topBottomBarColor = getContext().getColor(R.color.camera_video_ui_top_bottom_menu_bg_color_semi_transparent);
        getBottomBar().setBackgroundColor(topBottomBarColor);
        getTopBar().setBackgroundColor(topBottomBarColor);
        getFirstButton().setVisibility(View.VISIBLE);
        getSecondButton().setVisibility(View.VISIBLE);
        getThirdButton().setVisibility(View.VISIBLE);
        getFourthButton().setVisibility(View.INVISIBLE);
        getThirdButton().setImageResource(R.drawable.asus_camera_ic_switch_front_back_animation);
        getSecondButton().setImageResource(R.drawable.asus_selfiemaster_ic_video_b);
    }

    @Override
    public void onVideoRecordStarted() {
        // Recording layout: transparent bars, the home button and top-bar options removed, only
        // the stop and pause buttons left, the indicator started and the overlay menu hidden.
        currentMode =VideoModeUI.STATE_RECORDING;
        getActionIndicator().showIndicator();
        int topBottomBarColor = getContext().getColor(android.R.color.transparent);
        getBottomBar().setBackgroundColor(topBottomBarColor);
        getTopBar().setBackgroundColor(topBottomBarColor);
        getTopBar().getHomeButton().setVisibility(View.INVISIBLE);
        getTopBar().updateOptions(null);
        getFirstButton().setVisibility(View.INVISIBLE);
        getThirdButton().setVisibility(View.INVISIBLE);
        getFourthButton().setVisibility(View.VISIBLE);
        getSecondButton().setImageResource(R.drawable.asus_selfiemaster_ic_video_stop_b);
        getFourthButton().setImageResource(R.drawable.asus_selfiemaster_ic_video_pause_s);
        hideOverlayMenu();
    }

    @Override
    public void onVideoRecordStopped() {
        // The layout goes back to what idle looks like, but the state stays STATE_STOPPED, so
        // toggleRecording starts nothing until onReadyForRecord runs again.
        currentMode = VideoModeUI.STATE_STOPPED;
        getActionIndicator().hideIndicator();
        int topBottomBarColor = getContext().getColor(R.color.camera_video_ui_top_bottom_menu_bg_color_semi_transparent);
        getBottomBar().setBackgroundColor(topBottomBarColor);
        getTopBar().setBackgroundColor(topBottomBarColor);
        getTopBar().getHomeButton().setVisibility(View.VISIBLE);
        getFirstButton().setVisibility(View.VISIBLE);
        getThirdButton().setVisibility(View.VISIBLE);
        getFourthButton().setVisibility(View.INVISIBLE);
        getSecondButton().setImageResource(R.drawable.asus_selfiemaster_ic_video_b);
        getThirdButton().setImageResource(R.drawable.asus_camera_ic_switch_front_back_animation);
        showOverlayMenu();
    }

    @Override
    public void onVideoRecordResumed() {
        // Resume and pause only change the indicator state and the fourth button's icon; the rest
        // of the recording layout stays as it is.
        currentMode = VideoModeUI.STATE_RESUMED;
        getActionIndicator().resumeIndicator();
        getFourthButton().setImageResource(R.drawable.asus_selfiemaster_ic_video_pause_s);
    }

    @Override
    public void onVideoRecordPaused() {
        currentMode = VideoModeUI.STATE_PAUSED;
        getActionIndicator().pauseIndicator();
        getFourthButton().setImageResource(R.drawable.asus_selfiemaster_ic_video_resume_small_reddot_inside);
    }

    @Override
    public final void onShutter() {
        AppLog.logDebug("VideoModeUI", "You SHOULD NOT call onShutter in VideoModeUI.");
    }

    @Override
    public void onSaveImageDone() {
        AppLog.logDebug("VideoModeUI", "You SHOULD NOT call onSaveImageDone in VideoModeUI.");
    }

    @Override
    protected GestureDetector.OnGestureListener createGestureListener() {
        // Only single taps are handled, for autofocus; long presses fall through to the default
        // handler.
        return new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent event) {
                handleSingleTap(event);
                return super.onSingleTapUp(event);
            }
        };
    }

    /**
     * The recording states stored in currentMode; the shown code only compares them for equality,
     * so their numeric order carries no meaning.
     */
    final static private int STATE_IDLE = 0;
    final static private int STATE_RECORDING = 1;
    final static private int STATE_STOPPED = 2;
    final static private int STATE_RESUMED = 3;
    final static private int STATE_PAUSED = 4;
}
