// Stand-in for the WeChat SDK (com.tencent.mm.sdk.openapi.WXAPIFactory). The WeChat account on this
// device is the system property stub.wx.code (the authorisation code WeChat hands out); unset means
// WeChat is not installed. A SendAuth.Req is answered the way WeChat does: it starts the app's
// <package>.wxapi.WXEntryActivity with the SendAuth.Resp in the intent extras.
package com.tencent.mm.sdk.openapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;

import java.util.Locale;

public class WXAPIFactory {
	private WXAPIFactory() {
	}

	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new DeviceWXAPI(context, appId);
	}

	private static class DeviceWXAPI implements IWXAPI {
		private final Context context;
		private String appId;

		DeviceWXAPI(Context context, String appId) {
			this.context = context;
			this.appId = appId;
		}

		@Override
		public boolean isWXAppInstalled() {
			return System.getProperty("stub.wx.code") != null;
		}

		@Override
		public boolean registerApp(String appId) {
			this.appId = appId;
			return isWXAppInstalled();
		}

		@Override
		public boolean sendReq(BaseReq req) {
			final String code = System.getProperty("stub.wx.code");
			// Only sign-in requests are answered here; the real SDK also sends other requests,
			// such as share messages.
			if (code == null || !(req instanceof SendAuth.Req)) {
				return false;
			}
			SendAuth.Req auth = (SendAuth.Req) req;
			SendAuth.Resp resp = new SendAuth.Resp();
			resp.errCode = BaseResp.ErrCode.ERR_OK;
			resp.transaction = auth.transaction;
			resp.code = code;
			resp.state = auth.state;
			resp.url = appId + "://oauth?code=" + code + "&state=" + auth.state;
			resp.lang = Locale.getDefault().toString();
			resp.country = Locale.getDefault().getCountry();
			Bundle extras = new Bundle();
			resp.toBundle(extras);

			String pkg = context.getPackageName();
			final Intent intent = new Intent();
			intent.setClassName(pkg, pkg + ".wxapi.WXEntryActivity");
			intent.putExtras(extras);
			if (!(context instanceof Activity)) {
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			// WeChat answers later, after its own screen: on the main thread.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					context.startActivity(intent);
				}
			});
			return true;
		}
	}
}
