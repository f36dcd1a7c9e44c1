/*
 * Fetches and parses book lookup results. getHttpRequest rewrites an address that starts with the
 * fixed ISBN prefix to use HttpUtils_DouBan.URL, then issues a GET through HttpUtils.requestText.
 * parseBookInfo reads the "image" field of the returned JSON and downloads that cover into a Book.
 */
package com.miterix.books.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.miterix.books.https.HttpUtils;
import com.miterix.books.https.HttpUtils_DouBan;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 图书查询（豆瓣 ISBN 接口）的读取与解析：取回查询结果的文本，再按其中的 "image" 地址下载封面。
 */
public class BookUtil {
	// 豆瓣 ISBN 查询的固定地址，换成 HttpUtils_DouBan.URL 这个设置
	private static final String DOUBAN_ISBN = "https://api.douban.com/v2/book/isbn/";

	/**
	 * GET 请求，返回应答正文；失败（网络错误、非 200）返回 null。
	 */
	public static String getHttpRequest(String url) {
		if (url == null) {
			return null;
		}
		// Only the part after the fixed prefix is kept, so the prefix plus an ISBN becomes
		// HttpUtils_DouBan.URL plus the same ISBN; other addresses pass through unchanged.
		if (url.startsWith(DOUBAN_ISBN)) {
			url = HttpUtils_DouBan.URL + url.substring(DOUBAN_ISBN.length());
		}
		return HttpUtils.requestText(url, null);
	}

	/**
	 * 解析查询结果。不是图书信息的文本（含 null）抛出 JSONException；
	 * 封面地址为空或下载失败时返回的 Book 的 bitmap 为 null。
	 */
	public Book parseBookInfo(String str) throws JSONException {
		if (str == null) {
			throw new JSONException("没有图书信息");
		}
		JSONObject bookJson = new JSONObject(str);
		Book info = new Book();
		// A missing "image" key yields "" through the default, so the Book comes back without a
		// bitmap instead of throwing.
		String image = bookJson.optString("image", "");
		if (!image.equals("")) {
			info.setBitmap(downloadBitmap(image));
		}
		return info;
	}

	private Bitmap downloadBitmap(String bmurl) {
		byte[] data = HttpUtils.request(bmurl, null);
		// 下载失败或解不出图片时为 null
		return data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
	}
}
