/*
 * Adds a beauty-level control on top of the base mode UI. initialize inflates the beauty layout
 * into the mode root, binds the beauty button and its level text, and builds a BeautyLevelControl
 * and a main-thread Handler before applying the starting level. The UI switches between two
 * states: resetViews shows the level control and hides the button and the overlay menu, while
 * showBeautyPanel shows the button, hides the control and can bring the overlay menu back. Arc
 * selections update both the level text and the controller's selfie beauty level.
 */
package com.teltario.camera2.modeui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltario.camera2.CameraController;
import com.teltario.camera2.capturemode.AbstractModeInfo;
import com.teltario.camera2.feature.SelfieBeautyFeature;
import com.teltario.camera2.widget.CameraLayoutHelper;
import com.teltario.camera2.widget.LensSwitchHelper;
import com.teltario.selfiemaster.R;
import com.teltario.selfiemaster.component.EntireRotatableRelativeLayout;
import com.teltario.selfiemaster.component.beautyUI.ArcSelectionBar;
import com.teltario.selfiemaster.ui.BeautyLevelControl;

public abstract class BeautyModeUI extends BaseModeUI {
    private EntireRotatableRelativeLayout beautyButton;
    private TextView beautyLevelText;
    private BeautyLevelControl beautyLevelControl;
    private Handler handler;

    private Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            beautyLevelControl.hideImmediately();
            resetViews();
        }
    };

    /**
     * Runs hideActionIndicator, that is showBeautyPanel(true). It is removed from the handler
     * whenever the user opens the level control or presses its intensity bar.
     */
    private Runnable hideIndicatorRunnable = new Runnable() {
        @Override
        public void run() {
            hideActionIndicator();
        }
    };

    /**
     * Each selection shows its index as the level text and sends the matching SelfieLevel to the
     * controller. For index 3 the label reads "3" and the level sent is fromOrdinal(3).
     */
    private ArcSelectionBar.OnSelectionChangeListener beautyLevelListener =
            new ArcSelectionBar.OnSelectionChangeListener() {
                @Override
                public void onSelectionChanged(int selectionIndex) {
                    setBeautyLevelText(selectionIndex);
                    SelfieBeautyFeature.SelfieLevel level = SelfieBeautyFeature.SelfieLevel.fromOrdinal(selectionIndex);
                    getController().setSelfieBeauty(level);
                }
            };
    private View.OnTouchListener intensityTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Only a touch-down on the intensity bar cancels the pending hide; returning false
            // lets the bar still handle the touch itself.
            if (v.getId() == R.id.beauty_intensity_bar && event.getAction() == MotionEvent.ACTION_DOWN) {
                handler.removeCallbacks(hideIndicatorRunnable);
            }
            return false;
        }
    };

    public BeautyModeUI(Context context,
                        View rootView,
                        CameraController controller,
                        CameraLayoutHelper previewInfo,
                        LensSwitchHelper uiController) {
        super(context, rootView, controller, previewInfo, uiController);
    }

    private View.OnClickListener beautyButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.camera_video_ui_beautification_btn) {
                onBeautyButtonClicked();
            }
        }
    };

    /**
     * Bound to the main looper so that posted runnables touch views on the UI thread. It is
     * created in initialize, so nothing that uses handler may run before that.
     */
    private void createHandler() {
        this.handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Cancels any pending hide first, then switches to the level-control state through resetViews.
     */
    private void onBeautyButtonClicked() {
        handler.removeCallbacks(hideIndicatorRunnable);
        resetViews();
    }

    protected RelativeLayout getBeautyButton() {
        return beautyButton;
    }

    private void bindBeautyViews(View rootView) {
        beautyButton = (EntireRotatableRelativeLayout) rootView.findViewById(R.id.camera_video_ui_beautification_btn);
        beautyButton.setOnClickListener(beautyButtonClickListener);
        beautyLevelText = (TextView) rootView.findViewById(R.id.beautification_btn_level_text);
    }

    private void initBeautyController(View rootView) {
        beautyLevelControl = new BeautyLevelControl(rootView, new BeautyLevelControl.OnLayoutReadyListener() {
            @Override
            public void onLayoutReady() {
            }
        });
        beautyLevelControl.setIntensityTouchListener(intensityTouchListener);
        beautyLevelControl.setSelectionChangeListener(beautyLevelListener);
    }

    private void setBeautyLevelText(int index) {
        String beautyLevelLabel = String.valueOf(index);
        beautyLevelText.setText(beautyLevelLabel);
    }

    /**
     * The opposite of showBeautyPanel: it hides the beauty button, shows the level control and
     * hides the lens overlay menu.
     */
    protected void resetViews() {
        beautyButton.setVisibility(View.GONE);
        beautyLevelControl.show();
        hideOverlayMenu();
    }

    public void hideActionIndicator() {
        showBeautyPanel(true);
    }

    @Override
    public void onStateChanged(int state) {
        super.onStateChanged(state);
        // Rotates the beauty button together with the bars that super updates.
        beautyButton.rotateTo(state);
    }

    @Override
    public void initialize(AbstractModeInfo captureSettings, int modeId) {
        super.initialize(captureSettings, modeId);

        // Inflates only after super.initialize, and into the mode root that release empties, so
        // each initialize and release pair adds and removes one copy of this layout.
        getInflater().inflate(R.layout.beauty_control_ui_layout, getModeUiRoot(), true);
        FrameLayout modeUiRoot = getModeUiRoot();
        bindBeautyViews(modeUiRoot);
        initBeautyController(modeUiRoot);
        createHandler();
        // The starting index is the ordinal of the settings' focus setting.
        applyBeautyLevel(getController().getSettings().getFocusSetting().ordinal());
        // The screen opens in the level-control state.
        resetViews();
    }

    /**
     * Shows the beauty button and, if the level control is open, cancels the pending hide and
     * animates the control away. The flag only decides whether the overlay menu is shown again;
     * false leaves the menu as it is.
     */
    public void showBeautyPanel(boolean delay) {
        beautyButton.setVisibility(View.VISIBLE);
        if (beautyLevelControl.isVisible()) {
            handler.removeCallbacks(hideIndicatorRunnable);
            beautyLevelControl.hideWithAnimation();
        }
        if (delay) {
            showOverlayMenu();
        }
    }

    /**
     * Keeps the label and the control on the same index; unlike a user selection, it does not
     * notify the controller.
     */
    public void applyBeautyLevel(int beautyLevelIndex) {
        setBeautyLevelText(beautyLevelIndex);
        beautyLevelControl.setBeautyLevel(beautyLevelIndex);
    }
}
