/*
 * Checks that terminating the app tears down a live Wi-Fi driver without any callback. A loopback
 * server socket plays the device, and the saved Wi-Fi settings point the app at its port. The test
 * starts communication, accepts the app's socket and waits for the driver to report connected. It
 * then installs a proxy listener that records the name of every callback method and calls
 * onTerminate. Finally it asserts that the app no longer holds a driver, the driver's state is
 * None, the peer reads end of stream and no callback was recorded.
 */
package com.prireto.bestbfcli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.prireto.communicationpackage.driver.AbstractDriver;
import com.prireto.communicationpackage.driver.DriverListener;
import com.prireto.communicationpackage.driver.DriverSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class AppTerminateTest {

    @Test
    public void terminateDisconnectsDriverWithoutCallingBack() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        // Port 0 lets the system choose a free port, and a backlog of 1 is enough for the single
        // connection; the try closes the server when the test ends.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            DriverSettings settings = new DriverSettings();
            settings.setConnectionType(DriverSettings.ConnectionType.Wifi);
            settings.setWifiAddress("127.0.0.1");
            settings.setWifiPort(server.getLocalPort());
            settings.saveToPreferences(app);
            app.startCommunication();
            server.setSoTimeout(5000);
            Socket peer = server.accept();
            AbstractDriver driver = app.getCommunication();
            Await.until(driver::isConnected);
            List<String> calls = new CopyOnWriteArrayList<>();
            driver.setInterfaceListener((DriverListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[]{DriverListener.class}, (p, m, a) -> {
                        calls.add(m.getName());
                        return null;
                    }));

            app.onTerminate();

            assertNull(app.getCommunication());
            assertEquals(AbstractDriver.ConnectionState.None, driver.getState());
            peer.setSoTimeout(5000);
            assertEquals(-1, peer.getInputStream().read());
            // Gives a callback posted from another thread a short time to arrive before the
            // recorded list is checked for emptiness.
            Thread.sleep(100);
            assertTrue(calls.toString(), calls.isEmpty());
            app.setupDriver(); // Robolectric calls onTerminate again at teardown
        }
    }
}
