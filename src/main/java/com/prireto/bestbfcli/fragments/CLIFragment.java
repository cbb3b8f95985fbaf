/*
 * Runs a terminal-style console. Typed lines go through processCommand, which handles a few local
 * commands and returns whether the line should be forwarded to the CommandListener set by the
 * host. Output arrives through appendOutput, which collects everything in consoleText, trims it
 * and shows it in CLITV. While the user types, a TextWatcher looks up the first word in
 * CommandRegistry and the parameter in ParameterRegistry to swap the dropdown completions and the
 * hint text. A Runnable on uiHandler re-colours consoleText through SyntaxHighlighter once output
 * has paused, and onDestroy stops it.
 */
package com.prireto.bestbfcli.fragments;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.MultiAutoCompleteTextView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import butterknife.ButterKnife;

import com.prireto.bestbfcli.App;
import com.prireto.bestbfcli.Platform;
import com.prireto.bestbfcli.o.SpaceTokenizer;
import com.prireto.bestbfcli.model.CommandEntry;
import com.prireto.bestbfcli.model.CommandRegistry;
import com.prireto.bestbfcli.model.FlightConstants;
import com.prireto.bestbfcli.model.ParameterRegistry;
import com.prireto.bestbfcli.p.HighlightRule;
import com.prireto.bestbfcli.p.SyntaxHighlighter;
import com.prireto.newcli.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class CLIFragment extends Fragment {
    /**
     * The four view fields are package-private so the ButterKnife binding class in the same
     * package can assign them in onCreateView; they are null before that.
     */
    TextView CLITV;
    MultiAutoCompleteTextView commandET;

    TextView commandInfoTV;

    ScrollView scrollView;

    /**
     * Rebuilt by applyCompletions whenever the completion list changes; null until the first call.
     */
    private ArrayAdapter<String> commandAdapter;

    /**
     * Backing list handed to commandAdapter; applyCompletions clears and refills it in place.
     */
    private List<String> commandCompletions = new ArrayList<String>();
    /**
     * The last "|"-joined list applied, compared in applyCompletions to skip rebuilding the
     * adapter when the same list comes again.
     */
    private String lastCompletions = "";

    // Highlighter
    private SyntaxHighlighter highlighter;

    // console text
    private String consoleText = "";

    // Handler for the periodic highlighting
    private Handler uiHandler = new Handler();
    /**
     * Time of the last appendOutput in milliseconds; the periodic highlighter waits until 250 ms
     * have passed since then.
     */
    private long lastInputTime = 0;
    /**
     * consoleText length at the last highlighting run; the periodic task only re-highlights when
     * the length differs from it.
     */
    private long lastSavedLength = 0;

    /**
     * May stay null; every call on it below is guarded by a null check.
     */
    private CommandListener listener;

    public void setCommandListener(CommandListener listener) {
        this.listener = listener;
    }

    public interface CommandListener {
        void sendCommand(String command);

        void setPlatform(Platform platform);

        void requestUpdate();

    }

    // Ellipsize helper method
    private String ellipsize(String input, int maxLength) {
        // Strings up to maxLength come back unchanged; longer ones are cut to maxLength and get
        // "...", e.g. 120 chars with max 100 give 103 chars.
        if (input.length() <= maxLength) {
            return input;
        }
        return input.substring(0, maxLength) + "...";
    }

    /**
     * Scrolls by the gap between the bottom of the last child (plus bottom padding) and the bottom
     * edge of the visible area. For example, child bottom 1500, padding 0, scrollY 600 and height
     * 800 give a smooth scroll of 100 px down.
     */
    private void scrollToBottom(ScrollView scrollView) {
        View bottomView = scrollView.getChildAt(scrollView.getChildCount() - 1);
        int diff = bottomView.getBottom() + scrollView.getPaddingBottom() - (scrollView.getScrollY() + scrollView.getHeight());
        scrollView.smoothScrollBy(0, diff);
    }

    /**
     * Joins the items with "|" and drops the trailing separator, so {"get","set"} becomes
     * "get|set", the form applyCompletions splits apart again. An empty array changes nothing and
     * keeps the previous completions.
     */
    private void setCompletions(String[] list) {
        if (list.length > 0) {
            StringBuilder completionsString = new StringBuilder();
            for (String item : list) {
                completionsString.append(item).append("|");
            }
            applyCompletions(completionsString.substring(0, completionsString.length() - 1));
        }
    }

    // Process command (return TRUE to pass the command to the CLI processor)
    private boolean processCommand(String cmd) {
        // Help for the commands handled in the app
        if (cmd.trim().equals("?") || cmd.trim().equals("help")) {
            appendOutput("#|Extra  COMMANDS\n");
            appendOutput("#| ? - displays this help\n");
            appendOutput("#| clear/cls - clears the screen\n");
            appendOutput("#\n");
            // Returning true means the help line is also forwarded to the listener after the local
            // help is printed.
            return true;
        }
        if (cmd.trim().equals("clear") || cmd.trim().equals("cls")) {
            // Emptying consoleText and appending an empty string redraws CLITV blank through the
            // appendOutput path.
            consoleText = "";
            appendOutput("");
            return false;
        }

        // Copy command or parameter data to the clipboard
        if (cmd.contains("@e")) {

            // The trimmed line is split on single spaces, so "@e c" gives {"@e","c"}. Because the
            // test above uses contains, any line holding "@e" lands here and is never forwarded.
            String[] splitted = cmd.trim().split(" ");
            consoleText = "";
            appendOutput("");
            if (splitted.length < 2) {
                return false;
            }
            switch (splitted[1]) {
                case "c":
                    // "c" copies the command registry as JSON and "p" copies the parameter
                    // registry; any other word just returns after the console was cleared.
                    copyToClipboard(CommandRegistry.getInstance().toJson());
                    break;
                case "p":
                    copyToClipboard(ParameterRegistry.getInstance().toJson());
                    break;
                default:
                    return false;
            }
            return false;
        }

        // Finish the activity
        if (cmd.equals("@restart")) {
            getActivity().finish();
        }

        // Change platform
        if (cmd.contains("@platform")) {
            // For "@platform inav", splitted is {"@platform","inav"}: the listener gets
            // Platform.inav and the console shows "Platform set to inav". The word "bf" maps to
            // Platform.betaflight.
            String[] splitted = cmd.trim().split(" ");
            consoleText = "";
            appendOutput("");

            // A bare "@platform" lists the accepted names instead.
            if (splitted.length == 1) {
                appendOutput("Available platforms: bf , inav");
                return false;
            }

            if (splitted[1].equals("bf") || splitted[1].equals("inav")) {
                switch (splitted[1]) {
                    case "bf":
                        if (listener != null) {
                            listener.setPlatform(Platform.betaflight);
                        }
                        break;
                    case "inav":
                        if (listener != null) {
                            listener.setPlatform(Platform.inav);
                        }
                        break;
                }
                appendOutput("Platform set to " + splitted[1]);

            } else {
                appendOutput("Platform " + splitted[1] + " doesn't exist");
            }

            return false;
        }

        // Other commands
        if (cmd.equals("@update")) {
            consoleText = "";
            appendOutput("");
            if (listener != null) {
                listener.requestUpdate();
            }
        }

        // Lines for which no branch above returned false reach this point and are forwarded by the
        // caller.
        return true; // Pass the command for processing by cli
    }

    /**
     * Can be called from a non-UI thread because the body is posted with runOnUiThread.
     * getActivity() returns null once the fragment is detached, so calls must come while it is
     * attached.
     */
    public void appendOutput(String message) {
        getActivity().runOnUiThread(() -> {
            consoleText += (message);
            // Trimming starts only past 20100 characters and cuts back to the last 20000, so the
            // substring runs about once per 100 new characters rather than on every append. For
            // example, 20150 characters drop the first 150.
            if (consoleText.length() > 20100) {// keep the last 20000 characters
                consoleText = consoleText.substring(consoleText.length() - 20000);
            }

            CLITV.setText(consoleText);
            scrollToBottom(scrollView);
            // Marks the time so the periodic highlighter waits for a 250 ms pause in output before
            // re-colouring.
            lastInputTime = System.currentTimeMillis();
        });
    }

    private void copyToClipboard(String toCopy) {
        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("label", toCopy);
        clipboard.setPrimaryClip(clip);
        Toast.makeText(getContext(), "Text in clipboard", Toast.LENGTH_SHORT).show();
    }

    private void applyCompletions(String commandList) {
        // The text watcher calls this on each edit, so rebuilding only on a changed list keeps the
        // adapter and dropdown from being reset on every keystroke.
        if (!lastCompletions.equals(commandList)) {
            commandCompletions.clear();
            String[] splitted = commandList.split("\\|");
            commandCompletions.addAll(Arrays.asList(splitted));
            commandET.setAdapter(commandAdapter);
            commandET.setTokenizer(new SpaceTokenizer());
            // A new ArrayAdapter over commandCompletions replaces the old one, and the notify
            // calls after it tell the view the data changed.
            commandAdapter = new ArrayAdapter<String>
                    (getContext(), android.R.layout.simple_dropdown_item_1line, commandCompletions);
            commandET.setAdapter(commandAdapter);
            // Threshold 1 (set below) shows suggestions after one typed character; 300 is used
            // elsewhere to turn them off in practice.
            commandAdapter.notifyDataSetChanged();
            commandAdapter.notifyDataSetInvalidated();
            lastCompletions = commandList;
        }
        // Also for an unchanged list, which a free-form value may have left at 300.
        commandET.setThreshold(1);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Calls closeConnection on the App instance when this fragment's onDestroy runs, and stops
        // the periodic highlighting.
        App.getInstance().closeConnection();
        uiHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_cli, null);
        // ButterKnife.bind fills CLITV, commandET, commandInfoTV and scrollView through
        // CLIFragment_ViewBinding, so it must run before any listener below touches them.
        ButterKnife.bind(this, v);

        // commandET handler:
        // Handle extra buttons
        View extraBtnEqual = v.findViewById(R.id.extraButtonEqual);

        extraBtnEqual.setOnClickListener(button -> commandET.append("= "));

        // Extra button dash
        View extraBtnDash = v.findViewById(R.id.extraButtonDash);
        extraBtnDash.setOnClickListener(button -> commandET.append("_"));

        // Extra button tab
        View extraBtnTab = v.findViewById(R.id.extraButtonTab);
        // The tab button sends the current text plus a tab character straight to the listener,
        // skipping processCommand and leaving both the input and the console untouched.
        extraBtnTab.setOnClickListener(button -> {
            if (listener != null) {

                listener.sendCommand(commandET.getText().toString() + "\t");
            }
        });

        // Handle commands in input field
        commandET.setOnEditorActionListener((textView, actionId, event) -> {
            // Only the IME Send action submits; returning false for other actions lets the default
            // handling run.
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                String command = commandET.getText().toString();

                // Process command in app
                boolean passCommand = processCommand(command);

                // Pass command to the listener
                if (passCommand) {// Only if processCommand returns true
                    // A newline is echoed before forwarding, so the reply starts on its own line
                    // in the console.
                    appendOutput("\n");
                    if (listener != null) {
                        listener.sendCommand(command);
                    }
                }
                // Selecting the whole line lets the next keystroke replace the sent command, while
                // it can still be re-sent unchanged.
                commandET.selectAll();
                return true;
            }
            return false;
        });

        // commandET autocompletion:
        commandET.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Re-colours the input line on every edit, before the completion logic below.
                highlighter.highlightEditable(commandET.getEditableText());
                String command = commandET.getText().toString();
                // With no space yet the user is still typing a command name, so the else branch
                // offers command names. Once a space is typed, the first word picks the
                // completions; for "set foo = 1", words is {"set","foo","=","1"}.
                if (command.contains(" ")) {
                    String[] words = command.split("\\s+");
                    String firstWord = words[0];

                    // An unknown first word leaves the hint text and completions as they were.
                    if (CommandRegistry.getInstance().hasCommand(firstWord)) {
                        CommandEntry commandEntry = CommandRegistry.getInstance().getCommand(firstWord);
                        if (commandEntry == null) {
                            return;
                        }
                        // The hint shows the entry's anchor on one line, then its name and
                        // description on the next.
                        commandInfoTV.setText(highlighter.highlight(commandEntry.getAnchor() + "\n" + commandEntry.getName() + " " + commandEntry.getDescription() + "\n"), TextView.BufferType.SPANNABLE);
                        switch (firstWord) {
                            case "set":
                                // Once "=" is typed, the completions switch from parameter names
                                // to the values of the parameter in words[1]. A space is needed
                                // after the name, because "set foo=1" gives words[1] "foo=1" as
                                // the lookup key.
                                if (command.contains("=")) {

                                    if (words.length >= 2 && ParameterRegistry.getInstance().hasParameter(words[1])) {
                                        String[] options = ParameterRegistry.getInstance().getParameter(words[1]).getOptions();
                                        if (options != null) {
                                            // Parameters with a fixed option list complete from
                                            // those options and show them after the description.
                                            setCompletions(options);
                                            String description = String.format("%s\n%s", ParameterRegistry.getInstance().getParameter(words[1]).getDescription(), Arrays.toString(options));
                                            commandInfoTV.setText(highlighter.highlight(description), TextView.BufferType.SPANNABLE);
                                        } else {
                                            // Free-form parameters show the description and
                                            // whichever of min and max is non-null. Threshold 300
                                            // keeps the dropdown from appearing for any normal
                                            // input length.
                                            String output = String.format("%s\n", ParameterRegistry.getInstance().getParameter(words[1]).getDescription());
                                            if (ParameterRegistry.getInstance().getParameter(words[1]).getMin() != null) {
                                                output += ("min:" + ParameterRegistry.getInstance().getParameter(words[1]).getMin() + "\n");
                                            }
                                            if (ParameterRegistry.getInstance().getParameter(words[1]).getMax() != null) {
                                                output += ("max:" + ParameterRegistry.getInstance().getParameter(words[1]).getMax() + "\n");
                                            }
                                            commandInfoTV.setText(highlighter.highlight(output), TextView.BufferType.SPANNABLE);
                                            commandET.setThreshold(300);
                                            return;
                                        }
                                    }
                                } else {
                                    setCompletions(ParameterRegistry.getInstance().getNames());
                                    // The hint lists the parameter names, cut by ellipsize to 100
                                    // characters plus "...".
                                    commandInfoTV.append(ellipsize(Arrays.toString(ParameterRegistry.getInstance().getNames()), 100));
                                }
                                break;

                            case "get":
                                setCompletions(ParameterRegistry.getInstance().getNames());
                                commandInfoTV.append(ellipsize(Arrays.toString(ParameterRegistry.getInstance().getNames()), 100));
                                break;
                            // feature, diff and mixer complete from fixed name arrays in
                            // FlightConstants, listed in the hint the same way.
                            case "feature":
                                setCompletions(FlightConstants.featureNames);
                                commandInfoTV.append(ellipsize(Arrays.toString(FlightConstants.featureNames), 100));
                                break;
                            case "diff":
                                setCompletions(FlightConstants.profileNames);
                                commandInfoTV.append(ellipsize(Arrays.toString(FlightConstants.profileNames), 100));
                                break;
                            case "mixer":
                                setCompletions(FlightConstants.mixerNames);
                                commandInfoTV.append(ellipsize(Arrays.toString(FlightConstants.mixerNames), 100));
                                break;
                            // Other known commands get no argument list, so the dropdown is held
                            // back with threshold 300.
                            default:
                                commandET.setThreshold(300);
                                break;
                        }
                    }
                } else {
                    setCompletions(CommandRegistry.getInstance().getNames());
                    commandET.setThreshold(1);
                    commandInfoTV.setText("");
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Do nothing
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Do nothing
            }
        });




        // Highlight text at intervals (~250ms after the last input)
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                // Wait for 250ms and highlight again only if the length has changed
                if ((((System.currentTimeMillis() - lastInputTime) > 250)) && (consoleText.length() != lastSavedLength)) {
                    highlighter.highlightAsync(consoleText);
                    lastSavedLength = consoleText.length();
                }
                // Reposts itself every 250ms until onDestroy removes it.
                uiHandler.postDelayed(this, 250);
            }
        });

        // Highlighter
        // Posted with uiHandler, so a result that comes after the fragment left its activity
        // needs no activity.
        highlighter = new SyntaxHighlighter(spannedText -> uiHandler.post(() -> {
            // The spanned result passed to the callback is not used; consoleText is highlighted
            // again here with the current rules and then shown.
            CLITV.setText(highlighter.highlight(consoleText), TextView.BufferType.SPANNABLE);
            scrollToBottom(scrollView);
        }));

        // Load command and parameter registry and register highlight and autocompletion/hints
        loadCommandData();

        // Show selected platform
        consoleText = "#Selected platform: " + getSavedPlatform().name() + "\n";
        Log.d("aaa", "onCreateView cli: ");

        return v;
    }

    // Loads/reloads command data
    public void loadCommandData() {
        CommandRegistry.getInstance().clearNameCache();
        ParameterRegistry.getInstance().clearNameCache();
        setCompletions(CommandRegistry.getInstance().getNames());
        applyHighlightRules();
    }


    /**
     * Reads the "platform" entry and falls back to "betaflight". Platform.valueOf needs an exact
     * constant name such as "inav" and throws IllegalArgumentException for anything else.
     */
    private Platform getSavedPlatform() {
        SharedPreferences prefs = getActivity().getSharedPreferences("com.prireto.newcli_preferences", Context.MODE_PRIVATE);
        String str = (prefs.getString("platform", Platform.betaflight.name()));
        return Platform.valueOf(str);
    }

    private void applyHighlightRules() {
        // Build the highlight rules
        Log.d("aaa", "prepareStyles: ");
        String commandRegex = "";


        StringBuilder words = new StringBuilder();
        for (String item : CommandRegistry.getInstance().getNames()) {
            words.append(item).append("|");
        }

        String temp = words.toString();
        if (temp.length() > 0)
            temp = temp.substring(0, temp.length() - 1);

        // With commands get and set, commandRegex is ^(get|set), which MULTILINE applies at the
        // start of every line. With no names, temp stays empty and the pattern becomes ^().
        commandRegex = "^(" + temp + ")";

        // highlight arguments
        String argumentsRegex = "(?<=^(" + temp + ")\\s)(.*)$";

        // highlight parameters
        StringBuilder parameters = new StringBuilder();
        for (String item : ParameterRegistry.getInstance().getNames()) {
            parameters.append(item).append("|");
        }
        String temp2 = parameters.toString();
        if (temp2.length() > 0)
            temp2 = temp2.substring(0, temp2.length() - 1);
        // Parameter names match anywhere in a line, not only after a command.
        String parametersRegex = "(" + temp2 + ")";

        // Configure highlighter style
        highlighter.getColors().setCommandColor(Color.rgb(0xf2, 0x1e, 0x6c));
        highlighter.getColors().setCommentColor(Color.rgb(0x74, 0x70, 0x56));
        highlighter.getColors().setArgumentColor(Color.rgb(0x5f, 0xd7, 0xef));

        highlighter.getColors().setOperatorColor(Color.rgb(0xff, 0xff, 0xff));
        highlighter.getColors().setParameterColor(Color.rgb(0xe7, 0xdb, 0x74));

        // Add highlight rules
        highlighter.getRules().clear();
        // A comment is a # at line start after optional spaces, or a # preceded by any character
        // other than a colon, such as the tail of "set a = 1 # note". A # right after ":" does not
        // start a comment.
        highlighter.getRules().add(new HighlightRule("(^\\s*#.*|\\s*[^:]#.*)", highlighter.getColors().getCommentColor())); // comments
        highlighter.getRules().add(new HighlightRule(commandRegex, Pattern.MULTILINE, highlighter.getColors().getCommandColor())); // command
        highlighter.getRules().add(new HighlightRule(argumentsRegex, Pattern.MULTILINE, highlighter.getColors().getArgumentColor())); // arguments
        highlighter.getRules().add(new HighlightRule(parametersRegex, Pattern.MULTILINE, highlighter.getColors().getParameterColor())); // parameters
        // Operators are runs of the characters , : { } ( ) [ ] and =.
        highlighter.getRules().add(new HighlightRule("[,:{}()\\[\\]=]+", highlighter.getColors().getOperatorColor())); // operators

    }
}
