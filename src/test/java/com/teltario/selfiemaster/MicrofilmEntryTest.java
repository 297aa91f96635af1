package com.teltario.selfiemaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.teltario.microfilm.app.MicroFilmImpl;
import com.teltario.microfilm.app.MicrofilmEntry;
import com.teltario.microfilm.preview.MicroMovieActivity;
import com.teltario.photopicker.PhotoPickerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MicrofilmEntryTest {

    @Test
    public void opensThePickerForAMiniMovieAndFinishes() {
        MicrofilmEntry entry = Robolectric.buildActivity(MicrofilmEntry.class).create().get();
        Intent picker = shadowOf(entry).getNextStartedActivity();
        assertEquals(PhotoPickerActivity.class.getName(), picker.getComponent().getClassName());
        assertEquals(1002, picker.getIntExtra("MiniMovieMode", 0));
        assertEquals(MicroMovieActivity.class, picker.getSerializableExtra("NEXT_ACTIVITY_CLASS"));
        assertEquals(((MicroFilmImpl) entry.getApplication()).maxMovieCount, picker.getIntExtra("MAX_COUNT", -1));
        assertTrue(entry.isFinishing());
    }
}
