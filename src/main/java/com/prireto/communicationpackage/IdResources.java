/*
 * Collects the connection screens' view ids from the generated R class into one holder of static
 * fields. A private constructor keeps the holder from being instantiated.
 */
package com.prireto.communicationpackage;

/**
 * View ids of the connection screens, by the names their code uses, from the generated R.
 */
public final class IdResources {
    /**
     * Each field copies the R.id value of the view with the same name once, when the class is
     * first initialized. Callers use these fields in place of R.id.
     */
    public static final int fragmentContainer = R.id.fragmentContainer;
    public static final int listViewAvailableDevices = R.id.listViewAvailableDevices;
    public static final int title = R.id.title;
    public static final int progressBar = R.id.progressBar;
    public static final int buttonFindDevices = R.id.buttonFindDevices;
    public static final int radioGroupConnectionType = R.id.radioGroupConnectionType;
    public static final int textViewSelectedDeviceName = R.id.textViewSelectedDeviceName;
    /**
     * The capitalized names match the view ids as they are written in the layouts, so the R.id
     * names must be kept exactly as they are.
     */
    public static final int LinearLayoutConnectionSettingsSerialPort = R.id.LinearLayoutConnectionSettingsSerialPort;
    public static final int LinearLayoutConnectionSettingsWiFi = R.id.LinearLayoutConnectionSettingsWiFi;
    public static final int LinearLayoutDeviceSearch = R.id.LinearLayoutDeviceSearch;
    public static final int editTextWiFiAddress = R.id.editTextWiFiAddress;
    public static final int EditTextWifiPassword = R.id.EditTextWifiPassword;
    public static final int editTextWiFiPort = R.id.editTextWiFiPort;
    public static final int editTextNameToConnect = R.id.editTextNameToConnect;
    public static final int radioBluetooth = R.id.radioBluetooth;
    public static final int radioBluetoothLE = R.id.radioBluetoothLE;
    public static final int radioUSB = R.id.radioUSB;
    public static final int radioWiFi = R.id.radioWiFi;
    public static final int spinnerSerialPortBaudRates = R.id.spinnerSerialPortBaudRates;

    /**
     * This is private, so the class is only used through its static fields.
     */
    private IdResources() {
    }
}
