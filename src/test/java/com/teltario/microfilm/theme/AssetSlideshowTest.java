package com.teltario.microfilm.theme;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.teltario.microfilm.app.ScreenInfo;
import com.teltario.microfilm.effect.Effect;
import com.teltario.microfilm.effect.TransitionControl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AssetSlideshowTest {

    @Test
    public void builtInThemeIsReadFromItsAssets() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AssetSlideshow groovy = new AssetSlideshow(activity, SlideshowTheme.GROOVY);

        assertEquals(15, groovy.getThemeId());
        assertEquals(615110015L, groovy.getDuration());
        assertEquals("Groovy", groovy.getLocalizedTitle(true));
        assertEquals(3, groovy.getSceneCount());

        // each scene's photo slides in from the right edge over its first 500 ms
        Effect photo = groovy.getSceneElements(0).get(0);
        ScreenInfo screen = new ScreenInfo();
        screen.setSize(1000, 1000);
        photo.setTarget(screen);
        assertEquals(2500, photo.getOffset());
        TransitionControl slideIn = photo.findSegment(0);
        assertEquals(2f, slideIn.getX(0), 1e-4f);
        assertEquals(1f, slideIn.getX(250), 1e-4f);
        assertEquals(0f, photo.findSegment(1000).getX(500), 1e-4f);
    }
}
