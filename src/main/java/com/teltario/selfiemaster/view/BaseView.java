/*
 * Runs the controls of a camera screen. The constructor looks up the buttons, menus and preview
 * surface in the activity, then routes clicks and touches to the CameraActivityController, and
 * only then lets the subclass finish through initLayout. Several methods read the same flash,
 * beauty-overlay and same-side-switch fields, which keeps the flash button, the flash options menu
 * and the beauty overlay in step. A main-looper Handler cancels pending runs of two runnables.
 * While suspended, clicks are ignored. setScreenRatio must set the ratio before switchRatio builds
 * the preview for it.
 */
package com.teltario.selfiemaster.view;

import android.graphics.drawable.Animatable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltario.selfiemaster.R;
import com.teltario.selfiemaster.beautylive.ScreenRatio;
import com.teltario.selfiemaster.beautylive.SurfaceCallback;
import com.teltario.selfiemaster.camera.CameraActivity;
import com.teltario.selfiemaster.camera.CameraActivityController;
import com.teltario.selfiemaster.camera.params.FlashMode;
import com.teltario.selfiemaster.component.Rotatable;
import com.teltario.selfiemaster.component.beautyUI.ArcSelectionBar;
import com.teltario.selfiemaster.ui.BeautyLevelControl;

import java.util.List;

public abstract class BaseView implements View.OnClickListener, Rotatable {

    protected CameraActivity activity;
    protected CameraActivityController camera;
    protected RatioPreview ratioView;
    /**
     * Last mode passed to setFlashMode. getFlashMode returns it.
     */
    private FlashMode currentFlashMode;
    private Animation fadeInAnimation;
    private BeautyLevelControl beautyOverlay;

    private Handler handler;
    /**
     * Ratio last passed to switchRatio, compared so that a repeated ratio does not rebuild the
     * preview.
     */
    private ScreenRatio currentRatio;
    private ImageView homeButton;
    private ImageView frontBackButton;
    private ImageView flashButton;
    private ImageView recordingIcon;
    private ImageView pauseIcon;
    private Chronometer recordChronometer;
    private ImageView captureButton;
    private ImageView viewerButton;
    private ImageView pauseResumeButton;
    private RelativeLayout beautificationButton;
    private TextView beautificationLevelText;
    private ImageView sameSideSwitchButton;
    private ViewGroup videoContainer;
    private ViewGroup topMenu;
    private ViewGroup bottomMenu;
    /**
     * Set only by setScreenRatio and handed to each preview constructor, whichever preview class
     * currentRatio selects.
     */
    private ScreenRatio ratio;
    private SurfaceCallback previewCallback;
    /**
     * Null until the first showFlashOptions call with a non-empty list, and replaced on each later
     * such call. openFlashOptions dereferences it without a check, so that call must come first.
     */
    private FlashOptionsMenu flashOptions;
    private RelativeLayout topMainControl;
    /**
     * While true, onClick returns at once. setSuspended(true) also cancels both pending runnables.
     */
    private boolean suspended = false;

    /**
     * Shared by the video container and the beauty intensity bar. It returns false so the touch is
     * never consumed and the views still get their own handling.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int id = v.getId();
            switch (id) {
                case R.id.main_camera_video:
                    // While recording, a touch on the preview only restores the top control and
                    // leaves the beauty overlay as it is.
                    if (!camera.isRecording()) {
                        showBeautificationMenu();
                    }
                    showTopMainControl();
                    break;
                case R.id.beauty_intensity_bar:
                    // Only the initial press cancels a pending hideMenuRunnable. Moves and
                    // releases do nothing here.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        handler.removeCallbacks(hideMenuRunnable);
                    }
                    break;
            }
            return false;
        }
    };
    /**
     * Uses one index for both the label and the camera level, so picking index 4 shows "4" and
     * sets level 4.
     */
    private ArcSelectionBar.OnSelectionChangeListener intensityListener = new ArcSelectionBar.OnSelectionChangeListener() {
        @Override
        public void onSelectionChanged(int index) {
            setBeautyLevelText(index);
            camera.setBeautyLevel(index);
        }
    };

