/*
 * Finds classic Bluetooth devices and runs a serial link to one of them. A scan lists the bonded
 * devices first, then adds each device that discovery finds, and reports the list once discovery
 * finishes. A connect opens an RFCOMM socket on its own thread. It then hands off to a loop that
 * sends the bytes in sendQueue and moves incoming bytes into receiveQueue. The shared busy flag
 * keeps both threads running; disconnect clears it before closing the streams, so the threads stop
 * without reporting an error. A scan starts only after requestPermission has found every
 * permission granted.
 */
package com.prireto.communicationpackage.wifi;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import com.prireto.communicationpackage.driver.DeviceInfo;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

/**
 * Classic Bluetooth serial (SPP) driver; the settings pass the device address as the name filter.
 */
public class BluetoothDriver extends SerialDriver {

    /**
     * This is the service record UUID passed to createRfcommSocketToServiceRecord. The remote
     * device must offer a service under it, or connect fails.
     */
    private static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private String logTag = "BT DRIVER";
    private BluetoothAdapter bluetoothAdapter;
    /**
     * startScan fills this with bonded devices, and ScanReceiver then adds every discovery hit. A
     * device that is bonded and also discovered appears twice.
     */
    private final ArrayList<DeviceInfo> foundDevices = new ArrayList<>();

    /**
     * ConnectThread sets these; disconnect closes them and sets them back to null.
     */
    private BluetoothSocket socket;
    private OutputStream outputStream;
    private InputStream inputStream;

    public BluetoothDriver(Context context) {
        super(context);
    }

