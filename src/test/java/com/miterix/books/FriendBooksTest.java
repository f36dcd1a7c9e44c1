/*
 * Robolectric tests for the friends' book page in MainTab, covering its sale, lend and drift
 * shelves, plus the search form and its results screen. Before each test two users are created and
 * made friends. Each test then seeds books through Shelves, logs in and drives the screens.
 * Replies come back asynchronously, so checks wait through Backend.idleUntil. Shelves.offline and
 * holdRequests simulate a missing or slow network, and raw Backend.post calls play the book
 * owner's side. Private helpers at the end open a book, send a request from its page, and run a
 * search that waits for the results screen to finish loading.
 */
package com.miterix.books;

import static com.miterix.books.Shelves.idle;
import static com.miterix.books.Shelves.shows;
import static com.miterix.books.Shelves.text;
import static com.miterix.books.Shelves.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.miterix.books.https.HttpUtils_DouBan;
import com.miterix.books.ui.LoginActivity;
import com.miterix.books.ui.ShowBookActivity;
import com.miterix.books.ui.ShowSearchBookActivity;
import com.miterix.books.ui.WoYaoSouShuActivity;
import com.miterix.books.utils.BookModel;
import com.miterix.books.utils.SideBar;

import java.net.ServerSocket;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Friends' books: the three shelves, asking for a book, searching books, a guest's "+". */
@RunWith(RobolectricTestRunner.class)
public class FriendBooksTest {
	@Rule
	public Backend backend = new Backend();
	/**
	 * backend is declared first, so it is already assigned when Shelves is built here.
	 */
	private final Shelves s = new Shelves(backend);
	private String li, zhang;

	@Before
	public void friends() throws Exception {
		// Every test starts with li and zhang as friends; tests that need another user create one
		// themselves.
		li = s.user("li", "李四");
		zhang = s.user("zhang", "张三");
		s.friends(li, zhang);
	}

	@After
	public void tearDown() {
		s.destroyAll();
	}

