/*
 * Builds the screen for choosing how to reach a device (Bluetooth, Bluetooth LE, Wi-Fi or USB) and
 * for editing the matching settings. The host hands in a DriverSettings object and any allow flags
 * before the view is created. onCreateView inflates the layout, hides the radio buttons for types
 * that are not allowed or not supported, and then calls updateViews to show the sections for the
 * stored type. Checking another radio button writes the type into the same settings object and
 * refreshes the views. collectSettings later copies the edited fields back into that object and
 * returns it.
 */
package com.prireto.communicationpackage;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.prireto.communicationpackage.driver.ConnectionSupport;
import com.prireto.communicationpackage.driver.DriverSettings;

public class DriverConfigurationFragment extends Fragment {

    private RadioGroup connectionTypeGroup;
    private LinearLayout serialPortSettingsLayout, wifiSettingsLayout, deviceSearchLayout;
    private TextView selectedDeviceNameView;

    private Button findDevicesButton;

    private EditText nameToConnectField, wifiAddressField, wifiPasswordField, wifiPortField;
    private Spinner baudRateSpinner;
    private RadioButton bluetoothRadio, bluetoothLERadio, usbRadio, wifiRadio;

    private FindDevicesListener findDevicesListener;
    /**
     * Must be set through setDriverSettings before onCreateView runs, because updateViews and the
     * radio listener dereference it without a null check.
     */
    private DriverSettings driverSettings;

    /**
     * The allow flags are read only in onCreateView, so changing them after the view exists has no
     * effect until the view is created again.
     */
    private boolean bluetoothAllowed = true;
    private boolean usbAllowed = true;
    private boolean wifiAllowed = true;
    private boolean bleAllowed = true;
    /**
     * Affects only the Bluetooth LE case of updateViews; the other types set device search
     * visibility on their own.
     */
    private boolean deviceSearchVisibleForBle = true;


