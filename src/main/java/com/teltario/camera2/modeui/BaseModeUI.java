/*
 * Shared base for the camera mode screens. The constructor looks up the common bar, overlay and
 * lens-switch views in the given root view, initialize wires them to listeners, and release
 * unwires them again. Top-bar clicks, lens selections and pinch gestures become CameraController
 * calls such as back press, flash, camera switch and zoom, and handleSingleTap turns a preview tap
 * into autofocus. Subclasses supply the bottom-bar menu listener and the gesture listener, may
 * supply an overlay touch listener, and react to camera events through the abstract callbacks.
 * onStateChanged forwards a state to each rotatable bar.
 */
package com.teltario.camera2.modeui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Animatable;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;

import com.teltario.camera2.CameraController;
import com.teltario.camera2.capturemode.AbstractModeInfo;
import com.teltario.camera2.feature.FlashFeature;
import com.teltario.camera2.feature.RatioFeature;
import com.teltario.camera2.widget.ActionIndicatorLayout;
import com.teltario.camera2.widget.BottomBarActionButtonLayout;
import com.teltario.camera2.widget.BottomBarLayout;
import com.teltario.camera2.widget.CameraLayoutHelper;
import com.teltario.camera2.widget.DualLensSwitchLayout;
import com.teltario.camera2.widget.LensSwitchHelper;
import com.teltario.camera2.widget.MenuStateListener;
import com.teltario.camera2.widget.OptionButton;
import com.teltario.camera2.widget.PreviewOverlay;
import com.teltario.camera2.widget.RotateLayout;
import com.teltario.camera2.widget.StateChangeListener;
import com.teltario.camera2.widget.TopBarLayout;
import com.teltario.selfiemaster.R;

import java.util.List;

public abstract class BaseModeUI implements StateChangeListener {
    public static abstract class ModeListener {
    }

    private Context context;
    private CameraController controller;
    private CameraLayoutHelper previewInfo;
    private LayoutInflater inflater;
    private View rootView;
    private LensSwitchHelper uiController;
    private FrameLayout modeUiRoot;
    private PreviewOverlay previewOverlay;
    private TopBarLayout topBar;
    private BottomBarLayout bottomBar;
    private BottomBarActionButtonLayout bottomBarButtons;
    private RotateLayout rotateLayout;
    private ActionIndicatorLayout actionIndicator;
    private DualLensSwitchLayout dualLensSwitch;

    private ModeListener listener;
    private AbstractModeInfo captureSettings;

    /**
     * Routes top-bar clicks: home acts as the Activity's back press, a menu visibility change goes
     * to the overridable onMenuVisibilityChanged hook, and a chosen flash mode goes to the
     * controller. It is registered in initialize and cleared in release.
     */
    private TopBarLayout.TopBarListener topBarListener = new TopBarLayout.TopBarListener() {
        @Override
        public void onHomeClicked() {
            // The instanceof test is also false for null, so with a null or non-Activity context
            // home does nothing.
            if (context != null && context instanceof Activity)
                ((Activity) context).onBackPressed();
        }

        @Override
        public void onMenuVisibilityChanged(int visibility) {
            BaseModeUI.this.onMenuVisibilityChanged(visibility);
        }

        @Override
        public void onFlashModeSelected(FlashFeature.FlashMode flashMode) {
            if (controller != null) {
                controller.setFlashMode(flashMode);
            }
        }
    };
    /**
     * Receives lens picks from the lens-switch overlay and asks the controller to switch to the
     * picked lens label; it is attached only when initialize finds the overlay available.
     */
    private LensSwitchHelper.LensSelectionListener actionListener =
            new LensSwitchHelper.LensSelectionListener() {
                @Override
                public void onLensSelected(String lensLabel, String facing) {
                    facing.isEmpty();
                    notifyController(lensLabel);
                }
            };

    /**
     * Each shared view is looked up by id once here, so rootView must contain all of these ids or
     * the matching getters return null. The context must be non-null because the inflater is
     * fetched from it right away.
     */
    public BaseModeUI(Context context,
                      View rootView,
                      CameraController controller,
                      CameraLayoutHelper previewInfo,
                      LensSwitchHelper uiController) {
        this.context = context;
        this.controller = controller;
        this.previewInfo = previewInfo;
        this.uiController = uiController;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.rootView = rootView;
        this.modeUiRoot = (FrameLayout) rootView.findViewById(R.id.mode_ui_view_root);
        this.previewOverlay = (PreviewOverlay) rootView.findViewById(R.id.preview_overlay);
        this.topBar = (TopBarLayout) rootView.findViewById(R.id.top_bar_layout);
        this.bottomBar = (BottomBarLayout) rootView.findViewById(R.id.bottom_bar_layout);
        this.bottomBarButtons = (BottomBarActionButtonLayout) rootView.findViewById(R.id.bottom_bar_action_button_layout);
        this.rotateLayout = (RotateLayout) rootView.findViewById(R.id.action_indicator_layout_root);
        this.actionIndicator = (ActionIndicatorLayout) rootView.findViewById(R.id.action_indicator_layout);
        this.dualLensSwitch = (DualLensSwitchLayout) rootView.findViewById(R.id.dual_lens_switch_layout);
    }

