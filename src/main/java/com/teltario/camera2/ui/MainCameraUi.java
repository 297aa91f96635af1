/*
 * Builds the main camera screen and routes camera events to whichever mode UI is attached. The
 * constructor inflates the layout and looks up its views; initViews must then run to create the
 * layout, rotation and lens helpers, hand them to the views and wire listeners, because both
 * attachMode and onAspectRatioChanged rely on those helpers. attachMode chooses a photo or video
 * mode UI from the main capture state and keeps it in modeController; most callbacks forward to it
 * and do nothing while it is null. releaseMode tears it down, and a fade listener locks the top
 * bar and action buttons while a mode-switch fade plays.
 */
package com.teltario.camera2.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.TransitionDrawable;
import android.view.View;
import android.view.ViewGroup;

import com.teltario.camera2.CameraController;
import com.teltario.camera2.capturemode.AbstractModeInfo;
import com.teltario.camera2.capturemode.CameraModes;
import com.teltario.camera2.capturemode.CaptureStateHolder;
import com.teltario.camera2.feature.AiSceneDetectFeature;
import com.teltario.camera2.feature.FlashFeature;
import com.teltario.camera2.feature.HdrFeature;
import com.teltario.camera2.feature.PortraitFeature;
import com.teltario.camera2.feature.RatioFeature;
import com.teltario.camera2.modeui.BaseModeUI;
import com.teltario.camera2.modeui.BeautyVideoModeUI;
import com.teltario.camera2.modeui.PhotoModeUI;
import com.teltario.camera2.widget.ActionIndicatorLayout;
import com.teltario.camera2.widget.BottomBarActionButtonLayout;
import com.teltario.camera2.widget.BottomBarLayout;
import com.teltario.camera2.widget.CameraLayoutHelper;
import com.teltario.camera2.widget.DualLensSwitchLayout;
import com.teltario.camera2.widget.LayoutChangeNotifier;
import com.teltario.camera2.widget.LensSwitchHelper;
import com.teltario.camera2.widget.MainActivityLayout;
import com.teltario.camera2.widget.MainCameraLayout;
import com.teltario.camera2.widget.MiddleWidgetLayout;
import com.teltario.camera2.widget.ModeLayout;
import com.teltario.camera2.widget.PreviewFadeAnimationLayout;
import com.teltario.camera2.widget.PreviewFadeAnimationView;
import com.teltario.camera2.widget.PreviewLayout;
import com.teltario.camera2.widget.PreviewOverlay;
import com.teltario.camera2.widget.StickyBarLayout;
import com.teltario.camera2.widget.TopBarLayout;
import com.teltario.selfiemaster.R;

import java.util.List;

public class MainCameraUi extends CameraUiBase {

    // UI Main Components //
    private MainActivityLayout mainLayout;
    /**
     * Handed to every mode UI as its parent view, and told about its own size changes through the
     * bar layout helper.
     */
    private MainCameraLayout cameraRoot;
    private PreviewLayout previewLayout;
    private PreviewOverlay previewOverlay;
    private ModeLayout modeLayout;
    private MiddleWidgetLayout middleWidgetLayout;
    private StickyBarLayout stickyBarLayout;
    private TopBarLayout topBarLayout;
    private BottomBarLayout bottomBarLayout;
    private BottomBarActionButtonLayout actionButtonLayout;
    private ActionIndicatorLayout actionIndicatorLayout;
    private DualLensSwitchLayout dualLensSwitchLayout;
    /**
     * Plays the fade between modes; fadeListener is its animation listener, and its isAnimating()
     * state decides whether a ratio change reaches it.
     */
    private PreviewFadeAnimationLayout modeSwitchAnimationLayout;
    private PreviewFadeAnimationView fadeAnimationView;

    // UI Helpers //
    private CameraLayoutHelper barLayoutHelper;
    /**
     * Created in initViews; receives ratio changes, and previewOverlay is registered on it as a
     * listener.
     */
    private LayoutChangeNotifier rotationHelper;
    private LensSwitchHelper dualLensHelper;
    