    // Shows the settings sections that belong to the current connection type and fills in the stored values
    private void updateViews() {
        // Each branch sets the find button, the serial port and Wi-Fi sections, the device search
        // section and all four radio buttons, so no section from the previous type stays visible.
        // For example, USB shows only the serial port section and hides the find button, while
        // Wi-Fi shows the Wi-Fi section plus device search.
        switch (driverSettings.getConnectionType()) {
            case Bluetooth:
                findDevicesButton.setVisibility(View.VISIBLE);
                serialPortSettingsLayout.setVisibility(View.GONE);
                wifiSettingsLayout.setVisibility(View.GONE);
                deviceSearchLayout.setVisibility(View.VISIBLE);
                bluetoothRadio.setChecked(true);
                bluetoothLERadio.setChecked(false);
                usbRadio.setChecked(false);
                wifiRadio.setChecked(false);
                break;

            case BluetoothLE:
                findDevicesButton.setVisibility(View.VISIBLE);
                serialPortSettingsLayout.setVisibility(View.GONE);
                wifiSettingsLayout.setVisibility(View.GONE);
                // For BLE only the device search section depends on the flag; the find button
                // stays visible either way.
                if (deviceSearchVisibleForBle)
                    deviceSearchLayout.setVisibility(View.VISIBLE);
                else
                    deviceSearchLayout.setVisibility(View.GONE);


                // A hidden radio button is still checked here if the stored type is one the device
                // or host does not offer.
                bluetoothRadio.setChecked(false);
                bluetoothLERadio.setChecked(true);
                usbRadio.setChecked(false);
                wifiRadio.setChecked(false);
                break;

            case Wifi:
                findDevicesButton.setVisibility(View.VISIBLE);
                serialPortSettingsLayout.setVisibility(View.GONE);
                wifiSettingsLayout.setVisibility(View.VISIBLE);
                deviceSearchLayout.setVisibility(View.VISIBLE);

                bluetoothRadio.setChecked(false);
                bluetoothLERadio.setChecked(false);
                usbRadio.setChecked(false);
                wifiRadio.setChecked(true);
                break;

            case USB:
                findDevicesButton.setVisibility(View.GONE);
                serialPortSettingsLayout.setVisibility(View.VISIBLE);
                wifiSettingsLayout.setVisibility(View.GONE);
                deviceSearchLayout.setVisibility(View.GONE);

                bluetoothRadio.setChecked(false);
                bluetoothLERadio.setChecked(false);
                usbRadio.setChecked(true);
                wifiRadio.setChecked(false);
                break;
        }

        // The text fields are filled for every type, including those whose sections are hidden, so
        // their values survive a type switch until collectSettings reads them.
        selectedDeviceNameView.setText(driverSettings.getDeviceInfo().getName());


        wifiAddressField.setText(driverSettings.getWifiAddress());
        wifiPasswordField.setText(driverSettings.getWifiPassword());
        // The int port becomes its decimal text, so 23 is shown as "23".
        wifiPortField.setText(String.valueOf(driverSettings.getWifiPort()));
        nameToConnectField.setText(driverSettings.getNameToConnect());


        // Picks the spinner entry whose text equals the stored baud rate, so 115200 matches an
        // item reading "115200". If no item matches, the spinner keeps its current selection.
        for (int i = 0; i < baudRateSpinner.getCount(); i++) {
            if (baudRateSpinner.getItemAtPosition(i).toString().equals(String.valueOf(driverSettings.getBaudRate()))) {
                baudRateSpinner.setSelection(i);
                break;
            }
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not attached to the container here; the returned view is added by the fragment
        // framework.
        final View view = inflater.inflate(LayoutResources.fragment_driver_configuration, container, false);

        findDevicesButton = view.findViewById(IdResources.buttonFindDevices);
        findDevicesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pressing the button does nothing until a listener has been set.
                if (findDevicesListener != null)
                    findDevicesListener.onFindDevices();
            }
        });

        connectionTypeGroup = view.findViewById(IdResources.radioGroupConnectionType);
        selectedDeviceNameView = view.findViewById(IdResources.textViewSelectedDeviceName);

        serialPortSettingsLayout = view.findViewById(IdResources.LinearLayoutConnectionSettingsSerialPort);
        wifiSettingsLayout = view.findViewById(IdResources.LinearLayoutConnectionSettingsWiFi);
        deviceSearchLayout = view.findViewById(IdResources.LinearLayoutDeviceSearch);


        wifiAddressField = view.findViewById(IdResources.editTextWiFiAddress);
        wifiPasswordField = view.findViewById(IdResources.EditTextWifiPassword);
        wifiPortField = view.findViewById(IdResources.editTextWiFiPort);
        nameToConnectField = view.findViewById(IdResources.editTextNameToConnect);

        bluetoothRadio = view.findViewById(IdResources.radioBluetooth);
        bluetoothLERadio = view.findViewById(IdResources.radioBluetoothLE);
        usbRadio = view.findViewById(IdResources.radioUSB);
        wifiRadio = view.findViewById(IdResources.radioWiFi);

        // A type is offered only when the host allows it and ConnectionSupport reports that the
        // device supports it.
        if (bluetoothAllowed && ConnectionSupport.isBluetoothSupported(getContext())) {
            bluetoothRadio.setVisibility(View.VISIBLE);
        } else {
            bluetoothRadio.setVisibility(View.GONE);
        }


        if (bleAllowed && ConnectionSupport.isBluetoothLESupported(getContext())) {
            bluetoothLERadio.setVisibility(View.VISIBLE);
        } else {
            bluetoothLERadio.setVisibility(View.GONE);
        }


        if (usbAllowed && ConnectionSupport.isUsbSupported(getContext())) {
            usbRadio.setVisibility(View.VISIBLE);
        } else {
            usbRadio.setVisibility(View.GONE);
        }

        if (wifiAllowed && ConnectionSupport.isWifiSupported(getContext())) {
            wifiRadio.setVisibility(View.VISIBLE);
        } else {
            wifiRadio.setVisibility(View.GONE);
        }

        baudRateSpinner = view.findViewById(IdResources.spinnerSerialPortBaudRates);


        // Each change of the checked radio updates the settings object at once, so the stored type
        // follows the UI even before collectSettings is called. An id outside the four leaves the
        // type unchanged.
        connectionTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                if (checkedId == IdResources.radioBluetooth) {
                    driverSettings.setConnectionType(DriverSettings.ConnectionType.Bluetooth);
                } else if (checkedId == IdResources.radioBluetoothLE) {
                    driverSettings.setConnectionType(DriverSettings.ConnectionType.BluetoothLE);
                } else if (checkedId == IdResources.radioUSB) {
                    driverSettings.setConnectionType(DriverSettings.ConnectionType.USB);
                } else if (checkedId == IdResources.radioWiFi) {
                    driverSettings.setConnectionType(DriverSettings.ConnectionType.Wifi);
                }
                updateViews();
            }
        });

        // Runs after every view and the listener are assigned, since updateViews touches all of
        // them.
        updateViews();
        return view;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }


    public void setFindDevicesListener(FindDevicesListener findDevicesListener) {
        this.findDevicesListener = findDevicesListener;
    }

    public void setDriverSettings(DriverSettings driverSettings) {
        this.driverSettings = driverSettings;
    }

    public DriverConfigurationFragment() {
        // Required empty public constructor
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    public void setBleAllowed(boolean bleAllowed) {
        this.bleAllowed = bleAllowed;
    }

    public void setBluetoothAllowed(boolean bluetoothAllowed) {
        this.bluetoothAllowed = bluetoothAllowed;
    }

    public void setUsbAllowed(boolean usbAllowed) {
        this.usbAllowed = usbAllowed;
    }

    public void setDeviceSearchVisibleForBle(boolean deviceSearchVisibleForBle) {
        this.deviceSearchVisibleForBle = deviceSearchVisibleForBle;
    }

    public void setWifiAllowed(boolean wifiAllowed) {
        this.wifiAllowed = wifiAllowed;
    }

    // Copies the values entered in the views into the settings object and returns it
    public DriverSettings collectSettings() {

        // Reads the checked radio again instead of trusting the change listener; with no radio
        // checked the id is -1 and the type stays as it was.
        int checkedId = connectionTypeGroup.getCheckedRadioButtonId();
        if (checkedId == IdResources.radioBluetooth) {
            driverSettings.setConnectionType(DriverSettings.ConnectionType.Bluetooth);
        } else if (checkedId == IdResources.radioBluetoothLE) {
            driverSettings.setConnectionType(DriverSettings.ConnectionType.BluetoothLE);
        } else if (checkedId == IdResources.radioUSB) {
            driverSettings.setConnectionType(DriverSettings.ConnectionType.USB);
        } else if (checkedId == IdResources.radioWiFi) {
            driverSettings.setConnectionType(DriverSettings.ConnectionType.Wifi);
        }

        driverSettings.setWifiAddress(wifiAddressField.getText().toString());
        driverSettings.setWifiPassword(wifiPasswordField.getText().toString());

        // An empty or non-numeric port makes Integer.valueOf throw, and the port falls back to 23.
        // For example, "abc" stores 23 while "8080" stores 8080.
        try {
            driverSettings.setWifiPort(Integer.valueOf(wifiPortField.getText().toString()));
        } catch (Exception e) {
            driverSettings.setWifiPort(23);
        }

        // Parses the selected spinner text, so every spinner entry must be a plain integer string.
        driverSettings.setBaudRate(Integer.parseInt(baudRateSpinner.getSelectedItem().toString()));
        driverSettings.setNameToConnect(nameToConnectField.getText().toString());

        // This is the same instance given to setDriverSettings, now changed in place, not a copy.
        return driverSettings;
    }


    /**
     * Implemented by the host to start a device search when the find button is pressed.
     */
    public interface FindDevicesListener {
        void onFindDevices();
    }
}
