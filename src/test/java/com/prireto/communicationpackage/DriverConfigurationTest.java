/*
 * Tests DriverConfigurationActivity opened with saved Wi-Fi driver settings and all five
 * visibility extras set to true. The open helper writes DriverSettings to preferences before the
 * activity starts, so the form is filled from them. Pausing writes the form back, which the test
 * reads through a fresh DriverSettings. Other tests cover the Wi-Fi scan list and a tap on it, the
 * empty-scan placeholder, recreation with a single fragment and a late permission result, and the
 * permission request when location access is missing.
 */
package com.prireto.communicationpackage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.prireto.communicationpackage.driver.DriverSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.WifiScanResultBuilder;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DriverConfigurationTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<DriverConfigurationActivity> controller;

    /**
     * Settings must be saved before the activity is built, since the form reads them during setup;
     * the extras switch on every connection choice the screen can show.
     */
    private DriverConfigurationActivity open(String address, int port) {
        DriverSettings saved = new DriverSettings();
        saved.setConnectionType(DriverSettings.ConnectionType.Wifi);
        saved.setWifiAddress(address);
        saved.setWifiPort(port);
        saved.saveToPreferences(app);
        Intent intent = new Intent(app, DriverConfigurationActivity.class);
        for (String key : new String[]{"BTVisible", "BTLEVisible", "USBVisible", "WiFiVisible", "WiFiSettingsVisible"}) {
            intent.putExtra(key, true);
        }
        controller = Robolectric.buildActivity(DriverConfigurationActivity.class, intent).setup();
        // Idling runs work posted during setup, so the form fields are filled before callers read
        // them.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private int shown(int id) {
        return controller.get().findViewById(id).getVisibility();
    }

    @Test
    public void formLoadsSwitchesSectionsSavesOnPauseAndGoesUp() {
        // USB host is declared as a system feature so the USB option is shown; Bluetooth stays
        // hidden in this run although its extra is true.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
        DriverConfigurationActivity activity = open("10.0.0.5", 2323);

        assertEquals("10.0.0.5", ((EditText) activity.findViewById(IdResources.editTextWiFiAddress)).getText().toString());
        assertEquals("2323", ((EditText) activity.findViewById(IdResources.editTextWiFiPort)).getText().toString());
        assertTrue(((RadioButton) activity.findViewById(IdResources.radioWiFi)).isChecked());
        assertEquals(View.VISIBLE, shown(IdResources.LinearLayoutConnectionSettingsWiFi));
        assertEquals(View.GONE, shown(IdResources.LinearLayoutConnectionSettingsSerialPort));
        assertEquals(View.GONE, shown(IdResources.radioBluetooth));
        assertEquals(View.VISIBLE, shown(IdResources.radioUSB));

        // Choosing USB swaps the Wi-Fi block for the serial-port block and hides the find-devices
        // button.
        activity.findViewById(IdResources.radioUSB).performClick();
        assertEquals(View.VISIBLE, shown(IdResources.LinearLayoutConnectionSettingsSerialPort));
        assertEquals(View.GONE, shown(IdResources.LinearLayoutConnectionSettingsWiFi));
        assertEquals(View.GONE, shown(IdResources.buttonFindDevices));

        ((EditText) activity.findViewById(IdResources.editTextWiFiAddress)).setText("127.0.0.9");
        ((EditText) activity.findViewById(IdResources.editTextWiFiPort)).setText("x");
        // Pausing saves the form: the new address is kept and the type follows the checked USB
        // option, but the port text x is not a number and the stored port reads 23, not the
        // earlier 2323.
        controller.pause();
        DriverSettings stored = new DriverSettings();
        stored.loadFromPreferences(app);
        assertEquals(DriverSettings.ConnectionType.USB, stored.getConnectionType());
        assertEquals("127.0.0.9", stored.getWifiAddress());
        assertEquals(23, stored.getWifiPort());

        controller.resume();
        // The home item acts as up navigation and finishes the activity.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    /**
     * Coarse location is granted and the scan results are set before opening, so one click on find
     * devices can list them.
     */
    private ListView findDevices(List<ScanResult> results) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((WifiManager) app.getSystemService(WifiManager.class)).setScanResults(results);
        DriverConfigurationActivity activity = open("192.168.4.1", 23);
        activity.findViewById(IdResources.buttonFindDevices).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return activity.findViewById(IdResources.listViewAvailableDevices);
    }

    private static String row(ListView list, int position) {
        // Asks the adapter for the row view directly, so its text can be read without the list
        // laying out.
        return ((TextView) list.getAdapter().getView(position, null, list)).getText().toString();
    }

    @Test
    public void wifiScanListsDevicesAndTapStoresTheDevice() {
        ListView list = findDevices(Arrays.asList(
                new WifiScanResultBuilder().setSsid("\"FC-Bridge\"").setBssid("00:11:22:33:44:55").build(),
                new WifiScanResultBuilder().setSsid("\"Home\"").setBssid("66:77:88:99:AA:BB").build()));

        assertEquals(2, list.getAdapter().getCount());
        // Each row is the SSID without its quotes, a newline and the BSSID; for example,
        // "FC-Bridge" is shown as FC-Bridge above 00:11:22:33:44:55.
        assertEquals("FC-Bridge\n00:11:22:33:44:55", row(list, 0));
        assertEquals("Home\n66:77:88:99:AA:BB", row(list, 1));

        // Tapping row 0 must put that network's name into the selected-device field.
        list.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        TextView selected = controller.get().findViewById(IdResources.textViewSelectedDeviceName);
        assertEquals("FC-Bridge", selected.getText().toString());
    }

    @Test
    public void emptyWifiScanShowsNoDeviceFound() {
        ListView list = findDevices(Collections.emptyList());
        // The broadcast reports that scan results are ready; with none found, the list holds a
        // single placeholder row.
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, list.getAdapter().getCount());
        assertEquals("No device found", row(list, 0));
        // the placeholder is no device: a tap selects nothing and the list stays
        list.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(list.isShown());
    }

    @Test
    public void recreatedScreenShowsOneFilledFormAndTakesALatePermissionResult() {
        open("10.0.0.5", 23);
        // After recreation the fragment manager must hold one fragment, not a restored one plus a
        // new one, and the form still shows the saved address.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        DriverConfigurationActivity activity = controller.get();
        assertEquals(1, activity.getSupportFragmentManager().getFragments().size());
        assertEquals("10.0.0.5", ((EditText) activity.findViewById(IdResources.editTextWiFiAddress)).getText().toString());
        // A permission result arriving after recreation must be handled without throwing; the
        // request code is passed as it stands.
        activity.onRequestPermissionsResult(16561, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
    }

    @Test
    public void findDevicesWithoutPermissionAsksForItAndStaysOnForm() {
        // No location permission is granted here, so the click must request it instead of
        // scanning, and the find-devices button stays visible.
        DriverConfigurationActivity activity = open("192.168.4.1", 23);
        activity.findViewById(IdResources.buttonFindDevices).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertArrayEquals(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertEquals(View.VISIBLE, shown(IdResources.buttonFindDevices));
    }
}
