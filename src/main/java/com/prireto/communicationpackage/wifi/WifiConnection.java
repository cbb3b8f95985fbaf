/*
 * Connects to a device over Wi-Fi and then TCP, and moves bytes between the driver's shared queues
 * and the socket. A scan can list access points, or find the target SSID and go on to connect. A
 * connect either opens the socket on the current network, or first joins the network named by the
 * device address. For a join it waits for a network-state broadcast, then binds the socket to the
 * Wi-Fi network and connects on a background thread. A read/write loop then runs while busy is
 * set, and disconnect clears the flag and cancels any join still pending.
 */
package com.prireto.communicationpackage.wifi;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.prireto.communicationpackage.driver.AbstractDriver;
import com.prireto.communicationpackage.driver.DeviceInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class WifiConnection extends AbstractDriver {




    private String logTag = "WIFI DRIVER";
    /**
     * The scan receiver branches on this. initialize switches it to GetDevices, so the scan
     * reports a list instead of connecting.
     */
    private ConnectionMode connectMode = ConnectionMode.ConnectToPresetDevice;
    /**
     * Set by initWifiManagers and nulled by disconnect, so every path that uses it must initialise
     * first.
     */
    private WifiManager wifiManager;

    private ConnectivityManager connectivityManager;

    /**
     * False means the first broadcast since registering has not arrived yet. connectToWifi resets
     * it before each registration so that broadcast is skipped.
     */
    private boolean awaitingFirstStateChange = false;
    // The network-state receiver of a join still in progress, and the context it is registered with
    private ConnectionStateReceiver pendingReceiver;
    private Context pendingReceiverContext;
    // The callback still waiting for the Wi-Fi network to bind the socket to
    private ConnectivityManager.NetworkCallback pendingNetworkCallback;

    /**
     * Created in connectToServer or connectNormal, connected in ConnectThread, and closed and
     * nulled by disconnect. The read/write loop reads the field once per pass.
     */
    private Socket socket;
    private OutputStream outputStream;
    private InputStream inputStream;

    public WifiConnection(Context context) {
        super(context);

    }


    @Override
    public void disconnect(Context context) {
        super.disconnect(context);
        // Clearing busy stops the read/write loop on its next pass, before the streams close.
        busy = false;
        // A join that is cancelled must not connect when the network comes later.
        if (pendingReceiver != null) {
            pendingReceiverContext.unregisterReceiver(pendingReceiver);
            pendingReceiver = null;
        }
        if (pendingNetworkCallback != null) {
            connectivityManager.unregisterNetworkCallback(pendingNetworkCallback);
            pendingNetworkCallback = null;
        }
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


        // Nulling the managers means the next connect or scan must run initWifiManagers again.
        outputStream = null;
        inputStream = null;
        socket = null;
        wifiManager = null;
        connectivityManager = null;

        if (getState() != ConnectionState.None) {


            setState(ConnectionState.None);
        }


    }

    @Override
    public void write(byte[] bytes) {
        synchronized (sendQueue) {


            for (byte aByte : bytes) {
                sendQueue.add((int) aByte);
            }

        }
    }

    @Override
    public boolean requestPermission(Activity context, boolean requestNow) {
        List<String> rqPermissions = new ArrayList<>();
        int accessCoarseLocationPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
        if (accessCoarseLocationPermission != PackageManager.PERMISSION_GRANTED) {
            rqPermissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        } else paused = true;

        if (!rqPermissions.isEmpty() && requestNow) {

            ActivityCompat.requestPermissions(context, rqPermissions.toArray(new String[rqPermissions.size()]), 16561);

        }

        if (accessCoarseLocationPermission != PackageManager.PERMISSION_GRANTED) {
            return false;
        }

        return true;
    }

    /**
     * Saved SSIDs are stored with enclosing quotes, so "Lab" is matched against "\"Lab\"". Returns
     * null when the system list is null or nothing matches.
     */
    private WifiConfiguration findConfiguration(String ssid, WifiManager wifiManager) {
        List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
        if (configuredNetworks == null) {
            return null;
        }
        for (WifiConfiguration existingConfig : configuredNetworks) {
            if (existingConfig.SSID == null) continue;
            if (existingConfig.SSID.equals("\"" + ssid + "\"")) {
                return existingConfig;
            }
        }
        return null;
    }

    /**
     * An empty key makes an open network with key management NONE. Otherwise the key is stored
     * quoted as a pre-shared key. A -1 network id is reported as a message, not an exception, and
     * the caller finds no configuration afterwards.
     */
    private void addNetwork(String ssid, String key) {
        Log.d(logTag, "addNetwork: " + ssid);


        if (key.isEmpty()) {
            Log.d(logTag, "addNetwork: No password");
        }

        WifiConfiguration conf = new WifiConfiguration();
        conf.SSID = "\"" + ssid + "\"";
        if (!key.isEmpty()) {
            conf.preSharedKey = "\"" + key + "\"";
        } else {
            conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }
        int netId = wifiManager.addNetwork(conf);
        if (netId == -1) {
            sendMessage("Unable to add wifi configuration for " + ssid);
        } else {
            wifiManager.saveConfiguration();
        }
    }


    // On Lollipop and later the socket is bound to the Wi-Fi network before connecting.
    private void bindSocketToNetwork(Socket socket) {
        // On Lollipop and later, a callback waits for any available Wi-Fi network. It binds the
        // socket to it, then starts the connect thread. The callback is stored so disconnect can
        // unregister it if no network arrives.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Log.d(logTag, "BindSocketToNetwork: BindSocketToNetwork: ");
            NetworkRequest.Builder request = new NetworkRequest.Builder();
            request.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            NetworkRequest networkRequest = request.build();


            ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {

                @SuppressLint("NewApi")
                @Override
                public void onAvailable(Network nw) {
                    // Cleared first so disconnect does not unregister a callback that is about to
                    // unregister itself.
                    pendingNetworkCallback = null;
                    try {
                        nw.bindSocket(socket);
                        Log.d(logTag, "onAvailable: bind ok");
                        startConnectThread();
                        connectivityManager.unregisterNetworkCallback(this);

                    } catch (IOException e) {
                        Log.d(logTag, "onAvailable: bind error");
                        e.printStackTrace();
                        // A failed bind drops the attempt: state returns to None and the socket is
                        // left unconnected.
                        setState(ConnectionState.None);
                        sendMessage("Connection error");
                        connectivityManager.unregisterNetworkCallback(this);
                    }
                }
            };

            pendingNetworkCallback = callback;
            connectivityManager.registerNetworkCallback(networkRequest, callback);


        } else {
            startConnectThread();
        }


    }


    /**
     * Here the device address holds the SSID to join. If the phone is already on that SSID, the
     * join is skipped and the socket opens at once. Otherwise a saved configuration is found or
     * added. The state receiver is registered before enableNetwork, so no change caused by the
     * join is missed.
     */
    private void connectToWifi(Context context) {

        Log.d(logTag, "connectToWiFi: " + deviceAddress + " " + getDeviceMac() + " " + getPort());
        sendMessage("Connecting to wifi");


        Log.d(logTag, "connectToWiFi: "+getCurrentSsid()+ " = "+deviceAddress);
        if (!Objects.equals(getCurrentSsid() , deviceAddress)) {
            Log.d(logTag, "connectToWiFi: not the same networks");
            wifiManager.getConnectionInfo().getNetworkId();


            WifiConfiguration conf = findConfiguration(getDeviceAddress(), wifiManager);
            if (conf == null) {

                // The port-address value is passed as the network key.
                addNetwork(getDeviceAddress(), getPortAddress());
                wifiManager.saveConfiguration();
                conf = findConfiguration(getDeviceAddress(), wifiManager);
                sendMessage("Connect: network configuration added");

            }
            // With no configuration, even after adding one, no join is attempted.
            if (conf != null) {
                ConnectionStateReceiver receiver = new ConnectionStateReceiver();
                awaitingFirstStateChange = false;
                // Kept in pendingReceiver and its context so disconnect can unregister it if the
                // join never completes.
                context.registerReceiver(receiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
                pendingReceiver = receiver;
                pendingReceiverContext = context;

                // Passing true to enableNetwork also disables the other saved networks, steering
                // the phone to this one.
                wifiManager.enableNetwork(conf.networkId, true);
                sendMessage("Connect: connecting to " + getDeviceAddress());
            }

        } else {
            sendMessage("Connect: already connected to " + getDeviceAddress());
            connectToServer();
        }
    }

    private void initWifiManagers(Context context) {
        // The Wi-Fi manager comes from the application context, the connectivity manager from the
        // given context. Wi-Fi is switched on whenever the manager is obtained.
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (wifiManager != null)
            wifiManager.setWifiEnabled(true);

    }


    private void startScan(Context context) {
        // Runs only after coarse location is known to be granted, which sets paused. Each call
        // registers a new receiver, and that receiver unregisters itself after its first result.
        if (!paused) return;
        initWifiManagers(context);
        Log.d(logTag, "StartScan: ");
        wifiManager.startScan();


        setState(ConnectionState.Scanning);
        context.registerReceiver(new ScanResultReceiver(), new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
    }




    /**
     * A fresh, unconnected socket is needed because binding to a network must happen before
     * connect.
     */
    private void connectToServer() {
        Log.d(logTag, "connectToServer1: step1");

        socket = new Socket();
        bindSocketToNetwork(socket);

    }

    private void startConnectThread() {
        Log.d(logTag, "connectToServer2: step2");
        Thread connectThread = new ConnectThread();

        connectThread.setName("EZGUI_ConnectThread");
        connectThread.start();
    }

    private void resetState() {
        setState(ConnectionState.None);
    }

    private String getCurrentSsid() {


        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo != null && wifiInfo.getSSID() != null) {
            // Strip the enclosing quotes.
            return wifiInfo.getSSID().replace("\"", "");
        }
        return null;
    }

    @Override
    public void onPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onPermissionsResult(requestCode, permissions, grantResults);

        if (grantResults.length > 0) {
            if (permissions[0].equals(Manifest.permission.ACCESS_COARSE_LOCATION)
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                paused = true;
            }

        }

    }

    @Override
    public void connectNormal(Context context) {
        super.connectNormal(context);
        busy = true;
        initWifiManagers(context);

        setState(ConnectionState.PreConnection);
        if (getDeviceAddress().isEmpty() && getPortAddress().isEmpty()) {
            sendMessage("Connecting to:" + getDeviceMac() + ":" + getPort());
            setState(ConnectionState.Connecting);
            socket = new Socket();
            final Thread connectThread = new ConnectThread();
            connectThread.setName("EZGUI_WIFIconnectThread");
            connectThread.start();
        } else {
            sendMessage("Connecting to:" + getDeviceAddress() + "\n" + getDeviceMac() + ":" + getPort());
            setState(ConnectionState.Connecting);
            connectToWifi(context);
        }

    }


    @Override
    public void initialize(Context context) {
        connectMode = ConnectionMode.GetDevices;
        startScan(context);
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

            int value;
            try {
                value = receiveQueue.poll();
            } catch (Exception e) {
                Log.e(logTag, e.getMessage());
                e.printStackTrace();
                return 0;
            }      //0xff - to truncate to byte
            value = (value & 0xff);
            return value;
        }
    }


    /**
     * Resolves getDeviceMac() as the host and connects to getPort() with a 1000 ms timeout. On
     * success it stores the streams, reports Connected and starts the loop. Any failure, including
     * a timeout or an unresolved host, sets state None.
     */
    private class ConnectThread extends Thread {
        @Override
        public void run() {
            try {
                sleep(1);
                socket.connect(new InetSocketAddress(InetAddress.getByName(getDeviceMac()), getPort()), 1000);
                Log.d(logTag, "ConnectThread: socket connected");

                outputStream = socket.getOutputStream();
                inputStream = socket.getInputStream();


                setState(ConnectionState.Connected);






                final Thread readingWritingThread = new ReadWriteThread();
                readingWritingThread.setName("EZGUI_WIFI_readingWritingThread");
                readingWritingThread.start();

            } catch (final Exception e) {
                Log.e(logTag, "ConnectThread:" + e.getMessage());

                setState(ConnectionState.None);
            }


        }
    }

    private class ConnectionStateReceiver extends BroadcastReceiver {
        /**
         * Skips the first broadcast after registering and handles later ones. On a connected state
         * it unregisters itself and opens the socket, so later broadcasts cannot start a second
         * connection.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!awaitingFirstStateChange) {
                // Ignore the first state change broadcast.
                awaitingFirstStateChange = true;
                return;
            }
            Log.d(logTag, "onReceive: WifiReceiver_CONNECTION_CHANGE_ACTION");
            NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            if (info != null && info.isConnected()) {

                context.unregisterReceiver(ConnectionStateReceiver.this);
                pendingReceiver = null;


                sendMessage("Connect: connected to " + getDeviceAddress());

                connectToServer();
            }
        }
    }

    private class ScanResultReceiver extends BroadcastReceiver {
        /**
         * In ConnectToPresetDevice mode an SSID must equal the device address. In WhenNameContains
         * mode the first SSID containing initialData becomes the new device address. GetDevices
         * collects every result. The loop stops at the first match, so a found-device message is
         * sent only for results up to it. The receiver unregisters itself, so one scan yields one
         * outcome.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(logTag, "onReceive: WifiReceiver_SCAN_RESULTS_AVAILABLE_ACTION");
            if (!intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                return;
            }
            List<ScanResult> list = wifiManager.getScanResults();
            setState(ConnectionState.ScanningEnd);
            boolean resultFound = false;
            ArrayList<DeviceInfo> deviceList = new ArrayList<>();

            for (ScanResult result : list) {
                sendMessage("Found device " + result.SSID + " [" + result.BSSID + "] " + result.level + "dBm");
                switch (connectMode) {

                    case ConnectToPresetDevice:
                        if (getDeviceAddress().equals(result.SSID))
                            resultFound = true;
                        break;
                    case WhenNameContains:
                        if (result.SSID.contains(initialData)) {
                            resultFound = true;
                            setDeviceAddress(result.SSID);
                        }
                        break;
                    case GetDevices:
                        deviceList.add(new DeviceInfo(result.SSID, result.BSSID, result.level));
                        break;

                }

                if (resultFound) break;


            }

            context.unregisterReceiver(this);

            // A found device leads to connectNormal, and a miss is reported as
            // DeviceNotFoundDuringScan. GetDevices mode only reports the list and never connects.
            if (connectMode != ConnectionMode.GetDevices) {
                if (resultFound) {
                    connectNormal(context);
                } else {
                    reportError(DriverError.DeviceNotFoundDuringScan, "Device not found");

                }
            }

            if (connectMode == ConnectionMode.GetDevices) {
                reportFoundDevices(deviceList, false);
            }
        }
    }

    /**
     * Each pass checks the timeout and drains the whole send queue under its lock, then flushes.
     * It then reads up to 1024 available bytes into the receive queue, or sleeps 1 ms when none
     * are ready. Any exception reports a read error, sets state None and stops the loop.
     */
    private class ReadWriteThread extends Thread {
        int readCount;
        byte[] readBuffer = new byte[1024];

        @Override
        public void run() {
            while (busy) {
                checkTimeout();

                // A closed socket, or one that disconnect already dropped, ends the loop after the
                // current pass rather than immediately.
                Socket current = socket;
                if (current == null || current.isClosed()) {

                    busy = false;
                }

                try {
                    synchronized (sendQueue) {
                        //SendQueue
                        if (sendQueue.size() > 0) {
                            while (sendQueue.size() > 0) {

                                outputStream.write(sendQueue.poll());


                            }
                            outputStream.flush();

                        }
                    }

                    //handle input
                    if (inputStream.available() > 0) {
                        readCount = inputStream.read(readBuffer);
                        for (int j = 0; j < readCount; j++) {
                            // Bytes are queued signed. getAvailableBytes masks them back to 0–255
                            // when they are read out.
                            receiveQueue.add((int) readBuffer[j]);
                        }

                        // Called only after bytes actually arrived.
                        onTimerTick();
                    } else {
                        Thread.sleep(1);
                    }

                } catch (Exception e) {

                    Log.e(logTag, "run: ", e);
                    e.printStackTrace();
                    reportError(DriverError.ReadError, "read error");

                    resetState();
                    busy = false;
                }
            }

        }


    }


}
