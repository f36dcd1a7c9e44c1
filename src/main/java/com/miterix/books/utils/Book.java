/*
 * Carries the cover bitmap that BookUtil.parseBookInfo fills in.
 */
package com.miterix.books.utils;

import android.graphics.Bitmap;

/**
 * 图书查询（ISBN）结果：目前只带封面图片。取不到封面时 bitmap 为 null。
 */
public class Book {
	private Bitmap bitmap;

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}
}
