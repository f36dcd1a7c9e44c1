/*
 * Robolectric tests that drive the friends tab of MainTab and the screens it opens against the
 * Backend rule. Each test registers users through Shelves or direct backend posts, logs one in,
 * clicks through the screens, and waits with Backend.idleUntil until the views show the server's
 * replies. It then checks both what is drawn and what the backend stored. The helpers at the end
 * read ListView rows into plain strings (people, requestRows) and click a named row (tapPerson,
 * answer). A new Shelves is built before each test, and sticky EventBus events are cleared, so
 * counts posted in one test cannot show in the next.
 */
package com.miterix.books;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.miterix.books.fragment.FragmentMyFriendBook;
import com.miterix.books.subfragment.Friend_AddList;
import com.miterix.books.ui.AddFriendActivity;
import com.miterix.books.ui.SearchPeopleActivity;
import com.miterix.books.ui.ShowBookActivity;
import com.miterix.books.ui.ShowMyFriendAndJiGouActivity;
import com.miterix.books.utils.PeopleModel;
import com.miterix.books.utils.SharePreferenceUtil;
import com.miterix.books.utils.SideBar;
import com.miterix.books.utils.WoGuanDongTaiModel;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Friends: search and ask, requests, my friends and their books, a friend's page, institutions. */
@RunWith(RobolectricTestRunner.class)
public class FriendsTest {
	@Rule
	public Backend backend = new Backend();

	/**
	 * Rebuilt in freshProcess for every test, so screens opened by one test are not reached
	 * through it by the next.
	 */
	private Shelves s;

	@Before
	public void freshProcess() {
		s = new Shelves(backend);
		// Sticky events stay on the default bus across tests, so a badge count posted earlier
		// would otherwise be handed to any screen that registers in this test.
		EventBus.getDefault().removeAllStickyEvents();
	}

	@After
	public void close() {
		s.destroyAll();
	}

	@Test
	public void searchPeopleAndAskToBeFriends() throws Exception {
		String li = s.user("lilei", "李雷");
		// Registered straight through the backend so a qq value can be set; the add page shows it
		// further down as " QQ：12345".
		String han = backend.post("user_register", "loginId", "hanmm", "password", "pw", "username", "韩梅梅", "qq", "12345")
				.getJSONObject("userinfo").getString("id");
		// A third user who must not match the search, so the result list proves that filtering
		// happened.
		s.user("wangwu", "王五");
		Shelves.logIn(li, "lilei");
		MainTab main = s.main("myfriend");
		Backend.idleUntil(() -> Shelves.shows(main.findViewById(R.id.dialog_myfriend))); // no friends yet: the hint
		assertTrue(Shelves.text(main.findViewById(R.id.dialog_myfriend)).startsWith("显示您的好友名单"));
		main.findViewById(R.id.lin_sub2_friend).performClick();
		Backend.idleUntil(() -> Shelves.shows(main.findViewById(R.id.dialog_myjigou))); // no institutions: the hint
		assertTrue(Shelves.text(main.findViewById(R.id.dialog_myjigou)).startsWith("显示在个人信息"));
		// Robolectric only records started activities, so the test reads the intent and opens
		// SearchPeopleActivity itself.
		main.findViewById(R.id.add_friend).performClick();
		Intent search = shadowOf(main).getNextStartedActivity();
		assertEquals(SearchPeopleActivity.class.getName(), search.getComponent().getClassName());

		SearchPeopleActivity page = s.open(SearchPeopleActivity.class, search);
		// With every search field empty the page only shows a toast and sends nothing.
		page.findViewById(R.id.search_btn).performClick();
		assertEquals("请至少填写一项查询信息。", ShadowToast.getTextOfLatestToast());
		((EditText) page.findViewById(R.id.et_search_trueName)).setText(" 梅梅 ");
		// The padded partial name " 梅梅 " must match 韩梅梅 alone, and neither 李雷 nor 王五.
		page.findViewById(R.id.search_btn).performClick();
		ListView found = (ListView) page.findViewById(R.id.country_lvcountry);
		Backend.idleUntil(() -> Shelves.shows(found));
		assertEquals(Arrays.asList("韩梅梅"), people(found));
		// Lets the list lay out its children, since getChildAt(0) is null until then.
		Shelves.idle();
		found.performItemClick(found.getChildAt(0), 0, 0);
		AddFriendActivity add = s.open(AddFriendActivity.class, shadowOf(page).getNextStartedActivity());
		assertEquals("用户名：hanmm", Shelves.text(add.findViewById(R.id.tv_showfriend_yonghuming)));
		assertEquals("姓　名：韩梅梅", Shelves.text(add.findViewById(R.id.tv_showfriend_xingming)));
		assertEquals(" QQ：12345", Shelves.text(add.findViewById(R.id.tv_showfriend_QQ)));
		add.findViewById(R.id.bt_addfriend).performClick();
		// The add page finishes itself once the server answers.
		Backend.idleUntil(add::isFinishing);
		assertEquals("执行成功!", ShadowToast.getTextOfLatestToast());

		// the request shows in both people's request lists
		assertTrue(requestTab(main).get(0).matches("韩梅梅\\|.*向韩梅梅发出了好友添加请求\\|"));
		// Rows read "name|wording|button"; the sender's row has an empty button part, and the
		// receiver's row ends with the "处理 " button.
		Shelves.logIn(han, "hanmm");
		assertTrue(requestTab(s.main("myfriend")).get(0).matches("李雷\\|.*  请求加您为好友\\|处理 "));
	}

