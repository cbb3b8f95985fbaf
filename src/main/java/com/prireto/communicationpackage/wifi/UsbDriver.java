package com.prireto.communicationpackage.wifi;

import android.app.Activity;
import android.content.Context;

import com.prireto.communicationpackage.driver.AbstractDriver;

public class UsbDriver extends AbstractDriver {
    public UsbDriver(Context context) {
        super(context);
    }

    @Override
    public void initialize(Context context) {
    }

    @Override
    public void write(byte[] message) {
    }

    @Override
    public boolean requestPermission(Activity context, boolean forced) {
        return true;
    }

    @Override
    public boolean isAvailable() {
        return false;
    }

    @Override
    protected int getAvailableBytes() {
        return 0;
    }
}
