package com.miterix.books;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.miterix.books.utils.SharePreferenceUtil;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** What the message and activity-list job tests share: the flow between users (server-spec §3), screens and rows. */
class Flows {
	private final Backend backend;
	private final List<ActivityController<?>> controllers = new ArrayList<ActivityController<?>>();

	Flows(Backend backend) {
		this.backend = backend;
	}

	/** Registers a user as the register screen would; returns the id. */
	String user(String login, String name) throws Exception {
		return backend.post("user_register", "loginId", login, "password", "pw", "username", name).getJSONObject("userinfo").getString("id");
	}

	/** A book entered by its owner with listing type 1 lend / 2 sell / 3 keep / 5 drift; returns the shelf entry id. */
	String book(String owner, String type, String name) throws Exception {
		return backend.post("book_register", "code", "EMPTY", "name", name, "author", "作者", "type", type, "prices", "10", "userId", owner)
				.getString("id");
	}

	/** The requester asks for the owner's book (7 borrow / 4 buy / 8 drift, as ShowBookActivity does); returns the flow id. */
	String ask(String owner, String requester, String type, String name) throws Exception {
		String entry = book(owner, type.equals("7") ? "1" : type.equals("4") ? "2" : "5", name);
		assertEquals("true", backend.post("application_info", "bookId", entry, "userId", owner, "borrowId", requester, "type", type).getString("result"));
		return list(requester, "1").getJSONObject(0).getString("id");
	}

	/** Someone's answer: notarize_info type "0" (agree 1-4 / refuse 5-8) or "1" (confirm receipt). */
	void notarize(String who, String flow, String type, String changeType) throws Exception {
		assertEquals("true", backend.post("notarize_info", "userId", who, "id", flow, "type", type, "changeType", changeType).getString("result"));
	}

	/** The owner lends the book named to the borrower: request, agree, receipt. */
	void lend(String owner, String borrower, String name) throws Exception {
		String flow = ask(owner, borrower, "7", name);
		notarize(owner, flow, "0", "3");
		notarize(borrower, flow, "1", "3");
	}

	/** flow_link_list_find_new: "1" sent, "2" on loan, "3" received. */
	JSONArray list(String user, String type) throws Exception {
		return backend.post("flow_link_list_find_new", "userId", user, "type", type).getJSONArray("note");
	}

	/** The receipt confirmation list. */
	JSONArray toConfirm(String user) throws Exception {
		return backend.post("flow_user_list_find_new", "userId", user).getJSONArray("note");
	}

	JSONArray shelf(String user, String type) throws Exception {
		return backend.post("user_book_find", "userId", user, "type", type).getJSONArray("note");
	}

	/** The logged-in user as LoginActivity stores it (null = a guest); today's version check counts as done. */
	static void logIn(String id, String login) {
		SharePreferenceUtil prefs = new SharePreferenceUtil(RuntimeEnvironment.getApplication());
		prefs.setUserID(id == null ? "" : id);
		prefs.setUserName(login == null ? "" : login);
		prefs.setIfLogin(id != null);
		prefs.setIfChange(false);
		prefs.setDateNow(new SimpleDateFormat("yyyy年MM月dd日").format(new Date()));
	}

	<T extends Activity> T open(Class<T> type, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		controllers.add(controller);
		idle();
		return controller.get();
	}

	/** Opens the activity the screen started last, as the system would. */
	<T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return open(type, intent);
	}

	static Intent typed(Class<?> type, String value) {
		return new Intent(RuntimeEnvironment.getApplication(), type).putExtra("type", value);
	}

	/** MainTab on its message tab. */
	MainTab messageTab() {
		MainTab main = open(MainTab.class, null);
		((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTabByTag("message");
		idle();
		return main;
	}

	/** FragmentMessage's view. */
	static View messages(MainTab main) {
		return main.getSupportFragmentManager().findFragmentByTag("message").getView();
	}

	/** Taps a sub-tab of FragmentMessage (R.id.lin_subN_message) and returns the list fragment it shows. */
	static View subTab(View messages, int tab) {
		messages.findViewById(tab).performClick();
		idle();
		ViewGroup content = (ViewGroup) messages.findViewById(R.id.id_content_message);
		for (int i = 0; i < content.getChildCount(); i++) {
			if (content.getChildAt(i).getVisibility() == View.VISIBLE) {
				return content.getChildAt(i);
			}
		}
		throw new AssertionError("no list shown");
	}

	/** The shown row of the book named (activity_woguandongtai_item), or null. */
	static View row(ListView list, String name) {
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView title = (TextView) list.getChildAt(i).findViewById(R.id.woguandongtai_item_shuming);
			if (title != null && title.getText().toString().equals(name)) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	/** The names of the rows shown. */
	static List<String> rows(ListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView title = (TextView) list.getChildAt(i).findViewById(R.id.woguandongtai_item_shuming);
			if (title != null) {
				names.add(title.getText().toString());
			}
		}
		return names;
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** Waits for the row of the book named, then taps its button. */
	static View press(ListView list, String name) {
		waitFor(() -> row(list, name) != null);
		View row = row(list, name);
		ShadowAlertDialog.reset();
		row.findViewById(R.id.bt_woguandongtai_item).performClick();
		return row;
	}

	/** Pulls the list down from its top and lets go (XListView's pull to refresh). */
	static void pull(ListView list) {
		long now = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 10, 0));
		for (int y = 60; y <= 460; y += 50) {
			list.dispatchTouchEvent(MotionEvent.obtain(now, now + y, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(now, now + 500, MotionEvent.ACTION_UP, 100, 460, 0));
	}

	/** The dialog on screen now: checks its message, taps the button (AlertDialog.BUTTON_*) and waits for the toast. */
	static void answer(String message, int button, String toast) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(message, shadowOf(dialog).getMessage().toString().replaceFirst("^[-0-9: ]*\n", ""));
		ShadowToast.reset();
		dialog.getButton(button).performClick();
		waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
	}

	void destroyAll() {
		for (ActivityController<?> controller : controllers) {
			try {
				controller.pause().stop().destroy();
			} catch (RuntimeException e) {
				// already gone
			}
		}
		controllers.clear();
		EventBus.getDefault().removeAllStickyEvents();
	}

	/** Runs the main looper, layout frames included. */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	/** Runs the main looper (frames too) until the condition holds; fails after ten seconds. */
	static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not reached in time");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
