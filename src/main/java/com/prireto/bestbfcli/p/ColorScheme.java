package com.prireto.bestbfcli.p;

import android.graphics.Color;

/**
 * Mutable palette of ARGB colors with defaults for a dark background; setters take effect for
 * rules built afterwards.
 */
public class ColorScheme {

    private int errorColor = Color.RED;
    private int commentColor = Color.GRAY;
    private int keywordColor = Color.MAGENTA;
    private int stringColor = Color.GREEN;
    private int plainColor = Color.WHITE;

    public int getStringColor() {
        return stringColor;
    }

    public void setStringColor(int stringColor) {
        this.stringColor = stringColor;
    }

    public int getErrorColor() {
        return errorColor;
    }

    public void setErrorColor(int errorColor) {
        this.errorColor = errorColor;
    }

    public int getCommentColor() {
        return commentColor;
    }

    public void setCommentColor(int commentColor) {
        this.commentColor = commentColor;
    }

    public int getPlainColor() {
        return plainColor;
    }

    public void setPlainColor(int plainColor) {
        this.plainColor = plainColor;
    }

    public int getKeywordColor() {
        return keywordColor;
    }

    public void setKeywordColor(int keywordColor) {
        this.keywordColor = keywordColor;
    }
}
