/*
 * Colours text by running each HighlightRule's regex over it and setting a ForegroundColorSpan on
 * every match, rule by rule in list order. highlight returns a new builder, highlightEditable sets
 * spans on the given Editable in place, and highlightAsync works on an AsyncTask thread and passes
 * the result to the OnHighlightListener. Callers fill the rules list through getRules, and only
 * the async path locks it.
 */
package com.prireto.bestbfcli.p;

import android.os.AsyncTask;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SyntaxHighlighter {
    private final List<HighlightRule> rules = new ArrayList<>();
    /**
     * Holds only the most recently created span; every pass overwrites it.
     */
    private ForegroundColorSpan span;

    public ColorScheme getColors() {
        return colors;
    }

    private ColorScheme colors = new ColorScheme();

    private OnHighlightListener listener;

    public SyntaxHighlighter(OnHighlightListener listener) {
        this.listener = listener;
    }


    public SpannableStringBuilder highlight(String text) {
        SpannableStringBuilder spannable = new SpannableStringBuilder(text);

        for (HighlightRule rule : rules) {
            // Patterns are compiled anew on every call, and an invalid pattern throws
            // PatternSyntaxException.
            Pattern pattern = Pattern.compile(rule.getPattern(), rule.getFlags());
            Matcher matcher = pattern.matcher(text);
            while (matcher.find()) {
                int start = matcher.start();
                int end = matcher.end();
                span = new ForegroundColorSpan(rule.getColor());

                // The span is exclusive on both sides, so text typed at a match's edge is not
                // coloured. A regex that matches the empty string yields a zero-length span, which
                // SpannableStringBuilder rejects for this flag.
                spannable.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return spannable;
    }


    public List<HighlightRule> getRules() {
        return rules;
    }


    /**
     * Spans are set directly on the given Editable.
     */
    public void highlightEditable(Editable editable) {
        if (null == editable || editable.length() == 0) {
            return;
        }

        for (HighlightRule rule : rules) {
            Pattern pattern = Pattern.compile(rule.getPattern(), rule.getFlags());
            // Existing spans are not removed, so repeated calls add more spans over the same text.
            Matcher matcher = pattern.matcher(editable);
            while (matcher.find()) {
                int start = matcher.start();
                int end = matcher.end();
                span = new ForegroundColorSpan(rule.getColor());
                editable.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }


    public void highlightAsync(String text) {
        // The listener is called on the background thread, not the UI thread.
        AsyncTask.execute(() -> {
            SpannableStringBuilder spannable = new SpannableStringBuilder(text);
            // The lock only orders this pass against code that also synchronizes on rules.
            synchronized (rules) {
                for (HighlightRule rule : rules) {
                    Pattern pattern = Pattern.compile(rule.getPattern(), rule.getFlags());
                    Matcher matcher = pattern.matcher(text);
                    while (matcher.find()) {
                        int start = matcher.start();
                        int end = matcher.end();
                        span = new ForegroundColorSpan(rule.getColor());
                        spannable.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }

                }
            }
            if (listener != null) {
                listener.onHighlighted(spannable);
            }
        });
    }

    public interface OnHighlightListener {
        void onHighlighted(SpannableStringBuilder spannedText);
    }
}
