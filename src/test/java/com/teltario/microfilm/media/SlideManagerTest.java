/*
 * Loads the theme catalogue and checks its size and order. It also checks one asset theme read
 * from the themes folder: its title, its scene count, and the offset and X motion of its first
 * photo element.
 */
package com.teltario.microfilm.media;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.teltario.microfilm.app.ScreenInfo;
import com.teltario.microfilm.effect.Effect;
import com.teltario.microfilm.theme.SlideshowBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SlideManagerTest {

    @Test
    public void loadsBuiltInThemesAndAssetSlideshows() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SlideManager catalogue = new SlideManager(activity);
        catalogue.onLoad();

        // the five preloaded rows of Content.db in priority order, then one slideshow per asset theme
        assertEquals(10, catalogue.getCount());
        // The numbers read through getDuration are the same ones getItemById accepts, as the
        // lookup of index 7 shows.
        assertEquals(615110005L, catalogue.getItemAt(0).getDuration());
        assertEquals(615110001L, catalogue.getItemAt(1).getDuration());
        assertEquals(615110003L, catalogue.getItemAt(4).getDuration());
        SlideshowBase groovy = catalogue.getItemAt(7);
        assertEquals(615110015L, groovy.getDuration());
        assertEquals(groovy, catalogue.getItemById(615110015L));

        // read from themes/groovy/info.txt and lang.txt
        assertEquals("Groovy", groovy.getLocalizedTitle(true));
        assertEquals(3, groovy.getSceneCount());
        // First element of scene 0, targeted at a square 1000 by 1000 screen before it is sampled.
        Effect photo = groovy.getSceneElements(0).get(0);
        ScreenInfo screen = new ScreenInfo();
        screen.setSize(1000, 1000);
        photo.setTarget(screen);
        assertEquals(2500, photo.getOffset());
        // Within the first segment, X falls from 2 at time 0 to 1 at time 250.
        assertEquals(2f, photo.findSegment(0).getX(0), 1e-4f);
        assertEquals(1f, photo.findSegment(0).getX(250), 1e-4f);
    }
}
