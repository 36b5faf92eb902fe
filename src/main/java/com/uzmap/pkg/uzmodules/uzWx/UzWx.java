package com.uzmap.pkg.uzmodules.uzWx;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.uzmap.pkg.uzmodules.uzWx.utils.Util;

/**
 * The wx module. It keeps the app's WeChat app id (the wx feature's apiKey) for WXEntryActivity,
 * and the listener that receives what a mini program passes when it opens the app.
 */
public class UzWx extends UZModule {

    // Called by WXEntryActivity.onReq; kept for further calls.
    public static UZModuleContext miniToApp;

    /**
     * Every new instance rewrites the stored app id, so WXEntryActivity reads the latest apiKey
     * even in a later process.
     */
    public UzWx(UZWebView webView) {
        super(webView);
        Util.setAppId(mContext, getFeatureValue("wx", "apiKey"));
    }

    /**
     * A later call replaces the earlier listener; only one is kept.
     */
    public void jsmethod_miniToApp(UZModuleContext moduleContext) {
        miniToApp = moduleContext;
    }
}
