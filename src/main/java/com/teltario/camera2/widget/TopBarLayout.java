/*
 * Top camera bar holding a home button and a flash button, with a flash submenu that replaces the
 * main button row when flash is tapped. onFinishInflate finds the views and must run before
 * setMode, setEnabled or setupClickListeners, since those use the buttons directly. Choosing a
 * flash mode in the submenu, or touching the preview, brings the main row back. The TopBarListener
 * hears about home clicks, flash choices and submenu visibility, and FlashIconMap maps each flash
 * mode to its drawable.
 */
package com.teltario.camera2.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.teltario.camera2.capturemode.AbstractModeInfo;
import com.teltario.camera2.feature.FeatureSetting;
import com.teltario.camera2.feature.FlashFeature;
import com.teltario.camera2.feature.FlashFeature.FlashMode;
import com.teltario.camera2.settings.SettingsProvider;
import com.teltario.selfiemaster.R;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class TopBarLayout extends BaseBarLayout implements PreviewOverlay.TouchListener {

    public static class FlashIconMap {
        /**
         * Built once and unmodifiable; a mode missing from the map, or null, makes getFlashIcon
         * throw NullPointerException on intValue.
         */
        private static Map<FlashMode, Integer> iconMap = buildIconMap();

        public static int getFlashIcon(FlashMode mode) {
            return iconMap.get(mode).intValue();
        }

        /**
         * Reads the current flash mode through getCaptureSetting and maps it the same way.
         */
        public static int getFlashIcon(SettingsProvider settingProvider) {
            FlashMode mode = settingProvider.getCaptureSetting();
            return iconMap.get(mode).intValue();
        }

        private static Map<FlashMode, Integer> buildIconMap() {
            Map<FlashMode, Integer> map = new HashMap<>();
            map.put(FlashMode.FLASH_TORCH, R.drawable.torch_btn);
            map.put(FlashMode.FLASH_OFF, R.drawable.camera_flash_btn_off);
            map.put(FlashMode.FLASH_ON, R.drawable.camera_flash_btn_on);
            map.put(FlashMode.FLASH_AUTO, R.drawable.camera_flash_btn_auto);
            return Collections.unmodifiableMap(map);
        }
    }

    public interface TopBarListener {
        void onFlashModeSelected(FlashMode mode);

        void onHomeClicked();
        void onMenuVisibilityChanged(int visibility);
    }

    /**
     * Last mode given to setMode, passed to the flash submenu when it is first created; -1 before
     * any setMode call.
     */
    private int flashMode = -1;

    private TopBarListener buttonListener;

    private FlashMenuLayout flashSubMenu = null;

    private View mainMenuView;

    /**
     * The submenu currently in use, or null before the first one opens; mainMenuShowing is false
     * while it is visible.
     */
    private BaseBarLayout activeMenu;
    private boolean mainMenuShowing;

    private OptionButton homeButton;
    private OptionButton flashButton;

    public TopBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Restores the main row first, then reports the choice and changes the flash button icon to
     * the chosen mode.
     */
    private FlashMenuLayout.OnFlashClickListener flashMenuListener = new FlashMenuLayout.OnFlashClickListener() {
        @Override
        public void onFlashModeSelected(FlashMode mode) {
            // hide the flash menu, show main menu
            showMainMenu();

            if (buttonListener != null) {
                buttonListener.onFlashModeSelected(mode);
            }

            flashButton.setImageResource(FlashIconMap.getFlashIcon(mode));
        }
    };

    /**
     * Forwards the mode to both buttons, and to the submenu only if it already exists; a submenu
     * created later picks up flashMode then.
     */
    @Override
    public void setMode(int mode, boolean animated) {
        flashMode = mode;

        homeButton.setMode(mode, animated);
        flashButton.setMode(mode, animated);

        if (flashSubMenu != null) {
            flashSubMenu.setMode(mode, animated);
        }
    }

    /**
     * Type 5 is the only submenu handled here; the flash submenu is looked up and wired once, on
     * its first open, and reused after that.
     */
    private void showSubMenu(int subMenuType) {
        // hide main menu
        mainMenuView.setVisibility(View.INVISIBLE);

        // show the requested sub menu
        if (subMenuType == 5) {
            if (flashSubMenu == null) {
                flashSubMenu = (FlashMenuLayout) findViewById(R.id.top_bar_flash_sub_menu);
                flashSubMenu.bindClickListeners();
                flashSubMenu.setOnFlashClickListener(flashMenuListener);
                flashSubMenu.setMode(flashMode, false);
            }

            activeMenu = flashSubMenu;
        }

        // Binding before showing refreshes the submenu from the current mode info and settings;
        // the main row ends up GONE, so it gives up its space.
        activeMenu.bind(getModeInfo(), getSettingGetter());
        mainMenuView.setVisibility(View.GONE);
        activeMenu.setVisibility(View.VISIBLE);
        mainMenuShowing = false;

        if (buttonListener != null) {
            buttonListener.onMenuVisibilityChanged(View.VISIBLE);
        }
    }

    private void showMainMenu() {
        mainMenuView.setVisibility(View.VISIBLE);

        if (activeMenu != null) {
            activeMenu.setVisibility(View.GONE);
        }

        mainMenuShowing = true;

        if (buttonListener != null) {
            // Reports INVISIBLE, not GONE, to the listener when the submenu closes.
            buttonListener.onMenuVisibilityChanged(View.INVISIBLE);
        }
    }

    @Override
    protected void hideButtons() {
        homeButton.setVisibility(View.GONE);
        flashButton.setVisibility(View.GONE);
    }

    /**
     * The flash button shows only when the mode's flash feature offers at least one value, with
     * its icon taken from the current setting. Otherwise it is INVISIBLE, keeping its space,
     * rather than GONE.
     */
    @Override
    protected void updateViews(AbstractModeInfo modeInfo, SettingsProvider settingGetter) {
        homeButton.setVisibility(View.VISIBLE);

        FlashFeature flashFeature = null;

        if (modeInfo != null) {
            flashFeature = (FlashFeature) modeInfo.getFeature(FeatureSetting.FeatureType.FLASH_FEATURE);
        }

        if (flashFeature != null && flashFeature.getSupportedValues().length > 0) {
            flashButton.setVisibility(View.VISIBLE);
            flashButton.setImageResource(FlashIconMap.getFlashIcon(settingGetter));
        } else {
            flashButton.setVisibility(View.INVISIBLE);
        }

        homeButton.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the flash button only when the given mode offers flash values; null (while recording)
     * offers none.
     */
    public void updateOptions(AbstractModeInfo modeInfo) {
        FlashFeature flashFeature = null;
        if (modeInfo != null) {
            flashFeature = (FlashFeature) modeInfo.getFeature(FeatureSetting.FeatureType.FLASH_FEATURE);
        }
        flashButton.setVisibility(flashFeature != null && flashFeature.getSupportedValues().length > 0
                ? View.VISIBLE : View.INVISIBLE);
    }

    public OptionButton getFlashButton() {
        return flashButton;
    }

    public OptionButton getHomeButton() {
        return homeButton;
    }

    /**
     * Starts disabled, and setEnabled(false) also forces the main row to show.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mainMenuShowing = true;

        homeButton = (OptionButton) findViewById(R.id.camera_home_btn);
        flashButton = (OptionButton) findViewById(R.id.button_flash);
        mainMenuView = findViewById(R.id.top_bar_main_menu);

        setEnabled(false);
    }

    /**
     * Returning true claims every touch that reaches the bar itself, so none is handed back to the
     * parent.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

    /**
     * Any enable change also closes an open submenu before the buttons follow the new state.
     */
    @Override
    public void setEnabled(boolean isEnabled) {
        super.setEnabled(isEnabled);
        showMainMenu();

        homeButton.setEnabled(isEnabled);
        flashButton.setEnabled(isEnabled);

    }

    /**
     * Touches on the preview close an open submenu; if the main row is already showing, nothing
     * happens.
     */
    @Override
    public void onTouch(MotionEvent event) {
        if (!mainMenuShowing) {
            showMainMenu();
        }
    }

    /**
     * Must run after onFinishInflate. A single listener serves both buttons and tells them apart
     * by identity.
     */
    public void setupClickListeners() {
        OnClickListener mainButtonClickListener =  new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v == homeButton) {
                    if (buttonListener != null) {
                        buttonListener.onHomeClicked();
                    }
                } else if (v == flashButton) {
                    showSubMenu(5);
                }
            }
        };

        homeButton.setOnClickListener(mainButtonClickListener);
        flashButton.setOnClickListener(mainButtonClickListener);
    }

    public void setOnButtonClickListener(TopBarListener listener) {
        buttonListener = listener;
    }
}
