package com.miterix.books;

import android.app.Activity;
import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 应用程序Activity管理类：用于Activity管理和应用程序退出
 *
 * Every BaseActivity and MainTab add themselves when created. The activities are held weakly, so
 * one that is gone is simply skipped, and finished ones are dropped on the next add.
 */
public class AppManager {
	private static AppManager instance;
	private final List<WeakReference<Activity>> activityList = new ArrayList<WeakReference<Activity>>();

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
		for (int i = activityList.size() - 1; i >= 0; i--) {
			Activity held = activityList.get(i).get();
			if (held == null || held == activity || held.isFinishing()) {
				activityList.remove(i);
			}
		}
		activityList.add(new WeakReference<Activity>(activity));
	}

	/**
	 * 退出应用程序：结束所有Activity（包括调用者）
	 */
	public void AppExit(Context context) {
		List<WeakReference<Activity>> held;
		synchronized (this) {
			held = new ArrayList<WeakReference<Activity>>(activityList);
			activityList.clear();
		}
		for (int i = held.size() - 1; i >= 0; i--) {
			Activity activity = held.get(i).get();
			if (activity != null && !activity.isFinishing()) {
				activity.finish();
			}
		}
		if (context instanceof Activity && !((Activity) context).isFinishing()) {
			((Activity) context).finish();
		}
	}
}
