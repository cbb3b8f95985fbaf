/*
 * Reports whether the phone has Bluetooth, Bluetooth LE, USB host or Wi-Fi, with one static check
 * for each transport. Each check reads the package manager's list of declared system features.
 */
package com.prireto.communicationpackage.driver;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Tells which transports the phone has, from its system features.
 */
public final class ConnectionSupport {

    private ConnectionSupport() {
    }

    /**
     * This reports hardware features only. It does not say whether a radio is switched on or
     * whether its permissions are granted.
     */
    private static boolean hasFeature(Context context, String feature) {
        return context.getPackageManager().hasSystemFeature(feature);
    }

    public static boolean isBluetoothSupported(Context context) {
        return hasFeature(context, PackageManager.FEATURE_BLUETOOTH);
    }

    public static boolean isBluetoothLESupported(Context context) {
        return hasFeature(context, PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public static boolean isUsbSupported(Context context) {
        return hasFeature(context, PackageManager.FEATURE_USB_HOST);
    }

    public static boolean isWifiSupported(Context context) {
        return hasFeature(context, PackageManager.FEATURE_WIFI);
    }
}
