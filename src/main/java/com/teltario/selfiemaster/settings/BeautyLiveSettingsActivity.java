/*
 * Shows a settings screen whose switch mirrors the floating-button flag stored by
 * BeautyLivePreferences. onCreate inflates the preference XML, turns on the action-bar up arrow,
 * binds the switch and reports the launching intent's "Setting" label to analytics. Toggling the
 * switch stores the new flag and sends an on or off event, and onResume reads the flag again.
 */
package com.teltario.selfiemaster.settings;

import android.app.ActionBar;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.SwitchPreference;
import android.util.Log;
import android.view.MenuItem;

import com.teltario.selfiemaster.R;
import com.teltario.selfiemaster.beautylive.AnalyticsUtils;
import com.teltario.selfiemaster.beautylive.BeautyLivePreferences;

public class BeautyLiveSettingsActivity extends PreferenceActivity {
    private SwitchPreference floatingButtonPreference;

    /**
     * When the launching intent has no "Setting" extra, only an error is logged and no analytics
     * event is sent.
     */
    private void logSettingLabel() {
        String label = getIntent().getStringExtra("Setting");
        if (label != null) {
            AnalyticsUtils.sendEvent("FloatingButton", "Setting", label);
        } else {
            Log.e("SelfieMaster", "sendGA unknown label");
        }
    }

    private void setupFloatingButtonPreference() {
        // Must run after addPreferencesFromResource, as onCreate orders it, because the key lookup
        // finds the switch only once the XML is inflated.
        floatingButtonPreference = (SwitchPreference) findPreference("beauty_floating_button_on_off");
        floatingButtonPreference.setSummary(R.string.settings_item_floating_button_description);
        floatingButtonPreference.setChecked(BeautyLivePreferences.isEnabled(this));
        floatingButtonPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object obj) {
                // The new value arrives boxed, and any text other than "true" (case-insensitive)
                // parses as false. Returning true lets the switch take the new state.
                boolean enabled = Boolean.parseBoolean(obj.toString());
                BeautyLivePreferences.setEnabled(BeautyLiveSettingsActivity.this, enabled);
                AnalyticsUtils.sendEvent("FloatingButton", "Setting", enabled ? "FBS_ON" : "FBS_OFF");
                return true;
            }
        });
    }

    protected void setupActionBar() {
        ActionBar bar = getActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
        }
    }

    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preference_settings);
        setupActionBar();
        setupFloatingButtonPreference();
        logSettingLabel();
    }

    protected void onDestroy() {
        super.onDestroy();
        floatingButtonPreference = null;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // Only this one item id is handled, by acting as Back; every other item goes to the
        // superclass.
        if (item.getItemId() != 16908332) {
            return super.onOptionsItemSelected(item);
        }
        onBackPressed();
        return true;
    }

    protected void onResume() {
        super.onResume();
        // Reads storage again each time the screen returns, so a flag changed while paused is
        // shown correctly.
        floatingButtonPreference.setChecked(BeautyLivePreferences.isEnabled(this));
    }
}
