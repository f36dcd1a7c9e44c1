package com.miterix.books;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.miterix.books.utils.BookModel;
import com.miterix.books.utils.SharePreferenceUtil;
import com.miterix.books.utils.SideBar;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** What the book job tests share: users and books made as other phones would, a logged-in user, and the gestures. */
class Shelves {
	final Backend backend;
	private final List<ActivityController<?>> controllers = new ArrayList<ActivityController<?>>();

	Shelves(Backend backend) {
		this.backend = backend;
	}

	/** Registers a user; returns the id. */
	String user(String login, String name) throws Exception {
		return backend.post("user_register", "loginId", login, "password", "pw", "username", name)
				.getJSONObject("userinfo").getString("id");
	}

	/** Makes a and b friends: a asks, b accepts. */
	void friends(String a, String b) throws Exception {
		backend.post("user_register", "id", a, "userId", b, "type", "0");
		backend.post("user_friend_update", "userId", b, "type", "0", "parentid", a);
	}

	/** The logged-in user, stored as LoginActivity stores it; null = a guest. */
	static void logIn(String id, String login) {
		SharePreferenceUtil prefs = new SharePreferenceUtil(RuntimeEnvironment.getApplication());
		prefs.setUserID(id == null ? "" : id);
		prefs.setUserName(login == null ? "" : login);
		prefs.setIfLogin(id != null);
		prefs.setIfChange(false);
	}

	/** A book entered by its owner (code "EMPTY" = no ISBN); returns the shelf entry id. */
	String book(String owner, String type, String name, String author, String isbn) throws Exception {
		return backend.post("book_register", "code", isbn, "name", name, "publishingCompany", "出版社", "author", author,
				"publishingDate", "", "pageNum", "200", "content", "简介", "type", type, "prices", "", "userId", owner)
				.getString("id");
	}

	JSONArray shelf(String owner, String type) throws Exception {
		return backend.post("user_book_find", "userId", owner, "type", type).getJSONArray("note");
	}

	static List<String> names(JSONArray rows) throws Exception {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < rows.length(); i++) {
			names.add(((JSONObject) rows.get(i)).getString("bookName"));
		}
		return names;
	}

	<T extends Activity> T open(Class<T> type, android.content.Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		controllers.add(controller);
		idle();
		return controller.get();
	}

	/** The main frame on one of its tabs. */
	MainTab main(String tab) {
		MainTab main = open(MainTab.class, null);
		((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTabByTag(tab);
		idle();
		return main;
	}

	void destroyAll() {
		for (ActivityController<?> controller : controllers) {
			try {
				controller.pause().stop().destroy();
			} catch (RuntimeException e) {
				// already gone
			}
		}
	}

	/** Runs the main looper, layout frames included. */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** The book titles a shelf or result list shows, top to bottom. */
	static List<String> titles(ListView list) {
		List<String> titles = new ArrayList<String>();
		if (list == null) {
			return titles;
		}
		for (int i = 0; i < list.getCount(); i++) {
			Object item = list.getItemAtPosition(i);
			if (item instanceof BookModel) {
				titles.add(((BookModel) item).getShuming());
			}
		}
		return titles;
	}

	/** The title at the top of the list. */
	static String top(ListView list) {
		idle();
		return ((BookModel) list.getItemAtPosition(list.getFirstVisiblePosition())).getShuming();
	}

	static boolean shows(View view) {
		return view != null && view.isShown();
	}

	static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	/** Taps the row of the book with that title. */
	static void tap(ListView list, String title) {
		for (int i = 0; i < list.getCount(); i++) {
			Object item = list.getItemAtPosition(i);
			if (item instanceof BookModel && ((BookModel) item).getShuming().equals(title)) {
				list.setSelection(i);
				idle();
				View row = list.getChildAt(i - list.getFirstVisiblePosition());
				list.performItemClick(row, i, list.getItemIdAtPosition(i));
				return;
			}
		}
		throw new AssertionError(title + " not in the list");
	}

	/** Touches one letter of the side bar, then lets go. */
	static void touchLetter(SideBar bar, String letter) {
		float y = (Arrays.asList(SideBar.b).indexOf(letter) + 0.5f) * bar.getHeight() / SideBar.b.length;
		long now = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, y, 0));
		idle();
	}

	/** Pulls the list down from its top and lets go. */
	static void pull(ListView list) {
		long now = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 10, 0));
		for (int y = 60; y <= 460; y += 50) {
			list.dispatchTouchEvent(MotionEvent.obtain(now, now + y, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(now, now + 500, MotionEvent.ACTION_UP, 100, 460, 0));
	}
}