	@Test
	public void requestsAreAcceptedOrRefusedAndTheBadgesFollow() throws Exception {
		String li = s.user("lilei", "李雷"), zhang = s.user("zhangsan", "张三"), wang = s.user("wangwu", "王五"),
				zhao = s.user("zhaoliu", "赵六");
		// The id/userId/type form of user_register files a request from id to userId; as the rows
		// below show, type 0 asks for a friend and type 1 for family.
		backend.post("user_register", "id", zhang, "userId", li, "type", "0");
		backend.post("user_register", "id", wang, "userId", li, "type", "1");
		// Reversed direction: 李雷 is the sender here, so this row is outgoing.
		backend.post("user_register", "id", li, "userId", zhao, "type", "0");
		Shelves.logIn(li, "lilei");
		MainTab main = s.main("myfriend");
		TextView badge = (TextView) main.findViewById(R.id.tv_friendrednum), dot = (TextView) main.findViewById(R.id.tv_sub3rednum);
		// The badge counts only the two incoming requests (张三, 王五) and not the outgoing one to 赵六,
		// hence 2 rather than 3.
		Backend.idleUntil(() -> Shelves.shows(badge) && "2".equals(Shelves.text(badge)));
		List<String> rows = requestTab(main);
		assertEquals(3, rows.size());
		for (String row : new String[] { "张三\\|.*  请求加您为好友\\|处理 ", "王五\\|.*  请求加您为家人\\|处理 ", "赵六\\|.*向赵六发出了好友添加请求\\|" }) {
			assertTrue(row, rows.stream().anyMatch(r -> r.matches(row)));
		}
		assertTrue(Shelves.shows(dot));

		// Done on the server alone, so the row for 赵六 only disappears when the list reloads after
		// the next answer.
		backend.post("user_friend_update", "userId", zhao, "type", "0", "parentid", li); // 赵六 accepts on his phone
		answer(main, "张三", AlertDialog.BUTTON_POSITIVE);
		// After the reload both 张三 (accepted) and 赵六 (accepted remotely) are gone, leaving one
		// row.
		Backend.idleUntil(() -> requestRows(main).size() == 1);
		assertTrue(requestRows(main).get(0).startsWith("王五|"));
		assertTrue(Shelves.shows(dot) && Shelves.shows(badge) && "1".equals(Shelves.text(badge)));

		// The neutral button refuses the request, as the checks below show: no family row and no
		// pending request remain.
		answer(main, "王五", AlertDialog.BUTTON_NEUTRAL);
		Backend.idleUntil(() -> requestRows(main).isEmpty() && !Shelves.shows(dot));
		assertFalse(Shelves.shows(badge));
		assertTrue(Shelves.shows(main.findViewById(R.id.dialog_friendadd)));
		// Sorted because the order the server returns is not what is being checked.
		assertEquals("[张三, 赵六]", sorted(names(backend.post("user_friend_find", "userId", li).getJSONArray("note"))));
		// Acceptance is two-way: 张三's own list holds 李雷.
		assertEquals(Arrays.asList("李雷"), names(backend.post("user_friend_find", "userId", zhang).getJSONArray("note")));
		assertEquals(0, Shelves.listed(backend.post("user_family_find", "userId", li)).length());
		assertEquals(0, Shelves.listed(backend.post("user_friend_shenqing", "userId", wang)).length());
	}

