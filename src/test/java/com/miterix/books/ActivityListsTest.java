package com.miterix.books;

import static com.miterix.books.Shelves.answer;
import static com.miterix.books.Shelves.press;
import static com.miterix.books.Shelves.row;
import static com.miterix.books.Shelves.rows;
import static com.miterix.books.Shelves.text;
import static com.miterix.books.Shelves.typed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.miterix.books.ui.HaoYouShenQingActivity;
import com.miterix.books.ui.ShouShuQueRenActivity;
import com.miterix.books.ui.ShouShuQueRenListActivity;
import com.miterix.books.ui.ShouShuQueRenListNewActivity;
import com.miterix.books.ui.TimeAxisActivity;
import com.miterix.books.ui.WoGuanDongTaiActivity;
import com.miterix.books.ui.WoGuanDongTaiListActivity;
import com.miterix.books.ui.WoGuanDongTaiListNewActivity_1;
import com.miterix.books.ui.WoGuanDongTaiListNewActivity_2;
import com.miterix.books.ui.WoGuanDongTaiListNewActivity_3;
import com.miterix.books.ui.WoGuanDongTaiNewActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** My activity lists, receipt confirmation screens and the timeline, started by intent. */
@RunWith(RobolectricTestRunner.class)
public class ActivityListsTest {
	/**
	 * A fresh Backend is built for each test because JUnit makes a new test object per method, so
	 * every test starts with an empty server.
	 */
	@Rule
	public Backend backend = new Backend();
	/**
	 * Field initializers run in declaration order, so backend is already assigned when Shelves
	 * receives it.
	 */
	private final Shelves s = new Shelves(backend);

	@After
	public void tearDown() {
		s.destroyAll();
	}

	@Test
	public void hubShowsItsFourCountsAndEachRowOpensItsList() throws Exception {
		// The seed gives each hub row a different count (1, 2, 3, 4), so rows that were swapped or
		// miscounted cannot pass the check below.
		String me = s.user("li", "李四"), wang = s.user("wang", "王五"), zhao = s.user("zhao", "赵六"),
				sun = s.user("sun", "孙七"), zhou = s.user("zhou", "周八");
		s.ask(me, sun, "4", "茶馆"); // received: 1
		s.lend(me, wang, "围城"); // on loan: 2
		s.lend(zhao, me, "边城");
		s.ask(zhou, me, "7", "家"); // sent: 3
		s.ask(zhou, me, "4", "春");
		s.ask(zhou, me, "8", "秋");
		for (String other : new String[] { wang, zhao, sun, zhou }) { // friend requests: 4
			// Each of the four other users posts a request with type "0" to the logged-in user.
			backend.post("user_register", "id", other, "userId", me, "type", "0");
		}
		Shelves.logIn(me, "li");
		WoGuanDongTaiNewActivity hub = s.open(WoGuanDongTaiNewActivity.class, null);
		ListView list = (ListView) hub.findViewById(R.id.catergory_listview);
		// The counts arrive from the backend after the screen opens, so the test waits until all
		// four rows read exactly as expected.
		Backend.idleUntil(() -> counts(list).equals("[收到的信息 1, 在借书籍 2, 发出的信息 3, 好友申请 4]"));

		// Parallel arrays: index i holds the screen and the "type" extra that the hub row at
		// position i must start.
		Class<?>[] lists = { WoGuanDongTaiListNewActivity_1.class, WoGuanDongTaiListNewActivity_2.class,
				WoGuanDongTaiListNewActivity_3.class, HaoYouShenQingActivity.class };
		String[] types = { "3", "2", "1", "1" };
		for (int i = 0; i < lists.length; i++) {
			// getChildAt(i) only finds rows that are laid out, which holds here because the hub
			// has just four rows.
			list.performItemClick(list.getChildAt(i), i, 0);
			// getNextStartedActivity removes the intent it returns, so each loop pass sees the
			// intent from its own click.
			Intent opened = shadowOf(hub).getNextStartedActivity();
			assertEquals(lists[i].getName(), opened.getComponent().getClassName());
			assertEquals(types[i], opened.getStringExtra("type"));
		}
		assertTrue(hub.isFinishing());
	}

