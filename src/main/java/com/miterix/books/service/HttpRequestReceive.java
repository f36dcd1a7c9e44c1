package com.miterix.books.service;

import com.miterix.books.https.HttpUtils;

/**
 * POST请求（在工作线程中调用）
 */
public class HttpRequestReceive {
	/**
	 * The reply callers get when the request fails: they parse every reply as JSON.
	 */
	private static final String FAILED = "{\"result\":\"false\",\"note\":\"请求失败\"}";

	/**
	 * POST body (a form, k=v&k2=v2) to url.
	 * 
	 * @return the body of a 200 reply; on any failure {"result":"false","note":"请求失败"}, never null
	 */
	public static String doPost(String url, String body) {
		// A null body still POSTs, as an empty form, because requestText treats null as a GET.
		String reply = HttpUtils.requestText(url, body == null ? "" : body);
		return reply == null ? FAILED : reply;
	}
}