	@Test
	public void myFriendsAtoZAndTheirBooks() throws Exception {
		String li = s.user("lilei", "李雷");
		String[] names = { "张三", "安娜", "韩梅梅", "王五", "丁一", "孙七", "刘洋", "白雪", "方圆" };
		String han = null;
		for (int i = 0; i < names.length; i++) {
			String id = s.user("u" + i, names[i]);
			s.friends(id, li);
			// Keeps the id of index 2, 韩梅梅, whose books are added below.
			han = i == 2 ? id : han;
		}
		// The type selects the shelf, as the later checks show: "2" lands on the sell list, "1" on
		// the lend list and "5" on the drift list.
		s.book(han, "2", "围城", "钱锺书", "EMPTY");
		s.book(han, "1", "活着", "余华", "EMPTY");
		s.book(han, "5", "红楼梦", "曹雪芹", "EMPTY");
		Shelves.logIn(li, "lilei");
		MainTab main = s.main("myfriend");
		ListView list = (ListView) main.findViewById(R.id.list_myfriend);
		Backend.idleUntil(() -> people(list).size() == 9);
		// Ordered by the pinyin initial of each name: 安 A, 白 B, 丁 D, 方 F, 韩 H, 刘 L, 孙 S, 王 W, 张 Z.
		assertEquals(Arrays.asList("安娜", "白雪", "丁一", "方圆", "韩梅梅", "刘洋", "孙七", "王五", "张三"), people(list));
		// Touching F on the side bar scrolls the list so the first F name, 方圆, is the first
		// visible row.
		Shelves.touchLetter((SideBar) main.findViewById(R.id.sidrbar_myfriend), "F");
		assertEquals("方圆", ((PeopleModel) list.getItemAtPosition(list.getFirstVisiblePosition())).getName());
		String chen = s.user("chenqi", "陈七");
		s.friends(chen, li);
		list.setSelection(0); // back to the top, then pull
		Shelves.idle();
		Shelves.pull(list);
		Backend.idleUntil(() -> people(list).size() == 10);
		// 陈七 (C) sorts in after 安娜 and 白雪, so after the pull it sits at index 2.
		assertEquals("陈七", people(list).get(2));

		tapPerson(list, "韩梅梅");
		Intent books = shadowOf(main).getNextStartedActivity();
		// "adds" is 1 for a friend's shelf; an institution's shelf gets 2 in
		// institutionsAtoZOpenTheirBooks.
		assertEquals(1, books.getIntExtra("adds", 0));
		FragmentMyFriendBook shelf = s.open(FragmentMyFriendBook.class, books);
		// The friend-page button shows on a friend's shelf and is hidden on an institution's.
		assertTrue(Shelves.shows(shelf.findViewById(R.id.add_myfriendbook)));
		ListView sell = (ListView) shelf.findViewById(R.id.list_myfriendshou);
		Backend.idleUntil(() -> Shelves.titles(sell).size() == 1);
		assertEquals("围城", Shelves.titles(sell).get(0));
		shelf.findViewById(R.id.lin_sub3_myfriendbook).performClick();
		Backend.idleUntil(() -> Shelves.titles((ListView) shelf.findViewById(R.id.list_myfriendjie)).equals(Arrays.asList("活着")));
		shelf.findViewById(R.id.lin_sub4_myfriendbook).performClick();
		Backend.idleUntil(() -> Shelves.titles((ListView) shelf.findViewById(R.id.list_myfriendpiao)).equals(Arrays.asList("红楼梦")));
		// Only the chosen shelf's list is shown; the sell list is hidden while the drift tab is
		// open.
		assertFalse(Shelves.shows(sell));

		shelf.findViewById(R.id.lin_sub2_myfriendbook).performClick();
		Shelves.idle();
		Shelves.tap(sell, "围城");
		Intent book = shadowOf(shelf).getNextStartedActivity();
		assertEquals(ShowBookActivity.class.getName(), book.getComponent().getClassName());
		// The book page gets the title, the shelf type "2" and the owner's id as string extras.
		assertEquals("[围城, 2, " + han + "]", Arrays.asList(book.getStringExtra("bookName"), book.getStringExtra("type"),
				book.getStringExtra("userid")).toString());
	}

