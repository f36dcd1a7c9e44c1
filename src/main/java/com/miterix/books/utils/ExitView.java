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
 * 底部弹出的“退出程序”窗口（一个 PopupWindow）：btn_exit 交给调用者的监听处理，
 * btn_cancel 和点在窗口外面都只是关闭窗口。
 *
 * 不继承 PopupWindow 而是包一个：android-all 里 PopupWindow 还有公开的
 * showAtLocation(IBinder, ...)，调用者传 findViewById(..) 的结果时会有歧义。
 */
public class ExitView {

	private PopupWindow popupWindow;
	private Button btn_exit, btn_cancel;
	private LinearLayout pop_layout;
	private View mMenuView;

	public ExitView(Activity context, OnClickListener itemsOnClick) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMenuView = inflater.inflate(R.layout.exit_dialog_from_settings, null);
		btn_exit = (Button) mMenuView.findViewById(R.id.btn_exit);
		btn_cancel = (Button) mMenuView.findViewById(R.id.btn_cancel);
		pop_layout = (LinearLayout) mMenuView.findViewById(R.id.pop_layout);
		// 取消按钮
		btn_cancel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
		// 退出按钮
		btn_exit.setOnClickListener(itemsOnClick);
		popupWindow = new PopupWindow(mMenuView, LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT, true);
		// 半透明的背景
		popupWindow.setBackgroundDrawable(new ColorDrawable(0xb0000000));
		// 点在弹出框外面时关闭
		mMenuView.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				int height = pop_layout.getTop();
				int y = (int) event.getY();
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (y < height) {
						dismiss();
					}
				}
				return true;
			}
		});
	}

	/**
	 * 在 parent 所在窗口里弹出
	 */
	public void showAtLocation(View parent, int gravity, int x, int y) {
		popupWindow.showAtLocation(parent, gravity, x, y);
	}

	public void dismiss() {
		popupWindow.dismiss();
	}

	public boolean isShowing() {
		return popupWindow.isShowing();
	}
}
