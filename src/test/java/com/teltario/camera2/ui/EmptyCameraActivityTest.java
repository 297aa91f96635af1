package com.teltario.camera2.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.ViewGroup;

import com.teltario.selfiemaster.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EmptyCameraActivityTest {

    @Test
    public void showsEmptyLayoutFromManifest() {
        EmptyCameraActivity activity = Robolectric.setupActivity(EmptyCameraActivity.class);
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertEquals(1, content.getChildCount());
        assertNotNull(activity.getResources().getLayout(R.layout.empty_layout));
    }
}
