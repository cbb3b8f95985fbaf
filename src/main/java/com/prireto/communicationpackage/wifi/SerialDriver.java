package com.prireto.communicationpackage.wifi;

import android.content.Context;

import com.prireto.communicationpackage.driver.AbstractDriver;

/**
 * The byte queues shared by the serial-link drivers (Bluetooth, Bluetooth LE, USB): write queues
 * bytes for the driver's sending thread, reads hand out received bytes as 0..255.
 */
abstract class SerialDriver extends AbstractDriver {

    SerialDriver(Context context) {
        super(context);
    }

    @Override
    public void write(byte[] bytes) {
        // The driver's sending thread drains sendQueue while holding this same lock.
        synchronized (sendQueue) {
            for (byte aByte : bytes) {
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
            Integer a = receiveQueue.poll();
            return a == null ? 0 : (a & 0xff);
        }
    }
}
