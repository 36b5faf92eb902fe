/*
 * Tests UzJD's login end to end against a local OAuthServer, using Example's helpers for each
 * step. open builds the JDAuthActivity from the intent the engine recorded, authorize fetches the
 * redirect the server issues, arrive feeds it to the web view client and waits for the token
 * thread, and handBack passes the result to the module. setUp starts a fresh server for client
 * "key"/"secret" and points jd.oauth.url at it, and tearDown stops it. Every page callback is
 * stored in answers as {ret, err}, so the tests count callbacks and read what the page would
 * receive.
 */
package com.n12782346.ihj;

import static com.n12782346.ihj.Example.REDIRECT_URI;
import static com.n12782346.ihj.Example.arrive;
import static com.n12782346.ihj.Example.authorize;
import static com.n12782346.ihj.Example.call;
import static com.n12782346.ihj.Example.handBack;
import static com.n12782346.ihj.Example.open;
import static com.n12782346.ihj.Example.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzmodules.uzJD.JDAuthActivity;
import com.uzmap.pkg.uzmodules.uzJD.UzJD;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import jd.OAuthServer;

@RunWith(RobolectricTestRunner.class)
public class JdLoginTest {

    private final List<JSONObject[]> answers = new ArrayList<JSONObject[]>();
    /**
     * The module starts its activity through the context it is given, so the page must be built on
     * this Activity and not on the Application.
     */
    private Activity engine;
    private UZWebView page;
    private OAuthServer jd;

    @Before
    public void setUp() throws Exception {
        engine = Robolectric.buildActivity(Activity.class).setup().get();
        page = new UZWebView(engine);
        // Each test gets its own server on a port the system picks, because the failure test stops
        // the server partway through.
        jd = Example.startJd("key", "secret");
    }

    @After
    public void tearDown() {
        jd.stop();
    }

    /**
     * naviColor "#00ff00" is what the green check below expects.
     */
    private static JSONObject args(String appSecret) throws Exception {
        return new JSONObject().put("appKey", "key").put("appSecret", appSecret)
                .put("redirectUri", REDIRECT_URI).put("naviColor", "#00ff00");
    }

    @Test
    public void loginSignsInThroughJd() throws Exception {
        UzJD module = new UzJD(page);
        module.jsmethod_login(call(args("secret"), answers));
        signIn(engine, module);

        assertEquals(1, answers.size());
        JSONObject ret = answers.get(0)[0];
        assertNull(answers.get(0)[1]);
        assertTrue(ret.getBoolean("status"));
        // The server was started with uid "8801" and nickname "jd_test_user". Its expires_in is
        // 24*60*60 = 86400 seconds.
        assertEquals("8801", ret.getString("uid"));
        assertEquals("jd_test_user", ret.getString("nickname"));
        assertFalse(ret.getString("accessToken").isEmpty());
        assertFalse(ret.getString("refreshToken").isEmpty());
        assertEquals(86400, ret.getLong("expires"));
        assertTrue(ret.getLong("time") > 0);
    }

    @Test
    public void failuresReachThePageAsErrorsAndBackReachesNothing() throws Exception {
        UzJD module = new UzJD(page);
        // JD answers with a non-zero code: the secret is wrong.
        module.jsmethod_login(call(args("wrong"), answers));
        // The server answers HTTP 200 with code 401 and an error_description; the page gets status
        // false, with that description as msg.
        signIn(engine, module);
        assertEquals(1, answers.size());
        assertFalse(answers.get(0)[0].getBoolean("status"));
        assertEquals("invalid client_id or client_secret", answers.get(0)[1].getString("msg"));

        // The back button: no result, no callback.
        module.jsmethod_login(call(args("secret"), answers));
        JDAuthActivity auth = open(engine).get();
        assertEquals(Color.GREEN, ((ColorDrawable) auth.findViewById(R.id.navigation).getBackground()).getColor());
        auth.findViewById(R.id.tv_left).performClick();
        assertTrue(auth.isFinishing());
        // This also consumes the engine's record of the started activity, so the next open() reads
        // the next login's intent and not this one.
        handBack(engine, module, auth);
        // Still 1: pressing back produced no callback.
        assertEquals(1, answers.size());

        // The token request throws: nothing listens any more.
        module.jsmethod_login(call(args("secret"), answers));
        auth = open(engine).get();
        // The redirect is fetched while the server is still up, then the server is stopped, so the
        // code exchange meets a closed port and fails with "Connection refused".
        String redirect = authorize(auth);
        jd.stop();
        arrive(auth, redirect);
        handBack(engine, module, auth);
        // Unlike pressing back, a failed exchange does call back, with status false.
        assertEquals(2, answers.size());
        assertFalse(answers.get(1)[0].getBoolean("status"));
        assertTrue(answers.get(1)[1].getString("msg").contains("refused"));
    }

    @Test
    public void loginWithoutAppKeyTakesTheJdFeatureAndRed() throws Exception {
        // Without an appKey argument, login reads these feature values, and with no naviColor the
        // bar comes out red.
        page.setFeatureValue("jd", "appKey", "key");
        page.setFeatureValue("jd", "appSecret", "secret");
        page.setFeatureValue("jd", "redirectUri", REDIRECT_URI);
        UzJD module = new UzJD(page);
        module.jsmethod_login(call(new JSONObject(), answers));
        JDAuthActivity auth = open(engine).get();
        assertEquals(Color.RED, ((ColorDrawable) auth.findViewById(R.id.navigation).getBackground()).getColor());
        arrive(auth, authorize(auth));
        handBack(engine, module, auth);

        assertEquals(1, answers.size());
        assertTrue(answers.get(0)[0].getBoolean("status"));
    }
}
