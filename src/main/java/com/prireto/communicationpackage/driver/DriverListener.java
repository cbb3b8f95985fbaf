/*
 * Callbacks that a driver uses to report state changes, errors, permission results, found devices
 * and status text to its host.
 */
package com.prireto.communicationpackage.driver;

import java.util.ArrayList;

public interface DriverListener {


    public void onStateChanged(AbstractDriver.ConnectionState state);

    void onError(AbstractDriver.DriverError error, String message);

    void onPermissionResult(String permission, int result);

    void onDevicesFound(ArrayList<DeviceInfo> foundDevices, boolean foundDeviceWithGoodName);

    void onMessage(String message);
}
