package com.miterix.books.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.miterix.books.https.HttpUtils_DouBan;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 图书查询（豆瓣 ISBN 接口）的读取与解析：取回查询结果的文本，再按其中的 "image" 地址下载封面。
 */
public class BookUtil {
	private static final String TAG = "BookUtil";
	// 豆瓣 ISBN 查询的固定地址，换成 HttpUtils_DouBan.URL 这个设置
	private static final String DOUBAN_ISBN = "https://api.douban.com/v2/book/isbn/";
	private static final int TIMEOUT = 10000;

	/**
	 * GET 请求，返回应答正文；失败（网络错误、非 200）返回 null。
	 */
	public static String getHttpRequest(String url) {
		if (url == null) {
			return null;
		}
		if (url.startsWith(DOUBAN_ISBN)) {
			url = HttpUtils_DouBan.URL + url.substring(DOUBAN_ISBN.length());
		}
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setRequestMethod("GET");
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				LogUtil.e(TAG, url + " -> " + conn.getResponseCode());
				return null;
			}
			return new String(readAll(conn.getInputStream()), "UTF-8");
		} catch (Exception e) {
			LogUtil.e(TAG, url + " -> " + e.toString());
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * 解析查询结果。不是图书信息的文本（含 null）抛出 JSONException；
	 * 封面地址为空或下载失败时返回的 Book 的 bitmap 为 null。
	 */
	public Book parseBookInfo(String str) throws JSONException {
		if (str == null) {
			throw new JSONException("没有图书信息");
		}
		JSONObject mess = new JSONObject(str);
		Book info = new Book();
		String image = mess.optString("image", "");
		if (!image.equals("")) {
			info.setBitmap(downloadBitmap(image));
		}
		return info;
	}

	private Bitmap downloadBitmap(String bmurl) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(bmurl).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				LogUtil.e(TAG, bmurl + " -> " + conn.getResponseCode());
				return null;
			}
			byte[] data = readAll(conn.getInputStream());
			// 解不出图片时 decodeByteArray 返回 null
			return BitmapFactory.decodeByteArray(data, 0, data.length);
		} catch (Exception e) {
			LogUtil.e(TAG, bmurl + " -> " + e.toString());
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private static byte[] readAll(InputStream in) throws java.io.IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}
}
