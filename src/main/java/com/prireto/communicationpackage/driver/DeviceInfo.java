package com.prireto.communicationpackage.driver;

/**
 * A device found by a driver scan, or the one stored in the connection settings.
 */
public class DeviceInfo {
    private final String name;
    private final String address;
    /**
     * Signal strength in dBm. Bonded Bluetooth devices and USB devices get 0.
     */
    private final int rssi;

    public DeviceInfo(String name, String address, int rssi) {
        this.name = name;
        this.address = address;
        this.rssi = rssi;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    /**
     * The device list shows each entry by this text: the name, and the address under it.
     */
    @Override
    public String toString() {
        // A null address throws here. For example, name "FC" with address "" shows just "FC".
        return address.isEmpty() ? name : name + "\n" + address;
    }
}
