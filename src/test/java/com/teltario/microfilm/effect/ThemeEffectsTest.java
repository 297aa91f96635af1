/*
 * Samples effect timelines at fixed times: one effect from a built-in theme's elements and one
 * from a slideshow parsed out of a JSON file. Each effect gets a screen size through setTarget
 * before its segments are looked up, because the sampled X depends on that size. Each segment is
 * then read at the time the test passes to it.
 */
package com.teltario.microfilm.effect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import com.teltario.microfilm.app.ScreenInfo;
import com.teltario.microfilm.content.SlideConfigLoader;
import com.teltario.microfilm.theme.RomanceTheme;
import com.teltario.microfilm.theme.SlideshowBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ThemeEffectsTest {

    @Test
    public void themeElementsMoveOverTime() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ArrayList<Effect> elements = new RomanceTheme(activity).getElements();
        // the fourth element is the first caption block built from the theme's film params
        Effect caption = elements.get(elements.size() - 2);
        ScreenInfo screen = new ScreenInfo();
        screen.setSize(1600, 900);
        // A 1600 by 900 screen has an aspect of 16/9, which scales the X value checked below.
        caption.setTarget(screen);

        // The total is 5100 ms. The segment found at 800 ms has alpha 0.5 at that time.
        assertEquals(5100, caption.getTotalDuration());
        TransitionControl fadeIn = caption.findSegment(800);
        assertNotNull(fadeIn);
        assertEquals(0.5f, fadeIn.getAlpha(800), 1e-4f);
        // 0.74 times 1600/900 is about 1.3156.
        assertEquals(0.74f * 16 / 9, fadeIn.getX(800), 1e-4f);
        assertEquals(0.91f, fadeIn.getY(800), 1e-4f);
        assertEquals(1.4f, fadeIn.getScale(800), 1e-4f);
        TransitionControl hold = caption.findSegment(3000);
        // The hold segment is sampled at 1400, that is 3000 minus 1600, and reads full alpha
        // there.
        assertEquals(1f, hold.getAlpha(3000 - 1600), 1e-4f);
    }

    @Test
    public void downloadedStickerMovesFromItsStartToItsEndPosition() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File file = new File(activity.getCacheDir(), "slide.json");
        // One sticker whose X runs from -0.5 to 0.5 over 1000 ms while Y, angle and scale stay
        // fixed and alpha falls from 1 to 0. One script entry with a 1000 ms Sleep follows.
        String json = "{\"SlideID\": 42, \"SloganSticker\": {\"Count\": 1, \"Sticker1\": {\"Duration\": [1000],"
                + " \"StartPosX\": [-0.5], \"EndPosX\": [0.5], \"StartPosY\": [0.2], \"EndPosY\": [0.2],"
                + " \"StartAngle\": [0], \"EndAngle\": [0], \"StartScale\": [2], \"EndScale\": [2],"
                + " \"StartAlpha\": [1], \"EndAlpha\": [0], \"SType\": [0], \"RType\": [0], \"Util\": [0]}},"
                + " \"SloganScript\": {\"Count\": 1, \"Effect1\": {\"EffectType\": 6, \"Sleep\": 1000}}}";
        Files.write(file.toPath(), json.getBytes("UTF-8"));
        SlideshowBuilder slideshow = new SlideConfigLoader(activity).loadFromFile(file.getParent(), file.getName());

        Effect sticker = slideshow.getElements().get(0);
        ScreenInfo screen = new ScreenInfo();
        screen.setSize(1000, 1000);
        sticker.setTarget(screen);
        // 500 ms is halfway through the sticker's motion, so X is midway between -0.5 and 0.5,
        // giving 0, and alpha is midway between 1 and 0, giving 0.5. Scale stays 2. Y reads -0.2
        // from a stored 0.2, so on this square screen the sign of Y flips between file and scene.
        TransitionControl control = sticker.findSegment(500);
        assertEquals(0f, control.getX(500), 1e-4f);
        assertEquals(-0.2f, control.getY(500), 1e-4f);
        assertEquals(2f, control.getScale(500), 1e-4f);
        assertEquals(0.5f, control.getAlpha(500), 1e-4f);
    }
}
