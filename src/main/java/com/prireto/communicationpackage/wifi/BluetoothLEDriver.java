/*
 * Runs a serial link over Bluetooth LE. initialize scans for ten seconds, keeps one entry per
 * address, and reports the list from the main looper. connectNormal opens GATT to the stored
 * address. GattCallback then discovers services and picks the first characteristic that can be
 * written and that notifies. It turns on notifications through the client configuration
 * descriptor, and after that onReady sets Connected and starts SenderThread. SenderThread sends
 * sendQueue in chunks of at most 20 bytes and keeps one write in flight, using the writing flag
 * that onCharacteristicWrite clears. Notifications feed receiveQueue through received(). fail and
 * close clear busy, which ends the sender and silences later callbacks.
 */
package com.prireto.communicationpackage.wifi;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.prireto.communicationpackage.driver.DeviceInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.UUID;

/**
 * Serial link over Bluetooth LE through the device's first writable, notifying characteristic.
 */
@SuppressLint("MissingPermission")
public class BluetoothLEDriver extends SerialDriver {

    /**
     * This descriptor is written with ENABLE_NOTIFICATION_VALUE to turn notifications on. A
     * characteristic without it goes ready without the write.
     */
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * The scan length: the list is reported 10 000 ms after startScan.
     */
    private static final long SCAN_MILLIS = 10000;
    // Default ATT payload: MTU 23 minus the 3-byte header.
    private static final int CHUNK_SIZE = 20;

    private String logTag = "BLE DRIVER";

    /**
     * Both fields are volatile because the caller's thread sets them, while SenderThread and the
     * GATT callbacks, which run on other threads, read them.
     */
    private volatile BluetoothGatt gatt;
    /**
     * onServicesDiscovered sets this before onReady starts the sender, so the sender never sees it
     * unset.
     */
    private volatile BluetoothGattCharacteristic serial;
    // True while a characteristic write waits for its onCharacteristicWrite.
    private volatile boolean writing;

    public BluetoothLEDriver(Context context) {
        super(context);
    }

