/*
 * Holds the state and callbacks shared by every connection driver: the current connection state, a
 * listener that receives state changes, errors, messages and found devices, the connection
 * parameters, and an inactivity timeout. Subclasses supply initialize, write, availability,
 * permission requests and the count of available bytes, and they report progress through setState,
 * reportError, sendMessage and reportFoundDevices. Connecting rests on a request flag plus a
 * background loop. connectNormal or connectAutomatic sets connectRequested and starts the loop,
 * which reconnects a non-USB driver whose state has fallen back to None after at least one
 * successful connection. disconnect clears the flag and stops the loop.
 */
package com.prireto.communicationpackage.driver;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;

public abstract class AbstractDriver {

    public enum ConnectionMode {
        ConnectToPresetDevice, GetDevices, WhenNameContains
    }

    public enum DriverError {
        Unknown, DeviceNotAvailable, DeviceNotConfigured, DeviceNotFoundDuringScan, ReadError, WriteError, DeviceError, ConnectionError
    }


    /**
     * setState moves the driver through these values; the reconnect loop treats None as
     * disconnected.
     */
    public enum ConnectionState {
        None, Scanning, ScanningEnd, PreConnection, Connecting, Connected
    }

    private DriverSettings.ConnectionType connectionType;

    public DriverSettings.ConnectionType getConnectionType() {
        return connectionType;
    }

