package com.miterix.books.https;

import android.content.Context;

import java.net.URLEncoder;

import org.apache.http.NameValuePair;

/**
 * 豆瓣图书：按ISBN查询图书信息
 */
public class HttpUtils_DouBan {
	/**
	 * 查询地址，ISBN接在后面。Runs and tests point it at the stand-in.
	 */
	public static String URL = "https://api.douban.com/v2/book/isbn/";

	/**
	 * GET URL + isbn.
	 * 
	 * @return 图书信息（JSON），失败或没有这本书（404）时为null
	 */
	public static String postByHttpClient(Context context, String isbn, NameValuePair[] params) {
		try {
			// URLEncoder turns spaces into '+', which is changed to %20 for a path segment. A null
			// isbn throws, and the method returns null.
			return HttpUtils.requestText(URL + URLEncoder.encode(isbn.trim(), "UTF-8").replace("+", "%20"), null);
		} catch (Exception e) {
			return null;
		}
	}
}
