/*
 * Screen for choosing a connection type and a device for a driver. onCreate reads from intent
 * extras which connection types to offer, loads DriverSettings from preferences into a
 * DriverConfigurationFragment and shows it. When that fragment asks to find devices, connectDriver
 * turns its settings into a driver, a DeviceSelectionFragment is pushed onto the back stack and
 * the driver is started. The driver listener feeds found devices into that fragment; choosing one
 * stores it in driverConfig, hands it back to the settings fragment and pops the stack. onPause
 * saves the settings, and permission results go to the driver.
 */
package com.prireto.communicationpackage;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.prireto.communicationpackage.driver.AbstractDriver;
import com.prireto.communicationpackage.driver.DeviceInfo;
import com.prireto.communicationpackage.driver.DriverListener;
import com.prireto.communicationpackage.driver.DriverSettings;

import java.util.ArrayList;

public class DriverConfigurationActivity extends AppCompatActivity {

    /**
     * Stays null until a device search is requested; each request replaces it with a newly created
     * driver.
     */
    AbstractDriver driver = null;
    /**
     * Replaced in onPause by whatever the settings fragment then holds.
     */
    DriverSettings driverConfig = new DriverSettings();
    DeviceSelectionFragment deviceSelectionFragment;
    DriverConfigurationFragment settingsFragment;
    /**
     * These flags stay true when the intent carries no extras at all.
     */
    private boolean showBluetooth = true;
    private boolean showBluetoothLe = true;
    private boolean showUsb = true;
    private boolean showWifi = true;
    private boolean showWifiSettings = true;

    @Override
    public void onBackPressed() {
        // Pops the framework fragment manager's back stack when it has entries; otherwise the
        // default back handling runs.
        int count = getFragmentManager().getBackStackEntryCount();
        if (count > 0) {
            getFragmentManager().popBackStack();
        } else {
            super.onBackPressed();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The fragments are built and wired below each time, so none is restored from the saved
        // state, where it would have no settings or listeners.
        super.onCreate(null);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Once extras exist, any key missing from them reads as false and hides that option.
            showBluetooth = extras.getBoolean("BTVisible");
            showBluetoothLe = extras.getBoolean("BTLEVisible");
            showUsb = extras.getBoolean("USBVisible");
            showWifi = extras.getBoolean("WiFiVisible");
            showWifiSettings = extras.getBoolean("WiFiSettingsVisible");
        }


        setContentView(LayoutResources.activity_driver_configuration);

        setTitle("Connection Settings");
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        settingsFragment = new DriverConfigurationFragment();
        deviceSelectionFragment = new DeviceSelectionFragment();

        // Settings are loaded before the fragment receives them, so it opens with the stored
        // values.
        driverConfig.loadFromPreferences(this);
        settingsFragment.setDriverSettings(driverConfig);

        settingsFragment.setBluetoothAllowed(showBluetooth);
        settingsFragment.setBleAllowed(showBluetoothLe);
        settingsFragment.setUsbAllowed(showUsb);
        settingsFragment.setWifiAllowed(showWifi);
        settingsFragment.setDeviceSearchVisibleForBle(showWifiSettings);

        settingsFragment.setFindDevicesListener(new DriverConfigurationFragment.FindDevicesListener() {
            @Override
            public void onFindDevices() {
                // When connectDriver returns false the screen stays on the settings, and a later
                // request creates another driver.
                if (connectDriver(settingsFragment.collectSettings())) {
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.replace(IdResources.fragmentContainer, deviceSelectionFragment);
                    // Putting the list on the back stack lets back, up and a device choice return
                    // to the settings.
                    transaction.addToBackStack(null);
                    transaction.commit();
                    // commit is asynchronous, so the list fragment may not be attached when the
                    // first results arrive, and populateList drops those.
                    driver.initialize(DriverConfigurationActivity.this);
                }
            }
        });

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(IdResources.fragmentContainer, settingsFragment);

        // The first transaction is not on the back stack, so pressing back from the settings
        // leaves the activity.
        transaction.commit();

        deviceSelectionFragment.setListener(new DeviceSelectionFragment.OnDeviceSelectedListener() {
            @Override
            public void onDeviceSelected(DeviceInfo device) {
                // The chosen device goes into driverConfig, which is handed to the settings
                // fragment again before popping back to it.
                driverConfig.setDeviceInfo(device);
                settingsFragment.setDriverSettings(driverConfig);
                getSupportFragmentManager().popBackStack();
            }
        });
    }

    private boolean connectDriver(DriverSettings driverConfig) {
        driver = driverConfig.createDriver(DriverConfigurationActivity.this);

        // A false result returns before any listener is attached, so that driver reports nothing
        // to this screen.
        if (!driver.requestPermission(this, true)) {
            return false;
        }

        driver.setInterfaceListener(new DriverListener() {
            @Override
            public void onStateChanged(AbstractDriver.ConnectionState state) {
                // Each state is shown as "State: " followed by its name.
                switch (state) {
                    case Connected:
                        showStatus("State: Connected");
                        break;
                    case None:
                        showStatus("State: None");
                        break;
                    case PreConnection:
                        showStatus("State: PreConnection");
                        break;
                    case Scanning:
                        showStatus("State: Scanning");
                        break;
                    case Connecting:
                        showStatus("State: Connecting");
                        break;
                }
            }

            @Override
            public void onError(AbstractDriver.DriverError error, String message) {
                // Every listed error is shown the same way, as "Error :" followed by the message.
                switch (error) {
                    case Unknown:
                        showStatus("Error :" + message);
                        break;
                    case ReadError:
                        showStatus("Error :" + message);
                        break;
                    case WriteError:
                        showStatus("Error :" + message);
                        break;
                    case DeviceNotAvailable:
                        showStatus("Error :" + message);
                        break;
                    case DeviceNotConfigured:
                        showStatus("Error :" + message);
                        break;
                    case DeviceError:
                        showStatus("Error :" + message);
                        break;

                    case DeviceNotFoundDuringScan:
                        showStatus("Error :" + message);
                        break;
                }

            }

            @Override
            public void onMessage(String message) {
                showStatus(message);
            }

            @Override
            public void onPermissionResult(String permission, int result) {

                // Shown as the permission name followed by GRANTED or DENIED.
                showStatus(permission + " - " + (result == PackageManager.PERMISSION_GRANTED ? "GRANTED" : "DENIED"));
            }

            @Override
            public void onDevicesFound(ArrayList<DeviceInfo> devices, boolean finished) {
                // Each batch replaces the list shown in the selection fragment.
                deviceSelectionFragment.populateList(devices, finished);
            }
        });
        return true;
    }


    private void showStatus(String status) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow behaves like back.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving here lets the next onCreate load the values the user left.
        driverConfig = settingsFragment.collectSettings();
        driverConfig.saveToPreferences(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // driver is null until Find Devices is used, for example after the activity was recreated.
        if (driver != null)
            driver.onPermissionsResult(requestCode, permissions, grantResults);
    }


}
