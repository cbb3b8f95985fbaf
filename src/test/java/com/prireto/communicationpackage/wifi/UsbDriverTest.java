/*
 * Tests the USB driver under Robolectric against a simulated CDC-ACM device registered with the
 * shadow UsbManager. setUp builds that device with one bulk-in and one bulk-out endpoint, creates
 * the driver through DriverSettings, and records every state change and error in events. connect()
 * adds the device with permission granted, connects, and reads the driver's private connection
 * field so tests can feed and inspect the shadow connection's data streams. tearDown disconnects
 * after each test.
 */
package com.prireto.communicationpackage.wifi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.usb.*;
import android.os.Looper;
import android.os.Parcelable;

import com.prireto.communicationpackage.driver.*;
import com.prireto.communicationpackage.driver.AbstractDriver.ConnectionState;

import com.prireto.bestbfcli.Await;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.util.*;
import java.util.concurrent.*;

@RunWith(RobolectricTestRunner.class)
public class UsbDriverTest {
    /**
     * Listener callbacks may come from driver threads while the test thread reads the list, so a
     * copy-on-write list lets both proceed without locking.
     */
    private final List<Object> events = new CopyOnWriteArrayList<>();
    private Application app;
    private UsbManager usbManager;
    private UsbDevice device;
    private AbstractDriver driver;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        usbManager = app.getSystemService(UsbManager.class);
        // A CDC-ACM device: communication interface 0, data interface 1 with bulk in and out.
        UsbInterface control = new UsbInterface(0, 0, "acm", UsbConstants.USB_CLASS_COMM, 2, 1);
        control.setEndpoints(new Parcelable[0]);
        UsbInterface data = new UsbInterface(1, 0, "data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        int bulk = UsbConstants.USB_ENDPOINT_XFER_BULK;
        // 0x81 has the USB direction bit set, so it is the bulk IN endpoint; 0x01 is bulk OUT;
        // both carry 64-byte packets.
        data.setEndpoints(new Parcelable[]{new UsbEndpoint(0x81, bulk, 64, 0), new UsbEndpoint(0x01, bulk, 64, 0)});
        UsbConfiguration cfg = new UsbConfiguration(1, "cfg", 0x80, 50);
        cfg.setInterfaces(new Parcelable[]{control, data});
        // This path is the one given to DeviceInfo below, and the driver is expected to find the
        // device by it.
        device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0483, 0x5740, 2, 0, 0, "STM", "FC", "2.00",
                new UsbConfiguration[]{cfg}, "A1", false, false, false, false, false)
                .build(ReflectionHelpers.createNullProxy(IUsbSerialReader.class));

        DriverSettings settings = new DriverSettings();
        settings.setConnectionType(DriverSettings.ConnectionType.USB);
        settings.setDeviceInfo(new DeviceInfo("FC", "/dev/bus/usb/001/002", 0));
        driver = settings.createDriver(app);
        driver.setInterfaceListener(new DriverListener() {
            public void onStateChanged(ConnectionState state) { events.add(state); }
            public void onError(AbstractDriver.DriverError error, String s) { events.add(error); }
            public void onPermissionResult(String p, int r) { }
            public void onDevicesFound(ArrayList<DeviceInfo> d, boolean f) { }
            public void onMessage(String m) { }
        });
    }

    @After
    public void tearDown() {
        driver.disconnect(app);
    }

    private UsbDeviceConnection connect() {
        // Passing true grants permission up front, so connectNormal does not wait for a permission
        // broadcast.
        shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
        driver.connectNormal(app);
        assertEquals(ConnectionState.Connected, driver.getState());
        // The field name is read by reflection, so renaming the driver's connection field breaks
        // every test that uses this helper.
        return ReflectionHelpers.getField(driver, "connection");
    }

    @Test
    public void connectReachesConnected() {
        connect();
        // An exact list comparison, so any repeated state or reported error fails the test.
        assertEquals(List.of(ConnectionState.PreConnection, ConnectionState.Connecting, ConnectionState.Connected), events);
    }

    @Test
    public void writtenBytesReachBulkOut() throws Exception {
        // The shadow's outgoing stream collects whatever the driver writes to the bulk OUT
        // endpoint.
        InputStream out = shadowOf(connect()).getOutgoingDataStream();
        byte[] command = "status\n".getBytes();
        driver.write(command);
        // The write may complete on another thread, so the test polls until all seven bytes have
        // arrived.
        Await.until(() -> out.available() >= command.length);
        byte[] sent = new byte[command.length];
        assertEquals(command.length, out.read(sent));
        assertArrayEquals(command, sent);
    }

    @Test
    public void bulkInBytesComeBackThroughReadAndRecord() throws Exception {
        UsbDeviceConnection connection = connect();
        byte[] packet = new byte[64];   // one full packet: the driver reads packet-wise
        // Values up to 315 wrap into signed bytes: i = 30 gives 150, stored as -106.
        for (int i = 0; i < 64; i++) packet[i] = (byte) (i * 5);
        shadowOf(connection).writeIncomingData(packet);
        Await.until(driver::isAvailable);
        // Masking with 0xff turns -106 back into 150, so this checks that readAndRecord returns
        // bytes unsigned and in order.
        for (byte b : packet) assertEquals(b & 0xff, driver.readAndRecord());
    }

    @Test
    public void connectsOnceThePermissionIsGranted() {
        // Without permission the driver is expected to stop at Connecting and wait for the grant.
        shadowOf(usbManager).addOrUpdateUsbDevice(device, false);
        driver.connectNormal(app);
        assertEquals(ConnectionState.Connecting, driver.getState());
        // The grant as the system's answer to requestPermission delivers it.
        shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
        // The action is read from UsbDriver's private static field so the broadcast matches
        // whatever the driver's receiver filters on.
        String action = ReflectionHelpers.getStaticField(UsbDriver.class, "ACTION_USB_PERMISSION");
        app.sendBroadcast(new Intent(action).setPackage(app.getPackageName())
                .putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        // Running the main looper delivers the broadcast to the driver's receiver before the state
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ConnectionState.Connected, driver.getState());
    }

    @Test
    public void noDeviceEndsInErrorAndNone() {
        // No device was added to the shadow manager, so there is nothing to open.
        driver.connectNormal(app);
        assertTrue(events.contains(AbstractDriver.DriverError.DeviceNotAvailable));
        assertEquals(ConnectionState.None, driver.getState());
    }
}