    private void resetModeViews() {
    }

    protected OptionButton getFlashButton() {
        return topBar.getFlashButton();
    }

    protected OptionButton getFirstButton() {
        return bottomBarButtons.getFirstButton();
    }

    protected OptionButton getSecondButton() {
        return bottomBarButtons.getSecondButton();
    }

    protected OptionButton getThirdButton() {
        return bottomBarButtons.getThirdButton();
    }

    protected OptionButton getFourthButton() {
        return bottomBarButtons.getFourthButton();
    }

    protected ActionIndicatorLayout getActionIndicator() {
        return actionIndicator;
    }

    protected TopBarLayout getTopBar() {
        return topBar;
    }

    protected BottomBarLayout getBottomBar() {
        return bottomBar;
    }

    protected void setTopBarEnabled(boolean enabled) {
        topBar.setEnabled(enabled);
    }

    protected void setBottomBarEnabled(boolean enabled) {
        bottomBarButtons.setEnabled(enabled);
    }

    protected void hideTopBar() {
        topBar.setVisibility(View.INVISIBLE);
    }

    protected void showTopBar() {
        topBar.setVisibility(View.VISIBLE);
    }

    protected void startCapture() {
        controller.showGallery();
    }

    protected void hideOverlayMenu() {
        uiController.hide();
    }

    protected void showOverlayMenu() {
        uiController.show();
    }

    private void dismissActionIndicator() {
        actionIndicator.dismiss();
    }

    /**
     * Only y is shifted, by the preview rect's top, and x is kept as it is. For example, with the
     * preview top at 200, a touch at (540, 250) becomes (540, 50), and the int casts drop any
     * fraction.
     */
    protected final Point toPreviewPoint(float x, float y) {
        float localX = x;
        float localY = y - getPreviewInfo().getPreviewRect().top;
        return new Point((int) localX, (int) localY);
    }

    protected Context getContext() {
        return this.context;
    }

    protected CameraController getController() {
        return this.controller;
    }

    protected CameraLayoutHelper getPreviewInfo() {
        return this.previewInfo;
    }

    protected LayoutInflater getInflater() {
        return this.inflater;
    }

    protected FrameLayout getModeUiRoot() {
        return this.modeUiRoot;
    }