    // Background loop that reconnects a lost non-USB connection while reconnecting stays enabled
    public void startReconnectThread(final Context context) {

        // Each call starts a new thread, and the shared reconnecting flag is what lets a newer
        // loop end an older one.
        Thread reconnectThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Clears the flag during the first 5 s so an older loop sharing the flag ends
                // before this one sets it again; a disconnect in those 5 s leaves it cleared.
                reconnecting = false;
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Takes the request flag as it stands after the delay, so a disconnect or
                // connectForced(..., false) in the meantime keeps the loop from running.
                reconnecting = connectRequested;


                while (reconnecting) {


                    // USB is never reconnected here; for USB the loop keeps polling but only
                    // clears autoConnecting.
                    if (getConnectionType() != DriverSettings.ConnectionType.USB) {
                        if (getState() == ConnectionState.None && (isReconnectable()) && !isConnected()) {
                            autoConnecting = true;

                            Log.d("Driver", "OnConnectionStateChanged: autoconnect");


                            Log.d("Driver", "OnConnectionStateChanged: autoconnect1");


                            sendMessage("Trying to reconnect...");
                            // The base-class disconnect clears both connectRequested and
                            // reconnecting, so this loop exits after the current pass.
                            // connectNormal below then sets the request again and starts a fresh
                            // loop, which waits out its own 5 s delay before checking again.
                            disconnect(context);
                            // wait until the driver reports that it is disconnected
                            while (getState() != ConnectionState.None) {
                            }
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            connectNormal(context);

                        } else {
                            autoConnecting = false;
                        }
                    } else {
                        autoConnecting = false;
                    }
                    try {
                        // Polls about every 5 ms for as long as reconnecting stays true.
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }


            }
        });
        reconnectThread.setName("EZGUI_ReconnectThread");
        reconnectThread.start();
    }

    /**
     * Both queues are emptied on each transition to Connected, so bytes from an earlier connection
     * are not read or sent on the new one.
     */
    protected final SignalQueue<Integer> receiveQueue = new SignalQueue<Integer>();
    protected final SignalQueue<Integer> sendQueue = new SignalQueue<Integer>();

    protected boolean busy = false;
    protected boolean paused = false;

    protected boolean idle;
    /**
     * Set by connectNormal and connectAutomatic and cleared by disconnect; read by the reconnect
     * loop and by isReconnectable.
     */
    private boolean connectRequested;
    /**
     * Counts transitions to Connected; reconnection needs this to be above zero.
     */
    private int connectCount;
    private boolean recordingEnabled;
    private ActivityRecorder recorder = new ActivityRecorder();

    private DriverListener interfaceListener;
    public ConnectionMode connectionMode = ConnectionMode.ConnectToPresetDevice;

    protected String deviceNameFilter = "";
    protected String deviceAddress = "";
    private String portAddress = "";
    private String deviceMac = "";
    private int port = 0;
    private boolean reconnecting;
    private boolean autoConnecting;

    public String getDeviceNameFilter() {
        return deviceNameFilter;
    }

    private int baudRate = 115200;


    /**
     * The context is not stored by this class.
     */
    public AbstractDriver(Context context) {

    }

    public void setBaudRate(int baudRate) {
        this.baudRate = baudRate;
    }

    public abstract void initialize(Context context);


    public abstract void write(byte[] message);

    public void setDeviceNameFilter(String name) {
        deviceNameFilter = name;
    }


    /**
     * The inactivity limit, in milliseconds, that checkTimeout compares against.
     */
    private int timeoutMillis = 5000;

    public void setTimeoutListener(TimeoutListener timeoutListener) {
        this.timeoutListener = timeoutListener;

    }


    private TimeoutListener timeoutListener;

    private long lastActivityTime;

    // Reports the elapsed time once no activity was marked for longer than the timeout
    protected void checkTimeout() {
        // A lastActivityTime of 0 means the clock has not started, so the first call only starts
        // it. Later, once more than 5000 ms pass without markActivity, the listener gets the
        // elapsed time and the clock restarts. For example, activity at 10000 ms and a check at
        // 15200 ms reports about 5200. The elapsed time is read twice, so the reported value can
        // be slightly above the one compared.
        if (lastActivityTime != 0 && timeoutMillis < (elapsedSinceActivity())) {

            reportElapsed(elapsedSinceActivity());
            idle = false;
            markActivity();

        }
        if (lastActivityTime == 0) {
            markActivity();
        }
    }

    private long elapsedSinceActivity() {
        return System.currentTimeMillis() - lastActivityTime;
    }

    private void markActivity() {
        lastActivityTime = System.currentTimeMillis();
    }

    private void stopReconnectLoop() {
        reconnecting = false;
    }

    /**
     * A tick counts as activity only when a timeout listener is set.
     */
    protected void onTimerTick() {
        if (timeoutListener != null) {
            timeoutListener.onTick();
            markActivity();
        }
    }


    public void onPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only request code 16561 is forwarded, with one listener call per entry that pairs each
        // permission with the result at the same index.
        switch (requestCode) {
            case 16561:
                if (grantResults.length > 0) {
                    for (int i = 0; i < grantResults.length; i++) {
                        if (interfaceListener != null)
                            interfaceListener.onPermissionResult(permissions[i], grantResults[i]);
                    }
                }
                break;
            case 26513:
                if (grantResults.length > 0) {
                    permissions[0].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }
                break;
        }
    }

    public abstract boolean requestPermission(Activity context, boolean forced);


    private void reportElapsed(long sinceActivity) {
        if (timeoutListener != null) {
            timeoutListener.onTimeout(sinceActivity);
        }
    }


    public void setPort(int port) {
        this.port = port;
    }


    public void connectNormal(final Context context) {
        connectRequested = true;
        startReconnectThread(context);

        Log.d("Driver", "connect: Normal");
    }

    /**
     * Enabling starts a new reconnect thread; disabling clears the request flag and stops any
     * running loop.
     */
    public void connectAutomatic(final Context context, boolean enabled) {


        connectRequested = enabled;
        if (enabled) {
            startReconnectThread(context);
        } else {
            stopReconnectLoop();
        }
    }


    public void disconnect(Context context) {


        connectRequested = false;
        stopReconnectLoop();
    }

    private ConnectionState state = ConnectionState.None;

    /**
     * connectNormal sets the request and starts the loop, and then the flag is overwritten.
     * Passing false means the new loop reads false after its 5 s delay and never runs.
     */
    public void connectForced(Context context, boolean connectRequested) {
        connectNormal(context);
        this.connectRequested = connectRequested;

    }


    protected void setState(ConnectionState state) {

        // Listeners are told of the new state before the Connected bookkeeping below runs.
        this.state = state;

        if (interfaceListener != null) {
            interfaceListener.onStateChanged(this.state);


        }

        // Reaching Connected restarts the timeout clock, empties both queues and raises
        // connectCount, which isReconnectable depends on.
        if (state == ConnectionState.Connected) {
            markActivity();
            if (receiveQueue != null) {
                receiveQueue.clear();
            }
            if (sendQueue != null) {
                sendQueue.clear();
            }

            connectCount++;
        }

    }


    protected void reportError(DriverError error, String message) {
        if (interfaceListener != null) {
            interfaceListener.onError(error, message);
        }
    }

    public void setInterfaceListener(DriverListener driverInterface) {

        this.interfaceListener = driverInterface;
    }

    public void stopRecording() {
        if (recordingEnabled) {
            recordingEnabled = false;
            recorder.stop();
        }
    }

    public void setConnectionType(DriverSettings.ConnectionType connectionType) {
        this.connectionType = connectionType;
    }


    public ConnectionState getState() {
        return state;
    }

    public void setDeviceAddress(String address) {
        this.deviceAddress = address;
    }

    public boolean isConnected() {
        return (state == ConnectionState.Connected);
    }

    public abstract boolean isAvailable();


    public String getDeviceMac() {
        return deviceMac;
    }

    public int getPort() {
        return port;
    }

    public String getPortAddress() {
        return portAddress;
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }




    public int getBaudRate() {
        return baudRate;
    }

    protected void sendMessage(String message) {


        Log.d("aaa", "sendMessage: " + message);
        if (interfaceListener != null)
            interfaceListener.onMessage(message);
    }

    /**
     * Without a listener the results are only logged.
     */
    protected void reportFoundDevices(ArrayList<DeviceInfo> devices, boolean foundDeviceWithGoodName) {
        if (interfaceListener != null) {
            interfaceListener.onDevicesFound(devices, foundDeviceWithGoodName);
        } else {
            Log.d("Driver", "reportFoundDevices: driverInterfaceListener==null");
        }

    }

    public void setDeviceMac(String deviceMac) {
        this.deviceMac = deviceMac;
    }

    public void setPortAddress(String portAddress) {
        this.portAddress = portAddress;
    }

    protected String initialData = "";

    public void setInitialData(String initialData) {
        this.initialData = initialData;
    }

    // Reconnecting is only attempted after a connection was requested and at least one connection succeeded
    public boolean isReconnectable() {
        return connectRequested & connectCount > 0;
    }

    public boolean isAutoConnecting() {
        return autoConnecting;
    }


    /**
     * Asks the subclass for the number of available bytes and, while recording is enabled, passes
     * that count to the recorder before returning it.
     */
    public int readAndRecord() {

        int count = getAvailableBytes();
        if (recordingEnabled) {
            recorder.record(count);
        }
        return count;
    }

    protected abstract int getAvailableBytes();
}
