/*
 * Forwards the connectivity check to HttpUtils.isNetAvailable.
 */
package com.miterix.books.service;

import android.content.Context;

import com.miterix.books.https.HttpUtils;

public class Constant {

	/**
	 * 判断是否有网络连接
	 */
	public static boolean isConnNet(Context context) {
		return HttpUtils.isNetAvailable(context);
	}
}
