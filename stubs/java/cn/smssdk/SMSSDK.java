// Stand-in for Mob's SMS verification SDK (cn.smssdk.SMSSDK): the app only initialises it, which
// does nothing here.
package cn.smssdk;

import android.content.Context;

public class SMSSDK {
	private SMSSDK() {
	}

	public static void initSDK(Context context, String appkey, String appSecret) {
	}
}
