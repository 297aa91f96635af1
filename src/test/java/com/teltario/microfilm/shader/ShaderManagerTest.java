/*
 * Runs one draw through ShaderManager for each constant of its private ShaderType enum, then
 * checks the cached shaders by reflection. The cache must hold one entry per constant, each of the
 * class that constant names. Setup builds a ScreenInfo with a texture manager and two slots and
 * takes the first element of a RomanceTheme as the effect. It then lays out an ElementLayout
 * around that effect, with a PlaybackTimer spanning the effect's total duration, so draw has a
 * complete element. No log line may carry the SingleShader tag.
 */
package com.teltario.microfilm.shader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.util.SparseArray;

import com.teltario.microfilm.app.ScreenInfo;
import com.teltario.microfilm.effect.Effect;
import com.teltario.microfilm.layout.ElementLayout;
import com.teltario.microfilm.media.TextureManager;
import com.teltario.microfilm.project.PlaybackTimer;
import com.teltario.microfilm.theme.RomanceTheme;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ShaderManagerTest {

    @Test
    public void createsEveryShaderItNames() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ScreenInfo screen = new ScreenInfo();
        screen.setSize(960, 540);
        screen.textureManager = new TextureManager();
        screen.overlaySlot = screen.textureManager.getSlot(6);
        screen.bitmapSlot = screen.textureManager.getSlot(7);

        Effect effect = new RomanceTheme(activity).getElements().get(0);
        ElementLayout element = new ElementLayout();
        element.sourceWidth = 400;
        element.sourceHeight = 300;
        element.projection = effect;
        effect.setTarget(screen);
        element.transform = new PlaybackTimer(activity, screen);
        element.transform.setDuration(effect.getTotalDuration());
        element.updateLayout(screen);

        ShaderManager manager = new ShaderManager(null, screen);
        // A single identity matrix is passed for all three matrix arguments, so no transform takes
        // part in the draws.
        float[] identity = new float[16];
        android.opengl.Matrix.setIdentityM(identity, 0);
        // ShaderType is reached by its binary name and by reflection. Renaming the nested enum, or
        // its getId or getShaderClass methods, breaks this test.
        Class<?> typeClass = Class.forName("com.teltario.microfilm.shader.ShaderManager$ShaderType");
        Object[] types = typeClass.getEnumConstants();
        for (Object type : types) {
            int id = (Integer) typeClass.getDeclaredMethod("getId").invoke(type);
            // Every constant is drawn with the same slot, element, matrices and final argument, so
            // only the shader id differs between calls.
            manager.draw(id, screen.textureManager.getSlot(0), element, identity, identity, identity, 2001);
        }

        // shaderCache is a private SparseArray keyed by shader id. The size check, together with
        // the per-id class check below, shows that each draw cached the shader its type names.
        Field cacheField = ShaderManager.class.getDeclaredField("shaderCache");
        cacheField.setAccessible(true);
        SparseArray<?> cache = (SparseArray<?>) cacheField.get(manager);
        assertEquals(types.length, cache.size());
        for (Object type : types) {
            int id = (Integer) typeClass.getDeclaredMethod("getId").invoke(type);
            Class<?> shaderClass = (Class<?>) typeClass.getDeclaredMethod("getShaderClass").invoke(type);
            assertEquals(shaderClass, cache.get(id).getClass());
        }
        // ShadowLog records android.util.Log output during the test. Any SingleShader entry fails
        // the test, with that entry's message as the failure text.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertTrue(item.msg, !"SingleShader".equals(item.tag));
        }
    }
}
