/*
 * Exercises the console's completions, hint text and highlighting against small command and
 * parameter registries loaded from JSON before each test. Setup opens the console with no
 * connection by tapping the logo sixteen times. It then keeps the input field, the hint view and
 * the console output view. Tests replace the input text and read the offered completions from the
 * input's adapter in sorted order. They detect highlighting by a color span that covers an exact
 * character range.
 */
package com.prireto.bestbfcli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.ListAdapter;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import com.prireto.bestbfcli.model.CommandRegistry;
import com.prireto.bestbfcli.model.FlightConstants;
import com.prireto.bestbfcli.model.ParameterRegistry;
import com.prireto.newcli.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CliHintsTest {
    private MultiAutoCompleteTextView input;
    private TextView info;
    private TextView console;

    @Before
    public void openCliBySecretTaps() {
        // Both registries are loaded and their name caches cleared before the activity is built,
        // so completions come only from these entries.
        CommandRegistry.getInstance().loadFromString("{\"set\":{\"name\":\"set\",\"description\":\"change\"},"
                + "\"status\":{\"name\":\"status\"},\"save\":{\"name\":\"save\"},\"feature\":{\"name\":\"feature\"},"
                + "\"diff\":{\"name\":\"diff\"},\"mixer\":{\"name\":\"mixer\"}}");
        ParameterRegistry.getInstance().loadFromString("{\"gyro_lpf\":{\"name\":\"gyro_lpf\",\"description\":\"filter\","
                + "\"options\":[\"OFF\",\"ON\"]},\"p_pitch\":{\"name\":\"p_pitch\",\"description\":\"gain\",\"min\":\"0\",\"max\":\"200\"}}");
        CommandRegistry.getInstance().clearNameCache();
        ParameterRegistry.getInstance().clearNameCache();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Sixteen taps on the connect image open the console; MainActivityTest shows that fifteen
        // taps do not.
        for (int i = 0; i < 16; i++) activity.findViewById(R.id.connectFragmentImage).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        input = activity.findViewById(R.id.Command);
        info = activity.findViewById(R.id.textViewCommandInfo);
        console = activity.findViewById(R.id.TV);
    }

    private void type(String text) {
        // Clearing first makes each call replace the whole line rather than extend what the
        // previous step typed.
        input.setText("");
        input.append(text);
    }

    private List<String> offered() {
        ListAdapter adapter = input.getAdapter();
        List<String> items = new ArrayList<>();
        // Sorting makes the comparison independent of the order in which the adapter lists its
        // items.
        for (int i = 0; i < adapter.getCount(); i++) items.add(adapter.getItem(i).toString());
        Collections.sort(items);
        return items;
    }

    private static boolean colored(CharSequence text, int start, int end) {
        // Text without spans counts as uncolored, and only a span that starts and ends exactly at
        // the given bounds counts.
        if (!(text instanceof Spanned)) return false;
        for (ForegroundColorSpan s : ((Spanned) text).getSpans(start, end, ForegroundColorSpan.class)) {
            if (((Spanned) text).getSpanStart(s) == start && ((Spanned) text).getSpanEnd(s) == end) return true;
        }
        return false;
    }

    @Test
    public void typedCommandsGetCompletionsHintsAndHighlighting() throws Exception {
        type("st");
        // The first completion list is awaited rather than asserted directly, with the main looper
        // running while it waits.
        Await.until(() -> offered().equals(Arrays.asList("status")));

        type("set ");
        assertEquals(Arrays.asList("gyro_lpf", "p_pitch"), offered());

        type("set gyro_lpf =");
        assertEquals(Arrays.asList("OFF", "ON"), offered());
        assertEquals("filter\n[OFF, ON]", info.getText().toString());

        type("set p_pitch =");
        assertEquals("gain\nmin:0\nmax:200\n", info.getText().toString());
        // For a free-form numeric value, the threshold is raised to 300 typed characters, which in
        // effect stops completions; deleting the '=' below must bring it back to 1.
        assertEquals(300, input.getThreshold());
        // The first three characters, the command word set, must carry their own color span.
        assertTrue(colored(input.getText(), 0, 3));
        // deleting the '=' of a free-form value offers the parameter names again
        type("set ");
        input.append("p_pitch =");
        input.getText().delete(input.length() - 1, input.length());
        assertEquals(1, input.getThreshold());

        // The feature, diff and mixer commands each offer one fixed FlightConstants name list;
        // both sides are sorted before comparing.
        String[][] lists = {FlightConstants.featureNames, FlightConstants.profileNames, FlightConstants.mixerNames};
        String[] commands = {"feature ", "diff ", "mixer "};
        for (int i = 0; i < 3; i++) {
            type(commands[i]);
            List<String> expected = new ArrayList<>(Arrays.asList(lists[i]));
            Collections.sort(expected);
            assertEquals(commands[i], expected, offered());
        }

        // a names list of exactly 100 characters is shown whole, without "..."
        String name = String.join("", Collections.nCopies(98, "p"));
        ParameterRegistry.getInstance().loadFromString("{\"" + name + "\":{\"name\":\"" + name + "\"}}");
        ParameterRegistry.getInstance().clearNameCache();
        type("set ");
        // The 98-character name plus its two brackets makes exactly 100 characters, the length
        // that must appear without truncation.
        assertTrue(info.getText().toString().endsWith("[" + name + "]"));
    }

    @Test
    public void consoleTextGetsHighlighted() throws Exception {
        // The console's first line must be colored from its start up to the first newline.
        Await.until(() -> colored(console.getText(), 0, console.getText().toString().indexOf('\n')));
    }
}
