package com.miterix.books.service;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * POST请求（在工作线程中调用）
 */
public class HttpRequestReceive {
	private static final String TAG = "HttpRequestReceive";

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
		HttpURLConnection conn = null;
		try {
			byte[] data = (body == null ? "" : body).getBytes("UTF-8");
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			conn.setFixedLengthStreamingMode(data.length);
			OutputStream out = conn.getOutputStream();
			out.write(data);
			out.close();
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				Log.e(TAG, url + " -> HTTP " + code);
				return FAILED;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			int n;
			while ((n = in.read(b)) != -1) {
				buf.write(b, 0, n);
			}
			in.close();
			return new String(buf.toByteArray(), "UTF-8");
		} catch (Exception e) {
			Log.e(TAG, url + ": " + e.toString());
			return FAILED;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
