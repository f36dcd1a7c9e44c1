/*
 * Sends HTTP requests with HttpURLConnection. request GETs a URL, or POSTs a UTF-8 form when given
 * a body, and returns the bytes of a 200 reply; requestText decodes those bytes as UTF-8.
 * postByHttpClient builds the form from NameValuePairs through formBody and posts it to a path
 * under RequestURL.URL. Failures are logged and returned as null rather than thrown.
 * isNetAvailable only asks ConnectivityManager whether an active network is connected.
 */
package com.miterix.books.https;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.miterix.books.service.RequestURL;
import com.miterix.books.utils.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.apache.http.NameValuePair;

/**
 * 访问后台的网络工具
 */
public class HttpUtils {
	private static final String TAG = "HttpUtils";
	/**
	 * Both values are in milliseconds: 10 s to connect and 20 s between reads of the reply.
	 */
	public static final int CONNECT_TIMEOUT = 10000;
	public static final int READ_TIMEOUT = 20000;

	/**
	 * 检测网络是否可用
	 */
	public static boolean isNetAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * 向后台POST表单（UTF-8），path是相对RequestURL.URL的路径，如"/admin/user_login.htm"
	 * 
	 * @return 返回的内容，失败时为null
	 */
	public static String postByHttpClient(Context context, String path, NameValuePair[] params) {
		try {
			// Example: the path /admin/user_login.htm is appended to RequestURL.URL exactly as
			// given.
			return requestText(RequestURL.URL + path, formBody(params));
		} catch (Exception e) {
			LogUtil.e(TAG, path + ": " + e.toString());
			return null;
		}
	}

	/**
	 * name=value&name2=value2, URL-encoded in UTF-8; a null value is sent empty. The values are
	 * read here, when the request is made.
	 */
	private static String formBody(NameValuePair[] params) throws Exception {
		StringBuilder sb = new StringBuilder();
		if (params != null) {
			for (int i = 0; i < params.length; i++) {
				String value = params[i].getValue();
				// The separator goes before every pair except the first, so a=1 followed by b=2
				// gives a=1&b=2.
				if (sb.length() > 0) {
					sb.append('&');
				}
				sb.append(URLEncoder.encode(params[i].getName(), "UTF-8")).append('=');
				// URLEncoder turns a space into + and 你 into %E4%BD%A0.
				sb.append(value == null ? "" : URLEncoder.encode(value, "UTF-8"));
			}
		}
		return sb.toString();
	}

	/**
	 * GET address, or POST the form body to it when body is not null.
	 * 
	 * @return the reply of a 200, otherwise null
	 */
	public static byte[] request(String address, String body) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(address).openConnection();
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			if (body != null) {
				byte[] data = body.getBytes("UTF-8");
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				// Fixed-length streaming sends Content-Length without buffering the body. The
				// length is the encoded byte count, not the character count.
				conn.setFixedLengthStreamingMode(data.length);
				OutputStream out = conn.getOutputStream();
				out.write(data);
				out.close();
			}
			int code = conn.getResponseCode();
			// Any status other than 200, including other 2xx codes, counts as a failure.
			if (code != HttpURLConnection.HTTP_OK) {
				LogUtil.e(TAG, address + " -> HTTP " + code);
				return null;
			}
			InputStream in = conn.getInputStream();
			try {
				ByteArrayOutputStream buf = new ByteArrayOutputStream();
				byte[] b = new byte[4096];
				int n;
				while ((n = in.read(b)) != -1) {
					buf.write(b, 0, n);
				}
				return buf.toByteArray();
			} finally {
				in.close();
			}
		} catch (Exception e) {
			LogUtil.e(TAG, address + ": " + e.toString());
			return null;
		} finally {
			// Runs on both success and failure, releasing the connection after the reply stream
			// has been closed.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * request(address, body) as UTF-8 text, null when it failed.
	 */
	public static String requestText(String address, String body) {
		byte[] reply = request(address, body);
		return reply == null ? null : new String(reply, StandardCharsets.UTF_8);
	}
}