	@Test
	public void aFriendsPageRenamesAndDeletes() throws Exception {
		String li = s.user("lilei", "李雷");
		// Registered with an email, to check below that renaming keeps it.
		String han = backend.post("user_register", "loginId", "hanmm", "password", "pw", "username", "韩梅梅", "email", "han@qq.com")
				.getJSONObject("userinfo").getString("id");
		s.friends(han, li);
		// An institution (jigou "1") that is used at the end, after the friend is deleted.
		backend.post("user_register", "loginId", "aylib", "password", "pw", "username", "安阳书社", "jigou", "1");
		Shelves.logIn(li, "lilei");
		MainTab main = s.main("myfriend");
		ListView list = (ListView) main.findViewById(R.id.list_myfriend);
		Backend.idleUntil(() -> people(list).equals(Arrays.asList("韩梅梅")));
		tapPerson(list, "韩梅梅");
		FragmentMyFriendBook shelf = s.open(FragmentMyFriendBook.class, shadowOf(main).getNextStartedActivity());
		Backend.idleUntil(() -> Shelves.shows(shelf.findViewById(R.id.dialog_myfriendshou))); // nothing for sale: the hint
		assertTrue(Shelves.text(shelf.findViewById(R.id.dialog_myfriendshou)).startsWith("显示您好友计划出售的书籍书目"));
		ShowMyFriendAndJiGouActivity page = friendPage(shelf);
		EditText nickname = (EditText) page.findViewById(R.id.tv_showfriend_nicheng);
		// The nickname field starts with the friend's name, next to the login id and the email.
		assertEquals("韩梅梅|用户名：hanmm|han@qq.com", nickname.getText() + "|" + Shelves.text(page.findViewById(R.id.tv_showfriend_yonghuming))
				+ "|" + Shelves.text(page.findViewById(R.id.tv_showfriend_youxiang)));
		// The first click on the update button only unlocks the field; the second click saves.
		assertFalse(nickname.isEnabled());
		page.findViewById(R.id.bt_updatefriend).performClick();
		nickname.setText("小韩");
		page.findViewById(R.id.bt_updatefriend).performClick();
		Backend.idleUntil(page::isFinishing);
		assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
		Backend.idleUntil(() -> people(list).equals(Arrays.asList("小韩")));
		// Renaming changes trueName in the stored friend row but keeps the email.
		JSONObject row = backend.post("user_friend_find", "userId", li).getJSONArray("note").getJSONObject(0);
		assertEquals("小韩|han@qq.com", row.getString("trueName") + "|" + row.getString("email")); // contact data kept

		// The earlier page finished after saving, so it is opened again from the shelf.
		page = friendPage(shelf);
		page.findViewById(R.id.bt_deletefriend).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// page was reassigned above, so it is not effectively final; the lambda needs this copy.
		ShowMyFriendAndJiGouActivity deleting = page;
		// Confirming the delete closes both the friend page and the friend's shelf, and empties
		// the friends list.
		Backend.idleUntil(() -> deleting.isFinishing() && shelf.isFinishing() && people(list).isEmpty());
		assertEquals("删除成功。", ShadowToast.getTextOfLatestToast());
		assertEquals(0, Shelves.listed(backend.post("user_friend_find", "userId", li)).length());
		// Deleting is two-way: neither side keeps the other as a friend.
		assertEquals(0, Shelves.listed(backend.post("user_friend_find", "userId", han)).length());

		// an institution's books still open after the deletion
		main.findViewById(R.id.lin_sub2_friend).performClick();
		Shelves.idle();
		ListView places = (ListView) main.findViewById(R.id.list_myjigou);
		Backend.idleUntil(() -> people(places).size() == 1);
		tapPerson(places, "安阳书社");
		// The institution's shelf must stay open after the friend deletion.
		Activity other = s.open(FragmentMyFriendBook.class, shadowOf(main).getNextStartedActivity());
		assertFalse(other.isFinishing());
	}

