/*
 * Tokenizer for MultiAutoCompleteTextView that treats space-separated words as tokens and ends
 * each completed token with a space.
 */
package com.prireto.bestbfcli.o;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.widget.MultiAutoCompleteTextView;

public class SpaceTokenizer implements MultiAutoCompleteTextView.Tokenizer {
    @Override
    public int findTokenStart(CharSequence text, int cursor) {
        int i = cursor;

        while (i > 0 && text.charAt(i - 1) != ' ') {
            i--;
        }
        while (i < cursor && text.charAt(i) == ' ') {
            i++;
        }

        return i;
    }

    @Override
    public int findTokenEnd(CharSequence text, int cursor) {
        // Ends at the next space at or after the cursor, or at the text length if no space
        // follows.
        int i = cursor;
        int len = text.length();

        while (i < len) {
            if (text.charAt(i) == ' ') {
                return i;
            } else {
                i++;
            }
        }

        return len;
    }

    @Override
    public CharSequence terminateToken(CharSequence text) {
        int i = text.length();

        while (i > 0 && text.charAt(i - 1) == ' ') {
            i--;
        }

        if (i > 0 && text.charAt(i - 1) == ' ') {
            return text;
        } else {
            // The completion's spans are copied onto the new text, so its styling survives the
            // appended space.
            if (text instanceof Spanned) {
                SpannableString sp = new SpannableString(text + " ");
                TextUtils.copySpansFrom(
                        (Spanned) text,
                        0,
                        text.length(),
                        Object.class,
                        sp,
                        0
                );
                return sp;
            } else {
                return text + " ";
            }
        }


    }
}
