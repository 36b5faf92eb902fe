package com.n12782346.ihj;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;

import com.n12782346.ihj.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.uzmap.pkg.uzmodules.uzJD.JDAuthActivity;
import com.uzmap.pkg.uzmodules.uzJD.UzJD;
import com.uzmap.pkg.uzmodules.uzWx.UzWx;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import jd.OAuthServer;

/**
 * The start: runs the app's three jobs with their hosts played here and prints what each gives
 * back. `mvn test -Dtest=Example`. The APICloud engine is the stand-in in stubs/ (an Activity of
 * Robolectric's carries the page), JD's OAuth server is stubs/jd/OAuthServer on 127.0.0.1, and
 * WeChat is played by intents built with its SDK's own classes. The tests reuse these steps.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    /**
     * Must equal the redirect_uri given at authorize time, or OAuthServer refuses the code.
     */
    static final String REDIRECT_URI = "https://app.example/jd/callback";

    @Test
    public void run() throws Exception {
        // A real Activity is needed because UZModule.startActivityForResult casts the context to
        // Activity.
        Activity engine = Robolectric.buildActivity(Activity.class).setup().get();
        UZWebView page = new UZWebView(engine);
        page.setFeatureValue("jd", "appKey", "demo-key");
        page.setFeatureValue("jd", "appSecret", "demo-secret");
        page.setFeatureValue("jd", "redirectUri", REDIRECT_URI);
        page.setFeatureValue("wx", "apiKey", "wx0123456789abcdef");

        // Started before any JDAuthActivity exists, since onCreate reads jd.oauth.url.
        OAuthServer jd = startJd("demo-key", "demo-secret");
        List<JSONObject[]> answers = new ArrayList<JSONObject[]>();
        UzJD module = new UzJD(page);
        module.jsmethod_login(call(new JSONObject().put("appKey", "demo-key").put("appSecret", "demo-secret")
                .put("redirectUri", REDIRECT_URI).put("naviColor", "#e4393c"), answers));
        signIn(engine, module);
        // Empty arguments make login fall back to the jd feature values set above. The answers
        // come back in call order, indexes 0 and 1.
        module.jsmethod_login(call(new JSONObject(), answers));
        signIn(engine, module);
        jd.stop();
        System.out.println("jd.login({appKey: 'demo-key', ...}) -> ret " + answers.get(0)[0] + ", err " + answers.get(0)[1]);
        System.out.println("jd.login() with the jd feature -> ret " + answers.get(1)[0] + ", err " + answers.get(1)[1]);

        SendAuth.Resp auth = new SendAuth.Resp();
        auth.code = "0a1b2c3d";
        deliver(fromWeChat(bundle(auth)));
        System.out.println("WeChat auth response -> " + describe(lastBroadcast()));
        WXLaunchMiniProgram.Resp launch = new WXLaunchMiniProgram.Resp();
        launch.extMsg = "{\"order\":42}";
        deliver(fromWeChat(bundle(launch)));
        System.out.println("WeChat mini-program launch response -> " + describe(lastBroadcast()));

        // The listener must be registered before the request is delivered, or the request is
        // dropped. Its answer is index 2.
        new UzWx(page).jsmethod_miniToApp(call(new JSONObject(), answers));
        deliver(fromWeChat(bundle(miniProgramRequest("page=home&id=7"))));
        System.out.println("mini program opens the app -> wx.miniToApp ret " + answers.get(2)[0]);
    }

    /** Starts the JD sign-in stand-in for one client and points the app's OAuth setting at it. */
    static OAuthServer startJd(String appKey, String appSecret) throws Exception {
        // "8801" is the uid the server reports, not a port; the server picks a free port, which
        // url() gives.
        OAuthServer server = new OAuthServer(appKey, appSecret, "8801", "jd_test_user");
        System.setProperty("jd.oauth.url", server.url());
        return server;
    }

    /** A call from the page, whose callbacks land in answers as {ret, err}. */
    static UZModuleContext call(JSONObject args, final List<JSONObject[]> answers) {
        return new UZModuleContext(args, new UZModuleContext.Callback() {
            @Override
            public void onResult(JSONObject ret, JSONObject err) {
                answers.add(new JSONObject[]{ret, err});
            }
        });
    }

    /** The engine starts the activity a module asked for. */
    static ActivityController<JDAuthActivity> open(Activity engine) {
        // peek leaves the started intent queued; handBack takes it off later to read its
        // requestCode. Each open therefore needs exactly one handBack.
        Intent intent = shadowOf(engine).peekNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(JDAuthActivity.class, intent).setup();
    }

    /** The browser: fetches the authorize page that the web view loads and returns where it redirects. */
    static String authorize(JDAuthActivity auth) throws Exception {
        WebView webView = auth.findViewById(R.id.wv_auth);
        HttpURLConnection connection = (HttpURLConnection) new URL(shadowOf(webView).getLastLoadedUrl()).openConnection();
        // Reads the Location header instead of following the redirect to REDIRECT_URI's host,
        // which does not exist.
        connection.setInstanceFollowRedirects(false);
        String location = connection.getHeaderField("Location");
        connection.disconnect();
        return location;
    }

    /** The browser reaches url, and the activity runs until it finishes. */
    static void arrive(JDAuthActivity auth, String url) throws Exception {
        WebView webView = auth.findViewById(R.id.wv_auth);
        // The shadow web view loads nothing, so the client is called directly.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
        // Waits at most 1000 × 10 ms = 10 s, idling the main looper so the runOnUiThread step can
        // run. If the activity never finishes, this returns quietly.
        for (int i = 0; i < 1000 && !auth.isFinishing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The engine hands the finished activity's result to the module that started it. */
    static void handBack(Activity engine, UZModule module, Activity finished) {
        ShadowActivity.IntentForResult started = shadowOf(engine).getNextStartedActivityForResult();
        module.onActivityResult(started.requestCode, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    /** The whole sign-in that login starts. */
    static void signIn(Activity engine, UZModule module) throws Exception {
        JDAuthActivity auth = open(engine).get();
        arrive(auth, authorize(auth));
        handBack(engine, module, auth);
    }

    static Bundle bundle(BaseReq req) {
        Bundle bundle = new Bundle();
        req.toBundle(bundle);
        return bundle;
    }

    static Bundle bundle(BaseResp resp) {
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        return bundle;
    }

    static ShowMessageFromWX.Req miniProgramRequest(String extInfo) {
        WXAppExtendObject media = new WXAppExtendObject();
        media.extInfo = extInfo;
        ShowMessageFromWX.Req req = new ShowMessageFromWX.Req();
        req.message = new WXMediaMessage(media);
        return req;
    }

    /** WeChat sends a message to the app's entry activity; this is the intent it starts. */
    static Intent fromWeChat(Bundle message) {
        Application app = RuntimeEnvironment.getApplication();
        // This token marks the bundle as a message for MMessageActV2; Robolectric records the
        // activity start instead of performing it.
        message.putString(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG);
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        // Must match the package of WXEntryActivity, or the intent names a missing class.
        args.targetClassName = app.getPackageName() + ".wxapi.WXEntryActivity";
        args.bundle = message;
        MMessageActV2.send(app, args);
        return shadowOf(app).getNextStartedActivity();
    }

    /** WeChat starts the entry activity with that intent. */
    static ActivityController<WXEntryActivity> deliver(Intent intent) {
        return Robolectric.buildActivity(WXEntryActivity.class, intent).setup();
    }

    static Intent lastBroadcast() {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Null when nothing has been broadcast.
        return sent.isEmpty() ? null : sent.get(sent.size() - 1);
    }

    private static String describe(Intent broadcast) {
        return broadcast.getAction() + " to " + broadcast.getPackage() + ", " + broadcast.getExtras();
    }
}
