package com.miterix.books;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.miterix.books.service.RequestURL;
import com.miterix.books.utils.BookModel;
import com.miterix.books.utils.SharePreferenceUtil;
import com.miterix.books.utils.SideBar;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import stubserver.BackendServer;

/**
 * What the tests share: users, books and the flow between users made as other phones would,
 * a logged-in user, the screens they open, and the gestures and reads on them.
 */
public class Shelves {
	private final Backend backend;
	private final List<ActivityController<?>> controllers = new ArrayList<ActivityController<?>>();
	/**
	 * Static because holdRequests and answerHeldRequests are static, so held requests are shared
	 * by every Shelves instance until answered.
	 */
	private static final List<Runnable> heldRequests = new ArrayList<Runnable>();

	public Shelves(Backend backend) {
		this.backend = backend;
	}

	// ---- the backend's data, as other phones make it

	/** Registers a user as the register screen would; returns the id. */
	public String user(String login, String name) throws Exception {
		return backend.post("user_register", "loginId", login, "password", "pw", "username", name)
				.getJSONObject("userinfo").getString("id");
	}

	/** Makes a and b friends: a asks, b accepts. */
	public void friends(String a, String b) throws Exception {
		backend.post("user_register", "id", a, "userId", b, "type", "0");
		backend.post("user_friend_update", "userId", b, "type", "0", "parentid", a);
	}

	/**
	 * A book entered by its owner with listing type 1 lend / 2 sell / 3 keep / 5 drift (code "EMPTY" = no ISBN);
	 * returns the shelf entry id.
	 */
	public String book(String owner, String type, String name, String author, String isbn) throws Exception {
		return backend.post("book_register", "code", isbn, "name", name, "publishingCompany", "出版社", "author", author,
				"publishingDate", "", "pageNum", "200", "content", "简介", "type", type, "prices", "", "userId", owner)
				.getString("id");
	}

	/** The owner's shelf of that listing type. */
	public JSONArray shelf(String owner, String type) throws Exception {
		return listed(backend.post("user_book_find", "userId", owner, "type", type));
	}

	/** The requester asks for the owner's book (7 borrow / 4 buy / 8 drift, as ShowBookActivity does); returns the flow id. */
	public String ask(String owner, String requester, String type, String name) throws Exception {
		// Request type 7 needs a lend entry (1), 4 a sell entry (2), any other type a drift entry
		// (5).
		String entry = book(owner, type.equals("7") ? "1" : type.equals("4") ? "2" : "5", name, "作者", "EMPTY");
		assertEquals("true", backend.post("application_info", "bookId", entry, "userId", owner, "borrowId", requester, "type", type).getString("result"));
		// The first row of the requester's sent list; with more than one sent request this depends
		// on the list's order.
		return list(requester, "1").getJSONObject(0).getString("id");
	}

	/** Someone's answer: notarize_info type "0" (agree 1-4 / refuse 5-8) or "1" (confirm receipt). */
	public void notarize(String who, String flow, String type, String changeType) throws Exception {
		assertEquals("true", backend.post("notarize_info", "userId", who, "id", flow, "type", type, "changeType", changeType).getString("result"));
	}

	/** The owner lends the book named to the borrower: request, agree, receipt. */
	public void lend(String owner, String borrower, String name) throws Exception {
		String flow = ask(owner, borrower, "7", name);
		notarize(owner, flow, "0", "3");
		notarize(borrower, flow, "1", "3");
	}

	/** flow_link_list_find_new: "1" sent, "2" on loan, "3" received. */
	public JSONArray list(String user, String type) throws Exception {
		return listed(backend.post("flow_link_list_find_new", "userId", user, "type", type));
	}

	/** The receipt confirmation list. */
	public JSONArray toConfirm(String user) throws Exception {
		return listed(backend.post("flow_user_list_find_new", "userId", user));
	}

	/** The rows of a list reply; an empty list comes as result "false" with a note, as the app's list screens expect. */
	public static JSONArray listed(JSONObject reply) {
		// optJSONArray gives null when "note" is missing or not an array, and that becomes an
		// empty list.
		JSONArray rows = reply.optJSONArray("note");
		return rows == null ? new JSONArray() : rows;
	}

	/** The logged-in user as LoginActivity stores it (null = a guest); today's version check counts as done. */
	public static void logIn(String id, String login) {
		SharePreferenceUtil prefs = new SharePreferenceUtil(RuntimeEnvironment.getApplication());
		// A guest is stored as empty strings, never null.
		prefs.setUserID(id == null ? "" : id);
		prefs.setUserName(login == null ? "" : login);
		prefs.setIfLogin(id != null);
		prefs.setIfChange(false);
		// The stored date has the same form as today's, so the version check sees it as done
		// today.
		prefs.setDateNow(new SimpleDateFormat("yyyy年MM月dd日").format(new Date()));
	}

	/** Takes the device off the network, as HttpUtils.isNetAvailable sees it. */
	public static void offline() {
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
	}