	@Test
	public void receivedRequestsAreAgreedOrRefused() throws Exception {
		String me = s.user("li", "李四"), wang = s.user("wang", "王五"), zhao = s.user("zhao", "赵六");
		s.ask(me, wang, "7", "围城");
		s.ask(me, zhao, "4", "边城");
		Shelves.logIn(me, "li");
		// The intent carries type "3", the same extra the hub sends for its first row.
		Activity screen = s.open(WoGuanDongTaiListNewActivity_1.class, typed(WoGuanDongTaiListNewActivity_1.class, "3"));
		ListView list = list(screen);
		assertEquals("王五", text(press(list, "围城").findViewById(R.id.woguandongtai_item_renyuan)));
		// Agreeing to the first request removes only that row, which the next wait checks.
		answer("王五申请借阅围城", AlertDialog.BUTTON_POSITIVE, "操作成功!");
		Backend.idleUntil(() -> rows(list).equals(Arrays.asList("边城")));
		press(list, "边城");
		// On this screen the neutral button refuses the request.
		answer("赵六申请购买边城", AlertDialog.BUTTON_NEUTRAL, "操作成功!");
		Backend.idleUntil(() -> "暂无信息".equals(ShadowToast.getTextOfLatestToast()) && screen.isFinishing()); // an emptied list closes
		// The agree and the refuse each leave a record for the requester to confirm, and the two
		// records have different changeType values.
		assertEquals("3", s.toConfirm(wang).getJSONObject(0).getString("changeType"));
		assertEquals("5", s.toConfirm(zhao).getJSONObject(0).getString("changeType"));
	}

	@Test
	public void booksOnLoanAreRemindedOrReturned() throws Exception {
		String me = s.user("li", "李四"), wang = s.user("wang", "王五"), zhao = s.user("zhao", "赵六");
		s.lend(me, wang, "围城");
		s.lend(zhao, me, "边城");
		Shelves.logIn(me, "li");
		// The list is opened with type "2", the extra the hub sends for its on-loan row.
		ListView list = list(s.open(WoGuanDongTaiListNewActivity_2.class, typed(WoGuanDongTaiListNewActivity_2.class, "2")));
		View lent = press(list, "围城");
		// Both the lent row and the borrowed row below have a trailing space in their button text,
		// so the exact-string check must keep that space.
		assertEquals("[王五, 提醒还书 ]", Arrays.asList(text(lent.findViewById(R.id.woguandongtai_item_renyuan)), text(lent.findViewById(R.id.bt_woguandongtai_item))).toString());
		answer("王五 借入 围城", AlertDialog.BUTTON_POSITIVE, "执行成功!");
		View borrowed = press(list, "边城");
		assertEquals("[赵六, 申请还书 ]", Arrays.asList(text(borrowed.findViewById(R.id.woguandongtai_item_renyuan)), text(borrowed.findViewById(R.id.bt_woguandongtai_item))).toString());
		answer("借入 赵六 的书籍： 边城", AlertDialog.BUTTON_POSITIVE, "执行成功!");
		// Reminding and returning each add a record to the other user's list "3", and the two
		// records have different types.
		assertEquals("14", s.list(wang, "3").getJSONObject(0).getString("type"));
		assertEquals("6", s.list(zhao, "3").getJSONObject(0).getString("type"));
	}

	@Test
	public void sentRequestIsRevoked() throws Exception {
		String me = s.user("li", "李四"), wang = s.user("wang", "王五");
		s.ask(wang, me, "8", "围城");
		Shelves.logIn(me, "li");
		Activity screen = s.open(WoGuanDongTaiListNewActivity_3.class, typed(WoGuanDongTaiListNewActivity_3.class, "1"));
		assertEquals("王五", text(press(list(screen), "围城").findViewById(R.id.woguandongtai_item_renyuan)));
		answer("向 王五申请漂流围城", AlertDialog.BUTTON_POSITIVE, "操作成功!");
		Backend.idleUntil(() -> "暂无信息".equals(ShadowToast.getTextOfLatestToast()) && screen.isFinishing()); // an emptied list closes
		// After the revoke neither party has a record left, so the sum of both list lengths is
		// zero.
		assertEquals(0, s.list(wang, "3").length() + s.list(me, "1").length());
	}

