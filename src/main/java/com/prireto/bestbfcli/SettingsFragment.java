/*
 * Shows the settings screen built from the settings XML resource and wires two of its entries to
 * actions. One opens the library-license screen through the AboutLibraries builder, and the other
 * opens DriverConfigurationActivity. Both click listeners are attached in onCreatePreferences, so
 * the preference keys they look up must exist in that resource. The class implements the
 * shared-preference change listener interface with an empty handler.
 */
package com.prireto.bestbfcli;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.prireto.communicationpackage.DriverConfigurationActivity;
import com.prireto.newcli.R;
import com.mikepenz.aboutlibraries.Libs;
import com.mikepenz.aboutlibraries.LibsBuilder;

public class SettingsFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Every transport flag is put as true, so the configuration screen is started with its
     * Bluetooth, BLE, USB, WiFi and WiFi-settings extras all enabled.
     */
    private void launchConnectionSettings() {
        Intent intent = new Intent(getActivity(), DriverConfigurationActivity.class);
        intent.putExtra("BTVisible", true);
        intent.putExtra("BTLEVisible", true);
        intent.putExtra("USBVisible", true);
        intent.putExtra("WiFiVisible", true);
        intent.putExtra("WiFiSettingsVisible", true);
        startActivity(intent);
    }

    @Override
    public void onCreatePreferences(Bundle bundle, String rootKey) {
        setPreferencesFromResource(R.xml.settings, rootKey);
        // findPreference returns null when no preference has this key, so a settings XML without
        // an "about" entry makes the next line throw a NullPointerException.
        Preference buttonAbout = findPreference("about");
        // Returning true tells the preference framework the click was handled.
        buttonAbout.setOnPreferenceClickListener(preference -> {
            LibsBuilder licensesBuilder = new LibsBuilder();
            licensesBuilder.withActivityStyle(Libs.ActivityStyle.DARK);
            licensesBuilder.withAboutIconShown(true);
            licensesBuilder.withActivityTitle(getString(R.string.app_name));
            licensesBuilder.withAboutVersionShown(true);
            licensesBuilder.start(getActivity());
            return true;
        });
        // The key comes from a string resource, so it must match the key used in the settings XML
        // or the lookup returns null.
        Preference buttonConnectionSettings = findPreference(getString(R.string.connectionSettings_key));
        buttonConnectionSettings.setOnPreferenceClickListener(preference -> {
            launchConnectionSettings();
            return true;
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    }

}