	// ---- screens

	public <T extends Activity> T open(Class<T> type, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		controllers.add(controller);
		idle();
		return controller.get();
	}

	/** The requests held since {@link #holdRequests} are answered, then the user leaves the screen before it handles the answers. */
	public void leave(Activity screen) {
		// The answers are computed before the screen goes, but they reach it only at the idle
		// below, after destroy.
		answerHeldRequests();
		for (ActivityController<?> controller : controllers) {
			if (controller.get() == screen) {
				controller.pause().stop().destroy();
				// Removing inside the for-each is only allowed because the loop breaks right
				// after.
				controllers.remove(controller);
				break;
			}
		}
		idle();
	}

	/** Opens the activity the screen started last, as the system would. */
	public <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return open(type, intent);
	}

	public static Intent typed(Class<?> type, String value) {
		return new Intent(RuntimeEnvironment.getApplication(), type).putExtra("type", value);
	}

	/** The main frame on one of its tabs. */
	public MainTab main(String tab) {
		MainTab main = open(MainTab.class, null);
		((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTabByTag(tab);
		idle();
		return main;
	}

	/** FragmentMessage's view. */
	public static View messages(MainTab main) {
		return main.getSupportFragmentManager().findFragmentByTag("message").getView();
	}

	/** Taps a sub-tab of FragmentMessage (R.id.lin_subN_message) and returns the list fragment it shows. */
	public static View subTab(View messages, int tab) {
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

	/** Destroys every screen opened so far; EventBus.getDefault() outlives a test, so its sticky events go too. */
	public void destroyAll() {
		for (ActivityController<?> controller : controllers) {
			// A screen that cannot go through pause, stop and destroy again must not keep the
			// others from being destroyed.
			try {
				controller.pause().stop().destroy();
			} catch (RuntimeException e) {
				// already gone
			}
		}
		controllers.clear();
		EventBus.getDefault().removeAllStickyEvents();
	}

	/** The screens' requests started from now on wait for {@link #answerHeldRequests}. */
	public static void holdRequests() {
		// From here on, an AsyncTask's background work is queued in heldRequests instead of
		// running, so a screen's request stays open until answerHeldRequests.
		ShadowPausedAsyncTask.overrideExecutor(heldRequests::add);
	}

	/** Runs the held requests to their end here; their answers reach the screens when the main looper next runs. */
	public static void answerHeldRequests() {
		// The default executor comes back first, so a task started while the held ones run is run,
		// not held again.
		ShadowPausedAsyncTask.overrideExecutor(null);
		for (Runnable request : heldRequests) {
			request.run();
		}
		// Cleared only after every request ran; if one throws, the whole list stays queued.
		heldRequests.clear();
	}

	/** Runs the main looper, layout frames included. */
	public static void idle() {
		// Moves the clock 100 ms, so anything posted with a delay up to that runs too, not only
		// what is due now.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	// ---- what a screen shows

	public static boolean shows(View view) {
		return view != null && view.isShown();
	}

	public static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	/** The book titles a shelf or result list holds, top to bottom. */
	public static List<String> titles(ListView list) {
		List<String> titles = new ArrayList<String>();
		// A list not yet on screen counts as empty, so a wait on its size keeps polling.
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

	/** The title at the top of a book list. */
	public static String top(ListView list) {
		idle();
		// idle first so a jump's scroll has been laid out before the first visible row is read.
		return ((BookModel) list.getItemAtPosition(list.getFirstVisiblePosition())).getShuming();
	}

	/** The shown row of an activity list (activity_woguandongtai_item) with that name, or null. */
	public static View row(ListView list, String name) {
		for (int i = 0; i < list.getChildCount(); i++) {
			// Only rows laid out now are searched; a row scrolled off screen gives null.
			TextView title = (TextView) list.getChildAt(i).findViewById(R.id.woguandongtai_item_shuming);
			if (title != null && title.getText().toString().equals(name)) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	/** The names of the rows an activity list shows. */
	public static List<String> rows(ListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView title = (TextView) list.getChildAt(i).findViewById(R.id.woguandongtai_item_shuming);
			if (title != null) {
				names.add(title.getText().toString());
			}
		}
		return names;
	}

	// ---- gestures

	/** Taps the row of the book with that title in a book list. */
	public static void tap(ListView list, String title) {
		for (int i = 0; i < list.getCount(); i++) {
			Object item = list.getItemAtPosition(i);
			if (item instanceof BookModel && ((BookModel) item).getShuming().equals(title)) {
				// setSelection and idle bring the row into the layout; without them getChildAt
				// below can return null for a row off screen.
				list.setSelection(i);
				idle();
				// Children are only the laid-out rows, so the child index is the position minus
				// the first visible one, e.g. position 5 with 3 first visible is child 2.
				View row = list.getChildAt(i - list.getFirstVisiblePosition());
				list.performItemClick(row, i, list.getItemIdAtPosition(i));
				return;
			}
		}
		throw new AssertionError(title + " not in the list");
	}

	/** Waits for the activity-list row with that name, then taps its button. */
	public static View press(ListView list, String name) {
		// Polls until the row exists, since the list may still be loading.
		Backend.idleUntil(() -> row(list, name) != null);
		View row = row(list, name);
		// Reset before the click so answer's getLatestAlertDialog sees the dialog this button
		// opens, not an older one.
		ShadowAlertDialog.reset();
		row.findViewById(R.id.bt_woguandongtai_item).performClick();
		return row;
	}

	/** The dialog on screen now: checks its message, taps the button (AlertDialog.BUTTON_*) and waits for the toast. */
	public static void answer(String message, int button, String toast) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// A first line of only digits, '-', ':' and spaces (e.g. "12:30\n") is dropped before the
		// message is compared.
		assertEquals(message, shadowOf(dialog).getMessage().toString().replaceFirst("^[-0-9: ]*\n", ""));
		// Reset before the tap so a toast from earlier cannot satisfy the wait.
		ShadowToast.reset();
		dialog.getButton(button).performClick();
		// A list the answer reloads may toast its own note right after, so any toast since the tap counts.
		Backend.idleUntil(() -> ShadowToast.showedToast(toast));
	}

	/** Touches one letter of the side bar, then lets go. */
	public static void touchLetter(SideBar bar, String letter) {
		// y is the middle of the letter's band, e.g. index 3 of 26 letters on a 520 px bar gives
		// (3 + 0.5) * 520 / 26 = 70. A letter not in SideBar.letters gives index -1, a y above the
		// bar.
		float y = (Arrays.asList(SideBar.letters).indexOf(letter) + 0.5f) * bar.getHeight() / SideBar.letters.length;
		long now = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, y, 0));
		idle();
	}

	/** Enters eight books of the owner's, of that listing type, in no order. */
	public void eightBooks(String owner, String type) throws Exception {
		for (String name : new String[] { "围城", "百年孤独", "动物农场", "沉默的大多数", "飞鸟集", "红楼梦", "朗读者", "平凡的世界" }) {
			book(owner, type, name, "作者", "EMPTY");
		}
	}

	/** The list shows the eight books A-Z by pinyin, the side bar jumps to "D", and a pull shows a book the owner enters meanwhile. */
	public void sortsJumpsAndPulls(Activity screen, int list, int sideBar, String owner, String type) throws Exception {
		// Wait for all eight before checking order, or a partly loaded list would fail the
		// comparison.
		Backend.idleUntil(() -> titles((ListView) screen.findViewById(list)).size() == 8);
		assertEquals(Arrays.asList("百年孤独", "沉默的大多数", "动物农场", "飞鸟集", "红楼梦", "朗读者", "平凡的世界", "围城"),
				titles((ListView) screen.findViewById(list)));
		touchLetter((SideBar) screen.findViewById(sideBar), "D");
		assertEquals("动物农场", top((ListView) screen.findViewById(list)));
		// Its title sorts under A, so after the pull it must be first.
		book(owner, type, "阿Q正传", "鲁迅", "EMPTY");
		pull((ListView) screen.findViewById(list));
		Backend.idleUntil(() -> titles((ListView) screen.findViewById(list)).size() == 9);
		assertEquals("阿Q正传", titles((ListView) screen.findViewById(list)).get(0));
	}

	/** Taps "check for update": the stand-in's version is the app's; a stand-in of version 2.0 offers the update. */
	public static void checksForUpdate(View button) {
		button.performClick();
		Backend.idleUntil(() -> "软件已经是最新版本。".equals(ShadowToast.getTextOfLatestToast()));
		BackendServer newer = BackendServer.start(0, "2.0");
		RequestURL.URL = newer.baseUrl();
		try {
			button.performClick();
			Backend.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
			assertEquals("软件版本更新", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		} finally {
			newer.stop();
		}
	}

	/** Pulls the list with no network: the user is told, and the header stops spinning. */
	public static void pullOffline(ListView list) {
		ShadowToast.reset();
		pull(list);
		Backend.idleUntil(() -> "网络不可用！请检查网络设置！".equals(ShadowToast.getTextOfLatestToast()));
		// Once the refresh has stopped, the header's spinner is INVISIBLE, not GONE.
		assertEquals(View.INVISIBLE, list.findViewById(R.id.xlistview_header_progressbar).getVisibility());
	}

	/** Pulls the list down from its top and lets go (XListView's pull to refresh). */
	public static void pull(ListView list) {
		long now = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 10, 0));
		// Nine moves from y 60 to 460, 50 px apart, each timed y ms after the down, for a 450 px
		// drag from the down point.
		for (int y = 60; y <= 460; y += 50) {
			list.dispatchTouchEvent(MotionEvent.obtain(now, now + y, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(now, now + 500, MotionEvent.ACTION_UP, 100, 460, 0));
	}
}