    /**
     * When it runs, it calls showBeautificationMenu, which hides the beauty overlay and shows the
     * beautification button again.
     */
    private Runnable hideMenuRunnable = new Runnable() {
        @Override
        public void run() {
            showBeautificationMenu();
        }
    };

    /**
     * Set by showSameSideSwitch and cleared by hideSameSideSwitch. The switch button shows only
     * when this is true and the beauty overlay is not visible.
     */
    private boolean sameSideSwitchEnabled;

    /**
     * initViews runs before initLayout so the subclass can use the getters. initLayout runs inside
     * this super constructor, so subclass field initializers have not run yet.
     */
    public BaseView(CameraActivity activity, CameraActivityController camera,
                    SurfaceCallback callback) {
        this.activity = activity;
        this.camera = camera;
        this.previewCallback = callback;

        initViews();

        initLayout();
    }

    private void initVideoViews() {
        videoContainer = (ViewGroup) activity
                .findViewById(R.id.main_camera_video);
        videoContainer.setOnTouchListener(touchListener);
        topMenu = (ViewGroup) activity
                .findViewById(R.id.camera_video_ui_top_menu);
        bottomMenu = (ViewGroup) activity
                .findViewById(R.id.camera_video_ui_bottom_menu);

        recordingIcon = (ImageView) activity
                .findViewById(R.id.video_state_recording);
        pauseIcon = (ImageView) activity.findViewById(R.id.video_state_pause);
        recordChronometer = (Chronometer) activity
                .findViewById(R.id.video_record_chronometer);

        topMainControl = (RelativeLayout) activity
                .findViewById(R.id.camera_video_ui_top_menu_main_control);
    }

    /**
     * Every button listener is this object, so all taps go through onClick. The level text gets no
     * listener.
     */
    private void initButtons() {
        homeButton = (ImageView) activity.findViewById(R.id.camera_home_btn);
        homeButton.setOnClickListener(getClickListener());

        frontBackButton = (ImageView) activity
                .findViewById(R.id.camera_front_back_btn);
        frontBackButton.setOnClickListener(getClickListener());

        flashButton = (ImageView) activity.findViewById(R.id.camera_flash_btn);
        flashButton.setOnClickListener(getClickListener());

        captureButton = (ImageView) activity
                .findViewById(R.id.camera_video_capture_btn);
        captureButton.setOnClickListener(getClickListener());
        viewerButton = (ImageView) activity
                .findViewById(R.id.camera_video_viewer_btn);
        viewerButton.setOnClickListener(getClickListener());

        pauseResumeButton = (ImageView) activity
                .findViewById(R.id.video_record_pause_resume_btn);
        pauseResumeButton.setOnClickListener(getClickListener());

        beautificationButton = (RelativeLayout) activity
                .findViewById(R.id.camera_video_ui_beautification_btn);
        beautificationButton.setOnClickListener(getClickListener());

        beautificationLevelText = (TextView) activity
                .findViewById(R.id.beautification_btn_level_text);

        sameSideSwitchButton = (ImageView) activity
                .findViewById(R.id.same_side_camera_switch_btn);
        sameSideSwitchButton.setOnClickListener(getClickListener());
    }

    /**
     * Passes the shared touchListener to the intensity bar, so a press on the bar cancels a
     * pending hideMenuRunnable. The layout-ready callback does nothing.
     */
    private void initBeautyOverlay() {
        View parent = activity.findViewById(R.id.camera_video_ui);
        beautyOverlay = new BeautyLevelControl(parent,
                new BeautyLevelControl.OnLayoutReadyListener() {
                    @Override
                    public void onLayoutReady() {
                    }
                });
        beautyOverlay.setIntensityTouchListener(touchListener);
        beautyOverlay.setSelectionChangeListener(intensityListener);
    }