	@Test
	public void institutionsAtoZOpenTheirBooks() throws Exception {
		String li = s.user("lilei", "李雷");
		// Two institutions whose names start with different letters, checked for A-to-Z order
		// below.
		backend.post("user_register", "loginId", "bjlib", "password", "pw", "username", "北京图书馆", "jigou", "1", "address", "北京市西城区");
		String anyang = backend.post("user_register", "loginId", "aylib", "password", "pw", "username", "安阳书社", "jigou", "1",
				"address", "安阳市文峰区").getJSONObject("userinfo").getString("id");
		// An ordinary user, who must not appear among the institutions.
		s.user("wangwu", "王五");
		s.book(anyang, "2", "论语", "孔子", "EMPTY");
		Shelves.logIn(li, "lilei");
		MainTab main = s.main("myfriend");
		main.findViewById(R.id.lin_sub2_friend).performClick();
		Shelves.idle();
		ListView list = (ListView) main.findViewById(R.id.list_myjigou);
		Backend.idleUntil(() -> people(list).size() == 2);
		// 安 (A) comes before 北 (B).
		assertEquals(Arrays.asList("安阳书社", "北京图书馆"), people(list));
		assertTrue(Shelves.shows(main.findViewById(R.id.sidrbar_myjigou)));
		tapPerson(list, "安阳书社");
		Intent books = shadowOf(main).getNextStartedActivity();
		assertEquals(2, books.getIntExtra("adds", 0));
		// Tapping an institution stores its address in the preferences.
		assertEquals("安阳市文峰区", new SharePreferenceUtil(RuntimeEnvironment.getApplication()).getFriend_address());
		FragmentMyFriendBook shelf = s.open(FragmentMyFriendBook.class, books);
		// The friend-page button is hidden on an institution's shelf.
		assertFalse(Shelves.shows(shelf.findViewById(R.id.add_myfriendbook)));
		ListView sell = (ListView) shelf.findViewById(R.id.list_myfriendshou);
		Backend.idleUntil(() -> Shelves.titles(sell).equals(Arrays.asList("论语")));
	}

	@Test
	public void listsWithoutNetwork() throws Exception {
		String li = s.user("lilei", "李雷");
		s.friends(s.user("zhangsan", "张三"), li);
		Shelves.logIn(li, "lilei");
		// Offline is set before MainTab opens, so the lists' first load fails as well.
		Shelves.offline();
		MainTab main = s.main("myfriend");
		// each list opened and pulled with no network: the overlay goes, the header stops, the user is told
		for (int tab : new int[] { R.id.lin_sub1_friend, R.id.lin_sub2_friend }) {
			main.findViewById(tab).performClick();
			Shelves.idle();
			// The friends tab and the institutions tab each have their own list.
			ListView list = (ListView) main.findViewById(tab == R.id.lin_sub1_friend ? R.id.list_myfriend : R.id.list_myjigou);
			// The loading overlay sits in the list's parent and must be hidden after the failed
			// load.
			Backend.idleUntil(() -> !Shelves.shows(((View) list.getParent()).findViewById(R.id.view_loading_transparent)));
			Shelves.pullOffline(list);
		}
		main.findViewById(R.id.lin_sub3_friend).performClick();
		Shelves.idle();
		Shelves.pullOffline(requestList(main));
		// Clears the toasts from the pulls, so the wait below only sees the older list's own
		// toast.
		ShadowToast.reset();
		ActivityController<FragmentActivity> older = olderRequestList();
		Backend.idleUntil(() -> "网络不可用！请检查网络设置！".equals(ShadowToast.getTextOfLatestToast()));
		// Built outside s, so it is destroyed here.
		older.pause().stop().destroy();
	}

