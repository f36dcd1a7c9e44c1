/*
 * Draws a vertical index of A to Z plus "#" in equal slices of the view's height and turns touches
 * into letter selections. A press or move maps the touch's y position to a slice index; when that
 * index differs from the current one it reports the letter to the listener, shows it in the
 * optional TextView and redraws with that letter highlighted. Release or cancel clears the
 * selection, background and TextView.
 */
package com.miterix.books.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.miterix.books.R;

/**
 * 列表右侧的字母索引条：A-Z 和 "#"。按住或滑动时回报所触字母，并在给定的 TextView 中显示它。
 */
public class SideBar extends View {
	// 触摸事件
	private OnTouchingLetterChangedListener onTouchingLetterChangedListener;
	// 26个字母
	public static String[] letters = { "A", "B", "C", "D", "E", "F", "G", "H", "I",
			"J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V",
			"W", "X", "Y", "Z", "#" };
	// 选中
	private int choose = -1;
	/**
	 * One Paint reused for every letter; onDraw resets it after each letter so the highlight
	 * colour and fake bold of the chosen one never carry over to the next.
	 */
	private Paint paint = new Paint();

	private TextView mTextDialog;

	public SideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 显示当前字母的 TextView
	 */
	public void setTextView(TextView mTextDialog) {
		this.mTextDialog = mTextDialog;
	}

	/**
	 * 重写这个方法
	 */
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// 获取焦点改变背景颜色.
		int height = getHeight();// 获取对应高度
		int width = getWidth(); // 获取对应宽度
		// Integer division: a 540-pixel view with 27 entries gives 20-pixel slices, and any
		// remainder is left empty at the bottom.
		int singleHeight = height / letters.length;// 获取每一个字母的高度

		for (int i = 0; i < letters.length; i++) {
			paint.setColor(Color.rgb(33, 65, 98));
			paint.setTypeface(Typeface.DEFAULT_BOLD);
			paint.setAntiAlias(true);
			paint.setTextSize(getResources().getDimensionPixelSize(R.dimen.alphabet_size));
			// 选中的状态
			if (i == choose) {
				paint.setColor(Color.parseColor("#3399ff"));
				paint.setFakeBoldText(true);
			}
			// x坐标等于中间-字符串宽度的一半.
			float xPos = width / 2 - paint.measureText(letters[i]) / 2;
			// The text baseline is the bottom edge of slice i, so with 20-pixel slices "A" is
			// drawn at y=20 and "B" at y=40.
			float yPos = singleHeight * i + singleHeight;
			canvas.drawText(letters[i], xPos, yPos, paint);
			paint.reset();// 重置画笔
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		final int action = event.getAction();
		final float y = event.getY();// 点击y坐标
		final int oldChoose = choose;
		final OnTouchingLetterChangedListener listener = onTouchingLetterChangedListener;
		// 点击y坐标所占总高度的比例*letters数组的长度就等于点击letters中的个数.
		final int touched = getHeight() > 0 ? (int) (y / getHeight() * letters.length) : -1;

		switch (action) {
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Resetting choose to -1 makes the next press report its letter even when it lands on
			// the same letter as last time.
			setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			choose = -1;
			invalidate();
			if (mTextDialog != null) {
				mTextDialog.setVisibility(View.INVISIBLE);
			}
			break;

		default:
			setBackgroundResource(R.drawable.sortlistview_sidebar_background);
			// Fires only when the slice changes, so moving within one letter repeats nothing.
			// Example: y=270 in a 540-pixel view gives 270/540*27 = 13.5, truncated to 13, letter
			// "N"; a y slightly above the top truncates toward zero and still picks "A", while
			// indexes past 26 are ignored.
			if (oldChoose != touched) {
				if (touched >= 0 && touched < letters.length) {
					if (listener != null) {
						listener.onTouchingLetterChanged(letters[touched]);
					}
					if (mTextDialog != null) {
						mTextDialog.setText(letters[touched]);
						mTextDialog.setVisibility(View.VISIBLE);
					}
					choose = touched;
					invalidate();
				}
			}
			break;
		}
		// Always consumes the event so the rest of the gesture, including ACTION_UP, keeps
		// arriving here.
		return true;
	}

	/**
	 * 向外公开的方法
	 */
	public void setOnTouchingLetterChangedListener(
			OnTouchingLetterChangedListener onTouchingLetterChangedListener) {
		this.onTouchingLetterChangedListener = onTouchingLetterChangedListener;
	}

	/**
	 * 接口
	 */
	public interface OnTouchingLetterChangedListener {
		public void onTouchingLetterChanged(String s);
	}
}
