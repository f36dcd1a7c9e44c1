// Stand-in for the WeChat SDK (com.tencent.mm.sdk.modelmsg.SendAuth): the OAuth sign-in request and
// WeChat's answer with the authorisation code.
package com.tencent.mm.sdk.modelmsg;

import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

/**
 * Resp writes its fields to a Bundle after BaseResp's own and reads them back through its Bundle
 * constructor, which is how WXEntryActivity receives the code.
 */
public final class SendAuth {
	private SendAuth() {
	}

	public static class Req extends BaseReq {
		public String scope;
		public String state;
	}

	public static class Resp extends BaseResp {
		public String code;
		public String state;
		public String url;
		public String lang;
		public String country;

		public Resp() {
		}

		public Resp(Bundle bundle) {
			fromBundle(bundle);
		}

		@Override
		public void toBundle(Bundle bundle) {
			super.toBundle(bundle);
			bundle.putString("_wxapi_sendauth_resp_token", code);
			bundle.putString("_wxapi_sendauth_resp_state", state);
			bundle.putString("_wxapi_sendauth_resp_url", url);
			bundle.putString("_wxapi_sendauth_resp_lang", lang);
			bundle.putString("_wxapi_sendauth_resp_country", country);
		}

		@Override
		public void fromBundle(Bundle bundle) {
			super.fromBundle(bundle);
			if (bundle == null) {
				return;
			}
			code = bundle.getString("_wxapi_sendauth_resp_token");
			state = bundle.getString("_wxapi_sendauth_resp_state");
			url = bundle.getString("_wxapi_sendauth_resp_url");
			lang = bundle.getString("_wxapi_sendauth_resp_lang");
			country = bundle.getString("_wxapi_sendauth_resp_country");
		}
	}
}
