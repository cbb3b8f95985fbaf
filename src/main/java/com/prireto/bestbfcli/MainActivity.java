/*
 * Single activity that swaps a connect, a CLI and a placeholder fragment in one frame and wires
 * their callbacks to the driver held by App. Connecting sets up the driver, asks for permission,
 * starts communication and attaches a timeout listener whose ticks drain incoming data into the
 * CLI output. A Connected event then shows the CLI and schedules a startup write. Typed input is
 * split into commands that a main-thread Handler sends one per 100 ms, and billing callbacks set
 * hasFullVersion. changePlatform reloads the command and parameter registries on background tasks,
 * and EventBus and preference events are handled only while the activity is resumed.
 */
package com.prireto.bestbfcli;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import b.b.a.a.a.c_2;
import b.b.a.a.a.h_2;
import com.google.gson.Gson;

import com.prireto.bestbfcli.events.ConnectionStateEvent;
import com.prireto.bestbfcli.fragments.CLIFragment;
import com.prireto.bestbfcli.fragments.ConnectFragment;
import com.prireto.bestbfcli.fragments.PlaceholderFragment;
import com.prireto.bestbfcli.model.CommandRegistry;
import com.prireto.bestbfcli.model.ParameterRegistry;
import com.prireto.bestbfcli.n.GitHubFileFetcher;
import com.prireto.bestbfcli.n.b.FilesToDownload;
import com.prireto.communicationpackage.driver.TimeoutListener;
import com.prireto.newcli.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends AppCompatActivity implements c_2.c_3, SharedPreferences.OnSharedPreferenceChangeListener {


    /**
     * One editor is shared by every write in this class, and each apply saves all edits pending on
     * it.
     */
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    /**
     * Bound to the main looper, so the queued command writes and the delayed Connected write run
     * on the UI thread.
     */
    private Handler handler;


    private PlaceholderFragment placeholderFragment;
    private CLIFragment cliFragment;
    private ConnectFragment connectFragment;

    private c_2 helper;
    /**
     * Set only by the billing callbacks; while it is false, onSharedPreferenceChanged skips its
     * changePlatform call.
     */
    private boolean hasFullVersion;
    /**
     * Filled by queueCommands and consumed by sendNextCommand, which advances commandIndex through
     * it.
     */
    private String[] commands;
    private int commandIndex = 0;

    private GitHubFileFetcher gitHubFetcher;

    static {
        c.b.a.a_2.a(66);
    }

    public MainActivity() {
        handler = new Handler(Looper.getMainLooper());
        c.b.a.a_2.a(16);
        c.b.a.a_2.a(17);
        c.b.a.a_2.a(18);
        hasFullVersion = false;
    }


//----- Methods --------------------------------------------

    /**
     * Split command string into array and start timer to send commands one by one
     */
    private void queueCommands(String cmd) {
        // Each piece is trimmed and the suffix is appended; for example, the pieces " x" and "y "
        // become "x" and "y", each followed by that suffix.
        commands = cmd.split(c.b.a.a_2.a(25));
        for (int i = 0; i < commands.length; i++) {
            commands[i] = commands[i].trim() + c.b.a.a_2.a(26);
        }
        // Re-queueing resets the index and cancels a pending runnable, so one chain keeps sending
        // one command per 100 ms.
        commandIndex = 0;
        handler.removeCallbacks(sendNextCommand);
        handler.postDelayed(sendNextCommand, 100);
    }

    /**
     * Send next command recursively with delay
     */
    private Runnable sendNextCommand = new Runnable() {
        @Override
        public void run() {
            // One command is written per run, and the runnable reposts itself 100 ms later until
            // commandIndex reaches the array length. Three commands therefore go out about 100,
            // 200 and 300 ms after queueing. getBytes uses the platform default charset.
            if (commandIndex < commands.length) {
                App.getInstance().getCommunication().write(commands[commandIndex].getBytes());
                commandIndex++;
                handler.postDelayed(sendNextCommand, 100);
            }
        }
    };


    /**
     * Turning full version on reloads the registries for the saved platform without clearing
     * downloaded data; turning it off only updates the button. The fragment is touched only while
     * it is added, since it may not be attached yet.
     */
    private void applyFullVersion(boolean full) {

        if (full) {
            changePlatform(getSavedPlatform(), false);
        }
        if (connectFragment.isAdded()) {
            connectFragment.setTryFullVersionHidden(full);
        }
    }

    /**
     * Stores the enum constant's name; apply updates memory at once and writes to disk in the
     * background.
     */
    private void savePlatform(Platform platform) {
        editor.putString(c.b.a.a_2.a(23), platform.name());
        editor.apply();
    }


    /**
     * Requests a first file by name, and every file that loads is stored in preferences under its
     * own name. When a loaded name matches the list file's name, its JSON is parsed into
     * FilesToDownload and each listed file is fetched, with each result coming back through this
     * same listener.
     */
    private void fetchRemoteFiles() {
        cliFragment.appendOutput(c.b.a.a_2.a(38));


        gitHubFetcher = new GitHubFileFetcher(new GitHubFileFetcher.FileContentListener() {

            FilesToDownload files = null;

            @Override
            public void onFileLoaded(boolean isLoaded, String fileName, String content) {
                if (isLoaded) {
                    editor.putString(fileName, content);
                    editor.apply();

                    if (fileName.equals(c.b.a.a_2.a(8))) {
                        files = new Gson().fromJson(content, FilesToDownload.class);
                        for (String fileNameToDownload : files.getFiles()) {
                            cliFragment.appendOutput(c.b.a.a_2.a(9) + fileNameToDownload + c.b.a.a_2.a(10));
                        gitHubFetcher.fetchFile(fileNameToDownload);
                        }
                        cliFragment.appendOutput(c.b.a.a_2.a(11));
                    } else {
                        cliFragment.appendOutput(fileName+ c.b.a.a_2.a(12));
                    }
                } else {
                    // A failed load stores nothing and only reports the file name.
                    cliFragment.appendOutput(c.b.a.a_2.a(13)
                            + fileName);
                }
            }

        });
        gitHubFetcher.fetchFile(c.b.a.a_2.a(39));


    }


    private Platform getSavedPlatform() {

        // Falls back to betaflight when nothing is stored. A stored string that is not a Platform
        // constant name makes valueOf throw IllegalArgumentException.
        return Platform.valueOf(prefs.getString(c.b.a.a_2.a(22), Platform.betaflight.name()));
    }

    /**
     * Show the placeholder fragment in the frame layout
     */
    private void showPlaceholder() {
        if (placeholderFragment != null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.frameLayout, placeholderFragment);
            ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
            // Added to the back stack, so Back returns to the fragment shown before.
            ft.addToBackStack(c.b.a.a_2.a(54));
            ft.commit();
        }
    }





