/*
 * Application object that owns the single current driver. setupDriver reloads DriverSettings from
 * preferences, closes any previous driver and builds a new one with this class as its listener.
 * Driver state changes and errors are reposted on the default EventBus as ConnectionStateEvent and
 * ConnectionErrorEvent, while the message, permission and device callbacks do nothing. A
 * process-wide lifecycle observer asks the current driver to connect automatically each time the
 * app moves to the background.
 */
package com.prireto.bestbfcli;

import android.app.Application;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.prireto.bestbfcli.events.ConnectionErrorEvent;
import com.prireto.bestbfcli.events.ConnectionStateEvent;
import com.prireto.communicationpackage.driver.AbstractDriver;
import com.prireto.communicationpackage.driver.DeviceInfo;
import com.prireto.communicationpackage.driver.DriverListener;
import com.prireto.communicationpackage.driver.DriverSettings;
import com.squareup.leakcanary.LeakCanary;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;

import timber.log.Timber;

public class App extends Application implements DriverListener {
    private static App instance;
    /**
     * Replaced on every setupDriver call and set to null by onTerminate, so callers must fetch it
     * through getCommunication each time rather than keep a reference.
     */
    private AbstractDriver communication;
    private DriverSettings driverFactory;



    /**
     * Returns null until onCreate gets past LeakCanary's analyzer-process check, and stays null in
     * the analyzer process, which returns early there.
     */
    public static synchronized App getInstance() {
        return instance;
    }


    public void startCommunication() {
        // The driver is rebuilt from the saved settings first, so the forced connection uses
        // whatever connection type is stored at call time.
        setupDriver();
        getCommunication().connectForced(getApplicationContext(), false);
    }

    @Override
    public void onMessage(String message) {

    }

    @Override
    public void onStateChanged(AbstractDriver.ConnectionState state) {
        EventBus.getDefault().post(new ConnectionStateEvent(state));
    }

    @Override
    public void onError(AbstractDriver.DriverError error, String message) {
        EventBus.getDefault().post(new ConnectionErrorEvent(error, message));
    }

    @Override
    public void onPermissionResult(String deviceName, int result) {

    }

    @Override
    public void onDevicesFound(ArrayList<DeviceInfo> devices, boolean found) {

    }

    @Override
    public void onTerminate() {
        // Both listeners are cleared before disconnecting, and the field is nulled last, so
        // getCommunication returns null afterwards.
        communication.setInterfaceListener(null);
        communication.setTimeoutListener(null);
        communication.disconnect(this);
        communication.stopRecording();
        communication=null;
        super.onTerminate();

    }

    public void closeConnection() {
        communication.disconnect(this);
    }

    public AbstractDriver getCommunication() {
        return communication;
    }



    /**
     * Registered with ProcessLifecycleOwner, so ON_STOP and ON_START follow the app as a whole
     * rather than any one activity.
     */
    class AppLifeCycleListener implements LifecycleObserver {

        @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
        void onMoveToBackground() {
            Timber.d("onMoveToBackground: ");
            communication.connectAutomatic(getApplicationContext(),false);

        }

        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        void onMoveToForeground() {
            Timber.d("onMoveToForeground: ");
        }
    }

    void registerLifecycleListener() {
        ProcessLifecycleOwner.get().getLifecycle().addObserver(new AppLifeCycleListener());
    }


    public void setupDriver(){
        Timber.d("setupDriver: ");
        driverFactory.loadFromPreferences(this);
        // The driver being replaced is closed first, so its connection and callbacks end with it.
        if (communication != null) {
            communication.setInterfaceListener(null);
            communication.disconnect(this);
        }
        communication = driverFactory.createDriver(this);
        communication.setInterfaceListener(this);
    }


    @Override
    public void onCreate() {
        super.onCreate();
        c.a.a.a.c_2.a(this, new com.crashlytics.android.a_2());

        if (LeakCanary.isInAnalyzerProcess(this)) {
            return;
        }
        LeakCanary.install(this);


        instance = this;
        registerLifecycleListener();
        // Must exist before setupDriver runs, because setupDriver reads its settings from it.
        driverFactory = new DriverSettings();
        setupDriver();
    }




}
