/*
 * Runs a USB CDC serial link through Android's USB host API. Listing and connecting both use
 * findSerialDevices, which keeps only devices with a CDC data interface that has bulk in and bulk
 * out endpoints. connectNormal takes the first such device and opens it at once if permission is
 * already held. Otherwise it waits for the permission broadcast, whose receiver calls open. open
 * claims the interfaces, sends the line coding and DTR/RTS, and starts a read thread that uses a
 * UsbRequest and a write thread that uses bulkTransfer. Both threads run while busy is true and
 * end through the synchronized fail and closeDevice.
 */
package com.prireto.communicationpackage.wifi;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Build;
import android.util.Log;

import com.prireto.communicationpackage.driver.DeviceInfo;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * USB CDC-ACM serial driver (a flight controller's virtual COM port) on the USB host API.
 */
public class UsbDriver extends SerialDriver {

    /**
     * This private action names the permission broadcast. The Intent is limited to this app's
     * package, and on Android 13 and later the receiver is registered as not exported.
     */
    private static final String ACTION_USB_PERMISSION = "com.prireto.communicationpackage.USB_PERMISSION";

    private String logTag = "USB DRIVER";
    /**
     * findSerialDevices sets this; open and connectNormal depend on it having run.
     */
    private UsbManager usbManager;
    private UsbDevice device;
    private UsbDeviceConnection connection;
    private UsbInterface controlInterface;
    private UsbInterface dataInterface;
    private UsbEndpoint inEndpoint;
    private UsbEndpoint outEndpoint;
    /**
     * This is the single bulk-in request that readLoop queues. closeDevice closes it.
     */
    private UsbRequest request;
    /**
     * This is non-null only while a USB permission answer is pending.
     */
    private BroadcastReceiver permissionReceiver;

    public UsbDriver(Context context) {
        super(context);
    }

    @Override
    public void initialize(Context context) {
        ArrayList<DeviceInfo> devices = new ArrayList<>();
        for (UsbDevice usbDevice : findSerialDevices(context)) {
            // The product name is used when the device reports one, otherwise the system device
            // path. That path is always stored as the address.
            String name = usbDevice.getProductName() != null ? usbDevice.getProductName() : usbDevice.getDeviceName();
            devices.add(new DeviceInfo(name, usbDevice.getDeviceName(), 0));
        }
        reportFoundDevices(devices, false);
    }

    private ArrayList<UsbDevice> findSerialDevices(Context context) {
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        ArrayList<UsbDevice> devices = new ArrayList<>();
        for (UsbDevice usbDevice : usbManager.getDeviceList().values()) {
            // Devices without a usable CDC data interface, such as a keyboard, are left out.
            if (findInterface(usbDevice, UsbConstants.USB_CLASS_CDC_DATA) != null) devices.add(usbDevice);
        }
        return devices;
    }

    @Override
    public void connectNormal(Context context) {
        super.connectNormal(context);
        // busy is set first so that fail() below reports; fail is silent once busy is false.
        busy = true;
        setState(ConnectionState.PreConnection);
        ArrayList<UsbDevice> devices = findSerialDevices(context);
        if (devices.isEmpty()) {
            fail(DriverError.DeviceNotAvailable, "No USB serial device");
            return;
        }
        // The link always goes to the first CDC device in the manager's list.
        device = devices.get(0);
        sendMessage("Connecting to:" + device.getDeviceName());
        setState(ConnectionState.Connecting);
        if (usbManager.hasPermission(device)) {
            open();
            return;
        }

        // The answer comes as a broadcast to this app; the PendingIntent is mutable so the system
        // can add EXTRA_PERMISSION_GRANTED.
        Context appContext = context.getApplicationContext();
        permissionReceiver = new PermissionReceiver();
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            appContext.registerReceiver(permissionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            appContext.registerReceiver(permissionReceiver, filter);
        }
        Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(appContext.getPackageName());
        // FLAG_MUTABLE exists from Android 12 on; older versions take 0, where a PendingIntent is
        // mutable by default.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
        usbManager.requestPermission(device, PendingIntent.getBroadcast(appContext, 0, intent, flags));
    }

    // Opens and claims the interfaces, sets 8N1 at the baud rate and DTR/RTS, starts the threads.
    private void open() {
        controlInterface = findInterface(device, UsbConstants.USB_CLASS_COMM);
        dataInterface = findInterface(device, UsbConstants.USB_CLASS_CDC_DATA);
        inEndpoint = findEndpoint(dataInterface, UsbConstants.USB_DIR_IN);
        outEndpoint = findEndpoint(dataInterface, UsbConstants.USB_DIR_OUT);
        // The control interface number goes in wIndex of both class requests. Without a control
        // interface, 0 is used.
        int index = controlInterface != null ? controlInterface.getId() : 0;
        int baud = getBaudRate();
        // The line coding is the baud rate in little-endian order, then 1 stop bit (0), no parity
        // (0) and 8 data bits. For example, 115200 = 0x0001C200 gives the bytes 00 C2 01 00.
        byte[] lineCoding = {(byte) baud, (byte) (baud >> 8), (byte) (baud >> 16), (byte) (baud >> 24), 0, 0, 8};

        connection = usbManager.openDevice(device);
        request = new UsbRequest();
        // CDC class requests 0x20 SET_LINE_CODING and 0x22 SET_CONTROL_LINE_STATE (DTR | RTS).
        if (connection == null
                || (controlInterface != null && !connection.claimInterface(controlInterface, true))
                || !connection.claimInterface(dataInterface, true)
                || connection.controlTransfer(0x21, 0x20, 0, index, lineCoding, lineCoding.length, 1000) < 0
                || connection.controlTransfer(0x21, 0x22, 0x03, index, null, 0, 1000) < 0
                || !request.initialize(connection, inEndpoint)) {
            // 0x21 marks a host-to-device class request to an interface, and a negative
            // controlTransfer result is a failure. The || chain stops at the first step that
            // fails.
            fail(DriverError.ConnectionError, "USB open failed");
            return;
        }
        // Connected is set before the threads start, and only after every setup step has
        // succeeded.
        setState(ConnectionState.Connected);
        new Thread(this::readLoop, "EZGUI_USB_readThread").start();
        new Thread(this::writeLoop, "EZGUI_USB_writeThread").start();
    }

    // First interface of the class; a data interface also needs bulk in and bulk out endpoints.
    private UsbInterface findInterface(UsbDevice usbDevice, int interfaceClass) {
        for (int i = 0; i < usbDevice.getInterfaceCount(); i++) {
            UsbInterface usbInterface = usbDevice.getInterface(i);
            // A comm interface matches by class alone, while a data interface also needs both bulk
            // endpoints.
            if (usbInterface.getInterfaceClass() == interfaceClass && (interfaceClass == UsbConstants.USB_CLASS_COMM
                    || findEndpoint(usbInterface, UsbConstants.USB_DIR_IN) != null
                    && findEndpoint(usbInterface, UsbConstants.USB_DIR_OUT) != null)) {
                return usbInterface;
            }
        }
        return null;
    }

    private UsbEndpoint findEndpoint(UsbInterface usbInterface, int direction) {
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(i);
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && endpoint.getDirection() == direction) {
                return endpoint;
            }
        }
        return null;
    }

    // Reports an error (not after a disconnect) and drops the connection.
    private synchronized void fail(DriverError error, String message) {
        // Once a disconnect or an earlier failure has cleared busy, further failures are silent,
        // so a read error and a write error give one report.
        if (!busy) return;
        Log.e(logTag, message);
        reportError(error, message);
        closeDevice();
        setState(ConnectionState.None);
    }

    // Clearing busy ends both loops; closing the request ends a waiting read.
    private synchronized void closeDevice() {
        // Both loops check busy on their next round and stop.
        busy = false;
        if (request != null) request.close();
        if (connection != null) {
            if (controlInterface != null) connection.releaseInterface(controlInterface);
            connection.releaseInterface(dataInterface);
            connection.close();
        }
        request = null;
        connection = null;
    }

    @Override
    public void disconnect(Context context) {
        super.disconnect(context);
        // A permission answer after the disconnect must not connect.
        if (permissionReceiver != null) {
            context.getApplicationContext().unregisterReceiver(permissionReceiver);
            permissionReceiver = null;
        }
        closeDevice();
        // setState is skipped if fail has already set the state to None.
        if (getState() != ConnectionState.None) {
            setState(ConnectionState.None);
        }
    }

    @Override
    public boolean requestPermission(Activity context, boolean forced) {
        // USB needs no runtime permission; the device's permission is asked on connect.
        paused = true;
        return true;
    }

    private class PermissionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The receiver is one-shot: it unregisters on the first answer and clears the field,
            // so a later disconnect does not unregister it again.
            context.getApplicationContext().unregisterReceiver(this);
            permissionReceiver = null;
            if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                open();
            } else {
                // A denied permission ends the attempt through fail, which reports it only while
                // busy is still set.
                fail(DriverError.DeviceError, "USB permission denied");
            }
        }
    }

    // Bulk in through a queued UsbRequest, up to one packet per request.
    private void readLoop() {
        // The buffer holds one maximum-size packet per request.
        ByteBuffer buffer = ByteBuffer.allocate(inEndpoint.getMaxPacketSize());
        try {
            while (busy) {
                buffer.clear();
                // queue(buffer, length), as queue(buffer) needs API 26 (minSdk is 21); the returned
                // request's buffer position is the received byte count.
                if (!request.queue(buffer, buffer.capacity()) || connection.requestWait() != request) {
                    // requestWait returns whichever request completed on the connection. Only this
                    // one is queued, so anything else, including null, counts as a failure.
                    throw new IOException("bulk in failed");
                }
                synchronized (receiveQueue) {
                    for (int j = 0; j < buffer.position(); j++) {
                        // Bytes are stored signed and masked back to 0..255 by getAvailableBytes.
                        receiveQueue.add((int) buffer.get(j));
                    }
                }
                onTimerTick();
            }
        } catch (Exception e) {
            // When closeDevice closes the request during a wait, the failure lands here with busy
            // already false, so fail stays silent.
            fail(DriverError.ReadError, "read error");
        }
    }

    // Sends the queued bytes to bulk out and tracks the timeout.
    private void writeLoop() {
        try {
            while (busy) {
                checkTimeout();
                synchronized (sendQueue) {
                    if (sendQueue.size() > 0) {
                        // Everything queued goes out in one bulk transfer while the lock is held,
                        // so write() cannot add bytes in the middle of a batch.
                        byte[] bytes = new byte[sendQueue.size()];
                        for (int i = 0; i < bytes.length; i++) {
                            bytes[i] = sendQueue.poll().byteValue();
                        }
                        // The timeout is 1000 ms, and a short or negative byte count is a failure.
                        if (connection.bulkTransfer(outEndpoint, bytes, bytes.length, 1000) < bytes.length) {
                            throw new IOException("bulk out failed");
                        }
                    }
                }
                // The 1 ms sleep keeps the loop from spinning while the queue is empty.
                Thread.sleep(1);
            }
        } catch (Exception e) {
            // An interrupted sleep also ends up here, and it is silent after a disconnect.
            fail(DriverError.WriteError, "write error");
        }
    }
}
