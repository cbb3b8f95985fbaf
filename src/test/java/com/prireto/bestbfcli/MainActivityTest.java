/*
 * Covers MainActivity flows that need no connected device: the try-full-version button and the
 * purchase that hides it, the hidden logo-tap path into the console, recreation, and stopping
 * reconnection when the process moves to the background. Each test builds its own controller. The
 * After method pauses the activity only if it is still resumed, because a test may already have
 * paused and stopped it; it then stops and destroys it.
 */
package com.prireto.bestbfcli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import com.prireto.bestbfcli.fragments.PlaceholderFragment;
import com.prireto.bestbfcli.model.CommandRegistry;
import com.prireto.bestbfcli.model.ParameterRegistry;
import com.prireto.communicationpackage.driver.AbstractDriver;
import com.prireto.communicationpackage.driver.DriverSettings;
import com.prireto.newcli.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.concurrent.FutureTask;

import b.b.a.a.a.c_2;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;

    @After
    public void closeActivity() {
        if (controller.get().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
            controller.pause();
        }
        controller.stop().destroy();
    }

    @Test
    public void tryFullVersionStaysOfferedUntilThePurchaseCallbackHidesIt() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        View tryFullVersion = activity.findViewById(R.id.buttonTryFullVersion);
        // After start the button is visible, and tapping it must open the placeholder fragment in
        // the frame.
        assertEquals(View.VISIBLE, tryFullVersion.getVisibility());

        tryFullVersion.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.frameLayout) instanceof PlaceholderFragment);

        // The activity's private helper field is read by reflection and completePurchase is called
        // on it; the dialog that follows must be confirmed before the button goes.
        c_2 billing = ReflectionHelpers.getField(activity, "helper");
        billing.completePurchase("hidden42");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(View.GONE, activity.findViewById(R.id.buttonTryFullVersion).getVisibility());
        // The full version loads the platform's registries in the background; wait, then reset them.
        FutureTask<Void> loaded = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(loaded);
        loaded.get();
        CommandRegistry.getInstance().loadFromString("{}");
        ParameterRegistry.getInstance().loadFromString("{}");
    }

    @Test
    public void sixteenLogoTapsOpenTheConsoleWithoutConnection() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Fifteen taps leave the console closed, so no Command view exists; the sixteenth tap
        // opens it.
        for (int tap = 0; tap < 15; tap++) {
            activity.findViewById(R.id.connectFragmentImage).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.findViewById(R.id.Command));

        activity.findViewById(R.id.connectFragmentImage).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.findViewById(R.id.Command));
    }

    @Test
    public void recreatedActivityShowsOneWorkingConnectScreen() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        for (int tap = 0; tap < 16; tap++) {
            controller.get().findViewById(R.id.connectFragmentImage).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Recreation happens with the console open; pressing back afterwards must leave exactly
        // one fragment.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity activity = controller.get();
        activity.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, activity.getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void movingToTheBackgroundStopsAutomaticReconnection() throws Exception {
        // The process owner is a static singleton: give it a fresh registry, without the listeners
        // of earlier tests' (terminated) apps, as a new process has.
        LifecycleOwner process = ProcessLifecycleOwner.get();
        // A fresh registry is set on the singleton, the app registers its lifecycle listener
        // again, and the provider initializer runs as it would at process start.
        ReflectionHelpers.setField(process, "mRegistry", new LifecycleRegistry(process));
        App.getInstance().registerLifecycleListener();
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class, "com.prireto.newcli.lifecycle-process");
        // The loopback server plays the device; setupDriver rebuilds the driver from the newly
        // saved settings before the activity starts.
        try (ServerSocket device = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            DriverSettings settings = new DriverSettings();
            settings.setConnectionType(DriverSettings.ConnectionType.Wifi);
            settings.setWifiAddress("127.0.0.1");
            settings.setWifiPort(device.getLocalPort());
            settings.saveToPreferences(RuntimeEnvironment.getApplication());
            App.getInstance().setupDriver();
            controller = Robolectric.buildActivity(MainActivity.class).setup();

            AbstractDriver driver = App.getInstance().getCommunication();
            // A normal connect makes the driver reconnectable. Pausing and stopping the only
            // activity sends the process to the background. One second of looper time covers the
            // delay that ProcessLifecycleOwner waits before reporting that, and reconnection must
            // then be off.
            driver.connectNormal(RuntimeEnvironment.getApplication());
            Await.until(driver::isConnected);
            assertTrue(driver.isReconnectable());

            controller.pause().stop();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertFalse(driver.isReconnectable());
            // Disconnects before the try closes the server.
            driver.disconnect(RuntimeEnvironment.getApplication());
        }
    }
}