	@Test
	public void friendsShelves() throws Exception {
		// Fills zhang's shelf "1" with eight books, which gives the sort, letter-jump and refresh
		// checks below enough titles to work with.
		s.eightBooks(zhang, "1");
		s.book(zhang, "2", "活着", "余华", "9787506365437");
		// This book belongs to someone who is not a friend, and the next one is li's own, so
		// neither may appear on the sale shelf.
		s.book(s.user("wang", "王五"), "2", "三体", "刘慈欣", "9787536692930"); // not a friend
		s.book(li, "2", "红楼梦", "曹雪芹", "9787020002207"); // my own
		Shelves.logIn(li, "li");
		MainTab main = s.main("friendbook");

		// for sale: only my friends' books
		Backend.idleUntil(() -> titles(list(main, R.id.list_friendshou)).equals(Arrays.asList("活着")));
		// to lend: A-Z, the side bar jumps to a letter, pull to refresh
		main.findViewById(R.id.lin_sub3_friendbook).performClick();
		s.sortsJumpsAndPulls(main, R.id.list_friendjie, R.id.sidrbar_friendjie, zhang, "1");
		// tapping a book opens it
		Shelves.tap(list(main, R.id.list_friendjie), "围城");
		// Opening the book passes the shelf type and the owner's id as intent extras.
		Intent opened = shadowOf(main).getNextStartedActivity();
		assertEquals(ShowBookActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("1", opened.getStringExtra("type"));
		assertEquals(zhang, opened.getStringExtra("userid"));
		// drifting: none, so the hint
		main.findViewById(R.id.lin_sub4_friendbook).performClick();
		// When zhang has nothing on the drift shelf, the page shows its hint text instead of a
		// list.
		Backend.idleUntil(() -> shows(main.findViewById(R.id.dialog_friendpiao)));
		assertTrue(text(main.findViewById(R.id.dialog_friendpiao)).startsWith("显示您全部好友计划漂流的书籍书目"));
	}

	@Test
	public void shelvesWithoutNetwork() throws Exception {
		s.book(zhang, "2", "活着", "余华", "9787506365437");
		Shelves.logIn(li, "li");
		MainTab main = s.main("friendbook");
		Backend.idleUntil(() -> titles(list(main, R.id.list_friendshou)).size() == 1);
		// no network: a pull keeps the books shown and tells the user
		Shelves.offline();
		// A pull while offline must leave the loaded title on screen.
		Shelves.pullOffline(list(main, R.id.list_friendshou));
		assertEquals(Arrays.asList("活着"), titles(list(main, R.id.list_friendshou)));
		main.findViewById(R.id.lin_sub4_friendbook).performClick();
		idle();
		Shelves.pullOffline(list(main, R.id.list_friendpiao));

		// the user leaves while the drift pull and the lend shelf's first load are out
		Shelves.holdRequests();
		Shelves.pull(list(main, R.id.list_friendpiao));
		main.findViewById(R.id.lin_sub3_friendbook).performClick();
		idle();
		s.leave(main);
	}

	@Test
	public void askForAFriendsBook() throws Exception {
		// The author is stored as a JSON array string, and the book page must still show it as the
		// plain name.
		s.book(zhang, "1", "围城", "[\"钱锺书\"]", "9787020024759");
		Shelves.logIn(li, "li");
		MainTab main = s.main("friendbook");
		main.findViewById(R.id.lin_sub3_friendbook).performClick();
		Backend.idleUntil(() -> titles(list(main, R.id.list_friendjie)).size() == 1);

		ShowBookActivity book = openBook(main, "围城");
		assertTrue(text(book.findViewById(R.id.tv_showbook_owner)).endsWith("zhang"));
		assertTrue(text(book.findViewById(R.id.tv_showbook_zhubian)).endsWith("：钱锺书"));
		assertTrue(text(book.findViewById(R.id.tv_showbook_isbn)).endsWith("9787020024759"));
		ask(book, "申请借入");
		// The request reaches zhang's list "3" with type "7", the book's title, and li as linkid.
		JSONObject received = (JSONObject) s.list(zhang, "3").get(0);
		assertEquals("7", received.getString("type"));
		assertEquals("围城", received.getString("bookName"));
		assertEquals(li, received.getString("linkid"));

		// the owner agrees: the book is promised
		backend.post("notarize_info", "userId", zhang, "bookId", received.getString("bookid"), "borrowId", li, "type", "0",
				"changeType", "3", "id", received.getString("id"));
		Shelves.pull(list(main, R.id.list_friendjie));
		// The item's flag changes to "1" only after the pull brings the updated book back.
		Backend.idleUntil(() -> "1".equals(((BookModel) list(main, R.id.list_friendjie).getItemAtPosition(1)).getFlag()));
		ShowBookActivity promised = openBook(main, "围城");
		Button submit = (Button) promised.findViewById(R.id.bt_submit);
		assertEquals("已被借出", submit.getText().toString());
		// A promised book shows a disabled button with the loaned label.
		assertFalse(submit.isEnabled());

		// the device turned before the cover has come: the old screen's dialog goes with it
		Shelves.tap(list(main, R.id.list_friendjie), "围城");
		Intent again = shadowOf(main).getNextStartedActivity();
		ActivityController<ShowBookActivity> turned;
		// The socket accepts connections but never replies, so the cover request stays open while
		// the activity is recreated. Backend.after later restores the URL changed here.
		try (ServerSocket silent = new ServerSocket(0)) { // a cover lookup that does not answer yet
			HttpUtils_DouBan.URL = "http://127.0.0.1:" + silent.getLocalPort() + "/";
			turned = Robolectric.buildActivity(ShowBookActivity.class, again).setup();
			Dialog before = ShadowDialog.getLatestDialog();
			turned.recreate();
			// Recreating the activity must close the dialog that the first instance opened.
			assertFalse(before.isShowing());
		}
		// Once the socket has been closed, the new instance's dialog must close as well.
		Backend.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		// This activity was built directly with Robolectric rather than through s.open, so the
		// test ends its lifecycle here.
		turned.pause().stop().destroy();
	}

	@Test
	public void searchBooksAndAskForOne() throws Exception {
		// The id returned for this ISBN-less book is kept so the intent opened from the author
		// search can be checked against it.
		String nameOnly = s.book(zhang, "1", "城南旧事", "林海音", "EMPTY");
		s.book(zhang, "1", "围城", "钱锺书", "9787020024759");
		s.book(zhang, "2", "围城", "钱锺书", "9787020024759");
		s.book(li, "1", "城市与狗", "略萨", "EMPTY"); // my own
		Shelves.logIn(li, "li");
		MainTab main = s.main("friendbook");
		main.findViewById(R.id.add_friendbook).performClick();
		WoYaoSouShuActivity form = s.open(WoYaoSouShuActivity.class, shadowOf(main).getNextStartedActivity());
		form.findViewById(R.id.ss_btn).performClick();
		// Sending the form with every field empty only shows a toast.
		assertEquals("请输入任意一项信息。", ShadowToast.getTextOfLatestToast());

		// by name: lend (first tab) then sale
		ShowSearchBookActivity found = search(form, "", "城", "");
		// The lend tab lists zhang's shelf "1" titles containing "城"; li's own matching book is
		// left out.
		assertEquals(Arrays.asList("城南旧事", "围城"), titles(results(found)));
		found.findViewById(R.id.tv_buy).performClick();
		Backend.idleUntil(() -> titles(results(found)).equals(Arrays.asList("围城")));
		// by ISBN, and by author
		assertEquals(Arrays.asList("围城"), titles(results(search(form, "9787020024759", "", ""))));
		ShowSearchBookActivity byAuthor = search(form, "", "", "林海音");
		assertEquals(Arrays.asList("城南旧事"), titles(results(byAuthor)));

		// tap a result and ask for it
		Shelves.tap(results(byAuthor), "城南旧事");
		Intent opened = shadowOf(byAuthor).getNextStartedActivity();
		// The opened book is the exact record created earlier, identified by its id.
		assertEquals(nameOnly, opened.getStringExtra("bookid"));
		ask(s.open(ShowBookActivity.class, opened), "申请借入");
		JSONObject received = (JSONObject) s.list(zhang, "3").get(0);
		assertEquals(nameOnly, received.getString("bookid"));
		assertEquals("7", received.getString("type"));
	}

	@Test
	public void searchOfflineThenFilterAndTouchTheSideBar() throws Exception {
		Shelves.logIn(li, "li");
		Shelves.offline();
		ShowSearchBookActivity found = search(s.open(WoYaoSouShuActivity.class, null), "", "城", "");
		// While offline, searching shows a network alert dialog.
		assertEquals("网络不可用！请检查网络设置！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		((EditText) found.findViewById(R.id.filter_edit)).setText("wei");
		Shelves.touchLetter((SideBar) found.findViewById(R.id.sidrbar), "W");
		// The filter text and the side-bar touch together leave the result list empty.
		assertTrue(titles(results(found)).isEmpty());
	}

	@Test
	public void guestPlusAsksToLogIn() throws Exception {
		s.book(zhang, "2", "活着", "余华", "9787506365437");
		// Passing nulls logs nobody in, so the page acts as a guest.
		Shelves.logIn(null, null);
		MainTab main = s.main("friendbook");
		Backend.idleUntil(() -> shows(main.findViewById(R.id.dialog_friendshou)));
		assertTrue(text(main.findViewById(R.id.dialog_friendshou)).startsWith("显示您全部好友计划出售的书籍书目"));
		// The guest sees the sale hint and no books, even though zhang has one for sale.
		assertEquals(0, titles(list(main, R.id.list_friendshou)).size());
		main.findViewById(R.id.add_friendbook).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("登录提示", shadowOf(dialog).getTitle().toString());
		// The dialog's neutral button leads to the login screen.
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
		assertEquals(LoginActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Taps the title on the lend shelf and opens the ShowBookActivity that the tap started.
	 */
	private ShowBookActivity openBook(MainTab main, String title) {
		Shelves.tap(list(main, R.id.list_friendjie), title);
		return s.open(ShowBookActivity.class, shadowOf(main).getNextStartedActivity());
	}

	/** Sends the request from a book's page: the button, then "是". */
	private static void ask(ShowBookActivity book, String label) {
		Button submit = (Button) book.findViewById(R.id.bt_submit);
		// The label check makes sure the page offers the expected action before it is pressed.
		assertEquals(label, submit.getText().toString());
		submit.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The page finishes once the request succeeds, and only then is the success toast checked.
		Backend.idleUntil(book::isFinishing);
		assertEquals("执行成功!", ShadowToast.getTextOfLatestToast());
	}

	/** The search form filled in and sent; the results screen once it has loaded. */
	private ShowSearchBookActivity search(WoYaoSouShuActivity form, String isbn, String name, String author) {
		((EditText) form.findViewById(R.id.et_soushu_tiaoma)).setText(isbn);
		((EditText) form.findViewById(R.id.et_soushu_shuming)).setText(name);
		((EditText) form.findViewById(R.id.et_soushu_zhubian)).setText(author);
		form.findViewById(R.id.ss_btn).performClick();
		ShowSearchBookActivity found = s.open(ShowSearchBookActivity.class, shadowOf(form).getNextStartedActivity());
		// Results are read only after the loading overlay has been hidden.
		Backend.idleUntil(() -> !shows(found.findViewById(R.id.view_loading_transparent)));
		return found;
	}

	private static ListView results(Activity found) {
		// The results screen keeps its books in this list view.
		return (ListView) found.findViewById(R.id.country_lvcountry);
	}

	private static ListView list(MainTab main, int id) {
		return (ListView) main.findViewById(id);
	}
}