    @Override
    public boolean requestPermission(Activity context, boolean forced) {
        // Android 12+ adds the nearby-devices permissions. Scan results also need location, as
        // the manifest does not declare BLUETOOTH_SCAN with neverForLocation.
        return requestPermissions(context, forced, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION}
                : new String[]{Manifest.permission.ACCESS_FINE_LOCATION});
    }

    @Override
    public void initialize(Context context) {
        connectionMode = ConnectionMode.GetDevices;
        // This is the same gate as in the classic driver: no scan starts until requestPermission
        // has found every permission granted.
        if (!paused) return;
        BluetoothAdapter adapter = getAdapter(context);
        final BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scanner == null) {
            reportError(DriverError.DeviceNotAvailable, "Bluetooth LE not available");
            return;
        }
        // Keyed by address: each device once, with its latest signal strength.
        final LinkedHashMap<String, DeviceInfo> found = new LinkedHashMap<>();
        final ScanCallback callback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                BluetoothDevice device = result.getDevice();
                // Devices that advertise no name are stored with an empty name instead of null.
                String name = device.getName() == null ? "" : device.getName();
                // A repeat result for an address replaces the entry but keeps its first-seen
                // position, because a put on an existing LinkedHashMap key keeps insertion order.
                found.put(device.getAddress(), new DeviceInfo(name, device.getAddress(), result.getRssi()));
            }
        };
        setState(ConnectionState.Scanning);
        scanner.startScan(callback);
        // The stop is posted on the main looper, so the report always comes from the main thread,
        // whichever thread ran initialize.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                scanner.stopScan(callback);
                setState(ConnectionState.ScanningEnd);
                reportFoundDevices(new ArrayList<>(found.values()), false);
            }
        }, SCAN_MILLIS);
    }

    @Override
    public void connectNormal(Context context) {
        super.connectNormal(context);
        // busy is set first so that fail() below does report; fail ignores every call once busy is
        // false.
        busy = true;
        setState(ConnectionState.PreConnection);
        BluetoothAdapter adapter = getAdapter(context);
        // DriverSettings passes the stored device address as the name filter.
        String address = getDeviceNameFilter().toUpperCase();
        if (adapter == null || !adapter.isEnabled()) {
            fail(DriverError.DeviceNotAvailable, "Bluetooth not available");
            return;
        }
        // checkBluetoothAddress accepts only upper-case hex pairs separated by colons, hence the
        // toUpperCase above. An empty or short value such as "12:34" counts as no device.
        if (!BluetoothAdapter.checkBluetoothAddress(address)) {
            fail(DriverError.DeviceNotConfigured, "No device selected");
            return;
        }
        setState(ConnectionState.Connecting);
        // With autoConnect false this is a direct attempt, and its result arrives in
        // GattCallback.onConnectionStateChange.
        gatt = adapter.getRemoteDevice(address).connectGatt(context, false, new GattCallback());
    }

    @Override
    public void disconnect(Context context) {
        super.disconnect(context);
        close();
    }

    // Clearing busy first stops the sender and silences late GATT callbacks.
    private void close() {
        busy = false;
        // The field is nulled before disconnecting. SenderThread reads gatt on each round and
        // stops writing once it sees null.
        BluetoothGatt g = gatt;
        gatt = null;
        if (g != null) {
            g.disconnect();
            g.close();
        }
        if (getState() != ConnectionState.None) {
            setState(ConnectionState.None);
        }
    }

    // Reports one error and ends the attempt or the link; does nothing once ended.
    private void fail(DriverError error, String message) {
        // The busy check makes only the first failure of an attempt report and close.
        if (!busy) return;
        Log.d(logTag, message);
        reportError(error, message);
        close();
    }

    private void onReady() {
        // writing is cleared so that a flag left over from before cannot block the first write.
        writing = false;
        setState(ConnectionState.Connected);
        Thread senderThread = new SenderThread();
        senderThread.setName("EZGUI_BLE_senderThread");
        senderThread.start();
    }

    private boolean writeCharacteristic(BluetoothGatt g, BluetoothGattCharacteristic ch, byte[] value) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Android 13 and later take the value in the call and return a status code. Older
            // versions send the value stored on the characteristic and return a boolean.
            return g.writeCharacteristic(ch, value, ch.getWriteType()) == BluetoothStatusCodes.SUCCESS;
        }
        ch.setValue(value);
        return g.writeCharacteristic(ch);
    }

    private boolean writeDescriptor(BluetoothGatt g, BluetoothGattDescriptor d, byte[] value) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return g.writeDescriptor(d, value) == BluetoothStatusCodes.SUCCESS;
        }
        d.setValue(value);
        return g.writeDescriptor(d);
    }

    private void received(byte[] value) {
        if (value == null) return;
        for (byte b : value) {
            // Bytes are stored signed and masked back to 0..255 by getAvailableBytes.
            receiveQueue.add((int) b);
        }
        onTimerTick();
    }

    private class GattCallback extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            // A connect reported with a non-success status skips this branch, and the branch below
            // acts only on STATE_DISCONNECTED.
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                if (!g.discoverServices()) {
                    fail(DriverError.ConnectionError, "Service discovery failed");
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // This is also reached after close() calls disconnect; fail does nothing then,
                // because busy is already false.
                fail(DriverError.ConnectionError, "Disconnected");
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            // A characteristic counts as writable if it has either write property.
            int writable = BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
            for (BluetoothGattService service : g.getServices()) {
                for (BluetoothGattCharacteristic ch : service.getCharacteristics()) {
                    int properties = ch.getProperties();
                    // The search stops at the first characteristic, in service order, that both
                    // accepts writes and notifies.
                    if ((properties & writable) != 0 && (properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                        serial = ch;
                        // This enables local delivery of notifications; the remote side still
                        // needs the descriptor write below.
                        g.setCharacteristicNotification(ch, true);
                        BluetoothGattDescriptor d = ch.getDescriptor(CLIENT_CONFIG);
                        if (d == null) {
                            // With no descriptor there is no write to wait for, so the link is
                            // ready at once.
                            onReady();
                        } else if (!writeDescriptor(g, d, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                            fail(DriverError.ConnectionError, "Enabling notifications failed");
                        }
                        // Once a match is found, the DeviceError below is never reached.
                        return;
                    }
                }
            }
            // This is reached only when no service has a characteristic that is both writable and
            // notifying.
            fail(DriverError.DeviceError, "No serial characteristic found");
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // The descriptor write in onServicesDiscovered is the only one this driver issues,
                // so success here means the link is ready.
                onReady();
            } else {
                fail(DriverError.ConnectionError, "Enabling notifications failed");
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
            // writing is cleared whatever the status, so the sender moves on to the next chunk
            // after a failed write too.
            writing = false;
        }

        // Android 13+ calls this form, older versions the one below.
        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic ch, byte[] value) {
            received(value);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic ch) {
            received(ch.getValue());
        }
    }

    private byte[] nextChunk() {
        synchronized (sendQueue) {
            // This takes at most 20 bytes. With 45 bytes queued, the chunks go out as 20, 20 and
            // 5; with none queued it returns an empty array.
            byte[] chunk = new byte[Math.min(CHUNK_SIZE, sendQueue.size())];
            for (int i = 0; i < chunk.length; i++) {
                // The Integer is unboxed and then narrowed back to the signed byte that
                // SerialDriver.write stored.
                chunk[i] = (byte) (int) sendQueue.poll();
            }
            return chunk;
        }
    }

    private class SenderThread extends Thread {
        @Override
        public void run() {
            while (busy) {
                checkTimeout();
                BluetoothGatt g = gatt;
                // No bytes leave the queue while a write is pending or after close has nulled
                // gatt.
                byte[] chunk = writing || g == null ? new byte[0] : nextChunk();
                if (chunk.length == 0) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        // An interrupt ends the loop by clearing busy.
                        busy = false;
                    }
                    continue;
                }
                // Set before writing, as the callback may run inside the write. No lock is held
                // here, so the callback never waits on this thread.
                writing = true;
                if (!writeCharacteristic(g, serial, chunk)) {
                    writing = false;
                    // The chunk is dropped and the loop goes on, so the link stays up.
                    reportError(DriverError.WriteError, "write error");
                }
            }
        }
    }
}
