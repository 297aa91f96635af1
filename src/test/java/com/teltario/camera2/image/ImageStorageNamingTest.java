/*
 * Checks the file names ImageStorage hands out: JPEGs go into DCIM/Camera with .jpg, RAW files get
 * P_ plus date and time with .dng, format 2 gives V_ names with .mp4, and two quick JPEG names
 * differ. A burst shot is named after its folder plus a zero-padded index.
 */
package com.teltario.camera2.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.ImageFormat;

import com.teltario.camera2.image.storage.ImageStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ImageStorageNamingTest {

    @Test
    public void namesByFormatAndSequence() {
        ImageStorage storage = ImageStorage.getInstance();
        // The directory is refreshed first, and the files created after it are expected under
        // DCIM/Camera.
        storage.updateDirectory();
        File jpeg = storage.createOutputFile(ImageFormat.JPEG);
        File raw = storage.createOutputFile(ImageFormat.RAW_SENSOR);
        // Format 2 is used directly; the expected V_ prefix and .mp4 suffix show it is treated as
        // video.
        File video = storage.createOutputFile(2);
        assertTrue(jpeg.getPath().endsWith(".jpg") && jpeg.getParentFile().getPath().endsWith("DCIM/Camera"));
        assertTrue(raw.getName().matches("P_\\d{8}_\\d{6}(_\\d+)?\\.dng"));
        assertTrue(video.getName().matches("V_\\d{8}_\\d{6}(_\\d+)?\\.mp4"));
        // Names within one second never repeat.
        assertTrue(!jpeg.getName().equals(storage.createOutputFile(ImageFormat.JPEG).getName()));

        String burst = storage.createBurstFolder();
        File shot = storage.createOutputFileNamed(ImageFormat.YUV_420_888, burst, 7);
        // Worked example: folder P_<stamp> and index 7 give P_<stamp>/P_<stamp>_007.jpg, with a
        // .jpg suffix even though the format passed is YUV_420_888.
        assertEquals(burst + "/P_" + burst.replace("P_", "") + "_007.jpg",
                shot.getParentFile().getName() + "/" + shot.getName());
    }
}