	@Test
	public void requestListsLeftBeforeTheReply() throws Exception {
		String li = s.user("lilei", "李雷"), zhang = s.user("zhangsan", "张三");
		// 张三 asks 李雷 to be a friend; the older list shows this row.
		backend.post("user_register", "id", zhang, "userId", li, "type", "0");
		Shelves.logIn(li, "lilei");
		// the older request list: accept, and leave before the answer
		ActivityController<FragmentActivity> older = olderRequestList();
		Shelves.press((ListView) older.get().findViewById(R.id.catergory_listview), "张三");
		// Holds the server's reply before the accept click, so the reply is still pending when the
		// click returns.
		Shelves.holdRequests();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Shelves.idle();
		Shelves.answerHeldRequests();
		// The held reply is released and the screen destroyed before Shelves.idle runs, so the
		// screen is gone before the reply is handled.
		older.pause().stop().destroy();
		Shelves.idle();
		// The acceptance is stored on the server even though the screen left early.
		assertEquals(Arrays.asList("张三"), names(backend.post("user_friend_find", "userId", li).getJSONArray("note")));

		// the request tab, now empty: leave before the answer
		MainTab main = s.main("myfriend");
		// The request tab is empty, and its load is held while the screen is left.
		Shelves.holdRequests();
		main.findViewById(R.id.lin_sub3_friend).performClick();
		Shelves.idle();
		s.leave(main);
	}

	@Test
	public void aFriendsEmptyShelvesLeftWhileLoading() throws Exception {
		String li = s.user("lilei", "李雷");
		String han = s.user("han", "韩梅梅");
		s.friends(han, li);
		Shelves.logIn(li, "lilei");
		// The shelf is opened straight from an intent rather than from the friends list, so the
		// friend id is written to the preferences first.
		new SharePreferenceUtil(RuntimeEnvironment.getApplication()).setFriend_peopleid(han);
		Intent books = new Intent(RuntimeEnvironment.getApplication(), FragmentMyFriendBook.class).putExtra("adds", 1);
		// the user leaves as the sell shelf loads, and as the drift shelf loads
		Shelves.holdRequests();
		// Left while the held sell-shelf load is still pending.
		s.leave(s.open(FragmentMyFriendBook.class, books));
		// A second shelf with nothing held, so the empty-shelf hint appears.
		FragmentMyFriendBook shelf = s.open(FragmentMyFriendBook.class, books);
		Backend.idleUntil(() -> Shelves.shows(shelf.findViewById(R.id.dialog_myfriendshou)));
		Shelves.holdRequests();
		shelf.findViewById(R.id.lin_sub4_myfriendbook).performClick();
		// Runs the tab change now, so the drift fragment exists and its held load has started
		// before the screen is left.
		shelf.getSupportFragmentManager().executePendingTransactions();
		s.leave(shelf);
	}

