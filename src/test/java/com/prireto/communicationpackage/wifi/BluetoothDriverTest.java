/*
 * Runs the classic Bluetooth driver built by DriverSettings against Robolectric's Bluetooth
 * shadows. Each test starts with the adapter on, connect and scan permissions granted, and a
 * driver aimed at a fixed address. The driver's listener appends states and errors to one shared
 * list and device strings to another. Its tick callback is counted. The tests cover a connect,
 * write and read round trip, a failed connect, and a scan that reports bonded devices before
 * discovered ones.
 */
package com.prireto.communicationpackage.wifi;

import static com.prireto.communicationpackage.driver.AbstractDriver.ConnectionState.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;

import com.prireto.communicationpackage.driver.AbstractDriver;
import com.prireto.communicationpackage.driver.DeviceInfo;
import com.prireto.communicationpackage.driver.DriverListener;
import com.prireto.communicationpackage.driver.DriverSettings;
import com.prireto.communicationpackage.driver.TimeoutListener;

import com.prireto.bestbfcli.Await;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class BluetoothDriverTest {
    private static final String MAC = "00:11:22:AA:BB:CC";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * States and errors share one list so their relative order can be checked; the copy-on-write
     * list lets the driver append while the test reads.
     */
    private final List<Object> events = new CopyOnWriteArrayList<>();
    private final List<String> devices = new ArrayList<>();
    /**
     * Volatile, so increments made by the driver from any thread are seen by the waiting test.
     */
    private volatile int ticks;
    private BluetoothAdapter adapter;
    private AbstractDriver driver;

    @Before
    public void setUp() {
        adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        DriverSettings settings = new DriverSettings();
        settings.setConnectionType(DriverSettings.ConnectionType.Bluetooth);
        settings.setDeviceInfo(new DeviceInfo("FC", MAC.toLowerCase(), 0));
        driver = settings.createDriver(app);
        driver.setInterfaceListener(new DriverListener() {
            public void onStateChanged(AbstractDriver.ConnectionState state) { events.add(state); }
            public void onError(AbstractDriver.DriverError error, String s) { events.add(error); }
            public void onPermissionResult(String p, int result) { }
            public void onDevicesFound(ArrayList<DeviceInfo> found, boolean flag) {
                for (DeviceInfo d : found) devices.add(d.toString());
            }
            public void onMessage(String message) { }
        });
        driver.setTimeoutListener(new TimeoutListener() {
            public void onTimeout(long elapsed) { }
            public void onTick() { ticks++; }
        });
    }

    @After
    public void tearDown() {
        // Each test's driver is disconnected, so its connection ends before the next test starts.
        driver.disconnect(app);
    }

    // The shadow hands the same socket to every caller, so this is the driver's socket.
    private BluetoothSocket socket() throws Exception {
        return adapter.getRemoteDevice(MAC).createRfcommSocketToServiceRecord(UUID.randomUUID());
    }

    @Test
    public void connectsWritesAndReads() throws Exception {
        // The socket is taken before connecting, so the test holds the streams the driver will
        // write to and read from.
        BluetoothSocket socket = socket();
        driver.connectNormal(app);
        Await.until(driver::isConnected);
        // A successful connect reports PreConnection, Connecting and Connected, in that order,
        // with no error in between.
        assertEquals(asList(PreConnection, Connecting, Connected), events);

        driver.write("status\n".getBytes());
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        // The write completes later; waiting until all seven bytes of "status\n" are in the sink
        // keeps the read from coming up short.
        Await.until(() -> sink.available() == 7);
        byte[] written = new byte[7];
        sink.read(written);
        assertEquals("status\n", new String(written));

        // 0xF0 is above 127, which checks that readAndRecord returns it unsigned as 240 and not as
        // the signed byte -16.
        shadowOf(socket).getInputStreamFeeder().write(new byte[]{'O', 'K', (byte) 0xF0});
        // A tick follows incoming data, so once one is counted the three fed bytes can be read.
        Await.until(() -> ticks > 0);
        assertTrue(driver.isAvailable());
        assertEquals('O', driver.readAndRecord());
        assertEquals('K', driver.readAndRecord());
        assertEquals(0xF0, driver.readAndRecord());
    }

    @Test
    public void failedConnectEndsInNoneWithError() throws Exception {
        // Closing the shared socket first makes the driver's connect attempt fail.
        socket().close();
        driver.connectNormal(app);
        Await.until(() -> events.contains(None));
        // The connection error is reported after Connecting and before the final None.
        assertEquals(asList(PreConnection, Connecting, AbstractDriver.DriverError.ConnectionError, None), events);
    }

    @Test
    public void scanReportsBondedAndFoundDevices() throws Exception {
        BluetoothDevice bonded = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(bonded).setName("Bonded");
        shadowOf(adapter).setBondedDevices(Collections.singleton(bonded));
        BluetoothDevice found = adapter.getRemoteDevice(MAC);
        shadowOf(found).setName("Found");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // With both permissions granted in setUp, requestPermission returns true here.
        assertTrue(driver.requestPermission(activity, true));

        driver.initialize(activity);
        // initialize must start discovery; the two broadcasts then play the found and finished
        // events.
        assertTrue(adapter.isDiscovering());
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, found).putExtra(BluetoothDevice.EXTRA_RSSI, (short) -40));
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        shadowOf(Looper.getMainLooper()).idle();

        // Entries are the name, a newline and the address, with the bonded device listed before
        // the discovered one.
        assertEquals(asList("Bonded\n00:11:22:33:44:55", "Found\n" + MAC), devices);
    }
}