    // UI Interfaces //
    private BaseModeUI.ModeListener animationCallback = new BaseModeUI.ModeListener() {
    };
    /**
     * Disables the top bar and the action buttons for the length of a mode-switch fade so they
     * take no input mid-animation, and enables both again when the fade ends.
     */
    private PreviewFadeAnimationLayout.AnimationListener fadeListener = new PreviewFadeAnimationLayout.AnimationListener() {
        @Override
        public void onAnimationStart() {
            topBarLayout.setEnabled(false);
            actionButtonLayout.setEnabled(false);
        }

        @Override
        public void onAnimationEnd() {
            topBarLayout.setEnabled(true);
            actionButtonLayout.setEnabled(true);
        }
    };

    // UI Controllers //
    private BaseModeUI modeController;

    /**
     * Inflates camera_ui_main straight into root (attachToRoot true) and then looks each view up
     * on root, so the layout must hold every id below with the matching view class or the cast
     * throws. No helper is built here; initViews does that.
     */
    public MainCameraUi(Context context, CameraController controller, ViewGroup root) {
        super(context, controller, root);

        // Init and inflate main layouts
        getInflater().inflate(R.layout.camera_ui_main, root, true);
        mainLayout = (MainActivityLayout) root.findViewById(R.id.main_layout);
        cameraRoot = (MainCameraLayout) root.findViewById(R.id.camera_root);
        previewLayout = (PreviewLayout) root.findViewById(R.id.preview_layout);
        previewOverlay = (PreviewOverlay) root.findViewById(R.id.preview_overlay);
        modeLayout = (ModeLayout) root.findViewById(R.id.mode_layout);
        middleWidgetLayout = (MiddleWidgetLayout) root.findViewById(R.id.middle_widget_layout);
        stickyBarLayout = (StickyBarLayout) root.findViewById(R.id.sticky_bar_layout);
        topBarLayout = (TopBarLayout) root.findViewById(R.id.top_bar_layout);
        bottomBarLayout = (BottomBarLayout) root.findViewById(R.id.bottom_bar_layout);
        actionButtonLayout = (BottomBarActionButtonLayout) root.findViewById(R.id.bottom_bar_action_button_layout);
        actionIndicatorLayout = (ActionIndicatorLayout) root.findViewById(R.id.action_indicator_layout);
        dualLensSwitchLayout = (DualLensSwitchLayout) root.findViewById(R.id.dual_lens_switch_layout);
        modeSwitchAnimationLayout = (PreviewFadeAnimationLayout) root.findViewById(R.id.mode_switch_animation_layout);
        fadeAnimationView = (PreviewFadeAnimationView) root.findViewById(R.id.preview_fade_animation_view);
    }

    /**
     * The photo modes, the image capture intent's among them, share PhotoModeUI and the video
     * modes, the video capture intent's among them, share BeautyVideoModeUI. Any other mode gives
     * null, and the caller then attaches nothing.
     */
    private BaseModeUI createModeController(CameraModes.CaptureMode modeId) {
        BaseModeUI result = null;
        switch (modeId) {
            case AUTO_CAPTURE_MODE:
            case BEAUTY_CAPTURE_MODE:
            case INTENT_CAPTURE_MODE:
                // Both mode UIs receive barLayoutHelper and dualLensHelper, which stay null until
                // initViews has run, so initViews must come before attachMode.
                result = new PhotoModeUI(context, cameraRoot, controller, barLayoutHelper, dualLensHelper);
                break;
            case AUTO_VIDEO_MODE:
            case BEAUTY_VIDEO_MODE:
            case INTENT_VIDEO_MODE:
                result = new BeautyVideoModeUI(context, cameraRoot, controller, barLayoutHelper, dualLensHelper);
                break;
        }
        return result;
    }

    ///////////////////////
    // For CameraUiBase //
    ///////////////////////
    @Override
    public void onStateChanged(int state) {
        // Before attachMode and after releaseMode, modeController is null and this call, like
        // every forwarding method below, does nothing.
        if (modeController != null) { modeController.onStateChanged(state); }
    }

