/*
 * Exposes a JD login to scripts. jsmethod_login gathers credentials either from the call
 * parameters or from the module's jd feature config, remembers the calling context, and starts
 * JDAuthActivity for a result with request code 1001. onActivityResult parses the returned JSON
 * string and reports through callBack. callBack either maps the token fields into a success object
 * or sends an error carrying a message.
 */
package com.uzmap.pkg.uzmodules.uzJD;

import android.content.Intent;
import android.os.Bundle;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.uzmap.pkg.uzkit.UZUtility;

import org.json.JSONException;
import org.json.JSONObject;

public class UzJD extends UZModule {

    /**
     * Overwritten by each login call, so only the context stored last receives the result from
     * onActivityResult.
     */
    private UZModuleContext loginModuleContext;

    public UzJD(UZWebView webView) {
        super(webView);
    }

    public void jsmethod_login(UZModuleContext moduleContext) {
        loginModuleContext = moduleContext;
        String appKey, appSecret, redirectUri, navaigationColorStr;

        // Only the presence of appKey picks the source. Without it, all four values come from the
        // config, even if other parameters were passed.
        if (moduleContext.isNull("appKey")) {
            appKey = getFeatureValue("jd", "appKey");
            appSecret = getFeatureValue("jd", "appSecret");
            redirectUri = getFeatureValue("jd", "redirectUri");
            navaigationColorStr = getFeatureValue("jd", "naviColor");
            // An empty configured color falls back to #FF0000, the same default used for call
            // parameters.
            navaigationColorStr = navaigationColorStr.isEmpty() ? "#FF0000" : navaigationColorStr;
        } else {
            appKey = moduleContext.optString("appKey");
            appSecret = moduleContext.optString("appSecret");
            redirectUri = moduleContext.optString("redirectUri");
            navaigationColorStr = moduleContext.optString("naviColor", "#FF0000");
        }
        int navaigationColor = UZUtility.parseCssColor(navaigationColorStr);

        Intent intent = new Intent(mContext,
                JDAuthActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("JDOptionAppKey", appKey);
        bundle.putString("JDOptionAppSecret", appSecret);
        bundle.putString("JDOptionAppRedirectUri", redirectUri);
        bundle.putInt("NavaigationColor", navaigationColor);
        // The four values travel nested in one bundle under the JDAuth extra, not as top-level
        // extras.
        intent.putExtra("JDAuth", bundle);
        startActivityForResult(intent, 1001);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for other request codes or with null data are ignored, so the script gets no
        // callback.
        if (requestCode == 1001 && data != null) {
            boolean isException = data.getBooleanExtra("isException", false);
            String result = data.getStringExtra("result");
            if (!isException) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // A missing code defaults to -1 and counts as failure. For example, {"code":0}
                    // succeeds, while {"error_description":"x"} fails with msg x.
                    int code = jsonObject.optInt("code", -1);

                    if (code == 0) {
                        callBack(result, true);
                    } else {
                        String failResult = jsonObject.optString("error_description");
                        callBack(failResult, false);
                    }
                } catch (JSONException e) {
                    // A result that is not valid JSON is only logged, and the script is never
                    // called back.
                    e.printStackTrace();
                }
            } else {
                // On an exception the raw result string is passed through unparsed as the error
                // message.
                callBack(result, false);
            }
        }
    }

    private void callBack(String result, boolean status) {
        JSONObject ret = new JSONObject();
        JSONObject err = new JSONObject();
        try {
            ret.put("status", status);
            if (status) {
                createRet(ret, result);
                loginModuleContext.success(ret, false);
            } else {
                err.put("msg", result);
                // The error callback pairs ret, which holds only status false, with err carrying
                // the message.
                loginModuleContext.error(ret, err, false);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void createRet(JSONObject ret, String result) throws JSONException {
        // Reparses the string that onActivityResult already parsed. Missing strings become empty
        // and missing numbers become 0. For example, {"uid":"u1","expires_in":7200} gives uid u1,
        // an empty nickname, expires 7200 and time 0.
        JSONObject object = new JSONObject(result);
        String uid = object.optString("uid");
        // Renames user_nick to nickname and the snake_case token keys to camelCase in the script
        // result.
        String nickname = object.optString("user_nick");
        String accessToken = object.optString("access_token");
        String refreshToken = object.optString("refresh_token");
        long expires = object.optLong("expires_in");
        long time = object.optLong("time");

        ret.put("uid", uid);
        ret.put("nickname", nickname);
        ret.put("accessToken", accessToken);
        ret.put("refreshToken", refreshToken);
        ret.put("expires", expires);
        ret.put("time", time);
    }
}