    private void initHandler() {
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * The 300 ms duration replaces the platform fade-in length. The animation is played when the
     * same-side switch becomes visible.
     */
    private void initFadeAnimation() {
        fadeInAnimation = AnimationUtils.loadAnimation(activity,
                android.R.anim.fade_in);
        fadeInAnimation.setDuration(300l);
    }

    private View.OnClickListener getClickListener() {
        return this;
    }

    @Override
    public void rotateTo(int orientation) {
        // A container that does not implement Rotatable is left unrotated.
        if (videoContainer instanceof Rotatable) {
            ((Rotatable) videoContainer).rotateTo(orientation);
        }
    }

    @Override
    public void onClick(View v) {
        // While suspended, every click is dropped before the id is checked.
        if (!isActive()) {
            return;
        }
        switch (v.getId()) {
            case R.id.camera_home_btn:
                activity.onBackPressed();
                break;
            case R.id.camera_flash_btn:
                openFlashOptions();
                break;
            case R.id.camera_front_back_btn:
                camera.switchCameraFacing();
                break;
            case R.id.camera_video_capture_btn:
                onCaptureClicked();
                break;
            case R.id.camera_video_viewer_btn:
                camera.openViewer();
                break;
            case R.id.same_side_camera_switch_btn:
                camera.switchSameSideCamera();
                break;
            case R.id.camera_video_ui_beautification_btn:
                onBeautificationClicked();
                break;

        }
    }

    protected void openFlashOptions() {
        flashOptions.show();
        // The top control stays hidden while the flash menu is open, until showTopMainControl
        // restores it.
        setTopMainControlVisibility(View.GONE);
    }

    private void onCaptureClicked() {
        // Closes any open flash menu and restores the top control before the camera captures.
        showTopMainControl();
        camera.takeCapture();
    }

    private void onBeautificationClicked() {
        // Cancels a pending hide so it cannot undo the overlay that hideBeautification shows next.
        handler.removeCallbacks(hideMenuRunnable);
        hideBeautification();
    }

    private void showTopMainControl() {
        // Dismissing first keeps the flash menu and the top control from showing together.
        dismissFlashOptions();
        setTopMainControlVisibility(View.VISIBLE);
    }

    private void dismissFlashOptions() {
        if (flashOptions != null && flashOptions.isVisible()) {
            flashOptions.hide();
        }
    }

    private static int getFlashIconRes(FlashMode mode) {
        // FLASH_OFF and any other value get the off icon. A null mode throws NullPointerException
        // at the switch.
        switch (mode) {
            case FLASH_AUTO:
                return R.drawable.camera_flash_btn_auto;
            case FLASH_ON:
                return R.drawable.camera_flash_btn_on;
            case FLASH_TORCH:
                return R.drawable.torch_btn;
            case FLASH_OFF:
            default:
                return R.drawable.camera_flash_btn_off;
        }
    }

    /**
     * The argument picks the preview class, but each preview is built with the ratio stored by
     * setScreenRatio.
     */
    private RatioPreview createRatioPreview(ScreenRatio ratio) {
        // Example: after setScreenRatio(RATIO_18_9), switchRatio(RATIO_16_9) builds a
        // RatioPreview16x9 given RATIO_18_9.
        if (ratio == ScreenRatio.RATIO_16_9) {
            return new RatioPreview16x9(activity, this.ratio);
        } else if (ratio == ScreenRatio.RATIO_18_9) {
            return new RatioPreview18x9(activity, this.ratio);
        } else {
            return new RatioPreview(activity, this.ratio);
        }
    }

    private void setBeautyLevelText(int index) {
        String level = String.valueOf(index);
        beautificationLevelText.setText(level);
    }

    /**
     * Updates the icon, closes the menu and restores the top control, then passes the mode to the
     * camera.
     */
    private class FlashModeListener implements
            FadeToggleGroup.ItemSelectionCallback<FlashMode> {

        @Override
        public void onItemSelected(FlashMode mode) {
            setFlashMode(mode);
            showTopMainControl();
            camera.setFlashMode(mode);
        }
    }

    /**
     * Called from the BaseView constructor once all views are looked up.
     */
    public abstract void initLayout();

    private void setTopMainControlVisibility(int visibility) {
        // Only changes visibility when the value differs, which avoids redundant layout requests.
        if (topMainControl.getVisibility() != visibility) {
            topMainControl.setVisibility(visibility);
        }
    }

    /**
     * Only surfaceCreated is forwarded, and only when a callback was given. Size changes and
     * destruction are ignored here.
     */
    private void initPreviewCallback() {
        SurfaceView cameraPreview = (SurfaceView) activity
                .findViewById(R.id.camera_preview);
        cameraPreview.getHolder().addCallback(new SurfaceHolder.Callback() {

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format,
                                       int width, int height) {

            }

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                if (previewCallback != null) {
                    previewCallback.onSurfaceReady(holder);
                }
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {

            }
        });
    }