    @Override
    public void onSizeChanged(int width, int height) {
        // A size change reaches the mode UI as onContinuousPicture(width, height).
        if (modeController != null) { modeController.onContinuousPicture(width, height); }
    }

    @Override
    public void onThumbnailReady(Bitmap bitmap) {
        if (modeController != null) { modeController.setThumbnail(bitmap); }
    }

    @Override
    public void playTransition(TransitionDrawable transition) {
        modeSwitchAnimationLayout.startFade(transition);
    }

    @Override
    public void addOverlayView(View overlay) {
        // Index 0 makes the overlay the first child of the preview layout, so it draws beneath any
        // views already there.
        previewLayout.addView(overlay, 0);
    }

    @Override
    public void setModeListener(AiSceneDetectFeature.SceneType sceneType) {
    }

    @Override
    public void onPortraitOptionSelected(PortraitFeature.PortraitOption type) {
    }

    @Override
    public void onAspectRatioChanged(RatioFeature.AspectRatio ratio) {
        // Needs initViews to have run, since rotationHelper is created there. The helper gets the
        // new ratio before both layouts are asked to measure again.
        rotationHelper.setRatio(ratio);
        previewLayout.requestLayout();
        modeLayout.requestLayout();

        // When isAnimating() reports true, the fade layout and fade view keep their current
        // ratio.
        if (!modeSwitchAnimationLayout.isAnimating()) {
            modeSwitchAnimationLayout.setAnimationRatio(ratio);
            fadeAnimationView.requestLayout();
        }
    }

    @Override
    public void onFlashModeChanged(FlashFeature.FlashMode flashMode) {
        if (modeController != null) { modeController.onFlashModeSelected(flashMode); }
    }

    @Override
    public void onHdrModeChanged(HdrFeature.HdrMode hdrMode) {
    }

    @Override
    public void onCameraModeChanged(CameraModes.CaptureMode captureMode) {
    }

    @Override
    public void attachMode(CaptureStateHolder infoHolder, int version) {
        // Only the holder's main state picks the mode UI; for example INTENT_VIDEO_MODE yields a
        // BeautyVideoModeUI, which is then initialised with that state and the given version.
        AbstractModeInfo main = infoHolder.getMainState();
        // The controller held so far is overwritten here without release(); releaseMode is the
        // method that releases one.
        modeController = createModeController(main.getModeId());
        if (modeController != null) {
            modeController.initialize(main, version);
            modeController.setListener(animationCallback);
        }
    }

    @Override
    public void onFocusAreasChanged(List<Point> points) {
        if (modeController != null) { modeController.onFocusAreasChanged(points); }
    }

    @Override
    public void setPreviewActive(boolean isPreviewActive) {
    }

    @Override
    public void onMeteringAreasChanged(Rect[] areas) {
    }

    @Override
    public void initViews() {
        // Init UI helpers & Listener //
        barLayoutHelper = new CameraLayoutHelper(context, topBarLayout, bottomBarLayout);
        // The bar helper is built first because the rotation helper, the lens helper and every
        // layout below are handed it.
        rotationHelper = new LayoutChangeNotifier(context, barLayoutHelper);
        dualLensHelper = new LensSwitchHelper(context, dualLensSwitchLayout);
        cameraRoot.setLayoutSizeChangedListener(barLayoutHelper);

        // Set helpers on main layouts //
        mainLayout.setLayoutHelper(barLayoutHelper);
        previewLayout.setLayoutHelper(barLayoutHelper);
        cameraRoot.setLayoutHelper(barLayoutHelper);
        modeLayout.setLayoutHelper(barLayoutHelper);
        middleWidgetLayout.setLayoutHelper(barLayoutHelper);
        stickyBarLayout.setLayoutHelper(barLayoutHelper);

        bottomBarLayout.setLayoutHelper(barLayoutHelper);
        actionButtonLayout.setLayoutHelper(barLayoutHelper);
        modeSwitchAnimationLayout.setLayoutHelper(barLayoutHelper);
        fadeAnimationView.setLayoutHelper(barLayoutHelper);

        // Init dual lens stuff
        dualLensHelper.setLayoutHelper(barLayoutHelper);
        dualLensSwitchLayout.setLayoutHelper(barLayoutHelper);
        
        // Set listeners //
        modeSwitchAnimationLayout.setAnimationListener(fadeListener);
        // Touches on the preview overlay are reported to the top bar, and the overlay in turn
        // listens to rotationHelper.
        previewOverlay.addTouchListener(topBarLayout);
        rotationHelper.addListener(previewOverlay);

        // Init up tool bar //
        topBarLayout.setupClickListeners();

        // Init down tool bar //
        actionButtonLayout.bindClickListeners();

        actionIndicatorLayout.startIndicator();

        // Init dual lens with listeners
        dualLensSwitchLayout.setupLensItems();
    }

