/*
 * Checks the model and text helpers under Robolectric. The command and parameter registries must
 * load JSON, answer lookups and survive a toJson round trip. The space tokenizer must find token
 * bounds and terminate tokens correctly. The syntax highlighter's rules must produce color spans.
 */
package com.prireto.bestbfcli;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;

import com.prireto.bestbfcli.model.CommandRegistry;
import com.prireto.bestbfcli.model.ParameterEntry;
import com.prireto.bestbfcli.model.ParameterRegistry;
import com.prireto.bestbfcli.o.SpaceTokenizer;
import com.prireto.bestbfcli.p.HighlightRule;
import com.prireto.bestbfcli.p.SyntaxHighlighter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class ModelTest {

    @Test
    public void registriesLoadLookUpAndExport() {
        CommandRegistry commands = CommandRegistry.getInstance();
        // getNames after the first load fills the name cache. The second load plus clearNameCache
        // must then yield only set and status, and get must no longer be found.
        commands.loadFromString("{\"get\":{\"name\":\"get\"}}");
        commands.clearNameCache();
        commands.getNames();
        commands.loadFromString("{\"set\":{\"name\":\"set\",\"description\":\"change\",\"anchor\":\"set\"},\"status\":{\"name\":\"status\"}}");
        commands.clearNameCache();
        String[] names = commands.getNames();
        Arrays.sort(names);
        assertArrayEquals(new String[]{"set", "status"}, names);
        assertTrue(commands.hasCommand("set"));
        assertFalse(commands.hasCommand("get"));
        // The anchor stored as "set" comes back with a leading '#'.
        assertEquals("#set", commands.getCommand("set").getAnchor());
        // Reloading the exported JSON must keep the description of set.
        String json = commands.toJson();
        commands.loadFromString(json);
        assertEquals("change", commands.getCommand("set").getDescription());

        ParameterRegistry parameters = ParameterRegistry.getInstance();
        parameters.loadFromString("{\"p_pitch\":{\"name\":\"p_pitch\",\"min\":\"0\",\"max\":\"200\"},"
                + "\"gyro_lpf\":{\"name\":\"gyro_lpf\",\"options\":[\"OFF\",\"ON\"]}}");
        parameters.clearNameCache();
        assertEquals(2, parameters.getNames().length);
        assertFalse(parameters.hasParameter("roll"));
        // After a toJson round trip, min and max survive, an entry without options returns null,
        // and the options of gyro_lpf keep their order.
        parameters.loadFromString(parameters.toJson());
        ParameterEntry pitch = parameters.getParameter("p_pitch");
        assertEquals("0", pitch.getMin());
        assertEquals("200", pitch.getMax());
        assertNull(pitch.getOptions());
        assertArrayEquals(new String[]{"OFF", "ON"}, parameters.getParameter("gyro_lpf").getOptions());
    }

    @Test
    public void tokenizerFindsWordsAroundCursorAndTerminatesWithSpace() {
        SpaceTokenizer tokenizer = new SpaceTokenizer();
        // The token start lies just after the last space before the cursor. In "set  gyro" with
        // the cursor at 9 it is 5, past both spaces. With no space before the cursor it is 0.
        assertEquals(5, tokenizer.findTokenStart("set  gyro", 9));
        assertEquals(0, tokenizer.findTokenStart("set", 2));
        // The token end is the next space or the end of the text: from 1 inside "set" it is 3, and
        // from 5 inside "gyro" it is 8.
        assertEquals(3, tokenizer.findTokenEnd("set gyro", 1));
        assertEquals(8, tokenizer.findTokenEnd("set gyro", 5));
        assertEquals("set ", tokenizer.terminateToken("set").toString());
        // Terminating a styled token must append the space and keep the single color span over the
        // first three characters.
        SpannableString styled = new SpannableString("set");
        styled.setSpan(new ForegroundColorSpan(Color.RED), 0, 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        Spanned done = (Spanned) tokenizer.terminateToken(styled);
        assertEquals("set ", done.toString());
        assertEquals(1, done.getSpans(0, 3, ForegroundColorSpan.class).length);
    }

    /**
     * bounds holds start and end pairs in the order the spans are returned. The span count must be
     * half the length of bounds, and each span must have the given color.
     */
    private static void assertColored(Spanned text, int color, int... bounds) {
        ForegroundColorSpan[] spans = text.getSpans(0, text.length(), ForegroundColorSpan.class);
        assertEquals(bounds.length / 2, spans.length);
        for (int i = 0; i < spans.length; i++) {
            assertEquals(color, spans[i].getForegroundColor());
            assertEquals(bounds[2 * i], text.getSpanStart(spans[i]));
            assertEquals(bounds[2 * i + 1], text.getSpanEnd(spans[i]));
        }
    }

    @Test
    public void highlighterColorsEveryMatchOfEachRule() {
        // The rule list is filled by hand, and each rule colors every match, so "a 12 b 3" gets
        // spans 2 to 4 and 7 to 8.
        SyntaxHighlighter highlighter = new SyntaxHighlighter(null);
        highlighter.getRules().add(new HighlightRule("\\d+", Color.RED));
        assertColored(highlighter.highlight("a 12 b 3"), Color.RED, 2, 4, 7, 8);

        highlighter.getRules().clear();
        // This constructor takes regex flags; CASE_INSENSITIVE makes "set" match "SET".
        highlighter.getRules().add(new HighlightRule("set", Pattern.CASE_INSENSITIVE, Color.BLUE));
        assertColored(highlighter.highlight("SET x"), Color.BLUE, 0, 3);

        Editable line = new SpannableStringBuilder("x SET");
        // highlightEditable adds the spans to the given Editable itself instead of returning a new
        // text.
        highlighter.highlightEditable(line);
        assertColored(line, Color.BLUE, 2, 5);
    }
}
