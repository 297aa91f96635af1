package com.teltario.camera2.widget;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

import com.teltario.camera2.TestCameras;
import com.teltario.camera2.capturemode.CameraModes.CaptureMode;
import com.teltario.camera2.capturemode.AbstractModeInfo;
import com.teltario.camera2.capturemode.list.ModeList;
import com.teltario.camera2.capturemode.list.ModeListRegistry;
import com.teltario.camera2.feature.FlashFeature.FlashMode;
import com.teltario.camera2.settings.SettingManager;
import com.teltario.camera2.settings.SettingManagerFactory;
import com.teltario.selfiemaster.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TopBarLayoutTest {

    /** Flash menu of the camera screen: the flash button opens it, a choice goes to the listener. */
    @Test
    public void flashMenuReportsChosenMode() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TestCameras.add(activity);
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        activity.getLayoutInflater().inflate(R.layout.camera_ui_main, root, true);

        ModeList modeList = ModeListRegistry.getCameraModeList(activity);
        AbstractModeInfo modeInfo = modeList.getMode("0", CaptureMode.AUTO_CAPTURE_MODE).getModeInfo();
        SettingManager settings = SettingManagerFactory.getSettingManager(activity, modeList);
        settings.setModeConfig(modeInfo);

        TopBarLayout topBar = root.findViewById(R.id.top_bar_layout);
        final List<FlashMode> chosen = new ArrayList<>();
        topBar.setupClickListeners();
        topBar.setOnButtonClickListener(new TopBarLayout.TopBarListener() {
            @Override
            public void onFlashModeSelected(FlashMode mode) {
                chosen.add(mode);
            }

            @Override
            public void onHomeClicked() {
            }

            @Override
            public void onMenuVisibilityChanged(int visibility) {
            }
        });
        topBar.bind(modeInfo, settings);
        topBar.setEnabled(true);

        topBar.getFlashButton().performClick();
        View subMenu = root.findViewById(R.id.top_bar_flash_sub_menu);
        assertEquals(View.VISIBLE, subMenu.getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.top_bar_main_menu).getVisibility());

        root.findViewById(R.id.button_flash_on).performClick();
        assertEquals(1, chosen.size());
        assertEquals(FlashMode.FLASH_ON, chosen.get(0));
        assertEquals(View.VISIBLE, root.findViewById(R.id.top_bar_main_menu).getVisibility());
        assertEquals(View.GONE, subMenu.getVisibility());
    }
}
