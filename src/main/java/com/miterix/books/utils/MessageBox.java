/*
 * Builds simple alert dialogs with a title, a message and one positive button whose null listener
 * only closes the dialog.
 */
package com.miterix.books.utils;

import android.app.AlertDialog;
import android.content.Context;

/**
 * 提示对话框
 */
public class MessageBox {

	/**
	 * 显示一个带“确定”按钮的提示框
	 */
	public static void CreateAlertDialog(String title, String msg, Context context) {
		// Shows at once with a fixed confirm label; callers needing another label or a delayed
		// show use createAlertDialog, which returns the dialog unshown.
		createAlertDialog(title, msg, "确定", context).show();
	}

	/**
	 * 创建一个提示框，由调用者显示
	 */
	public static AlertDialog createAlertDialog(String title, String msg, String button, Context context) {
		return new AlertDialog.Builder(context).setTitle(title).setMessage(msg)
				.setPositiveButton(button, null).create();
	}
}
