package com.miterix.books.ui.base;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.miterix.books.AppManager;

/**
 * 所有界面的基类
 *
 * Each activity calls setContentView, then findViewById() to look up its views and initView() to
 * fill them and set the listeners, from its own onCreate; the base does not call them.
 */
public abstract class BaseActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 添加Activity到堆栈，退出程序时一起结束
		AppManager.getInstance().addActivity(this);
	}

	/**
	 * 按ID找控件. Returns a View, as Activity did before Android 8, so the activities' calls
	 * resolve as they were written (e.g. PopupWindow.showAtLocation(View, ...), which the generic
	 * form makes ambiguous).
	 */
	@Override
	@SuppressWarnings("unchecked")
	public View findViewById(int id) {
		return super.findViewById(id);
	}

	/**
	 * 获取界面组件
	 */
	protected abstract void findViewById();

	/**
	 * 初始化界面
	 */
	protected abstract void initView();

	/**
	 * 打开新界面
	 */
	protected void openActivity(Class<?> pClass) {
		// Starts pClass with no extras or flags.
		Intent intent = new Intent(this, pClass);
		startActivity(intent);
	}

	/**
	 * 显示提示
	 */
	protected void DisplayToast(String str) {
		// Short toast. The pages call Toast.LENGTH_LONG directly for their error messages.
		Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 得到版本名称
	 */
	protected String getVersionName() throws Exception {
		// getPackageInfo throws when the package is not found. Callers catch it as a plain
		// Exception.
		PackageInfo packInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		return packInfo.versionName;
	}
}
