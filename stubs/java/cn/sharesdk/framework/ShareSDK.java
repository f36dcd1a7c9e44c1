// Stand-in for ShareSDK (cn.sharesdk.framework.ShareSDK): sign-in platforms (here Sina Weibo only).
package cn.sharesdk.framework;

import android.content.Context;

import cn.sharesdk.sina.weibo.SinaWeibo;

public class ShareSDK {
	private static Context appContext;

	private ShareSDK() {
	}

	public static void initSDK(Context context) {
		appContext = context.getApplicationContext();
	}

	/** The platform of that name, or null for one this stand-in does not have. */
	public static Platform getPlatform(String name) {
		if (appContext == null) {
			throw new IllegalStateException("ShareSDK.initSDK has not been called");
		}
		if (SinaWeibo.NAME.equals(name)) {
			return new SinaWeibo(appContext);
		}
		return null;
	}
}