	@Test
	public void friendAndFamilyRequestsAreAcceptedOrRefused() throws Exception {
		String me = s.user("li", "李四"), wang = s.user("wang", "王五"), zhao = s.user("zhao", "赵六");
		// The type field decides the wording of the row: "0" reads as a friend request and "1" as
		// a family request, as the assertions below show.
		backend.post("user_register", "id", wang, "userId", me, "type", "0");
		backend.post("user_register", "id", zhao, "userId", me, "type", "1");
		Shelves.logIn(me, "li");
		ListView list = list(s.open(HaoYouShenQingActivity.class, typed(HaoYouShenQingActivity.class, "1")));
		assertEquals("请求加您为好友", text(press(list, "王五").findViewById(R.id.woguandongtai_item_renyuan)));
		answer("处理请求。", AlertDialog.BUTTON_POSITIVE, "操作成功!");
		Backend.idleUntil(() -> rows(list).equals(Arrays.asList("赵六")));
		assertEquals("请求加您为家人", text(press(list, "赵六").findViewById(R.id.woguandongtai_item_renyuan)));
		answer("处理请求。", AlertDialog.BUTTON_NEUTRAL, "操作成功!");
		Backend.idleUntil(() -> rows(list).isEmpty());
		// The accepted user now appears in the friend list, and the refused family request leaves
		// the family list empty.
		assertEquals(wang, backend.post("user_friend_find", "userId", me).getJSONArray("note").getJSONObject(0).getString("id"));
		assertEquals(0, Shelves.listed(backend.post("user_family_find", "userId", me)).length());
	}

