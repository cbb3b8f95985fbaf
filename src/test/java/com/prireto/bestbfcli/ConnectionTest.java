/*
 * Drives the main screen's connection flow against a loopback server socket that plays the device,
 * with the saved Wi-Fi settings pointing at its port. Each test builds a fresh MainActivity.
 * connectWithPermission grants location access, taps connect, accepts the app's socket and waits
 * for the console fragment. Bytes the app sends are read back with expect. Teardown disconnects
 * the driver, joins its worker threads and drains the looper, then destroys the activity before
 * closing the server.
 */
package com.prireto.bestbfcli;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.prireto.bestbfcli.fragments.CLIFragment;
import com.prireto.communicationpackage.driver.AbstractDriver;
import com.prireto.communicationpackage.driver.AbstractDriver.ConnectionState;
import com.prireto.communicationpackage.driver.DeviceInfo;
import com.prireto.communicationpackage.driver.DriverSettings;
import com.prireto.communicationpackage.wifi.BluetoothDriver;
import com.prireto.newcli.R;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
    private final App app = (App) RuntimeEnvironment.getApplication();
    private ServerSocket server;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // a post pending when an earlier test ended leaves EventBus's main poster stuck: start afresh
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        // With a 5 s timeout, accept fails the test instead of hanging if the app never connects.
        server.setSoTimeout(5000);
        DriverSettings settings = new DriverSettings();
        settings.setConnectionType(DriverSettings.ConnectionType.Wifi);
        settings.setWifiAddress("127.0.0.1");
        settings.setWifiPort(server.getLocalPort());
        settings.saveToPreferences(app);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() throws Exception {
        // Disconnects first, then waits up to 2 s for each thread named with the EZGUI_WIFI
        // prefix, so that no worker from this test runs on into the next.
        app.getCommunication().disconnect(app);
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("EZGUI_WIFI")) thread.join(2000);
        }
        // Runs posts still queued on the main looper before the activity goes through pause, stop
        // and destroy.
        shadowOf(Looper.getMainLooper()).idle();
        controller.pause().stop().destroy();
        server.close();
    }

    @Test
    public void connectShowsConnectedOpensCliShowsDeviceBytes_longPressDisconnects() throws Exception {
        View button = activity.findViewById(R.id.buttonConnect);
        TextSwitcher status = activity.findViewById(R.id.connectionInfoTextSwitcher);
        Socket peer = connectWithPermission();
        assertEquals("Connected", text(status));
        // The bytes the app sends after connecting must contain this string; expect keeps reading
        // until it appears.
        expect(peer, "hidden65");
        // Bytes written by the peer must reach the console view, which is polled until they show.
        peer.getOutputStream().write("# FC ready".getBytes());
        Await.until(() -> ((TextView) activity.findViewById(R.id.TV)).getText().toString().contains("# FC ready"));

        // A long press disconnects at once; the read loop then drains the socket until the app's
        // close yields end of stream.
        button.performLongClick();
        assertEquals(ConnectionState.None, app.getCommunication().getState());
        while (peer.getInputStream().read() >= 0) { }
        // Leaving the console brings back the connect screen, whose status switcher is then read
        // again.
        activity.getSupportFragmentManager().popBackStack();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Ready to connect", text(activity.findViewById(R.id.connectionInfoTextSwitcher)));
    }

    @Test
    public void connectAsksTheSavedTypesPermission_notTheDriverBuiltAtStart() throws Exception {
        // The driver built at app start is Bluetooth, yet connecting must use the saved Wi-Fi
        // type; since the permission was granted, no dialog may appear.
        assertTrue(app.getCommunication() instanceof BluetoothDriver);
        connectWithPermission();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(app.getCommunication().isConnected());
    }

    @Test
    public void withoutPermissionDialogButtonAsksForItAndConnectsNothing() throws Exception {
        // Without the location permission, tapping connect shows a dialog whose positive button
        // requests ACCESS_COARSE_LOCATION with code 16561, and no connection is started.
        activity.findViewById(R.id.buttonConnect).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("hidden5", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(16561, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, request.requestedPermissions);
        assertFalse(app.getCommunication().isConnected());
        assertEquals(ConnectionState.None, app.getCommunication().getState());
    }

    @Test
    public void sendActionAndTabSendTheLine_equalAndDashAppend() throws Exception {
        Socket peer = connectWithPermission();
        MultiAutoCompleteTextView command = activity.findViewById(R.id.Command);
        command.setText("status");
        // Idling 150 ms lets the queued line reach the socket; the peer must then receive the
        // command text followed by more characters.
        command.onEditorAction(EditorInfo.IME_ACTION_SEND);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        expect(peer, "statushidden1hidden26");
        // The tab button sends the current line once more, so the peer sees status again.
        activity.findViewById(R.id.extraButtonTab).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        // sendCommand/queueCommands trim the trailing tab away (reported)
        expect(peer, "status");

        command.setText("set x");
        activity.findViewById(R.id.extraButtonEqual).performClick();
        activity.findViewById(R.id.extraButtonDash).performClick();
        // Together, the equal and dash buttons turn "set x" into "set x= _" in the input field.
        assertEquals("set x= _", command.getText().toString());
    }

    @Test
    public void connectAgainWhileJoiningTheNetworkClosesTheFirstAttempt() throws Exception {
        // With a device saved, the first tap leaves the driver Connecting; a second tap must end
        // that first attempt and set its state to None.
        DriverSettings settings = new DriverSettings();
        settings.loadFromPreferences(app);
        settings.setDeviceInfo(new DeviceInfo("FC-Bridge", "00:11:22:33:44:55", 0));
        settings.saveToPreferences(app);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        activity.findViewById(R.id.buttonConnect).performClick();
        AbstractDriver first = app.getCommunication();
        assertEquals(ConnectionState.Connecting, first.getState());
        activity.findViewById(R.id.buttonConnect).performClick();
        assertEquals(ConnectionState.None, first.getState());
    }

    @Test
    public void lineSentWhileAnotherIsSendingKeepsOneCommandPer100ms() throws Exception {
        Socket peer = connectWithPermission();
        MultiAutoCompleteTextView command = activity.findViewById(R.id.Command);
        // The same line is sent twice back to back; after 100 ms only the first may have gone out,
        // and 500 ms later no y and no pending bytes may be seen.
        for (int i = 0; i < 2; i++) {
            command.setText("xhidden25y");
            command.onEditorAction(EditorInfo.IME_ACTION_SEND);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        String got = expect(peer, "xhidden26");
        Thread.sleep(500);
        assertFalse(got.contains("y"));
        assertEquals(0, peer.getInputStream().available());
    }

    private Socket connectWithPermission() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        activity.findViewById(R.id.buttonConnect).performClick();
        Socket peer = server.accept();
        peer.setSoTimeout(5000);
        // The console fragment appearing in the frame marks a finished connection; the extra 250
        // ms idle runs the posts queued after it.
        Await.until(() -> activity.getSupportFragmentManager().findFragmentById(R.id.frameLayout) instanceof CLIFragment);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        return peer;
    }

    private static String text(TextSwitcher switcher) {
        return ((TextView) switcher.getCurrentView()).getText().toString();
    }

    /**
     * Reads chunks of up to 256 bytes until the collected text contains wanted, and returns all
     * text read so far. A read of 0 or -1 fails the test. The 5 s socket timeout bounds each
     * blocking read. Each chunk is decoded on its own with the platform charset.
     */
    private static String expect(Socket peer, String wanted) throws Exception {
        StringBuilder got = new StringBuilder();
        byte[] buffer = new byte[256];
        while (!got.toString().contains(wanted)) {
            int n = peer.getInputStream().read(buffer);
            assertTrue("stream ended: " + got, n > 0);
            got.append(new String(buffer, 0, n));
        }
        return got.toString();
    }
}
