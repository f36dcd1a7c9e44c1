// Stand-in for the WeChat SDK (com.tencent.mm.sdk.modelbase.BaseResp): WeChat's answer, carried to
// the app's .wxapi.WXEntryActivity in the intent extras (toBundle / fromBundle).
package com.tencent.mm.sdk.modelbase;

import android.os.Bundle;

public abstract class BaseResp {
	public interface ErrCode {
		int ERR_OK = 0;
		int ERR_COMM = -1;
	}

	public int errCode;
	public String errStr;
	public String transaction;
	public String openId;

	public void toBundle(Bundle bundle) {
		bundle.putInt("_wxapi_baseresp_errcode", errCode);
		bundle.putString("_wxapi_baseresp_errstr", errStr);
		bundle.putString("_wxapi_baseresp_transaction", transaction);
		bundle.putString("_wxapi_baseresp_openId", openId);
	}

	/** Extras that hold no answer read as a failed one (ERR_COMM). */
	public void fromBundle(Bundle bundle) {
		if (bundle == null) {
			errCode = ErrCode.ERR_COMM;
			return;
		}
		errCode = bundle.getInt("_wxapi_baseresp_errcode", ErrCode.ERR_COMM);
		errStr = bundle.getString("_wxapi_baseresp_errstr");
		transaction = bundle.getString("_wxapi_baseresp_transaction");
		openId = bundle.getString("_wxapi_baseresp_openId");
	}
}