    @Override
    public void onOptionSelected(int selected) {
        // The selected option index is passed on as a capture count.
        if (modeController != null) { modeController.onCaptureCountChanged(selected); }
    }

    @Override
    public void onRatioSelected(RatioFeature.AspectRatio ratio) {
        // A chosen ratio reaches the mode UI as a generic event, apart from onAspectRatioChanged,
        // which resizes the layouts.
        if (modeController != null) { modeController.onEventReceived(ratio); }
    }

    @Override
    public void onTapPointsChanged(List<Point> points) {
        // Tap points take the same route as focus areas.
        if (modeController != null) { modeController.onFocusAreasChanged(points); }
    }

    @Override
    public void releaseMode() {
        if (modeController != null) {
            // release runs before the listener is cleared and the field nulled; from then on every
            // forwarding call is a no-op until attachMode runs again.
            modeController.release();
            modeController.setListener(null);
            modeController = null;
        }
    }

    @Override
    public void onFacesDetected(List<Point> points) {
        if (modeController != null) { modeController.onFacesDetected(points); }
    }

    @Override
    public void stopFadeAnimation() {
        // Ends the fade by calling the layout's own onAnimationEnd instead of waiting for the
        // transition to finish.
        modeSwitchAnimationLayout.onAnimationEnd();
    }

    @Override
    public void onResume() {
        // Resuming is reported to the mode UI as onPreviewReady, while this class's own
        // onPreviewReady does nothing.
        if (modeController != null) { modeController.onPreviewReady(); }
    }

    @Override
    public void onPreviewReady() {
    }

    @Override
    public void onPreviewPause() {
    }

    @Override
    public void onPause() {
        if (modeController != null) { modeController.onPause(); }
    }

    @Override
    public void onStop() {
        // Stopping tells the mode UI to end any continuous picture run.
        if (modeController != null) { modeController.onContinuousPictureStop(); }
    }

    @Override
    public void onShutterPressed() {
        if (modeController != null) { modeController.onShutter(); }
    }

    @Override
    public void onCaptureStart() {
        if (modeController != null) { modeController.onCaptureStart(); }
    }

    @Override
    public void onCaptureEnd() {
        // The end of a capture is passed on as the image save being done.
        if (modeController != null) { modeController.onSaveImageDone(); }
    }

    @Override
    public void onVideoStart() {
        if (modeController != null) { modeController.onVideoRecordStarted(); }
    }

    @Override
    public void onVideoStop() {
        if (modeController != null) { modeController.onVideoRecordStopped(); }
    }

    @Override
    public void onVideoReady() {
        if (modeController != null) { modeController.onReadyForRecord(); }
    }

    @Override
    public void onVideoPause() {
        if (modeController != null) { modeController.onVideoRecordPaused(); }
    }

    @Override
    public void onVideoResume() {
        if (modeController != null) { modeController.onVideoRecordResumed(); }
    }

    @Override
    public void onRecordToggle() {
        if (modeController != null) { modeController.onRecordToggle(); }
    }

    @Override
    public void onBeautyToggle() {
        if (modeController != null) { modeController.onBeautyToggle(); }
    }

    @Override
    public void onFilterChanged() {
        if (modeController != null) { modeController.onFilterChanged(); }
    }
}
