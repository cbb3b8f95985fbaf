/*
 * Holds one connection configuration (type, chosen device, Wi-Fi address, password and port,
 * serial baud rate, and a name to look for). It moves that configuration between three places: the
 * configuration screen through getters and setters, the app's private SharedPreferences through
 * loadFromPreferences and saveToPreferences, and a new driver through createDriver. Loading sets a
 * settings-changed flag to false and saving sets it to true.
 */
package com.prireto.communicationpackage.driver;

import android.content.Context;
import android.content.SharedPreferences;

import com.prireto.communicationpackage.wifi.BluetoothDriver;
import com.prireto.communicationpackage.wifi.BluetoothLEDriver;
import com.prireto.communicationpackage.wifi.UsbDriver;
import com.prireto.communicationpackage.wifi.WifiConnection;

public class DriverSettings {
    public ConnectionType getConnectionType() {
        return connectionType;
    }

    public void setBaudRate(int baudRate) {
        this.baudRate = baudRate;
    }

    /**
     * Saved to preferences by explicit codes, not by ordinal, so reordering these constants does
     * not change stored data.
     */
    public enum ConnectionType {
        Bluetooth, BluetoothLE, Wifi, USB
    }

    private ConnectionType connectionType = ConnectionType.Bluetooth;
    private DeviceInfo deviceInfo = new DeviceInfo("", "", 0);
    private String wifiPassword = "";
    private String wifiAddress = "";
    private int wifiPort = 0;
    private int baudRate = 115200;
    private String nameToConnect = "";

    public void setConnectionType(ConnectionType connectionType) {
        this.connectionType = connectionType;
    }

    public void setDeviceInfo(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public void setNameToConnect(String nameToConnect) {
        this.nameToConnect = nameToConnect;
    }

    public String getNameToConnect() {
        return nameToConnect;
    }

    /**
     * Preference keys; load and save must use the same names, or saved values are not found and
     * the defaults come back.
     */
    private String connectionTypeKey = "CONNECTION_TYPE";
    private String deviceNameKey = "WIRELESS_DEVICE_NAME";
    private String deviceMacKey = "WIRELESS_DEVICE_MAC";
    private String wifiPasswordKey = "WIFI_PASSWORD";
    private String wifiAddressKey = "WIFI_IP_ADDRESS";
    private String wifiPortKey = "WIFI_PORT";
    private String baudRateKey = "USB_SERIAL_BAUDRATE";
    private String nameToConnectKey = "DEVICE_NAME_TO_LOOK_FOR";
    private String settingsChangedKey = "SETTINGS_BEEN_CHANGED";


    /**
     * Creates the driver class for the current type and copies the matching settings into it.
     * Every enum value has a case, so each call returns a fresh driver. Only the USB driver gets
     * the baud rate, and only the three wireless drivers get nameToConnect as initial data.
     */
    public AbstractDriver createDriver(Context context) {
        AbstractDriver driver = null;

        switch (connectionType) {
            case Bluetooth:
                driver = new BluetoothDriver(context);
                driver.setConnectionType(connectionType);
                driver.setDeviceNameFilter(deviceInfo.getAddress());
                driver.setInitialData(nameToConnect);
                break;
            case BluetoothLE:
                driver = new BluetoothLEDriver(context);
                driver.setConnectionType(connectionType);
                driver.setDeviceNameFilter(deviceInfo.getAddress());
                driver.setInitialData(nameToConnect);
                break;
            case Wifi:
                driver = new WifiConnection(context);
                driver.setConnectionType(connectionType);
                driver.setDeviceAddress(deviceInfo.getName());
                driver.setPortAddress(getWifiPassword());
                driver.setDeviceMac(getWifiAddress());
                driver.setPort(getWifiPort());
                driver.setInitialData(nameToConnect);
                break;
            case USB:
                driver = new UsbDriver(context);
                driver.setConnectionType(connectionType);
                driver.setBaudRate(getBaudRate());
                break;


        }


        return driver;
    }


    public void loadFromPreferences(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("com.prireto.communicationpackage", Context.MODE_PRIVATE);

        // Codes are 0 Bluetooth, 1 Wi-Fi, 2 USB and 3 Bluetooth LE, matching saveToPreferences.
        // Any other stored number leaves the current type unchanged, and a missing key reads as 0
        // and so gives Bluetooth.
        switch (preferences.getInt(connectionTypeKey, 0)) {
            case 0:
                connectionType = ConnectionType.Bluetooth;
                break;
            case 1:
                connectionType = ConnectionType.Wifi;
                break;
            case 2:
                connectionType = ConnectionType.USB;
                break;
            case 3:
                connectionType = ConnectionType.BluetoothLE;
                break;

        }

        // The device is rebuilt from its saved name and address, with 0 always passed as the third
        // argument.
        deviceInfo = new DeviceInfo(preferences.getString(deviceNameKey, ""),
                preferences.getString(deviceMacKey, ""), 0);

        wifiPassword = preferences.getString(wifiPasswordKey, "");
        wifiAddress = preferences.getString(wifiAddressKey, "192.168.4.1");
        wifiPort = preferences.getInt(wifiPortKey, 23);

        baudRate = preferences.getInt(baudRateKey, 115200);

        nameToConnect = preferences.getString(nameToConnectKey, "");

        // apply writes asynchronously, so the flag may not yet be on disk when this method
        // returns.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(settingsChangedKey, false);
        editor.apply();
    }


    public void saveToPreferences(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences("com.prireto.communicationpackage", Context.MODE_PRIVATE).edit();
        // Must mirror the codes read in loadFromPreferences.
        switch (connectionType) {
            case Bluetooth:
                editor.putInt(connectionTypeKey, 0);
                break;
            case BluetoothLE:
                editor.putInt(connectionTypeKey, 3);
                break;
            case Wifi:
                editor.putInt(connectionTypeKey, 1);
                break;
            case USB:
                editor.putInt(connectionTypeKey, 2);
                break;

        }

        editor.putString(deviceNameKey, deviceInfo.getName());
        editor.putString(deviceMacKey, deviceInfo.getAddress());
        editor.putString(wifiPasswordKey, wifiPassword);
        editor.putString(wifiAddressKey, wifiAddress);
        editor.putInt(wifiPortKey, wifiPort);

        editor.putInt(baudRateKey, baudRate);

        // Set true on every save, whether or not any value differs from what was stored.
        editor.putBoolean(settingsChangedKey, true);
        editor.putString(nameToConnectKey, nameToConnect);


        editor.apply();
    }

    public void setWifiPassword(String wifiPassword) {
        this.wifiPassword = wifiPassword;
    }

    public void setWifiAddress(String wifiAddress) {
        this.wifiAddress = wifiAddress;
    }

    public void setWifiPort(int wifiPort) {
        this.wifiPort = wifiPort;
    }

    public String getWifiAddress() {
        return wifiAddress;
    }

    public int getBaudRate() {
        return baudRate;
    }

    public int getWifiPort() {
        return wifiPort;
    }

    public String getWifiPassword() {
        return wifiPassword;
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }
}
