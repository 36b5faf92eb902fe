/*
 * Receives callbacks from the WeChat SDK. The activity builds an IWXAPI for the configured app id
 * and hands each incoming intent to it. The SDK then dispatches to onReq for messages sent from
 * WeChat, or to onResp for results of this app's own requests. Requests are forwarded to the UzWx
 * mini-program callback, responses are rebroadcast inside the app package, and the activity
 * finishes after either.
 */
package com.n12782346.ihj.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.uzmap.pkg.uzmodules.uzWx.UzWx;
import com.uzmap.pkg.uzmodules.uzWx.utils.Util;

import org.json.JSONObject;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler{
	
	/**
	 * Created once in onCreate and reused by onNewIntent, so onCreate must have run before any
	 * later intent is handled.
	 */
	private IWXAPI 	api;
	private final static String TAG = "WXEntryActivity";
     
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//获取appId
		String appId = Util.getAppId(getApplicationContext());
		api = WXAPIFactory.createWXAPI(this,appId,false);
		api.handleIntent(getIntent(), this);
	}

    @Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Updating the stored intent keeps getIntent in step with the newest delivery, because
		// this instance is reused instead of recreated.
		setIntent(intent);
		api.handleIntent(intent, this);
	}
	
	@Override
	public void onReq(BaseReq req) {
        if (req != null) {
            try {
                // The casts assume a ShowMessageFromWX request whose media object is a
                // WXAppExtendObject. Any other shape throws, the exception is caught below, and
                // nothing is forwarded.
                ShowMessageFromWX.Req details = (ShowMessageFromWX.Req) req;
                if (details != null) {
                    String appParams = ((WXAppExtendObject) details.message.mediaObject).extInfo;
                    JSONObject ret = new JSONObject();
                    ret.put("app_params", appParams);
                    // When no callback is registered, the extracted parameters are simply dropped.
                    if (UzWx.miniToApp != null) {
                        UzWx.miniToApp.success(ret, false);
                    }
                }
            } catch (Exception e) {
            }
        }
        // Runs for every request, forwarded or not, so the activity closes after each one.
        finish();
	}
	
	//微信对本应用请求的响应将回调至该方法；
	@Override
	public void onResp(BaseResp resp) {
		Intent intent = new Intent(); 
		intent.putExtra("errCode", resp.errCode);
		intent.putExtra("type", resp.getType());
		intent.putExtra("msg", resp.errStr);
		// Only auth responses add a code and only mini-program launch responses add extMsg. Other
		// types carry just errCode, type and msg.
		if (resp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
			intent.putExtra("code", ((SendAuth.Resp)resp).code);
		} else if (resp.getType() == ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM){
		    intent.putExtra("extMsg", ((WXLaunchMiniProgram.Resp) resp).extMsg);
        }
		
		// Receivers must listen for the package name plus .weixinshare, and setPackage limits
		// delivery to this app.
		intent.setAction(getPackageName()+".weixinshare");
		intent.setPackage(getPackageName());
	    sendBroadcast(intent);
		
		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_OK:
			Log.v(TAG, "发送成功");
			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			Log.v(TAG, "发送取消");
			break;
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
			Log.v(TAG, "发送被拒绝");
			break;
		default:
			Log.v(TAG, "发送返回");
			break;
		}
		finish();
	}
	
}
