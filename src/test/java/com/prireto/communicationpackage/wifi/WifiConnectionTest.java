/*
 * Drives WifiConnection against real loopback server sockets and against Robolectric's shadow
 * connectivity broadcasts. The server() and driver() helpers add each socket and driver to lists,
 * and tearDown disconnects every driver and closes every socket after each test, pass or fail. The
 * tests cover unsigned reads and the idle timeout, which links reconnect after a read error,
 * cancelling a pending Wi-Fi network join, a denied location permission, and the end of the
 * reconnect thread.
 */
package com.prireto.communicationpackage.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.prireto.communicationpackage.driver.AbstractDriver.ConnectionState;
import com.prireto.communicationpackage.driver.TimeoutListener;

import com.prireto.bestbfcli.Await;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

@RunWith(RobolectricTestRunner.class)
public class WifiConnectionTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final List<WifiConnection> drivers = new ArrayList<>();
    private final List<ServerSocket> servers = new ArrayList<>();

    @After
    public void tearDown() throws IOException {
        for (WifiConnection driver : drivers) driver.disconnect(app);
        for (ServerSocket server : servers) server.close();
    }

    @Test
    public void receivedBytesTickAndReadUnsigned_idleLinkTimesOutAfterFiveSeconds() throws Exception {
        ServerSocket server = server(0);
        WifiConnection driver = driver(server.getLocalPort());
        AtomicInteger ticks = new AtomicInteger();
        AtomicLong elapsed = new AtomicLong(), firedAt = new AtomicLong();
        driver.setTimeoutListener(new TimeoutListener() {
            @Override
            public void onTimeout(long ms) {
                // compareAndSet keeps only the first timeout, so firedAt marks when it first fired
                // and later calls change nothing.
                if (elapsed.compareAndSet(0, ms)) firedAt.set(System.currentTimeMillis());
            }

            @Override
            public void onTick() {
                ticks.incrementAndGet();
            }
        });
        driver.connectForced(app, false);
        // Blocks for up to the 5000 ms set in server() and throws SocketTimeoutException if the
        // driver never dials.
        Socket peer = server.accept();
        Await.until(driver::isConnected);
        long sentAt = System.currentTimeMillis();
        // (byte) 0xF0 is -16 on the wire; the driver must return it as 240.
        peer.getOutputStream().write(new byte[]{'O', (byte) 0xF0});
        // onTick signals that received bytes have been buffered, so the reads below do not race
        // the socket.
        Await.until(() -> ticks.get() > 0);
        assertEquals('O', driver.readAndRecord());
        assertEquals(0xF0, driver.readAndRecord());
        assertFalse(driver.isAvailable());

        // The wait is 9000 ms, longer than the five seconds of silence the timeout needs.
        Await.until(() -> firedAt.get() > 0, 9000);
        // The bytes were received after sentAt, so a timeout that counts from the last received
        // data must fire more than 5000 ms after it.
        assertTrue(firedAt.get() - sentAt > 5000);
        assertTrue(elapsed.get() > 5000);
    }

    @Test
    public void readErrorDropsToNone_loopReconnectsOnlyRequestedOnceMadeLinks() throws Exception {
        ServerSocket requested = server(0), forced = server(0), gone = server(0);
        // Binding and then closing gives a free port with no listener, so driver c's first
        // connection fails.
        int neverMadePort = gone.getLocalPort();
        gone.close();
        WifiConnection a = driver(requested.getLocalPort()), b = driver(forced.getLocalPort()), c = driver(neverMadePort);
        a.connectNormal(app);
        b.connectForced(app, false);
        c.connectNormal(app);
        Socket peerA = requested.accept(), peerB = forced.accept();
        // c is expected to settle in None because its connection is refused.
        Await.until(() -> a.isConnected() && b.isConnected() && c.getState() == ConnectionState.None);
        // The port is listening again, so any later reconnect attempt by c would be accepted and
        // detected below.
        ServerSocket neverMade = server(neverMadePort);

        for (Socket peer : new Socket[]{peerA, peerB}) {
            // A zero linger time makes close send a TCP reset instead of a normal close, so the
            // drivers see a read error rather than end of stream.
            peer.setSoLinger(true, 0);
            peer.close();
        }
        // Writing on each poll pushes data into the reset connection, so the failure also surfaces
        // through the write path.
        Await.until(() -> {
            a.write(new byte[]{1});
            b.write(new byte[]{1});
            return a.getState() == ConnectionState.None && b.getState() == ConnectionState.None;
        });

        // Allows the reconnect loop up to ten seconds to dial the link that connectNormal made.
        requested.setSoTimeout(10000);
        requested.accept();
        Await.until(a::isConnected);
        // One second per socket with no connection means neither the forced link nor the
        // never-made link was retried.
        for (ServerSocket server : new ServerSocket[]{forced, neverMade}) {
            server.setSoTimeout(1000);
            try {
                server.accept();
                fail("reconnected a link that is not reconnectable");
            } catch (SocketTimeoutException expected) {
            }
        }
    }

    @Test
    public void cancelledNetworkJoinDoesNotConnectWhenTheNetworkComes() {
        WifiConnection driver = driver(0);
        // With a network address set, connectNormal waits for the network join, which both join
        // tests rely on.
        driver.setDeviceAddress("FC-Bridge");
        driver.connectNormal(app);
        driver.disconnect(app);
        joinTheNetwork();
        assertEquals(ConnectionState.None, driver.getState());
    }

    @Test
    public void disconnectWhileWaitingForTheJoinedNetworkReleasesItsCallback() {
        WifiConnection driver = driver(0);
        driver.setDeviceAddress("FC-Bridge");
        driver.connectNormal(app);
        joinTheNetwork();
        ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
        // Joining registers exactly one network callback, which disconnect must unregister.
        assertEquals(1, shadowOf(manager).getNetworkCallbacks().size());
        driver.disconnect(app);
        assertTrue(shadowOf(manager).getNetworkCallbacks().isEmpty());
    }

    @Test
    public void deniedLocationPermissionStartsNoScan() {
        WifiConnection driver = driver(0);
        // The request code is passed as it stands; only the denied result matters to the check.
        driver.onPermissionsResult(16561, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        driver.initialize(app);
        assertEquals(ConnectionState.None, driver.getState());
    }

    @Test
    public void disconnectRightAfterConnectEndsTheReconnectLoop() throws Exception {
        // The snapshot lets only threads started by this test be counted.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        WifiConnection driver = driver(0);
        driver.connectNormal(app);
        driver.disconnect(app);
        int loops = 0;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // The name must match the driver's reconnect thread name exactly, or the count stays
            // zero.
            if (thread.getName().equals("EZGUI_ReconnectThread") && !before.contains(thread)) {
                loops++;
                // If the thread is still alive after 60 s of waiting, disconnect did not stop the
                // loop.
                thread.join(60000);
                assertFalse(thread.isAlive());
            }
        }
        // Exactly one new loop: none means no loop was started, and two means a duplicate.
        assertEquals(1, loops);
    }

    private void joinTheNetwork() {
        NetworkInfo joined = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // the receiver skips the first broadcast; the second one binds and connects
        for (int i = 0; i < 2; i++) {
            app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, joined));
            // Each broadcast is handled on the main looper before the next one is sent.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private ServerSocket server(int port) throws IOException {
        ServerSocket server = new ServerSocket();
        // Address reuse lets neverMadePort be bound again right after it was closed.
        server.setReuseAddress(true);
        // Port 0 picks a free port, and binding to loopback keeps the test off external
        // interfaces.
        server.bind(new InetSocketAddress("127.0.0.1", port));
        // An accept with no connection fails after five seconds instead of hanging the test.
        server.setSoTimeout(5000);
        servers.add(server);
        return server;
    }

    private WifiConnection driver(int port) {
        WifiConnection driver = new WifiConnection(app);
        // The loopback IP goes where a MAC address would, so the driver dials the local test
        // servers.
        driver.setDeviceMac("127.0.0.1");
        driver.setPort(port);
        drivers.add(driver);
        return driver;
    }
}
