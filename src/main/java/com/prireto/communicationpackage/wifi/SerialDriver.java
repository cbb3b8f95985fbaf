package com.prireto.communicationpackage.wifi;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.prireto.communicationpackage.driver.AbstractDriver;

import java.util.ArrayList;
import java.util.List;

/**
 * The byte queues shared by the serial-link drivers (Bluetooth, Bluetooth LE, USB): write queues
 * bytes for the driver's sending thread, reads hand out received bytes as 0..255. Also their
 * Bluetooth adapter and runtime permission steps.
 */
abstract class SerialDriver extends AbstractDriver {

    SerialDriver(Context context) {
        super(context);
    }

    BluetoothAdapter getAdapter(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // Null when the system has no Bluetooth service.
        return manager == null ? null : manager.getAdapter();
    }

    // True (and paused set) when all are granted; else asks for the missing ones when forced.
    boolean requestPermissions(Activity context, boolean forced, String... needed) {
        List<String> rqPermissions = new ArrayList<>();
        for (String permission : needed) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                rqPermissions.add(permission);
            }
        }
        if (rqPermissions.isEmpty()) {
            paused = true;
            return true;
        }
        if (forced) {
            // onPermissionsResult acts only on answers that carry this request code.
            ActivityCompat.requestPermissions(context, rqPermissions.toArray(new String[0]), 16561);
        }
        return false;
    }

    @Override
    public void onPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onPermissionsResult(requestCode, permissions, grantResults);
        // An empty result means the request was interrupted, and paused stays unset.
        if (requestCode != 16561 || grantResults.length == 0) return;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) return;
        }
        paused = true;
    }

    @Override
    public void write(byte[] bytes) {
        // The driver's sending thread drains sendQueue while holding this same lock.
        synchronized (sendQueue) {
            for (byte aByte : bytes) {
                // Each byte is stored sign-extended: 0xFF becomes -1.
                sendQueue.add((int) aByte);
            }
        }
    }

    @Override
    public boolean isAvailable() {
        synchronized (receiveQueue) {
            return !receiveQueue.isEmpty();
        }
    }

    @Override
    public int getAvailableBytes() {
        synchronized (receiveQueue) {
            // An empty queue gives 0, so callers check isAvailable() first.
            Integer value = receiveQueue.poll();
            // The mask restores 0..255. For example, -1 becomes 255.
            return value == null ? 0 : (value & 0xff);
        }
    }
}
