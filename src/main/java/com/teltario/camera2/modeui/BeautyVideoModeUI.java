/*
 * Beauty-enabled video mode. It reuses VideoModeUI's recording state and bar handling, keeps the
 * beauty control out of the way while recording, and maps bottom-bar menu callbacks to the
 * gallery, the record toggle, a camera switch and pause or resume.
 */
package com.teltario.camera2.modeui;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import com.teltario.camera2.CameraController;
import com.teltario.camera2.capturemode.AbstractModeInfo;
import com.teltario.camera2.widget.CameraLayoutHelper;
import com.teltario.camera2.widget.LensSwitchHelper;
import com.teltario.camera2.widget.MenuStateListener;
import com.teltario.camera2.widget.PreviewOverlay;

public class BeautyVideoModeUI extends VideoModeUI {

    public BeautyVideoModeUI(Context context,
                             View rootView,
                             CameraController controller,
                             CameraLayoutHelper previewInfo,
                             LensSwitchHelper uiController) {
        super(context, rootView, controller, previewInfo, uiController);
    }

    @Override
    public void release() {
        super.release();
    }

    @Override
    public void initialize(AbstractModeInfo captureSettings, int modeId) {
        super.initialize(captureSettings, modeId);
    }

    @Override
    public void onReadyForRecord() {
        super.onReadyForRecord();
    }

    @Override
    public void onVideoRecordStarted() {
        // Super first switches to the recording layout and hides the overlay menu. Passing false
        // then closes the level control without showing that menu again, and the beauty button
        // stays gone until recording stops.
        super.onVideoRecordStarted();
        showBeautyPanel(false);
        getBeautyButton().setVisibility(View.GONE);
    }

    @Override
    public void onVideoRecordStopped() {
        super.onVideoRecordStopped();
        // Brings the beauty button back; super restores the overlay menu.
        getBeautyButton().setVisibility(View.VISIBLE);
    }

    @Override
    public void onVideoRecordResumed() {
        super.onVideoRecordResumed();
    }

    @Override
    public void onVideoRecordPaused() {
        super.onVideoRecordPaused();
    }

    @Override
    protected PreviewOverlay.TouchListener getOverlayListener() {
        return new PreviewOverlay.TouchListener() {
            @Override
            public void onTouch(MotionEvent event) {
                // Touches are ignored while recording or paused, so the beauty panel and overlay
                // menu stay hidden; otherwise a touch closes the level control and shows the
                // overlay menu.
                if (isRecording())
                    return;
                hideActionIndicator();
            }
        };
    }

    @Override
    protected MenuStateListener getMenuListener() {
        // Shown opens the gallery, hidden starts or stops recording, reset switches between the
        // front and back camera and animates the third button, and dismissed pauses or resumes.
        return new MenuStateListener() {
            @Override
            public void onMenuShown() {
                startCapture();
            }

            @Override
            public void onMenuHidden() {
                toggleRecording();
            }

            @Override
            public void onMenuReset() {
                onCaptureDone();
                startButtonAnimation(getThirdButton());
            }

            @Override
            public void onMenuDismissed() {
                onPauseButtonClicked();
            }
        };
    }

}
