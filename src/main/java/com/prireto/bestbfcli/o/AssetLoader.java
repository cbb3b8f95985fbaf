/*
 * Reads a whole asset file into a UTF-8 string, or returns null when it cannot be read.
 */
package com.prireto.bestbfcli.o;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

public class AssetLoader {
    public static String readAsset(Context context, String fileName) {
        String json = null;
        try {
            InputStream is = context.getAssets().open(fileName);
            int size = is.available();
            // The buffer is sized from available() and filled by a single read call.
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
            // The error is logged and null is returned, so callers must handle null.
            Log.e("aaa", "loadJSONFromAsset: Something wrong with:" + ex.getMessage());
            return null;
        }
        return json;
    }
}