	/** The older request list (Friend_AddList) on a screen of its own. */
	private static ActivityController<FragmentActivity> olderRequestList() {
		// setup() takes the activity through create, start and resume.
		ActivityController<FragmentActivity> older = Robolectric.buildActivity(FragmentActivity.class).setup();
		older.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, new Friend_AddList()).commit();
		// Runs the commit at once, so the fragment's view exists when the controller is returned.
		older.get().getSupportFragmentManager().executePendingTransactions();
		return older;
	}

	/** The names a people list shows, top to bottom. */
	private static List<String> people(ListView list) {
		List<String> names = new ArrayList<String>();
		// A null list gives an empty result instead of throwing.
		for (int i = 0; list != null && i < list.getCount(); i++) {
			// Only PeopleModel items count; any other item in the adapter is skipped.
			if (list.getItemAtPosition(i) instanceof PeopleModel) {
				names.add(((PeopleModel) list.getItemAtPosition(i)).getName());
			}
		}
		return names;
	}

	private static String sorted(List<String> names) {
		// Sorts the passed list in place and returns its toString, e.g. "[张三, 赵六]".
		Collections.sort(names);
		return names.toString();
	}

	private static List<String> names(JSONArray rows) throws Exception {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < rows.length(); i++) {
			names.add(rows.getJSONObject(i).getString("trueName"));
		}
		return names;
	}

	private static void tapPerson(ListView list, String name) {
		// Returns after the first row whose name matches; if none matches, the AssertionError
		// below fails the test.
		for (int i = 0; i < list.getCount(); i++) {
			if (list.getItemAtPosition(i) instanceof PeopleModel && ((PeopleModel) list.getItemAtPosition(i)).getName().equals(name)) {
				// ListView children exist only for visible rows, so the child index is the
				// position minus the first visible position.
				list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, 0);
				return;
			}
		}
		throw new AssertionError(name + " not in the list");
	}

	private ShowMyFriendAndJiGouActivity friendPage(FragmentMyFriendBook shelf) {
		// This button opens the page of the shelf's friend, which the caller must then open from
		// the recorded intent.
		shelf.findViewById(R.id.add_myfriendbook).performClick();
		return s.open(ShowMyFriendAndJiGouActivity.class, shadowOf(shelf).getNextStartedActivity());
	}

	/** Opens the requests tab and returns its rows once loaded. */
	private static List<String> requestTab(MainTab main) {
		main.findViewById(R.id.lin_sub3_friend).performClick();
		// Waits for at least one row, so callers use it only when a request exists.
		Backend.idleUntil(() -> !requestRows(main).isEmpty());
		return requestRows(main);
	}

	/** Each request row as "name|wording|button text (empty when hidden)", drawn as the list draws it. */
	private static List<String> requestRows(MainTab main) {
		// Runs pending work first, so the adapter holds the latest reply.
		Shelves.idle();
		ListView list = requestList(main);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; list != null && i < list.getCount(); i++) {
			if (list.getItemAtPosition(i) instanceof WoGuanDongTaiModel) {
				// A fresh row built with a null convertView, so rows off screen can be read too.
				View row = list.getAdapter().getView(i, null, list);
				View button = row.findViewById(R.id.bt_woguandongtai_item);
				rows.add(Shelves.text(row.findViewById(R.id.woguandongtai_item_shuming)) + "|"
						+ Shelves.text(row.findViewById(R.id.woguandongtai_item_renyuan)) + "|"
						+ (button.getVisibility() == View.VISIBLE ? Shelves.text(button) : ""));
			}
		}
		return rows;
	}

	private static ListView requestList(MainTab main) {
		// The request list lives in the fragment tagged "myfriend", the friends tab.
		View tab = main.getSupportFragmentManager().findFragmentByTag("myfriend").getView();
		return (ListView) tab.findViewById(R.id.catergory_listview);
	}

	/** Taps "处理 " on that person's request row and answers the dialog. */
	private static void answer(MainTab main, String name, int button) {
		ListView list = requestList(main);
		for (int i = 0; i < list.getCount(); i++) {
			Object item = list.getItemAtPosition(i);
			if (item instanceof WoGuanDongTaiModel && ((WoGuanDongTaiModel) item).getName().equals(name)) {
				// Scrolls the row onto the screen and lets it lay out, so getChildAt finds its
				// view.
				list.setSelection(i);
				Shelves.idle();
				list.getChildAt(i - list.getFirstVisiblePosition()).findViewById(R.id.bt_woguandongtai_item).performClick();
				AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
				// Each request's button opens the same dialog, and the given button answers it.
				assertEquals("处理请求。", shadowOf(dialog).getMessage().toString());
				dialog.getButton(button).performClick();
				return;
			}
		}
		throw new AssertionError(name + " has no request row");
	}
}
