/*
 * Sub-menu of four flash option buttons: torch, off, on and auto. updateViews reads the current
 * flash mode from the settings provider and the supported modes from the flash feature of the mode
 * info, then shows and selects the matching buttons. hideButtons resets all four to unselected and
 * GONE. A shared click listener turns a button press into a FlashMode passed to
 * OnFlashClickListener, and every method that touches the buttons needs onFinishInflate to have
 * run.
 */
package com.teltario.camera2.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.teltario.camera2.capturemode.AbstractModeInfo;
import com.teltario.camera2.feature.FeatureSetting.FeatureType;
import com.teltario.camera2.feature.FlashFeature;
import com.teltario.camera2.feature.FlashFeature.FlashMode;
import com.teltario.camera2.settings.SettingsProvider;
import com.teltario.camera2.util2.AppLog;
import com.teltario.selfiemaster.R;

public class FlashMenuLayout extends BaseBarLayout {
    private static String logTag = "FlashMenuLayout";

    public interface OnFlashClickListener {
        /**
         * Receives the flash mode of the tapped button; the menu does not change its own selection
         * on click.
         */
        void onFlashModeSelected(FlashMode flashMode);
    }

    private OptionButton torchButton;
    private OptionButton flashOffButton;
    private OptionButton flashOnButton;
    private OptionButton flashAutoButton;

    private OnFlashClickListener flashClickListener = null;

    public FlashMenuLayout(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    @Override
    protected void hideButtons() {
        // Selection is cleared together with visibility, so a later updateViews starts with no
        // button selected.
        torchButton.setSelected(false);
        flashOffButton.setSelected(false);
        flashOnButton.setSelected(false);
        flashAutoButton.setSelected(false);

        torchButton.setVisibility(View.GONE);
        flashOffButton.setVisibility(View.GONE);
        flashOnButton.setVisibility(View.GONE);
        flashAutoButton.setVisibility(View.GONE);
    }

    @Override
    public void setMode(final int mode, boolean animation) {
        torchButton.setMode(mode, animation);
        flashOffButton.setMode(mode, animation);
        flashOnButton.setMode(mode, animation);
        flashAutoButton.setMode(mode, animation);
    }
    
    public void bindClickListeners() {
        // Buttons are matched by reference; the listener field is read on each click, so it may be
        // set after binding, and clicks while it is null are dropped.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (flashClickListener != null) {
                    if (arg0 == torchButton) {
                        flashClickListener.onFlashModeSelected(FlashMode.FLASH_TORCH);
                    } else if (arg0 == flashOffButton) {
                        flashClickListener.onFlashModeSelected(FlashMode.FLASH_OFF);
                    } else if (arg0 == flashOnButton) {
                        flashClickListener.onFlashModeSelected(FlashMode.FLASH_ON);
                    } else if (arg0 == flashAutoButton) {
                        flashClickListener.onFlashModeSelected(FlashMode.FLASH_AUTO);
                    }
                }
            }
        };

        torchButton.setOnClickListener(clickListener);
        flashOffButton.setOnClickListener(clickListener);
        flashOnButton.setOnClickListener(clickListener);
        flashAutoButton.setOnClickListener(clickListener);
    }

    @Override
    protected void updateViews(AbstractModeInfo capturingModeInfo, SettingsProvider settingsProvider) {
        final FlashMode currentMode = settingsProvider.getCaptureSetting();
        // A null mode info is handled like a mode without a flash feature. The cast expects
        // getFeature to return a FlashFeature for FLASH_FEATURE.
        FlashFeature flashFeature = capturingModeInfo != null ?
                (FlashFeature) capturingModeInfo.getFeature(FeatureType.FLASH_FEATURE) : null;

        if (flashFeature != null) {
            // This loop only makes buttons visible and selected and never hides or deselects them,
            // so state from an earlier call stays unless hideButtons ran first. For example, with
            // supported values OFF and AUTO and a current mode of AUTO, those two buttons become
            // visible and only AUTO is selected.
            for (FlashMode flashMode : flashFeature.getSupportedValues()) {
                switch (flashMode) {
                    case FLASH_TORCH:
                        torchButton.setVisibility(View.VISIBLE);
                        if (flashMode == currentMode) {
                            torchButton.setSelected(true);
                        }
                        break;
                    case FLASH_OFF:
                        flashOffButton.setVisibility(View.VISIBLE);
                        if (flashMode == currentMode) {
                            flashOffButton.setSelected(true);
                        }
                        break;
                    case FLASH_ON:
                        flashOnButton.setVisibility(View.VISIBLE);
                        if (flashMode == currentMode) {
                            flashOnButton.setSelected(true);
                        }
                        break;
                    case FLASH_AUTO:
                        flashAutoButton.setVisibility(View.VISIBLE);
                        if (flashMode == currentMode) {
                            flashAutoButton.setSelected(true);
                        }
                        break;
                }
            }
        } else {
            // The buttons are left as they were in this case; only the error is logged.
            AppLog.logError(logTag, "SHOULD NOT set flash sub menu if current mode NOT include flash feature");
        }
    }
    
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        
        torchButton = (OptionButton) findViewById(R.id.button_flash_torch);
        flashOffButton = (OptionButton) findViewById(R.id.button_flash_off);
        flashOnButton = (OptionButton) findViewById(R.id.button_flash_on);
        flashAutoButton = (OptionButton) findViewById(R.id.button_flash_auto);
    }

    public void setOnFlashClickListener(OnFlashClickListener l) {
        flashClickListener = l;
    }
}