    // Android 12+ has Bluetooth permissions; before, discovery needs location.
    private String[] neededPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return new String[]{Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN};
        }
        // Android 10 and 11 need fine location for discovery, while earlier versions take coarse
        // location.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
        }
        return new String[]{Manifest.permission.ACCESS_COARSE_LOCATION};
    }

    @Override
    public boolean requestPermission(Activity context, boolean forced) {
        // This returns true only when every permission is already granted. Otherwise the answer
        // arrives later through onPermissionsResult.
        return requestPermissions(context, forced, neededPermissions());
    }

    @Override
    public void initialize(Context context) {
        connectionMode = ConnectionMode.GetDevices;
        startScan(context);
    }

    // Bonded devices plus those discovery finds until it finishes.
    private void startScan(Context context) {
        // requestPermissions or onPermissionsResult sets paused once all permissions are granted.
        // Until then no scan starts and no list is reported.
        if (!paused) return;
        bluetoothAdapter = getAdapter(context);
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            reportError(DriverError.DeviceNotAvailable, "Bluetooth is not available");
            return;
        }
        // The list is cleared so that a repeated scan does not keep devices from the previous one.
        foundDevices.clear();
        for (BluetoothDevice device : bluetoothAdapter.getBondedDevices()) {
            // Bonded devices are listed without a signal reading, so they get an rssi of 0.
            foundDevices.add(new DeviceInfo(device.getName(), device.getAddress(), 0));
        }
        setState(ConnectionState.Scanning);
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // Each scan registers a new receiver. The filter lets only two actions through, so the
        // first broadcast that is not ACTION_FOUND is discovery finished.
        context.registerReceiver(new ScanReceiver(), filter);
        bluetoothAdapter.startDiscovery();
    }

    @Override
    public void connectNormal(Context context) {
        super.connectNormal(context);
        setState(ConnectionState.PreConnection);
        bluetoothAdapter = getAdapter(context);
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            reportError(DriverError.DeviceNotAvailable, "Bluetooth is not available");
            setState(ConnectionState.None);
            return;
        }
        // Here the filter holds the stored device address, and an empty one means that no device
        // was chosen.
        if (getDeviceNameFilter().isEmpty()) {
            reportError(DriverError.DeviceNotConfigured, "No device selected");
            setState(ConnectionState.None);
            return;
        }
        // busy is set before the thread starts. Both threads loop on it and report errors only
        // while it is true.
        busy = true;
        sendMessage("Connecting to:" + getDeviceNameFilter());
        setState(ConnectionState.Connecting);
        Thread connectThread = new ConnectThread();
        connectThread.setName("EZGUI_BTconnectThread");
        connectThread.start();
    }

    @Override
    public void disconnect(Context context) {
        super.disconnect(context);
        // Cleared first, so the threads do not report the closing as an error.
        busy = false;
        try {
            if (outputStream != null) outputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (inputStream != null) inputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (socket != null) socket.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        outputStream = null;
        inputStream = null;
        socket = null;

        // setState is skipped when a failed connect or read has already set the state to None.
        if (getState() != ConnectionState.None) {
            setState(ConnectionState.None);
        }
    }

    private class ConnectThread extends Thread {
        @Override
        public void run() {
            try {
                // getRemoteDevice only accepts an upper-case address.
                BluetoothDevice device = bluetoothAdapter.getRemoteDevice(getDeviceNameFilter().toUpperCase(Locale.ROOT));
                // Discovery slows connecting down.
                bluetoothAdapter.cancelDiscovery();
                // connect blocks on this thread rather than the caller's. If it throws, the catch
                // below reports ConnectionError.
                socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
                socket.connect();
                Log.d(logTag, "ConnectThread: socket connected");
                outputStream = socket.getOutputStream();
                inputStream = socket.getInputStream();

                // Connected is set only after both streams exist, so ReadWriteThread never finds
                // them null.
                setState(ConnectionState.Connected);

                Thread readingWritingThread = new ReadWriteThread();
                readingWritingThread.setName("EZGUI_BT_readingWritingThread");
                readingWritingThread.start();
            } catch (Exception e) {
                Log.e(logTag, "ConnectThread:" + e.getMessage());
                // A disconnect during the connect has already cleared busy, so the exception
                // caused by closing the socket is not reported.
                if (busy) {
                    busy = false;
                    reportError(DriverError.ConnectionError, "Connection failed");
                    setState(ConnectionState.None);
                }
            }
        }
    }

    private class ReadWriteThread extends Thread {
        /**
         * Each read takes at most 1024 bytes, however many are available.
         */
        byte[] readBuffer = new byte[1024];

        @Override
        public void run() {
            while (busy) {
                checkTimeout();
                try {
                    // This is the same lock that SerialDriver.write holds, so the bytes of one
                    // write call are never split across two flushes.
                    synchronized (sendQueue) {
                        if (sendQueue.size() > 0) {
                            while (sendQueue.size() > 0) {
                                outputStream.write(sendQueue.poll());
                            }
                            outputStream.flush();
                        }
                    }

                    // Polling, not a blocking read(), so clearing busy always ends the loop.
                    if (inputStream.available() > 0) {
                        int readCount = inputStream.read(readBuffer);
                        for (int j = 0; j < readCount; j++) {
                            // Bytes are stored signed, from -128 to 127. getAvailableBytes masks
                            // them back, so 0xF0 is stored as -16 and returned as 240.
                            receiveQueue.add((int) readBuffer[j]);
                        }
                        onTimerTick();
                    } else {
                        // The 1 ms sleep keeps the idle loop from spinning while no data flows.
                        Thread.sleep(1);
                    }
                } catch (Exception e) {
                    Log.e(logTag, "run: ", e);
                    // As in ConnectThread, failures that follow a disconnect are silent.
                    if (busy) {
                        busy = false;
                        reportError(DriverError.ReadError, "read error");
                        setState(ConnectionState.None);
                    }
                }
            }
        }
    }

    private class ScanReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // The RSSI is Short.MIN_VALUE when the intent carries none.
                short rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);
                sendMessage("Found device " + device.getName() + " [" + device.getAddress() + "] " + rssi + "dBm");
                foundDevices.add(new DeviceInfo(device.getName(), device.getAddress(), rssi));
                return;
            }
            // The only other action the filter lets through is discovery finished, so the receiver
            // removes itself and hands over the list.
            context.unregisterReceiver(this);
            setState(ConnectionState.ScanningEnd);
            // A copy: the device list may add a placeholder to it.
            reportFoundDevices(new ArrayList<>(foundDevices), false);
        }
    }
}
