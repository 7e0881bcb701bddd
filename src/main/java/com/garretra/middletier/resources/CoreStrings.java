package com.garretra.middletier.resources;

import android.content.Context;

/**
 * App and android.R strings, resolved through the application context so that services and
 * background tasks can read them too. init must run first (VideoTimestampApp.onCreate).
 */
public class CoreStrings {
    private static Context appContext;

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public static String getString(int resId) {
        return appContext.getString(resId);
    }

    public static String get(int resId) {
        return getString(resId);
    }
}