    public void setFlashMode(FlashMode mode) {
        // Re-enables and un-dims a button that resetFlashToOff disabled, so any later mode makes
        // it tappable again.
        if (!flashButton.isEnabled()) {
            flashButton.setEnabled(true);
            flashButton.setAlpha(1f);
        }
        currentFlashMode = mode;
        flashButton.setImageResource(getFlashIconRes(mode));
    }

    public void setScreenRatio(ScreenRatio ratio) {
        // Does not rebuild the current preview. It only affects the next preview
        // createRatioPreview builds.
        this.ratio = ratio;
    }

    public void showFlashOptions(List<FlashMode> modes) {
        // No supported modes: the flash is forced off and disabled, and any earlier menu object is
        // kept.
        if (modes.isEmpty()) {
            resetFlashToOff();
            return;
        }
        int orientation = camera.getOrientation();
        // Removes the previous menu's inflated options view from the shared container before the
        // new menu inflates into it. Without this, two copies with the same ids would exist.
        if(flashOptions != null) flashOptions.initFadeAnimation();

        // The menu's rotation is fixed to the camera orientation read here. A later orientation
        // change needs another call.
        flashOptions = new FlashOptionsMenu(activity,
                (ViewGroup) activity
                        .findViewById(R.id.camera_video_ui_top_menu_sub_control),
                modes, new FlashModeListener(), orientation);

    }

    /**
     * Setting false only clears the flag. Setting true cancels both pending runnables and hides
     * the beauty overlay.
     */
    public void setSuspended(boolean b) {
        suspended = b;
        if (suspended) {
            handler.removeCallbacks(resetBeautyRunnable);
            handler.removeCallbacks(hideMenuRunnable);
            showBeautificationMenu();
        }
    }

    /**
     * Order matters: resetFlashToOff comes last because it uses flashButton and topMainControl.
     * With flashOptions still null, its dismiss step does nothing.
     */
    public void initViews() {
        initPreviewCallback();
        initVideoViews();
        initButtons();
        initBeautyOverlay();
        initHandler();
        initFadeAnimation();
        resetFlashToOff();
    }

    /**
     * Shows the beautification button and animates the overlay out if it is up, cancelling any
     * pending hide. The flag only controls whether the same-side switch visibility is refreshed.
     */
    public void showBeautificationOverlay(boolean hasAnimation) {
        beautificationButton.setVisibility(View.VISIBLE);
        if (beautyOverlay.isVisible()) {
            handler.removeCallbacks(hideMenuRunnable);
            beautyOverlay.hideWithAnimation();
        }
        if (hasAnimation) {
            updateSameSideSwitchVisibility();
        }
    }

    /**
     * Updates the label and the overlay but does not call the camera, unlike intensityListener.
     */
    public void updateBeautyLevel(int level) {
        setBeautyLevelText(level);
        beautyOverlay.setBeautyLevel(level);
    }

    public void switchRatio(ScreenRatio ratio) {
        // Same ratio: no-op. Otherwise the old preview is released before the new one is created
        // and applied.
        if (currentRatio != ratio) {
            currentRatio = ratio;
            if (ratioView != null) {
                ratioView.release();
            }
            ratioView = createRatioPreview(ratio);
            ratioView.apply();
        }
    }

    protected ImageView getHomeButton() {
        return homeButton;
    }

    public void setFrontBackIcon(int res) {
        getFrontBackButton().setImageResource(res);
    }

    protected ImageView getRecordingIcon() {
        return recordingIcon;
    }

    protected Chronometer getRecordChronometer() {
        return recordChronometer;
    }

