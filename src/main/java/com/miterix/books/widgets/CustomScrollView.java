/*
 * A ScrollView that stretches a header ImageView when the user keeps dragging down at the top of
 * the content. The first move at scroll position 0 records the finger's y and the image's height;
 * later moves set the height to that value plus half the drag and consume the event, while an
 * upward drag, release or cancel restores the saved height and returns to normal scrolling.
 */
package com.miterix.books.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;

/**
 * 顶部带背景图的 ScrollView：滚到顶部后继续下拉，背景图随之拉高；松手后图片恢复原来的高度。
 */
public class CustomScrollView extends ScrollView {
	/** 拉伸的距离与手指移动距离之比 */
	private static final float SCROLL_RATIO = 0.5f;

	private ImageView mImageView;
	/** 图片原来的高度（开始拉伸时取得） */
	private int mImageViewHeight = -1;
	/** 开始拉伸时手指的 y 坐标 */
	private float mFirstPosition;
	/** 是否正在拉伸 */
	private boolean mScaling = false;

	public CustomScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 设置下拉时拉伸的图片
	 */
	public void setImageView(ImageView imageView) {
		this.mImageView = imageView;
		// Reset so the new image's natural height is measured at its first stretch instead of
		// reusing the old image's.
		mImageViewHeight = -1;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mImageView == null) {
			return super.onTouchEvent(ev);
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			if (!mScaling) {
				if (getScrollY() == 0) {
					// 在顶部：记下起点，开始拉伸
					mFirstPosition = ev.getY();
					if (mImageViewHeight < 0) {
						mImageViewHeight = mImageView.getHeight();
					}
					mScaling = true;
				} else {
					break;
				}
			}
			// Example: an 80-pixel drag down adds 40 pixels to the image's height.
			int distance = (int) ((ev.getY() - mFirstPosition) * SCROLL_RATIO);
			if (distance < 0) {
				// 向上推：恢复原高度，交给 ScrollView 滚动
				setImageHeight(mImageViewHeight);
				mScaling = false;
				break;
			}
			setImageHeight(mImageViewHeight + distance);
			// Consuming the move here keeps the ScrollView from scrolling while the image
			// stretches.
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mScaling) {
				mScaling = false;
				setImageHeight(mImageViewHeight);
			}
			break;
		default:
			break;
		}
		return super.onTouchEvent(ev);
	}

	private void setImageHeight(int height) {
		ViewGroup.LayoutParams lp = mImageView.getLayoutParams();
		if (lp == null || height < 0) {
			return;
		}
		lp.height = height;
		mImageView.setLayoutParams(lp);
	}
}
