package com.teltario.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FilterManagerTest {

    @Test
    public void everyFilterRendersAnImageOfTheInputSize() {
        Context context = RuntimeEnvironment.getApplication();
        Bitmap input = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        for (String name : FilterManager.filterNames) {
            Bitmap output = FilterManager.applyFilter(context, input, name);
            assertNotNull(name, output);
            assertEquals(name, 40, output.getWidth());
            assertEquals(name, 30, output.getHeight());
        }
    }
}