//----- In-App Billing callback --------------------------------------------


    @Override
    public void a(int error, Throwable throwable) {
        Toast.makeText(MainActivity.this, c.b.a.a_2.a(43) + Integer.toString(error), Toast.LENGTH_SHORT).show();
    }


    /**
     * Full version is applied only from the dialog's positive button; closing the dialog any other
     * way leaves hasFullVersion unchanged.
     */
    @Override
    public void a(String purchaseData, h_2 details) {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this, R.style.AlertDialogTheme);

        builder.setTitle(c.b.a.a_2.a(40));
        builder.setIcon(R.drawable.ic_award);

        builder.setPositiveButton(c.b.a.a_2.a(41), (dialog, which) ->
        {
            getSupportFragmentManager().popBackStackImmediate(); // go back to connect fragment

            hasFullVersion = true;
            applyFullVersion(hasFullVersion);
        });

        builder.create().show();
    }

    @Override
    public void e() {
        hasFullVersion = true;
        applyFullVersion(hasFullVersion);
    }

    @Override
    public void f() {
        // Unlike e, this takes its value from the helper, so it can also set hasFullVersion back
        // to false.
        hasFullVersion = helper.a(c.b.a.a_2.a(42));
        applyFullVersion(hasFullVersion);
    }

    //----- In-App Billing activity result
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results the helper handles stop here; only the rest reach the default handling.
        if (!helper.a(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The fragments are built and wired below each time, so none is restored from the saved
        // state, where it would have no listener.
        super.onCreate(null);
        setContentView(R.layout.activity_main);
        prefs = getSharedPreferences(c.b.a.a_2.a(19), MODE_PRIVATE);
        editor = prefs.edit();

        // The extra set-up runs unless this preference is stored as false; a missing key counts as
        // true.
        if (prefs.getBoolean(getString(R.string.Fabric_key), true)) {

            c.a.a.a.c_2.a(this, new com.crashlytics.android.c.b_2());
        }
        cliFragment = new CLIFragment();
        cliFragment.setCommandListener(new CLIFragment.CommandListener() {

            @Override
            public void requestUpdate() {
           fetchRemoteFiles();
            }

            @Override
            public void setPlatform(Platform platform) {
                changePlatform(platform, true);
            }

            @Override
            public void sendCommand(String cmd) {
                // Empty input is dropped, which also keeps the substring call below from reading
                // index -1.
                if (cmd.length() == 0)
                    return;

                // When the last character differs from the expected ending, the command is trimmed
                // and the suffix is appended. For example, "status" becomes "status" followed by
                // that suffix.
                if (!cmd.substring(cmd.length() - 1).equals(c.b.a.a_2.a(0))) {
                    cmd = cmd.trim() + c.b.a.a_2.a(1);
                }
                // Nothing is queued while disconnected; the command is dropped rather than kept
                // for later.
                if (App.getInstance().getCommunication().isConnected()) {
                    queueCommands(cmd);
                }
            }
        });

        placeholderFragment = new PlaceholderFragment();
        connectFragment = new ConnectFragment();
        connectFragment.setListener(new ConnectFragment.ConnectionListener() {
            @Override
            public void onTryFullVersionClicked() {
                showPlaceholder();
            }

            @Override
            public void onConnectClicked() {

                // Skipped while connected or auto-connecting, so repeated taps start no second
                // attempt.
                if (!App.getInstance().getCommunication().isConnected() && !App.getInstance().getCommunication().isAutoConnecting()) {

                    // The check and the dialog concern the connection type that is saved now.
                    App.getInstance().setupDriver();
                    // When this first request returns false, a dialog offers to repeat it with
                    // true from its positive button; otherwise connecting starts at once.
                    if (!App.getInstance().getCommunication().requestPermission(MainActivity.this, false)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, R.style.AlertDialogTheme);
                        builder.setMessage(c.b.a.a_2.a(5));
                        builder.setTitle(c.b.a.a_2.a(6));
                        builder.setPositiveButton(c.b.a.a_2.a(7), (dialog, id) ->
                                App.getInstance().getCommunication().requestPermission(MainActivity.this, true)
                        );
                        builder.create().show();
                    } else {

                        // startCommunication runs setupDriver again and replaces the driver built
                        // just above. The timeout listener below is therefore set on the newer
                        // driver, fetched after that call.
                        App.getInstance().startCommunication();
                        App.getInstance().getCommunication().setTimeoutListener(new TimeoutListener() {
                            @Override
                            public void onTimeout(long ms) {
                            }

                            // Each tick drains every value currently available into one string,
                            // casting each value straight to char with no charset decoding. An
                            // empty string is appended when nothing arrived.
                            @Override
                            public void onTick() {
                                Log.d(c.b.a.a_2.a(2), c.b.a.a_2.a(3));
                                StringBuilder sb = new StringBuilder();

                                while (App.getInstance().getCommunication().isAvailable()) {
                                    sb.append((char) App.getInstance().getCommunication().readAndRecord());
                                }
                                cliFragment.appendOutput(sb.toString());
                            }
                        });
                    }
                }
            }

            // Closes the current driver's connection without replacing the driver.
            @Override
            public void onConnectLongClicked() {
                App.getInstance().closeConnection();
            }

            // Opens the CLI fragment even without a connection, on the back stack, so Back returns
            // to the previous fragment.
            @Override
            public void onSecretTapsReached() {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.frameLayout, cliFragment);
                ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
                ft.addToBackStack(c.b.a.a_2.a(4));
                ft.commit();
            }
        });


        // The first fragment is not added to the back stack, so Back from it leaves the activity.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.frameLayout, connectFragment);
        ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
        ft.commit();


        if (!c_2.a(this)) {
            Toast.makeText(MainActivity.this, c.b.a.a_2.a(20), Toast.LENGTH_SHORT).show();
        }
        helper = new c_2(this, c.b.a.a_2.a(21), this);
        helper.c();


        g.a.a.a_2.a();
        g.a.a.a_2.a(this);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (helper != null) helper.f();
    }


    /**
     * Events arrive on the main thread and only between onResume and onPause, so a Connected state
     * posted while the activity is paused is not seen here. Other states are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBus(ConnectionStateEvent event) {

        switch (event.getState()) {
            case Connected:
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.frameLayout, cliFragment);
                ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
                ft.addToBackStack(c.b.a.a_2.a(24));
                ft.commit();
                handler.postDelayed(() -> {
                    App.getInstance().getCommunication().write(c.b.a.a_2.a(65).getBytes());
                }, 200);
                break;


        }
    }




    @Override
    protected void onPause() {
        super.onPause();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);

        }
        prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // EventBus throws if the same subscriber registers twice, hence the check.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);

        }
        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {

        Log.d(c.b.a.a_2.a(44), c.b.a.a_2.a(45) + key);

        // Reloads only when full version is set, and then keeps downloaded data.
        if (key.equals(c.b.a.a_2.a(46))) {
            if (hasFullVersion) {
                changePlatform(getSavedPlatform(), false);
            }
        }


        // For this key, an Intent is built with a URI made of a fixed prefix plus a stored string;
        // it is started and the activity then finishes.
        if (key.equals(c.b.a.a_2.a(47))) {
            String message = prefs.getString(c.b.a.a_2.a(48), c.b.a.a_2.a(49));
            String link = c.b.a.a_2.a(50) + prefs.getString(c.b.a.a_2.a(51), c.b.a.a_2.a(52));
            Intent intent = new Intent(c.b.a.a_2.a(53));
            intent.setData(Uri.parse(link));
            startActivity(intent);
            finish();
        }


    }

    /**
     * update command and parameter registries with data from json files (downloaded or local)
     */
    public void changePlatform(Platform platform, boolean reset) {
        Log.d(c.b.a.a_2.a(27), c.b.a.a_2.a(28) + platform.name() + c.b.a.a_2.a(29) + reset);
        savePlatform(platform);
        // With reset, two stored entries whose keys are built from the platform name are removed
        // before anything loads.
        if (reset) {
            editor.remove(c.b.a.a_2.a(30) + platform.name() + c.b.a.a_2.a(31));
            editor.remove(c.b.a.a_2.a(32) + platform.name() + c.b.a.a_2.a(33));
            editor.apply();
        }
        // apply updates the in-memory preferences at once, so this contains check already sees the
        // removals. The check runs now on the calling thread, and each registry then loads either
        // from a stored string or from a file named after the platform.
        AsyncTask.execute(prefs.contains(c.b.a.a_2.a(34) + platform.name() + c.b.a.a_2.a(35)) ? () ->
                CommandRegistry.getInstance().loadFromString(prefs.getString(c.b.a.a_2.a(62) + platform.name() + c.b.a.a_2.a(63), c.b.a.a_2.a(64))) :
                () -> CommandRegistry.getInstance().loadFromJson(MainActivity.this, c.b.a.a_2.a(60) + platform.name() + c.b.a.a_2.a(61)));

        AsyncTask.execute(prefs.contains(c.b.a.a_2.a(36) + platform.name() + c.b.a.a_2.a(37)) ? () ->
                ParameterRegistry.getInstance().loadFromString(prefs.getString(c.b.a.a_2.a(57) + platform.name() + c.b.a.a_2.a(58), c.b.a.a_2.a(59))) :
                () -> ParameterRegistry.getInstance().loadFromJson(MainActivity.this, c.b.a.a_2.a(55) + platform.name() + c.b.a.a_2.a(56)));

        // AsyncTask.execute runs its tasks one after another, so the CLI reloads once both loads
        // above have finished.
        AsyncTask.execute(() -> runOnUiThread(() -> {
            // The CLI refreshes only if its fragment is attached; otherwise the registries load
            // but nothing is redrawn.
            if (cliFragment != null) {
                if (cliFragment.isAdded()) {
                    cliFragment.loadCommandData();
                }
            }
        }));
    }

}
