package com.teltario.camera2.dit;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.teltario.camera2.app.CameraScreen;
import com.teltario.camera2.dit.request.FilterChainService;
import com.teltario.camera2.dit.request.SceneInfo;
import com.teltario.selfiemaster.R;
import com.teltario.start.CameraDeviceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import dit.PostProcessAlgorithm;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CameraDeviceStandIn.class, CameraDeviceStandIn.FramedImage.class})
public class SceneDetectionTest {

    /** On the back camera's auto mode, the preview frames of a dark scene are detected as low light. */
    @Test
    public void darkPreviewIsDetectedAsLowLight() throws Exception {
        CameraScreen screen = CameraScreen.open();
        screen.waitForPreview(null);
        Bitmap dark = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        dark.eraseColor(Color.rgb(12, 12, 12));
        CameraDeviceStandIn.picture = dark;
        Object front = CameraScreen.previewSession();
        screen.view(R.id.button_third).performClick();
        screen.waitForPreview(front);
        // Scene detection takes a frame a second at most, and none while the library sets itself up
        // for this camera; once it is ready, leaving and coming back streams the preview again.
        FilterChainService dit = FilterChainService.getInstance();
        screen.waitFor(() -> dit.getStatus() == FilterChainService.Status.IDLE);
        Thread.sleep(1500);
        screen.pauseAndResume();
        screen.waitFor(() -> dit.getLastScene() != null
                && dit.getLastScene().getPostProcessAlg() == PostProcessAlgorithm.DIT_LLHDR.ordinal());
        SceneInfo scene = dit.getLastScene();
        assertEquals(4, scene.getPostProcessFrameCount());
        screen.close();
    }
}
