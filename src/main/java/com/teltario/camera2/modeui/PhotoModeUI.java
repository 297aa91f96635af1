/*
 * Photo mode. After the shared setup it sets the bottom-bar icons and keeps the three visible
 * buttons disabled until onPreviewReady enables them. Its menu callbacks open the gallery, take a
 * picture or switch cameras, and any preview touch closes the beauty level control.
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
import com.teltario.selfiemaster.R;

public class PhotoModeUI extends CaptureModeUI {

    public PhotoModeUI(Context context,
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
		
		// The buttons start disabled so nothing can be pressed before the preview is ready; the
		// fourth button stays invisible in this mode.
		getFirstButton().setVisibility(View.VISIBLE);
		getFirstButton().setEnabled(false);
		
		getSecondButton().setImageResource(R.drawable.asus_selfiemaster_ic_camera_b);
		getSecondButton().setVisibility(View.VISIBLE);
		getSecondButton().setEnabled(false);
		
		getThirdButton().setImageResource(R.drawable.asus_camera_ic_switch_front_back_animation);
		getThirdButton().setVisibility(View.VISIBLE);
		getThirdButton().setEnabled(false);
		
		getFourthButton().setVisibility(View.INVISIBLE);
	}

    @Override
    protected PreviewOverlay.TouchListener getOverlayListener() {
        return new PreviewOverlay.TouchListener() {
            @Override
            public void onTouch(MotionEvent event) {
                // A touch closes the level control and shows the overlay menu again.
                hideActionIndicator();
            }
        };
    }

    @Override
    protected MenuStateListener getMenuListener() {
        // Hidden takes a picture, reset switches between the front and back camera and animates
        // the third button, shown opens the gallery, and dismissed does nothing.
        return new MenuStateListener() {
            @Override
            public void onMenuShown() {
                startCapture();
            }

            @Override
            public void onMenuHidden() {
                takePicture();
            }

            @Override
            public void onMenuReset() {
                onCaptureDone();
                startButtonAnimation(getThirdButton());
            }

            @Override
            public void onMenuDismissed() {

            }
        };
    }

    @Override
    public void onPreviewReady() {
        getFirstButton().setEnabled(true);
        getSecondButton().setEnabled(true);
        getThirdButton().setEnabled(true);
    }
}
