/*
 * Stand-in for the APICloud engine (not served by any registry): the base of a native module that
 * pages call through its jsmethod_* methods. The host delivers activity results to
 * onActivityResult, as the engine does.
 */
package com.uzmap.pkg.uzcore.uzmodule;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.uzmap.pkg.uzcore.UZWebView;

public class UZModule {

    protected Context mContext;
    private final UZWebView mWebView;

    public UZModule(UZWebView webView) {
        mWebView = webView;
        mContext = webView.getContext();
    }

    public String getFeatureValue(String feature, String param) {
        return mWebView.getFeatureValue(feature, param);
    }

    public void startActivityForResult(Intent intent, int requestCode) {
        ((Activity) mContext).startActivityForResult(intent, requestCode);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
