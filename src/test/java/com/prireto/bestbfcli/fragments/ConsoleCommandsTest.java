/*
 * Exercises the console's built-in commands through the command box. Each test types a line, sends
 * it as an IME send action and reads back the whole console text. Before each test, the command
 * and parameter registries are seeded with one-entry JSON and their name caches are cleared.
 * MainActivity is then built, and the connect image is tapped sixteen times to reach the console.
 * The tests cover help and clear, exporting registry JSON to the clipboard, switching platform
 * with a reload of both registries from preferences, and an update request against a local mock
 * server.
 */
package com.prireto.bestbfcli.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import com.prireto.bestbfcli.MainActivity;
import com.prireto.bestbfcli.model.CommandRegistry;
import com.prireto.bestbfcli.model.ParameterRegistry;
import com.prireto.newcli.R;

import com.prireto.bestbfcli.Await;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class ConsoleCommandsTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void openCliWithSecretTaps() {
        // Loading a small registry and then clearing its cached names ties suggestions and export
        // output to this seed rather than to data left by another test.
        CommandRegistry.getInstance().loadFromString("{\"status\":{\"name\":\"status\"}}");
        CommandRegistry.getInstance().clearNameCache();
        ParameterRegistry.getInstance().loadFromString("{\"gyro_lpf\":{\"name\":\"gyro_lpf\"}}");
        ParameterRegistry.getInstance().clearNameCache();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        for (int i = 0; i < 16; i++) {
            activity.findViewById(R.id.connectFragmentImage).performClick();
        }
        // Idling runs the work posted by the taps, so the console views exist before run is
        // called.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        // The activity is taken through pause, stop and destroy, so its lifecycle ends before the
        // next test builds a new one.
        controller.pause().stop().destroy();
    }

    @Test
    public void helpPrintsAndPassesOn_clearEmpties_restartFinishes() {
        // Help output ends with the clear/cls line and a blank line; cls then empties the console,
        // so the next help text starts at the top and startsWith can be used.
        assertTrue(run("?").endsWith("#| clear/cls - clears the screen\n#\n\n"));
        assertEquals("", run("cls"));
        assertTrue(run("help").startsWith("#|Extra  COMMANDS\n"));
        assertEquals("", run("clear"));
        run("@restart");
        // @restart writes nothing to check; instead, the activity must be finishing.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void exportCopiesRegistryJsonToClipboard() {
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        run("@e c");
        // Each export puts the registry's own toJson text as the first clip item and shows a toast
        // confirming it.
        assertEquals(CommandRegistry.getInstance().toJson(), clipboard.getPrimaryClip().getItemAt(0).getText());
        assertEquals("Text in clipboard", ShadowToast.getTextOfLatestToast());
        run("@e p");
        assertEquals(ParameterRegistry.getInstance().toJson(), clipboard.getPrimaryClip().getItemAt(0).getText());
    }

    @Test
    public void platformListsRejectsOrChangesAndReloadsRegistries() throws Exception {
        assertEquals("Available platforms: bf , inav", run("@platform"));
        assertEquals("Platform xyz doesn't exist", run("@platform xyz"));
        // The seeded keys wrap each platform name in fixed prefixes and suffixes, as they stand.
        // Two keys get an empty value and two get a one-entry JSON.
        SharedPreferences prefs = activity.getSharedPreferences("hidden19", Context.MODE_PRIVATE);
        for (String p : new String[]{"betaflight", "inav"}) {
            // For betaflight the JSON is {"betaflight":{"name":"betaflight"}}, so after a reload
            // hasCommand("betaflight") and hasParameter("betaflight") become true.
            String json = "{\"" + p + "\":{\"name\":\"" + p + "\"}}";
            prefs.edit().putString("hidden34" + p + "hidden35", "").putString("hidden62" + p + "hidden63", json)
                    .putString("hidden36" + p + "hidden37", "").putString("hidden57" + p + "hidden58", json).commit();
        }
        // This key is set only so the test can check that switching platform removes it.
        prefs.edit().putString("hidden30betaflighthidden31", "").commit();
        // The short name bf leads to the betaflight keys being loaded, as the wait below shows.
        assertEquals("Platform set to bf", run("@platform bf"));
        Await.until(() -> CommandRegistry.getInstance().hasCommand("betaflight") && ParameterRegistry.getInstance().hasParameter("betaflight"));
        // the reset drops the platform's cached download, and the console offers the loaded names
        assertFalse(prefs.contains("hidden30betaflighthidden31"));
        MultiAutoCompleteTextView command = activity.findViewById(R.id.Command);
        // The suggestions adapter is filled through posted work, so the looper is idled inside the
        // wait until the single suggestion betaflight appears.
        Await.until(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return command.getAdapter().getCount() == 1 && "betaflight".equals(command.getAdapter().getItem(0));
        });
        assertEquals("Platform set to inav", run("@platform inav"));
        Await.until(() -> CommandRegistry.getInstance().hasCommand("inav") && ParameterRegistry.getInstance().hasParameter("inav"));
        // The chosen platform is kept in the preferences under hidden23.
        assertEquals("inav", prefs.getString("hidden23", null));
    }

    @Test
    public void updateClearsAndFetchesRemoteFiles() throws Exception {
        MockWebServer web = new MockWebServer();
        web.enqueue(new MockResponse().setResponseCode(404));
        web.start();
        // The system property points content downloads at the mock server; it is cleared in
        // finally so later tests do not reuse it.
        System.setProperty("newcli.contents.url", web.url("/").toString());
        try {
            // Even with a 404 answer, the console output starts with hidden38, and the first
            // recorded request shows which content path the update asked for.
            assertTrue(run("@update").startsWith("hidden38\n"));
            RecordedRequest request = web.takeRequest(5, TimeUnit.SECONDS);
            assertEquals("/contents/hidden39", request.getPath());
        } finally {
            System.clearProperty("newcli.contents.url");
            web.shutdown();
        }
    }

    /**
     * Sends one line as a user would and returns the full console text after idling, so callers
     * compare cumulative output, not only the latest reply.
     */
    private String run(String line) {
        MultiAutoCompleteTextView command = activity.findViewById(R.id.Command);
        command.setText(line);
        command.onEditorAction(EditorInfo.IME_ACTION_SEND);
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) activity.findViewById(R.id.TV)).getText().toString();
    }
}
