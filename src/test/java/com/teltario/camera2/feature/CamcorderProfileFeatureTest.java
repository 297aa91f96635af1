/*
 * Registers three camcorder profiles for camera 0 in Robolectric's profile shadow, in the order
 * 720p, 1080p, 480p. It then builds the camera's capability from its characteristics and checks
 * that CamcorderProfileFeature offers the matching quality levels sorted from tallest to shortest.
 */
package com.teltario.camera2.feature;

import static org.junit.Assert.assertArrayEquals;

import android.content.Context;
import android.hardware.camera2.CameraManager;
import android.media.CamcorderProfile;

import com.teltario.camera2.TestCameras;
import com.teltario.camera2.capability.Camera2Capability;
import com.teltario.camera2.capability.CameraDefaults;
import com.teltario.camera2.feature.CamcorderProfileFeature.QualityLevel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamcorderProfile;

@RunWith(RobolectricTestRunner.class)
public class CamcorderProfileFeatureTest {

    private static void addProfile(int quality, int width, int height) {
        // addProfile files every profile under camera id 0; the createProfile values fix 10 Mbit/s
        // video at 30 fps and 96 kbit/s, 48 kHz, 2-channel audio, so the profiles differ only in
        // quality and frame size.
        ShadowCamcorderProfile.addProfile(0, quality, ShadowCamcorderProfile.createProfile(
                0, quality, 2, 2, 10000000, 30, width, height, 3, 96000, 48000, 2));
    }

    /** The video qualities of a camera are those it has profiles for, tallest first. */
    @Test
    public void offersProfilesOfTheCameraTallestFirst() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Camera "0" must be known to the CameraManager before getCameraCharacteristics("0") is
        // called below.
        TestCameras.add(context);
        addProfile(CamcorderProfile.QUALITY_720P, 1280, 720);
        addProfile(CamcorderProfile.QUALITY_1080P, 1920, 1080);
        // Added out of height order, so the assertion shows the feature sorts rather than keeping
        // insertion order.
        addProfile(CamcorderProfile.QUALITY_480P, 720, 480);
        CameraDefaults defaults = new CameraDefaults();
        Camera2Capability camera = new Camera2Capability("0",
                context.getSystemService(CameraManager.class).getCameraCharacteristics("0"), defaults);

        // The third constructor argument is null; that is enough for getValues in this test.
        CamcorderProfileFeature feature = new CamcorderProfileFeature(camera, defaults, null);

        assertArrayEquals(new Object[]{QualityLevel.QUALITY_1080P, QualityLevel.QUALITY_720P,
                QualityLevel.QUALITY_480P}, feature.getValues());
    }
}
