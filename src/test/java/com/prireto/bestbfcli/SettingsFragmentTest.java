/*
 * Drives MainActivity's settings screen end to end under Robolectric. It opens the settings
 * fragment and checks that the about entry starts the library list. It checks that the connection
 * entry starts the driver configuration screen with every transport extra set to true. It then
 * picks a platform and expects the console to report it. Started activities are read back from the
 * shadow's queue rather than launched, and the main looper is idled after clicks so posted
 * fragment work and view updates run before the asserts.
 */
package com.prireto.bestbfcli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.preference.ListPreference;
import androidx.recyclerview.widget.RecyclerView;

import com.mikepenz.aboutlibraries.ui.LibsActivity;
import com.prireto.communicationpackage.DriverConfigurationActivity;
import com.prireto.newcli.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    @Test
    public void settingsOpenAboutAndConnectionSettingsAndChooseThePlatform() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        activity.findViewById(R.id.settingsIV).performClick();
        // Idling lets the fragment work from the click take effect, so findFragmentById returns
        // the settings fragment rather than null.
        shadowOf(Looper.getMainLooper()).idle();
        SettingsFragment settings = (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.frameLayout);

        settings.findPreference("about").performClick();
        // getNextStartedActivity takes the intent off the shadow's queue, so each preference click
        // is followed by exactly one read, in this order.
        Intent about = shadowOf(activity).getNextStartedActivity();
        assertEquals(LibsActivity.class.getName(), about.getComponent().getClassName());
        LibsActivity libraries = Robolectric.buildActivity(LibsActivity.class, about).setup().get();
        RecyclerView list = libraries.findViewById(com.mikepenz.aboutlibraries.R.id.cardListView);
        // The list fills later; waiting for more than one item shows that library entries were
        // loaded, not just that an adapter exists.
        Await.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 1);

        settings.findPreference(activity.getString(R.string.connectionSettings_key)).performClick();
        Intent connection = shadowOf(activity).getNextStartedActivity();
        assertEquals(DriverConfigurationActivity.class.getName(), connection.getComponent().getClassName());
        for (String extra : new String[]{"BTVisible", "BTLEVisible", "USBVisible", "WiFiVisible", "WiFiSettingsVisible"}) {
            assertTrue(extra, connection.getBooleanExtra(extra, false));
        }

        ((ListPreference) settings.findPreference("platform")).setValue("inav");
        // Going back returns to the connect screen, where the sixteen taps below are relied on to
        // bring up the console whose TextView the test reads.
        activity.onBackPressed();
        for (int tap = 0; tap < 16; tap++) {
            activity.findViewById(R.id.connectFragmentImage).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
        TextView console = activity.findViewById(R.id.TV);
        // The console's first line must echo the value set on the platform preference above, here
        // inav.
        Await.until(() -> console.getText().toString().startsWith("#Selected platform: inav\n"));
        controller.pause().stop().destroy();
    }
}
