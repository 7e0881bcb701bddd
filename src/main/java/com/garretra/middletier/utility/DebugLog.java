/*
 * Holds a switch for error logging and fixed paths for a debug file under external storage.
 */
package com.garretra.middletier.utility;

import android.os.Environment;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class DebugLog {
    /**
     * Public and mutable; setting it to false silences logError everywhere at once.
     */
    public static boolean enabled = true;
    /**
     * Evaluated once, when the class loads.
     */
    public static final String externalDir = Environment.getExternalStorageDirectory().toString();
    /**
     * Collapses a doubled slash when the storage path ends in "/". For example, "/sdcard/" gives
     * "/sdcard/garretra/debug".
     */
    public static final String debugDir = (externalDir + "/garretra/debug").replace("//", "/");
    public static final String debugFile = debugDir + "/debug.txt";
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US);

    public static void logError(String tag, String content) {
        if (enabled) {
            Log.e(tag, content);
        }
    }
}
