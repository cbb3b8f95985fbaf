/*
 * Runs the Bluetooth LE driver against Robolectric's GATT shadows. The connect helper builds a
 * service with one characteristic of the given properties plus a descriptor, and has the shadow
 * expose it when the driver opens GATT. It then reports the link as connected. The tests check the
 * connection states, the notification-enable write, 20-byte write chunks, reading notified bytes,
 * and the error when the characteristic lacks notify. Scanning is checked on its own with three
 * scan results, one of them repeated.
 */
package com.prireto.communicationpackage.wifi;

import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.*;
import android.bluetooth.le.ScanResult;
import android.os.Looper;

import com.prireto.communicationpackage.driver.AbstractDriver.ConnectionState;
import com.prireto.communicationpackage.driver.AbstractDriver.DriverError;
import com.prireto.communicationpackage.driver.DeviceInfo;
import com.prireto.communicationpackage.driver.DriverListener;
import com.prireto.communicationpackage.driver.DriverSettings;

import com.prireto.bestbfcli.Await;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class BluetoothLEDriverTest {
    private static final String MAC = "00:11:22:AA:BB:CC";
    /**
     * The characteristic the driver accepts here has both the write and the notify property.
     */
    private static final int SERIAL = PROPERTY_WRITE | PROPERTY_NOTIFY;
    private final android.app.Application app = RuntimeEnvironment.getApplication();
    private final List<ConnectionState> states = new ArrayList<>();
    private final List<DriverError> errors = new ArrayList<>();
    private final List<DeviceInfo> devices = new ArrayList<>();
    private BluetoothAdapter adapter;
    private BluetoothDevice dev;
    private BluetoothGatt gatt;
    private com.prireto.communicationpackage.driver.AbstractDriver driver;

    @Before
    public void setUp() {
        adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        dev = adapter.getRemoteDevice(MAC);
        shadowOf(dev).setName("FC-BLE");
        DriverSettings ds = new DriverSettings();
        ds.setConnectionType(DriverSettings.ConnectionType.BluetoothLE);
        ds.setDeviceInfo(new DeviceInfo("FC-BLE", MAC, 0));
        driver = ds.createDriver(app);
        driver.setInterfaceListener(new DriverListener() {
            public void onStateChanged(ConnectionState s) { states.add(s); }
            public void onError(DriverError e, String s) { errors.add(e); }
            public void onPermissionResult(String p, int r) { }
            public void onDevicesFound(ArrayList<DeviceInfo> found, boolean good) { devices.addAll(found); }
            public void onMessage(String m) { }
        });
    }

    @After
    public void tearDown() {
        driver.disconnect(app);
    }

    private BluetoothGattCharacteristic connect(int properties) {
        BluetoothGattService svc = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(UUID.randomUUID(), properties, 0);
        // This is the descriptor that connectReachesConnected expects to receive
        // ENABLE_NOTIFICATION_VALUE when notifications are switched on.
        ch.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0));
        svc.addCharacteristic(ch);
        // The interceptor runs when the driver opens its GATT connection, so the service is
        // discoverable and notification is allowed before the driver looks for them.
        shadowOf(dev).setGattConnectionInterceptor(g -> {
            shadowOf(g).addDiscoverableService(svc);
            shadowOf(g).allowCharacteristicNotification(ch);
        });
        driver.connectNormal(app);
        // The first GATT opened on the device is the driver's; the tests use it to read writes and
        // to call the callback.
        gatt = shadowOf(dev).getBluetoothGatts().get(0);
        // Reporting the link as connected lets the driver go on with its own setup, whose results
        // the tests then check.
        shadowOf(dev).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        return ch;
    }

    @Test
    public void scanReportsEachDeviceOnce() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION);
        assertTrue(driver.requestPermission(Robolectric.buildActivity(Activity.class).setup().get(), true));
        // dev is added twice, to check that a repeated scan result is reported only once.
        for (BluetoothDevice d : Arrays.asList(dev, adapter.getRemoteDevice("00:11:22:AA:BB:DD"), dev)) {
            shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(d, null, -40, 0));
        }
        driver.initialize(app);
        // Results are not delivered straight from initialize; they arrive only when the looper
        // runs.
        assertTrue(devices.isEmpty());
        // Ten seconds of looper time lets the scan report its results and reach ScanningEnd.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(Arrays.asList(ConnectionState.Scanning, ConnectionState.ScanningEnd), states);
        // The second device has no name, so its entry is an empty name, a newline and the address;
        // the repeated dev appears once.
        assertEquals("[FC-BLE\n" + MAC + ", \n00:11:22:AA:BB:DD]", devices.toString());
    }

    @Test
    public void connectReachesConnected() {
        connect(SERIAL);
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());
        assertEquals(Arrays.asList(ConnectionState.PreConnection, ConnectionState.Connecting, ConnectionState.Connected), states);
    }

    @Test
    public void writeIsSentInChunksOf20() throws Exception {
        connect(SERIAL);
        // 25 bytes go out as 20 then 5, so the last write must be -tail, the bytes past the first
        // 20.
        driver.write("0123456789ABCDEFGHIJ-tail".getBytes());
        Await.until(() -> Arrays.equals("-tail".getBytes(), shadowOf(gatt).getLatestWrittenBytes()));
    }

    @Test
    public void notificationIsRead() {
        BluetoothGattCharacteristic ch = connect(SERIAL);
        // Calling the GATT callback directly feeds two bytes as a notification would.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, ch, new byte[]{'O', (byte) 0xF0});
        assertTrue(driver.isAvailable());
        assertEquals('O', driver.readAndRecord());
        // 0xF0 comes back unsigned as 240.
        assertEquals(0xF0, driver.readAndRecord());
        // After both bytes are read, nothing is left to read.
        assertFalse(driver.isAvailable());
    }

    @Test
    public void noSerialCharacteristicEndsInError() {
        connect(PROPERTY_WRITE);
        // Without notify, the driver reports exactly one DeviceError and ends in None.
        assertEquals(Arrays.asList(DriverError.DeviceError), errors);
        assertEquals(ConnectionState.None, driver.getState());
    }
}
