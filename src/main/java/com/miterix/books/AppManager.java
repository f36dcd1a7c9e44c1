/*
 * Keeps one shared list of activities, filled through addActivity, so that AppExit can finish
 * every activity in it at once and then empty the list. getInstance creates the single instance
 * lazily.
 */
package com.miterix.books;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用程序Activity管理类：用于Activity管理和应用程序退出
 *
 * Every BaseActivity and MainTab add themselves when created.
 */
public class AppManager {
	private static AppManager instance;
	private final List<Activity> activityList = new ArrayList<Activity>();

	private AppManager() {
	}

	/**
	 * 单一实例
	 */
	public static synchronized AppManager getInstance() {
		if (instance == null) {
			instance = new AppManager();
		}
		return instance;
	}

	/**
	 * 添加Activity到堆栈
	 */
	public synchronized void addActivity(Activity activity) {
		activityList.add(activity);
	}

	/**
	 * 退出应用程序：结束所有Activity（包括调用者）
	 */
	public synchronized void AppExit(Context context) {
		// Activities are finished in the order they were added. The list is cleared after the
		// loop, because removing inside a for-each would throw ConcurrentModificationException.
		for (Activity activity : activityList) {
			activity.finish();
		}
		activityList.clear();
	}
}
