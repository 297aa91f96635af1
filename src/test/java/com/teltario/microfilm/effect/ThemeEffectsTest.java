package com.teltario.microfilm.effect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import com.teltario.microfilm.app.ScreenInfo;
import com.teltario.microfilm.theme.RomanceTheme;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
        caption.setTarget(screen);

        assertEquals(5100, caption.getTotalDuration());
        TransitionControl fadeIn = caption.findSegment(800);
        assertNotNull(fadeIn);
        assertEquals(0.5f, fadeIn.getAlpha(800), 1e-4f);
        assertEquals(0.74f * 16 / 9, fadeIn.getX(800), 1e-4f);
        assertEquals(0.91f, fadeIn.getY(800), 1e-4f);
        assertEquals(1.4f, fadeIn.getScale(800), 1e-4f);
        TransitionControl hold = caption.findSegment(3000);
        assertEquals(1f, hold.getAlpha(3000 - 1600), 1e-4f);
    }
}
