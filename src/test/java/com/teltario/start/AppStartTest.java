/*
 * Runs AppStart in-process: it prepares the host with permissions granted and no model, launches a
 * named activity and checks the screenshot PNG it writes. Native graphics mode makes drawing
 * produce real pixels and real PNG output, so the decoded size can be compared with the window's
 * decor view.
 */
package com.teltario.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;

import com.teltario.camera2.ui.EmptyCameraActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.Properties;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Test
    public void startOpensNamedActivityAndWritesItsScreen() throws Exception {
        Properties p = new Properties();
        p.setProperty("start.out", "target/start-test");
        AppStart start = new AppStart(p);
        // A null model keeps Robolectric's default device; true grants every permission the app
        // requests.
        AppStart.prepareHost(null, true);
        start.launch(AppStart.intentFrom("com.teltario.camera2.ui.EmptyCameraActivity", null, null, null));
        assertTrue(start.current() instanceof EmptyCameraActivity);
        File png = start.screenshot();
        BitmapFactory.Options o = new BitmapFactory.Options();
        // inJustDecodeBounds reads only the PNG header, filling outWidth and outHeight without
        // decoding pixels.
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(png.getPath(), o);
        assertTrue(o.outWidth > 0);
        // screenshot raises a zero width or height to 1, so matching the height also shows the
        // decor view was laid out.
        assertEquals(start.current().getWindow().getDecorView().getHeight(), o.outHeight);
    }
}
