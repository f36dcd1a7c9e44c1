/*
 * An ImageView that, when the width is bounded and the height is not fixed, measures itself to the
 * full available width and a height keeping the drawable's aspect ratio, capped by any AT_MOST
 * limit; otherwise it measures as a normal ImageView.
 */
package com.miterix.books.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * 新手宝典的长图：铺满宽度，高度按图片的宽高比（高度未定死时），放在 ScrollView 里即可上下滚动阅读。
 */
public class MyImageView extends ImageView {

	public MyImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Drawable d = getDrawable();
		int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
		if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0
				|| widthMode == View.MeasureSpec.UNSPECIFIED || heightMode == View.MeasureSpec.EXACTLY) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		// 宽度取可用宽度，高度按图片宽高比
		int width = View.MeasureSpec.getSize(widthMeasureSpec);
		// Example: a 1080-pixel width and a 750x3000 image give ceil(1080*3000/750) = 4320;
		// rounding up avoids cutting off the last row.
		int height = (int) Math.ceil((float) width * d.getIntrinsicHeight() / d.getIntrinsicWidth());
		if (heightMode == View.MeasureSpec.AT_MOST) {
			height = Math.min(height, View.MeasureSpec.getSize(heightMeasureSpec));
		}
		setMeasuredDimension(width, height);
	}
}
