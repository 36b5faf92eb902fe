package com.uzmap.pkg.uzmodules.uzWx.utils;

import android.content.Context;

/**
 * Keeps the app's WeChat app id where WXEntryActivity can read it back, even when WeChat starts
 * it on its own.
 */
public class Util {

    private static final String PREFS = "uzWx";
    private static final String APP_ID = "appId";

    /**
     * Gives "" until setAppId has run.
     */
    public static String getAppId(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(APP_ID, "");
    }

    /**
     * apply() updates the in-memory copy at once and writes to disk later, so getAppId sees the
     * value immediately.
     */
    public static void setAppId(Context context, String appId) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(APP_ID, appId).apply();
    }
}
