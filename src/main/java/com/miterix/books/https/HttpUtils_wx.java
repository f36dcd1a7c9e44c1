package com.miterix.books.https;

import android.content.Context;

import org.apache.http.NameValuePair;

/**
 * 微信开放平台接口（OAuth）
 */
public class HttpUtils_wx {
	/**
	 * 微信接口的主机。Runs and tests point it at the stand-in.
	 */
	public static String URL = "https://api.weixin.qq.com";

	/**
	 * The fixed prefix to strip. Unlike URL it is never reassigned, so the rewrite still matches
	 * after URL changes.
	 */
	private static final String WX_HOST = "https://api.weixin.qq.com";

	/**
	 * GET a WeChat API address (its "https://api.weixin.qq.com" is replaced by URL).
	 * 
	 * @return 返回的内容，失败时为null
	 */
	public static String postByHttpClient(Context context, String fullUrl, NameValuePair[] params) {
		try {
			String address = fullUrl;
			// Addresses on other hosts are fetched unchanged. A null fullUrl throws, and the
			// method returns null.
			if (address.startsWith(WX_HOST)) {
				address = URL + address.substring(WX_HOST.length());
			}
			return HttpUtils.requestText(address, null);
		} catch (Exception e) {
			return null;
		}
	}
}
