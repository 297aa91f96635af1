/*
 * Still-capture base built on the beauty UI. Long presses become a 3A lock and single taps become
 * autofocus, both at the mapped preview point. It also shows burst progress on the action
 * indicator and forwards picture requests to the controller. The video callbacks are final and
 * only log, so capture modes cannot react to them.
 */
package com.teltario.camera2.modeui;

import android.content.Context;
import android.graphics.Point;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.teltario.camera2.CameraController;
import com.teltario.camera2.util2.AppLog;
import com.teltario.camera2.widget.CameraLayoutHelper;
import com.teltario.camera2.widget.LensSwitchHelper;

public abstract class CaptureModeUI extends BeautyModeUI {

    public CaptureModeUI(Context context,
                         View rootView,
                         CameraController controller,
                         CameraLayoutHelper previewInfo,
                         LensSwitchHelper uiController) {
        super(context, rootView, controller, previewInfo, uiController);
    }

    protected void takePicture() {
        if (getController() != null)
            getController().takePicture();
    }

    protected void resetActionIndicator() {
        getActionIndicator().clearState();
    }


    protected void setIndicatorText(String text) {
        getActionIndicator().setTitle(text);
    }

    /**
     * Uses the same preview mapping and bounds as handleSingleTap; a press outside the preview
     * does nothing.
     */
    protected final void handleLongPress(MotionEvent event) {
        final Point point = toPreviewPoint(event.getX(), event.getY());
        if (isInPreview(point)) {
            getController().triggerThreeALock(point);
        }
    }

    @Override
    public void onContinuousPicture(int previewCount, int captureCount) {
        hideTopBar();
        getFirstButton().setVisibility(View.INVISIBLE);
        getSecondButton().setVisibility(View.INVISIBLE);
        getThirdButton().setVisibility(View.INVISIBLE);

        String lensIndicatorLabel = captureCount + "/" + previewCount;
        setIndicatorText(lensIndicatorLabel);
    }

    @Override
    public void onContinuousPictureStop() {
        showTopBar();
        getFirstButton().setVisibility(View.VISIBLE);
        getSecondButton().setVisibility(View.VISIBLE);
        getThirdButton().setVisibility(View.VISIBLE);
        resetActionIndicator();
    }

    @Override
    public final void onReadyForRecord() {
        AppLog.logDebug("CaptureModeUI", "You SHOULD NOT call onReadyForRecord in CaptureModeUI.");
    }

    @Override
    public final void onVideoRecordStarted() {
        AppLog.logDebug("CaptureModeUI", "You SHOULD NOT call onVideoRecordStarted in CaptureModeUI.");
    }

    @Override
    public final void onVideoRecordStopped() {
        AppLog.logDebug("CaptureModeUI", "You SHOULD NOT call onVideoRecordStopped in CaptureModeUI.");
    }

    @Override
    public final void onVideoRecordResumed() {
        AppLog.logDebug("CaptureModeUI", "You SHOULD NOT call onVideoRecordResumed in CaptureModeUI.");
    }

    @Override
    public final void onVideoRecordPaused() {
        AppLog.logDebug("CaptureModeUI", "You SHOULD NOT call onVideoRecordPaused in CaptureModeUI.");
    }

    @Override
    public void onShutter() {
    }

    @Override
    public void onSaveImageDone() {
    }

    @Override
    protected GestureDetector.OnGestureListener createGestureListener() {
        // Both handlers act first and then call the default implementation, whose onSingleTapUp
        // returns false.
        return new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent event) {
                handleLongPress(event);
                super.onLongPress(event);
            }

            @Override
            public boolean onSingleTapUp(MotionEvent event) {
                handleSingleTap(event);
                return super.onSingleTapUp(event);
            }
        };
    }
}
