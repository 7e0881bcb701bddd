/*
 * Reads and writes string settings by name, and reads the system setting behind the developer
 * option that destroys activities once they leave the screen.
 */
package com.garretra.middletier.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

/**
 * All values live in the private "GarreTraPrefs" file, separate from the default preferences
 * used by WhatsNewHelper.
 */
public class PrefsHelper {

    public static void setPreference(Context context, String name, String value) {
        SharedPreferences.Editor editor = context.getSharedPreferences("GarreTraPrefs", Context.MODE_PRIVATE).edit();
        // A null value removes the key instead of storing null, so a later getPreference returns
        // "".
        if (value == null)
            editor.remove(name).commit();
        else {
            editor.putString(name, value);
            editor.commit();
        }
    }

    public static String getPreference(Context context, String name) {
        // Missing keys come back as "", so an empty stored value and an absent key look the same.
        String result = context.getSharedPreferences("GarreTraPrefs", Context.MODE_PRIVATE).getString(name, "");
        return result != null ? result : "";
    }

    public static String getPreferenceWithDefault(Context context, String name, String defaultValue) {
        String result = context.getSharedPreferences("GarreTraPrefs", Context.MODE_PRIVATE).getString(name, defaultValue);
        return result != null ? result : defaultValue;
    }

    public static boolean isAlwaysFinishActivities(Context context) {
        // Any non-zero value counts as on, and 0 is assumed when the setting is missing.
        return Settings.System.getInt(context.getContentResolver(), Settings.System.ALWAYS_FINISH_ACTIVITIES, 0) != 0;
    }
}