	@Test
	public void receiptIsConfirmedAndTheBookMovesToMyShelf() throws Exception {
		String me = s.user("li", "李四"), wang = s.user("wang", "王五");
		// The two requests are answered with different final values, and the rows below show one
		// as agreed and the other as refused.
		s.notarize(wang, s.ask(wang, me, "4", "围城"), "0", "1");
		s.notarize(wang, s.ask(wang, me, "7", "边城"), "0", "7");
		Shelves.logIn(me, "li");
		ShouShuQueRenListNewActivity screen = s.open(ShouShuQueRenListNewActivity.class, null);
		ListView list = list(screen);
		// Both confirmations load asynchronously, so the test waits for two rows before it reads
		// either one.
		Backend.idleUntil(() -> rows(list).size() == 2);
		assertEquals("王五--拒绝您的申请", text(row(list, "边城").findViewById(R.id.woguandongtai_item_renyuan)));
		View bought = press(list, "围城");
		assertEquals("[王五--同意您的申请, 确认收书]", Arrays.asList(text(bought.findViewById(R.id.woguandongtai_item_renyuan)), text(bought.findViewById(R.id.bt_woguandongtai_item))).toString());
		answer("王五 同意您购买 围城", AlertDialog.BUTTON_POSITIVE, "操作成功!");
		// Confirming returns to MainTab and closes this screen.
		assertEquals(MainTab.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
		// The bought book now sits on shelf "3". The refused record stays unconfirmed, which is
		// why one entry is left.
		assertEquals("围城", s.shelf(me, "3").getJSONObject(0).getString("bookName"));
		assertEquals(1, s.toConfirm(me).length());
	}

	@Test
	public void olderActivityScreensMarkAnswerRemindAndReturn() throws Exception {
		String me = s.user("li", "李四"), wang = s.user("wang", "王五"), zhao = s.user("zhao", "赵六"),
				sun = s.user("sun", "孙七");
		s.ask(me, sun, "4", "茶馆");
		s.lend(me, wang, "围城");
		s.lend(zhao, me, "边城");
		Shelves.logIn(me, "li");
		// getChildAt only returns rows that are laid out, so the taller screen keeps every menu
		// row reachable by index.
		RuntimeEnvironment.setQualifiers("+h800dp"); // all six rows on screen
		WoGuanDongTaiActivity menu = s.open(WoGuanDongTaiActivity.class, null);
		ListView rows = list(menu);
		// Only the three menu rows that have pending seeded records show the red marker.
		Backend.idleUntil(() -> marked(rows).equals("[购书申请, 借入在读, 借出未还]"));
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		WoGuanDongTaiListActivity buy = s.next(menu, WoGuanDongTaiListActivity.class);
		assertEquals("孙七", text(press(list(buy), "茶馆").findViewById(R.id.woguandongtai_item_renyuan)));
		answer("孙七申请购买茶馆", AlertDialog.BUTTON_POSITIVE, "操作成功!");
		Backend.idleUntil(() -> rows(list(buy)).isEmpty());
		assertEquals("1", s.toConfirm(sun).getJSONObject(0).getString("changeType"));

		// The older list screen is opened directly by type extra. Here a single press sends the
		// request without a dialog.
		ListView lent = list(s.open(WoGuanDongTaiListActivity.class, typed(WoGuanDongTaiListActivity.class, "12")));
		// Clearing the toasts lets the wait below react only to the toast from this press, not to
		// one from earlier in the test.
		ShadowToast.reset();
		press(lent, "围城");
		Backend.idleUntil(() -> "执行成功!".equals(ShadowToast.getTextOfLatestToast()));
		ListView borrowed = list(s.open(WoGuanDongTaiListActivity.class, typed(WoGuanDongTaiListActivity.class, "13")));
		ShadowToast.reset();
		assertEquals("赵六", text(press(borrowed, "边城").findViewById(R.id.woguandongtai_item_renyuan)));
		Backend.idleUntil(() -> "执行成功!".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("6", s.list(zhao, "3").getJSONObject(0).getString("type"));
		assertEquals("14", s.list(wang, "3").getJSONObject(0).getString("type"));
	}

	@Test
	public void olderReceiptScreensMarkAndConfirm() throws Exception {
		String me = s.user("li", "李四"), wang = s.user("wang", "王五"), zhao = s.user("zhao", "赵六");
		// Two incoming drift answers are seeded, then a loan from me to zhao whose return is
		// requested and answered, so both receipt kinds have something pending.
		s.notarize(wang, s.ask(wang, me, "8", "围城"), "0", "4");
		s.notarize(zhao, s.ask(zhao, me, "8", "茶馆"), "0", "4");
		s.lend(me, zhao, "边城");
		backend.post("application_info", "bookId", s.shelf(me, "1").getJSONObject(0).getString("id"), "userId", me, "borrowId", zhao, "type", "6");
		s.notarize(me, s.list(me, "3").getJSONObject(0).getString("id"), "0", "2");
		Shelves.logIn(me, "li");
		ShouShuQueRenActivity menu = s.open(ShouShuQueRenActivity.class, null);
		ListView kinds = list(menu);
		Backend.idleUntil(() -> marked(kinds).equals("[漂流收书, 还书收书]"));
		// Position 2 is the drift receipt row; position 3 below is the return receipt row.
		kinds.performItemClick(kinds.getChildAt(2), 2, 0);
		ShouShuQueRenListActivity drift = s.next(menu, ShouShuQueRenListActivity.class);
		ShadowToast.reset();
		Shelves.holdRequests(); // a slow network: both rows are tapped before the first request goes out
		assertEquals("王五--同意您的申请", text(press(list(drift), "围城").findViewById(R.id.woguandongtai_item_renyuan)));
		press(list(drift), "茶馆");
		// Releases the requests held above, so both replies arrive after both taps.
		Shelves.answerHeldRequests();
		// Each of the two confirmations raises its own toast, and the emptied screen then
		// finishes.
		Backend.idleUntil(() -> ShadowToast.shownToastCount() == 2 && drift.isFinishing());
		assertEquals("操作成功!", ShadowToast.getTextOfLatestToast());
		String kept = s.shelf(me, "3").toString();
		// The shelf JSON is passed as the failure message, so a failing run shows what the shelf
		// held.
		assertTrue(kept, kept.contains("\"围城\"") && kept.contains("\"茶馆\""));

		// The finished drift list goes back to the receipt menu, where the drift marker must now
		// be gone.
		ShouShuQueRenActivity again = s.next(drift, ShouShuQueRenActivity.class);
		ListView kinds2 = list(again);
		Backend.idleUntil(() -> marked(kinds2).equals("[还书收书]"));
		kinds2.performItemClick(kinds2.getChildAt(3), 3, 0);
		ShouShuQueRenListActivity returned = s.next(again, ShouShuQueRenListActivity.class);
		ShadowToast.reset();
		assertEquals("赵六--申请还书", text(press(list(returned), "边城").findViewById(R.id.woguandongtai_item_renyuan)));
		Backend.idleUntil(() -> "操作成功!".equals(ShadowToast.getTextOfLatestToast()));
		// Confirming the return leaves no record in list "2" and sets the lent book's flag back to
		// "0".
		assertEquals(0, s.list(me, "2").length());
		assertEquals("0", s.shelf(me, "1").getJSONObject(0).getString("flag"));
	}

	@Test
	public void goHomeOpensTheMainFrame() throws Exception {
		Shelves.logIn(s.user("li", "李四"), "li");
		// Each of these four screens has the same home button, which must start MainTab and finish
		// the screen.
		for (Class<? extends Activity> screen : Arrays.asList(WoGuanDongTaiNewActivity.class, WoGuanDongTaiActivity.class,
				ShouShuQueRenActivity.class, ShouShuQueRenListNewActivity.class)) {
			Activity activity = s.open(screen, null);
			activity.findViewById(R.id.details_imageview_gohome).performClick();
			assertEquals(MainTab.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
			assertTrue(activity.isFinishing());
		}
	}

	@Test
	public void timelineShowsEveryStepExpanded() throws Exception {
		RuntimeEnvironment.setQualifiers("+h800dp"); // all eight rows on screen
		// No user logs in and nothing is seeded for the timeline.
		TimeAxisActivity timeline = s.open(TimeAxisActivity.class, null);
		ExpandableListView steps = (ExpandableListView) timeline.findViewById(R.id.expandlist);
		// Eight rows means four groups, each expanded and showing one child.
		Backend.idleUntil(() -> steps.getChildCount() == 8);
		steps.performItemClick(steps.getChildAt(0), 0, 0); // a tap does not fold a step
		// The main looper runs once more so that any fold caused by the tap would show before the
		// texts are read.
		Shelves.idle();
		List<String> shown = new ArrayList<String>();
		for (int i = 0; i < steps.getChildCount(); i++) {
			// Texts are collected row by row in screen order, so the expected list follows the
			// display order.
			texts((ViewGroup) steps.getChildAt(i), shown);
		}
		assertEquals("[录入, 图书录入, 2014-11-02 13:16:22, 借出, 借出给李四, 2015-01-02 13:16:22, 归还, 李四归还图书, 2014-11-02 13:16:22, "
				+ "状态修改, 图书状态修改为漂流瓶, 2014-11-02 13:16:22]", shown.toString());
		// Tapping the first group left it expanded, and the last group is expanded as well.
		assertTrue(steps.isGroupExpanded(0) && steps.isGroupExpanded(3));
	}

	// ---- helpers

	private static ListView list(Activity activity) {
		// Every list screen in this class uses the same list view id.
		return (ListView) activity.findViewById(R.id.catergory_listview);
	}

	/** The hub rows as "title count". */
	private static String counts(ListView list) {
		List<String> l = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			// Only laid-out children are read, so a hub row that is off screen would be missing
			// from the result.
			l.add(text(list.getChildAt(i).findViewById(R.id.catergoryitem_title)) + " " + text(list.getChildAt(i).findViewById(R.id.tv_show)));
		}
		return l.toString();
	}

	/** The titles of the menu rows with the red marker. */
	private static String marked(ListView list) {
		List<String> l = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			// A row counts as marked only when its marker view is VISIBLE; rows where it is
			// INVISIBLE or GONE are skipped.
			if (list.getChildAt(i).findViewById(R.id.iv_show).getVisibility() == View.VISIBLE) {
				l.add(text(list.getChildAt(i).findViewById(R.id.catergoryitem_title)));
			}
		}
		return l.toString();
	}

	/**
	 * Walks the tree depth first in child order. Buttons extend TextView, so their labels are
	 * collected as well; views that are neither TextView nor ViewGroup are skipped.
	 */
	private static void texts(ViewGroup group, List<String> into) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child instanceof TextView) {
				into.add(((TextView) child).getText().toString());
			} else if (child instanceof ViewGroup) {
				texts((ViewGroup) child, into);
			}
		}
	}
}
