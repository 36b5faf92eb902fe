/*
 * Tests how the app's WeChat entry activity handles messages from WeChat. Each message is built
 * with the SDK's own request or response class and delivered as the intent fromWeChat records.
 * Responses are checked through the last broadcast the application sent, meaning its action,
 * target package and extras. Requests are checked through the UzWx.miniToApp listener, whose
 * callbacks land in answers. Every case also checks that the activity finished.
 */
package com.n12782346.ihj;

import static com.n12782346.ihj.Example.bundle;
import static com.n12782346.ihj.Example.call;
import static com.n12782346.ihj.Example.deliver;
import static com.n12782346.ihj.Example.fromWeChat;
import static com.n12782346.ihj.Example.lastBroadcast;
import static com.n12782346.ihj.Example.miniProgramRequest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.n12782346.ihj.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzmodules.uzWx.UzWx;
import com.uzmap.pkg.uzmodules.uzWx.utils.Util;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {

    /**
     * Broadcasts accumulate on this application's shadow across deliveries, and lastBroadcast
     * reads the newest one.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<JSONObject[]> answers = new ArrayList<JSONObject[]>();

    @After
    public void tearDown() {
        // The listener is static, so one left set here would still be set in the next test and
        // would turn the no-listener case into a delivery.
        UzWx.miniToApp = null;
    }

    private void registerListener() {
        UZWebView page = new UZWebView(app);
        page.setFeatureValue("wx", "apiKey", "wx0123456789abcdef");
        // Building UzWx stores the apiKey in shared preferences through Util.setAppId, which the
        // next line reads back; this call's context then becomes the listener.
        new UzWx(page).jsmethod_miniToApp(call(new JSONObject(), answers));
        assertEquals("wx0123456789abcdef", Util.getAppId(app));
    }

    @Test
    public void authResponseIsBroadcastToThisAppOnly() {
        SendAuth.Resp resp = new SendAuth.Resp();
        // getIntExtra below defaults to 0, which is ERR_OK, so a non-zero code proves the extra
        // was actually copied.
        resp.errCode = BaseResp.ErrCode.ERR_AUTH_DENIED;
        resp.errStr = "denied";
        resp.code = "c0de";
        WXEntryActivity activity = deliver(fromWeChat(bundle(resp))).get();

        Intent sent = lastBroadcast();
        assertEquals("com.n12782346.ihj.weixinshare", sent.getAction());
        // An explicit package limits delivery to this app's own receivers.
        assertEquals("com.n12782346.ihj", sent.getPackage());
        assertEquals(BaseResp.ErrCode.ERR_AUTH_DENIED, sent.getIntExtra("errCode", 0));
        assertEquals(ConstantsAPI.COMMAND_SENDAUTH, sent.getIntExtra("type", 0));
        assertEquals("denied", sent.getStringExtra("msg"));
        assertEquals("c0de", sent.getStringExtra("code"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void miniProgramRequestReachesTheListenerAndALaterDeliveryIsRelayed() {
        registerListener();
        // The controller is kept so that the same activity instance can be handed a second intent
        // through newIntent.
        ActivityController<WXEntryActivity> controller = deliver(fromWeChat(bundle(miniProgramRequest("page=home&id=7"))));
        assertEquals(1, answers.size());
        // The extInfo string is passed on unchanged as app_params.
        assertEquals("{\"app_params\":\"page=home&id=7\"}", answers.get(0)[0].toString());
        assertTrue(controller.get().isFinishing());

        WXLaunchMiniProgram.Resp resp = new WXLaunchMiniProgram.Resp();
        resp.extMsg = "paid";
        // This drives onNewIntent on the activity that has already finished; the response is still
        // broadcast, with extMsg copied.
        controller.newIntent(fromWeChat(bundle(resp)));
        Intent sent = lastBroadcast();
        assertEquals(ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM, sent.getIntExtra("type", 0));
        assertEquals("paid", sent.getStringExtra("extMsg"));
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void otherRequestsAndRequestsWithoutListenerAreDropped() {
        // No listener is registered yet, so this request is dropped and no callback is recorded.
        deliver(fromWeChat(bundle(miniProgramRequest("page=home"))));

        registerListener();
        ShowMessageFromWX.Req text = new ShowMessageFromWX.Req();
        text.message = new WXMediaMessage(new WXTextObject("hello"));
        // A text message is not an app-extend object, so the listener stays uncalled even though
        // it is now set.
        WXEntryActivity activity = deliver(fromWeChat(bundle(text))).get();

        assertTrue(answers.isEmpty());
        assertTrue(activity.isFinishing());
        // Neither request produced a broadcast; lastBroadcast gives null when none were sent.
        assertNull(lastBroadcast());
    }
}
