/*
 * Stand-in for the APICloud engine (not served by any registry): the web view a module belongs
 * to. The host hands in the Context the engine runs in and the app's feature config
 * (config.xml's <feature name="..."><param name="..." value="..."/></feature>).
 */
package com.uzmap.pkg.uzcore;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class UZWebView {

    private final Context context;
    private final Map<String, String> features = new HashMap<String, String>();

    public UZWebView(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public void setFeatureValue(String feature, String param, String value) {
        features.put(feature + "/" + param, value);
    }

    /** A value that isn't set reads as "". */
    public String getFeatureValue(String feature, String param) {
        String value = features.get(feature + "/" + param);
        return value == null ? "" : value;
    }
}
