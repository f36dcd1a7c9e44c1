package com.miterix.books;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TabHost;

import java.util.ArrayList;

/**
 * 底部Tab框架：一个显示support-v4 Fragment的TabHost
 *
 * The layout must hold the TabWidget android:id/tabs and the FrameLayout android:id/tabcontent.
 * Each tab's fragment is made on the tab's first visit and added to the container; on a tab change
 * the old fragment is detached and the new one attached, so a tab's view is built again each time
 * its tab is chosen while the fragment instance lives on.
 */
public class TabFragmentHost extends TabHost {
	/**
	 * One entry per addTab, in tab order; the index here is the TabWidget index that showTab
	 * marks.
	 */
	private final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();
	private Context mContext;
	private FragmentManager mFragmentManager;
	private int mContainerId;
	/**
	 * The tab whose fragment is attached now; null until the first tab is shown.
	 */
	private TabInfo mLastTab;

	private static final class TabInfo {
		private final String tag;
		private final Class<?> clss;
		private final Bundle args;
		/**
		 * Null until the tab is first shown, or until a fragment re-created by the manager is
		 * found under its tag.
		 */
		private Fragment fragment;

		TabInfo(String tag, Class<?> clss, Bundle args) {
			this.tag = tag;
			this.clss = clss;
			this.args = args;
		}
	}

	/**
	 * TabHost needs a content view per tab; the fragments live in the container instead, so each
	 * tab gets an empty view.
	 */
	private static class EmptyTabFactory implements TabHost.TabContentFactory {
		private final Context mContext;

		EmptyTabFactory(Context context) {
			mContext = context;
		}

		@Override
		public View createTabContent(String tag) {
			View v = new View(mContext);
			v.setMinimumWidth(0);
			v.setMinimumHeight(0);
			return v;
		}
	}

	public TabFragmentHost(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Must run before addTab: addTab reads mContext and mFragmentManager, and TabHost's own setup
	 * looks up the tabs and tabcontent children.
	 */
	public void setup(Context context, FragmentManager manager, int containerId) {
		super.setup();
		mContext = context;
		mFragmentManager = manager;
		mContainerId = containerId;
		// Set on super; a later setOnTabChangedListener call replaces it, and tab changes would
		// then stop swapping fragments.
		super.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				showTab(tabId);
			}
		});
	}

	public void addTab(TabHost.TabSpec tabSpec, Class<?> clss, Bundle args) {
		tabSpec.setContent(new EmptyTabFactory(mContext));
		String tag = tabSpec.getTag();
		TabInfo info = new TabInfo(tag, clss, args);

		// After the activity is re-created the manager has brought the tab's fragment back:
		// take it over, detached until its tab is chosen.
		info.fragment = mFragmentManager.findFragmentByTag(tag);
		if (info.fragment != null && !info.fragment.isDetached()) {
			FragmentTransaction ft = mFragmentManager.beginTransaction();
			ft.detach(info.fragment);
			ft.commit();
		}
		// Added before super.addTab, because adding the first tab makes it current and can call
		// showTab, which must find it here.
		mTabs.add(info);
		super.addTab(tabSpec);
		// Robolectric's TabHost puts the indicator into the host itself, over the whole screen:
		// move it to the tab bar, which also makes it clickable.
		if (getChildCount() > 1) {
			View indicator = getChildAt(getChildCount() - 1);
			removeView(indicator);
			indicator.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f));
			getTabWidget().addView(indicator);
		}
		// The first tab added becomes the current one, but TabHost does not always report it
		// (not before the view is attached): show it here.
		if (mLastTab == null && tag.equals(getCurrentTabTag())) {
			showTab(tag);
		}
	}

	private void showTab(String tabId) {
		TabInfo newTab = null;
		// There is no break, so if two tabs share a tag the last one wins.
		for (int i = 0; i < mTabs.size(); i++) {
			if (mTabs.get(i).tag.equals(tabId)) {
				newTab = mTabs.get(i);
			}
		}
		if (newTab == null) {
			throw new IllegalStateException("No tab known for tag " + tabId);
		}
		// Choosing the shown tab again does nothing, so its fragment is not detached and attached
		// again.
		if (newTab == mLastTab) {
			return;
		}
		FragmentTransaction ft = mFragmentManager.beginTransaction();
		if (mLastTab != null && mLastTab.fragment != null) {
			ft.detach(mLastTab.fragment);
		}
		// First visit: create the fragment and add it under the tab's tag, which is how addTab
		// finds it after re-creation.
		if (newTab.fragment == null) {
			newTab.fragment = Fragment.instantiate(mContext, newTab.clss.getName(), newTab.args);
			ft.add(mContainerId, newTab.fragment, newTab.tag);
		} else {
			ft.attach(newTab.fragment);
		}
		mLastTab = newTab;
		// Marks the chosen indicator (TabHost does this too, except under Robolectric).
		getTabWidget().setCurrentTab(mTabs.indexOf(newTab));
		// commit is asynchronous: the fragment's view appears when the manager runs the
		// transaction.
		ft.commit();
	}

	/**
	 * support-v4 r7's replace skips the page after each one it removes, and a page that it removes
	 * and adds again loses its container. Called before a tab's replace: the page at index is
	 * detached (the caller attaches it again after the replace, which builds its view in the
	 * current container) and the other added pages are removed.
	 */
	public static void clearPages(FragmentTransaction transaction, int index, Fragment... pages) {
		// Null or not-yet-added pages are skipped; an index outside the array removes every added
		// page.
		for (int i = 0; i < pages.length; i++) {
			if (pages[i] == null || !pages[i].isAdded()) {
				continue;
			}
			if (i == index) {
				transaction.detach(pages[i]);
			} else {
				transaction.remove(pages[i]);
			}
		}
	}
}