    /**
     * Adds to the current margin, so calls accumulate. Example: a bottom margin of 40 with delta
     * 24 becomes 64, and delta -24 restores 40. Nothing changes unless the params are
     * RelativeLayout.LayoutParams.
     */
    public void adjustBottomMargin(int deltaHeight) {
        if (bottomMenu != null
                && bottomMenu.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) bottomMenu
                    .getLayoutParams();
            lp.bottomMargin += deltaHeight;
            bottomMenu.setLayoutParams(lp);
        }
    }

    protected ImageView getPauseIcon() {
        return pauseIcon;
    }

    protected ImageView getFrontBackButton() {
        return frontBackButton;
    }

    protected ImageView getCaptureButton() {
        return captureButton;
    }


    protected ImageView getViewerButton() {
        return viewerButton;
    }

    protected ImageView getPauseResumeButton() {
        return pauseResumeButton;
    }

    protected RelativeLayout getBeautificationButton() {
        return beautificationButton;
    }


    protected ImageView getSameSideSwitch() {
        return sameSideSwitchButton;
    }

    protected boolean isActive() {
        return !isSuspended();
    }

    /**
     * Clears suspension, then shows the beauty overlay and hides the beautification button.
     */
    public void onActivityResume() {
        Log.i("SelfieMaster", "BaseView: onActivityResume");
        setSuspended(false);
        hideBeautification();
    }

    public boolean isSuspended() {
        return suspended;
    }

    /**
     * Does not set suspended. It only restores the top control and refreshes the intensity bar.
     */
    public void onActivityPause() {
        Log.i("SelfieMaster", "BaseView: onActivityPause");
        showTopMainControl();
        beautyOverlay.refreshIntensityBar();
    }

    /**
     * setFlashMode re-enables the button, so disabling and dimming to half alpha must come after
     * it.
     */
    public void resetFlashToOff() {
        showTopMainControl();
        setFlashMode(FlashMode.FLASH_OFF);
        flashButton.setEnabled(false);
        flashButton.setAlpha(0.5f);
    }

    protected FlashMode getFlashMode() {
        return currentFlashMode;
    }

    /**
     * Hides the overlay without animation, then hideBeautification shows it again and hides the
     * beautification button.
     */
    private Runnable resetBeautyRunnable = new Runnable() {
        @Override
        public void run() {
            beautyOverlay.hideImmediately();
            hideBeautification();
        }
    };

    /**
     * Hides the beautification button and shows the beauty overlay. The same-side switch is then
     * refreshed and stays hidden while the overlay is visible.
     */
    public void hideBeautification() {
        beautificationButton.setVisibility(View.GONE);
        beautyOverlay.show();
        updateSameSideSwitchVisibility();
    }

    public void showBeautificationMenu() {
        // Passes true so the same-side switch visibility is refreshed after the overlay hides.
        showBeautificationOverlay(true);
    }

    public void startIconAnimation() {
        // A drawable that is not Animatable, or is null, throws inside the try. The error is
        // printed and the icon does not animate.
        try {
            Animatable drawable = ((Animatable) getFrontBackButton()
                    .getDrawable());
            drawable.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void hideSameSideSwitch() {
        sameSideSwitchEnabled = false;
        updateSameSideSwitchVisibility();
    }

    protected void updateSameSideSwitchVisibility() {
        // Posts to the UI thread, so it may be called from any thread. The fade plays only on a
        // change from not visible to visible.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!beautyOverlay.isVisible() && sameSideSwitchEnabled) {
                    if (sameSideSwitchButton.getVisibility() != View.VISIBLE) {
                        sameSideSwitchButton.setVisibility(View.VISIBLE);
                        sameSideSwitchButton.startAnimation(fadeInAnimation);
                    }
                } else if (sameSideSwitchButton.getVisibility() == View.VISIBLE) {
                    sameSideSwitchButton.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Releases the preview but keeps ratioView and currentRatio, so switchRatio with the same
     * ratio will not rebuild it.
     */
    public void refreshRatioView() {
        if (ratioView != null) {
            ratioView.release();
        }
    }

    public void showSameSideSwitch(final int resId) {
        // Visibility and icon are posted as two separate UI-thread runs, in that order.
        this.sameSideSwitchEnabled = true;
        updateSameSideSwitchVisibility();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sameSideSwitchButton.setImageResource(resId);
            }
        });
    }

}
