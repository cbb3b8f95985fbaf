/*
 * Pairs a regular expression with a colour and java.util.regex.Pattern flags; the two-argument
 * constructor leaves flags at 0, meaning no flags.
 */
package com.prireto.bestbfcli.p;

public class HighlightRule {
    private String pattern;
    private int color;
    int flags;
    public HighlightRule(String pattern, int color) {
        this.pattern = pattern;
        this.color = color;
    }
    /**
     * The argument order here puts flags before colour.
     */
    public HighlightRule(String pattern, int flags, int color) {
        this.pattern = pattern;
        this.color = color;
        this.flags = flags;
    }

    public int getColor() {
        return color;
    }

    public int getFlags() {
        return flags;
    }

    public String getPattern() {
        return pattern;
    }
}