    /**
     * Starts the drawable's animation when it is Animatable. A null or non-animatable drawable
     * throws inside the try and is only logged, so the button simply stays still.
     */
    protected void startButtonAnimation(OptionButton optionButton) {
        if (optionButton != null) {
            try {
                ((Animatable) optionButton.getDrawable()).start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void notifyController(String lensLabel) {
        if (controller != null) {
            controller.switchCamera(lensLabel);
        }
    }

    protected abstract MenuStateListener getMenuListener();

    protected PreviewOverlay.TouchListener getOverlayListener() {
        return null;
    }

    protected abstract GestureDetector.OnGestureListener createGestureListener();

    /**
     * Turns a pinch into stepwise zoom calls. Because onScale returns false, the detector treats
     * each event as unhandled and keeps the previous span from the start of the gesture.
     * currentSpanDiff is therefore the total change so far, and a zoom step fires each time that
     * total moves more than 10 px away from its value at the last step.
     */
    protected ScaleGestureDetector.OnScaleGestureListener createScaleListener() {
        return new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            private float mCurrentSpan = 0f;
            private float mPreviousSpan = 0f;
            private float mLastSpanDiff = 0f;

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                mCurrentSpan = detector.getCurrentSpan();
                mPreviousSpan = detector.getPreviousSpan();
                float currentSpanDiff = mCurrentSpan - mPreviousSpan;
                float spanDiffDiff = currentSpanDiff - mLastSpanDiff;
                // Example from a start span of 300: at 305 the diff is 5 and nothing happens. At
                // 312 the diff is 12, so zoomIn fires and the mark becomes 12. At 323 the diff is
                // 23, 11 past the mark, so zoomIn fires again. Back at 310 the diff is 10, 13
                // below the mark of 23, so zoomOut fires and the mark becomes 10.
                if (Math.abs(spanDiffDiff) > 10f) { // Ignore small span changes
                    if (spanDiffDiff > 0) {
                        controller.zoomIn(); //zoom in
                    } else if (spanDiffDiff < 0) {
                        controller.zoomOut(); // zoom out
                    }
                    // The mark moves only when a step fires, so slow drift that stays under 10 px
                    // per event still adds up until it crosses the threshold.
                    mLastSpanDiff = currentSpanDiff;
                }
                return false;
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                // Each new pinch starts its mark from zero, matching the fresh span the detector
                // takes at begin; returning true lets the gesture go on.
                mLastSpanDiff = 0f;
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {

            }
        };
    }

    /**
     * Wires the shared views for one mode: the top-bar listener and its binding to the mode and
     * controller settings, the subclass's menu listener on the bottom bar, and the touch, gesture
     * and pinch listeners on the preview overlay. Each shown subclass calls this first, so these
     * views are ready before its own setup runs.
     */
    public void initialize(AbstractModeInfo captureSettings, int modeId) {
        this.captureSettings = captureSettings;
        topBar.setOnButtonClickListener(topBarListener);
        topBar.bind(captureSettings, controller.getSettings());
        setTopBarEnabled(true);
        bottomBarButtons.setOnButtonClickListener(getMenuListener());
        setBottomBarEnabled(true);
        // getOverlayListener returns null unless a subclass overrides it.
        previewOverlay.addTouchListener(getOverlayListener());
        previewOverlay.setGestureListener(createGestureListener());
        previewOverlay.setScaleGestureListener(createScaleListener());

        // The initial mode is set without animation, whereas onStateChanged animates each change.
        rotateLayout.setMode(modeId, false);
        dualLensSwitch.setMode(modeId, false);

        // The lens overlay is filled, hooked to actionListener and shown only when the helper
        // reports it available for these settings; otherwise it is left as it is.
        if (uiController.updateAvailability(captureSettings)) {
            uiController.update(captureSettings);
            uiController.setOnLensSelectedListener(actionListener);
            showOverlayMenu();
        }
    }

    public void setListener(ModeListener listener) {
        this.listener = listener;
    }

    public abstract void onPreviewReady();

    public abstract void onContinuousPictureStop();

    public abstract void onContinuousPicture(int previewCount, int captureCount);

    protected void onMenuVisibilityChanged(int visibility) {}

    public abstract void onReadyForRecord();

    public abstract void onVideoRecordStarted();

    public abstract void onVideoRecordStopped();

    public abstract void onVideoRecordResumed();

    public abstract void onVideoRecordPaused();

    public abstract void onShutter();

    public abstract void onSaveImageDone();

    /**
     * Only the flash icon changes here; the controller learns about flash changes through
     * topBarListener.
     */
    public void onFlashModeSelected(FlashFeature.FlashMode flashMode) {
        getFlashButton().setImageResource(TopBarLayout.FlashIconMap.getFlashIcon(flashMode));
    }

    public void onFacesDetected(List<Point> faces) {
    }

    public void onFocusAreasChanged(List<Point> focusAreas) {
    }

    public void onMeteringAreasChanged(List<Point> meteringAreas) {
    }

    /**
     * A null thumbnail clears the bitmap and puts the default viewer icon back on the first
     * button.
     */
    public void setThumbnail(Bitmap thumbnail) {
        if (thumbnail == null) {
            getFirstButton().setImageBitmap(null);
            getFirstButton().setImageResource(R.drawable.asus_selfiemaster_ic_viewer);
        } else {
            getFirstButton().setImageBitmap(thumbnail);
        }
    }

    /**
     * Switches between the front and back camera; the shown subclasses call it from their menu
     * reset callback.
     */
    protected void onCaptureDone() {
        if (controller != null)
            controller.toggleFrontBackCamera();
    }

    public void onCaptureFinished() {
    }

    public void onZoomIn() {
    }

    public void onCaptureCountChanged(int captureCount) {
    }

    public void onEventReceived(RatioFeature.AspectRatio eventType) {
    }

    public void onPause() {
    }

    public void onCaptureStart() {
    }

    public void onRecordToggle() {
    }

    public void onBeautyToggle() {
    }

    public void onFilterChanged() {
    }

    /**
     * Autofocuses at the tapped point only when that point falls inside the preview band that
     * isInPreview checks.
     */
    protected final void handleSingleTap(MotionEvent event) {
        final Point point = toPreviewPoint(event.getX(), event.getY());
        if (isInPreview(point)) {
            controller.touchAutoFocus(point);
        }
    }

    /**
     * Only y is tested, and both bounds are exclusive. With a preview height of 1440, y from 1 to
     * 1439 passes while 0 and 1440 fail.
     */
    protected final boolean isInPreview(Point p) {
        int previewHeight = (int) getPreviewInfo().getPreviewRect().height();
        return p.y > 0 && p.y < previewHeight;
    }

    /**
     * Undoes initialize. It removes everything inflated into the mode root, detaches and disables
     * both bars, and hides and resets the lens overlay. Dropping the overlay's selection listener
     * means no switch requests follow release.
     */
    public void release() {
        // release ui
        modeUiRoot.removeAllViews();
        topBar.setOnButtonClickListener(null);
        setTopBarEnabled(false);
        previewOverlay.removeTouchListener(getOverlayListener());

        resetModeViews();

        bottomBarButtons.setOnButtonClickListener(null);
        setBottomBarEnabled(false);
        dismissActionIndicator();
        hideOverlayMenu();
        uiController.reset();
        uiController.setOnLensSelectedListener(null);
    }

    /**
     * Forwards the new state to all four rotatable bars and animates the change.
     */
    @Override
    public void onStateChanged(int state) {
        topBar.setMode(state, true);
        bottomBarButtons.setMode(state, true);
        rotateLayout.setMode(state, true);
        dualLensSwitch.setMode(state, true);
    }

}
