/*
 * Stand-in for the APICloud engine (not served by any registry): one call from a page, holding its
 * arguments and passing the module's answers to the page's callback.
 */
package com.uzmap.pkg.uzcore.uzmodule;

import org.json.JSONObject;

public class UZModuleContext {

    /** The page's callback(ret, err); err is null on success. */
    public interface Callback {
        void onResult(JSONObject ret, JSONObject err);
    }

    private final JSONObject args;
    private final Callback callback;

    public UZModuleContext(JSONObject args, Callback callback) {
        this.args = args;
        this.callback = callback;
    }

    public boolean isNull(String name) {
        return args.isNull(name);
    }

    public String optString(String name) {
        return args.optString(name);
    }

    public String optString(String name, String fallback) {
        return args.optString(name, fallback);
    }

    public void success(JSONObject ret, boolean delete) {
        callback.onResult(ret, null);
    }

    public void error(JSONObject ret, JSONObject err, boolean delete) {
        callback.onResult(ret, err);
    }
}
