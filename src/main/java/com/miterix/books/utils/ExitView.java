/*
 * Full-screen popup with a translucent backdrop around an inflated exit layout. Both buttons
 * forward to the caller's listener, which must dismiss the popup itself. Releasing a touch on the
 * backdrop above pop_layout dismisses it.
 */
package com.miterix.books.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.miterix.books.R;

/**
 * 底部弹出的“退出程序”窗口：btn_exit 和 btn_cancel 都交给调用者的监听处理，
 * 点在窗口外面时关闭。
 */
public class ExitView extends PopupWindow {

	private Button btn_exit, btn_cancel;
	private LinearLayout pop_layout;
	private View mMenuView;

	public ExitView(Activity context, OnClickListener itemsOnClick) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMenuView = inflater.inflate(R.layout.exit_dialog_from_settings, null);
		btn_exit = (Button) mMenuView.findViewById(R.id.btn_exit);
		btn_cancel = (Button) mMenuView.findViewById(R.id.btn_cancel);
		pop_layout = (LinearLayout) mMenuView.findViewById(R.id.pop_layout);
		// 两个按钮都由调用者处理
		btn_exit.setOnClickListener(itemsOnClick);
		btn_cancel.setOnClickListener(itemsOnClick);
		this.setContentView(mMenuView);
		this.setWidth(LayoutParams.MATCH_PARENT);
		// Filling the screen both ways is what lets the backdrop above pop_layout receive the
		// touches checked below.
		this.setHeight(LayoutParams.MATCH_PARENT);
		// Focusable so the popup, not the activity underneath, takes the input while it is shown.
		this.setFocusable(true);
		// 半透明的背景
		this.setBackgroundDrawable(new ColorDrawable(0xb0000000));
		// 点在弹出框外面时关闭
		mMenuView.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				int top = pop_layout.getTop();
				int y = (int) event.getY();
				// Checked on release only; with pop_layout's top at 800, releasing at y 300
				// dismisses and releasing at y 900 does not.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (y < top) {
						dismiss();
					}
				}
				// Every event is consumed, so touches on the popup never reach the views beneath.
				return true;
			}
		});
	}
}
