/*
 * Opens the settings screen with the Setting extra the live screen sends and checks that the
 * floating-button switch starts checked. It then clicks the first row of the list and expects both
 * the switch and the stored preference to turn off.
 */
package com.teltario.selfiemaster.settings;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.SwitchPreference;
import android.widget.ListView;

import com.teltario.selfiemaster.beautylive.BeautyLivePreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BeautyLiveSettingsActivityTest {

    @Test
    public void floatingButtonSwitchStoresThePreference() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BeautyLiveSettingsActivity.class)
                .putExtra("Setting", "FBS_BeautyLive");
        BeautyLiveSettingsActivity activity =
                Robolectric.buildActivity(BeautyLiveSettingsActivity.class, intent).setup().get();
        SwitchPreference floatingButton = (SwitchPreference) activity.findPreference("beauty_floating_button_on_off");
        assertTrue(floatingButton.isChecked());

        ListView list = activity.getListView();
        // Row 0 is taken to be the floating-button switch; performItemClick goes through the
        // list's item-click handling as a tap would, with position 0 and id 0.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);

        assertFalse(floatingButton.isChecked());
        assertFalse(BeautyLivePreferences.isEnabled(activity));
    }
}
