/*
 * Mutable palette of colour ints, one per kind of highlighted text, with preset defaults.
 * SyntaxHighlighter holds one and exposes it through getColors. Values are packed ARGB ints like
 * the android.graphics.Color constants, and the setters accept any int without checks.
 */
package com.prireto.bestbfcli.p;

import android.graphics.Color;

public class ColorScheme {

    /**
     * By default keyword and command share magenta, and plain and operator text share white, so
     * each pair looks alike until one of them is changed.
     */
    private int errorColor = Color.RED;
    private int commentColor = Color.GRAY;
    private int keywordColor = Color.MAGENTA;
    private int stringColor = Color.GREEN;
    private int plainColor = Color.WHITE;
    private int commandColor = Color.MAGENTA;
    private int argumentColor = Color.CYAN;
    private int operatorColor = Color.WHITE;
    private int parameterColor = Color.YELLOW;

    public int getStringColor() {
        return stringColor;
    }

    /**
     * A HighlightRule keeps the int it was given, so changing a colour here does not recolour
     * rules already built.
     */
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

    public int getCommandColor() {
        return commandColor;
    }

    public void setCommandColor(int commandColor) {
        this.commandColor = commandColor;
    }

    public int getArgumentColor() {
        return argumentColor;
    }

    public void setArgumentColor(int argumentColor) {
        this.argumentColor = argumentColor;
    }

    public int getOperatorColor() {
        return operatorColor;
    }

    public void setOperatorColor(int operatorColor) {
        this.operatorColor = operatorColor;
    }

    public int getParameterColor() {
        return parameterColor;
    }

    public void setParameterColor(int parameterColor) {
        this.parameterColor = parameterColor;
    }
}
