/*
 * Drives the message screen of the main tab through its four sub-lists with Robolectric, against
 * the Backend rule. The Shelves helper creates users, requests, receipts and loans, and it presses
 * rows and answers their dialogs. Each test seeds data on the backend, logs a user in, opens the
 * main tab on "message", and waits with Backend.idleUntil, because the lists, the sub-tab dots and
 * the main badge fill asynchronously. Results are checked twice: first on screen, then by querying
 * the backend. Tests that switch users call destroyAll before the next logIn, so each main tab
 * they open starts fresh.
 */
package com.miterix.books;

import static com.miterix.books.Shelves.answer;
import static com.miterix.books.Shelves.pull;
import static com.miterix.books.Shelves.press;
import static com.miterix.books.Shelves.row;
import static com.miterix.books.Shelves.rows;
import static com.miterix.books.Shelves.subTab;
import static com.miterix.books.Shelves.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.miterix.books.ui.LoginActivity;

import java.util.Arrays;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Messages: FragmentMessage and its four lists, between users. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
	@Rule
	public Backend backend = new Backend();
	/**
	 * Field initializers run in order, so backend already exists when the helper is built. JUnit
	 * makes a new instance for each test, so each test gets a new pair.
	 */
	private final Shelves s = new Shelves(backend);

	@After
	public void tearDown() {
		// Ends every activity the helper opened, so none of them carries into the next test.
		s.destroyAll();
	}

	@Test
	public void receivedRequestsAreAgreedOrRefusedAndTheDotsFollow() throws Exception {
		String me = s.user("li", "李四"), wang = s.user("wang", "王五"), zhao = s.user("zhao", "赵六");
		s.ask(me, wang, "7", "围城");
		s.ask(me, zhao, "4", "边城");
		Shelves.logIn(me, "li");
		MainTab main = s.main("message");
		TextView badge = (TextView) main.findViewById(R.id.tv_messagerednum);
		View messages = Shelves.messages(main), dot = messages.findViewById(R.id.tv_sub4rednum);
		ListView list = (ListView) subTab(messages, R.id.lin_sub4_message).findViewById(R.id.catergory_listview);
		// Waits until the received list holds both requests and the sub-tab dot and the main-tab
		// badge both show the count. Asserting straight after logIn would race the load.
		Backend.idleUntil(() -> rows(list).size() == 2 && dot.isShown() && "2".equals(badge.getText().toString()) && badge.isShown());
		assertEquals("来自:王五|", text(row(list, "围城").findViewById(R.id.woguandongtai_item_renyuan)));

		press(list, "围城");
		answer("王五申请借阅围城", AlertDialog.BUTTON_POSITIVE, "操作成功!");
		// Agreeing removes the row and drops the badge from 2 to 1. The dot stays because one
		// request is still open.
		Backend.idleUntil(() -> rows(list).equals(Arrays.asList("边城")) && "1".equals(badge.getText().toString()));
		assertTrue(dot.isShown());
		press(list, "边城");
		// Here BUTTON_NEUTRAL is the refusal. After it the list is empty and both markers hide.
		answer("赵六申请购买边城", AlertDialog.BUTTON_NEUTRAL, "操作成功!");
		Backend.idleUntil(() -> rows(list).isEmpty() && !dot.isShown() && !badge.isShown());

		assertEquals("3", s.toConfirm(wang).getJSONObject(0).getString("changeType")); // agreed to lend
		assertEquals("5", s.toConfirm(zhao).getJSONObject(0).getString("changeType")); // refused to sell
		// Once both requests are answered, nothing is left in my "3" list.
		assertEquals(0, s.list(me, "3").length());
	}

	@Test
	public void receiptsMoveBooksAndAcknowledgeRefusals() throws Exception {
		String me = s.user("li", "李四"), wang = s.user("wang", "王五");
		// Each ask is notarized at once by wang with change type "1", "3" or "8". This puts three
		// receipts in my confirm list on sub-tab 1.
		s.notarize(wang, s.ask(wang, me, "4", "围城"), "0", "1");
		s.notarize(wang, s.ask(wang, me, "7", "边城"), "0", "3");
		s.notarize(wang, s.ask(wang, me, "8", "城南旧事"), "0", "8");
		Shelves.logIn(me, "li");
		View messages = Shelves.messages(s.main("message")), dot = messages.findViewById(R.id.tv_sub1rednum);
		ListView list = (ListView) subTab(messages, R.id.lin_sub1_message).findViewById(R.id.catergory_listview);
		Backend.idleUntil(() -> rows(list).size() == 3 && dot.isShown());
		// The row text follows the change type: "1" reads as agreed and "8" as refused.
		assertEquals("来自:王五同意您的申请|", text(row(list, "围城").findViewById(R.id.woguandongtai_item_renyuan)));
		assertEquals("来自:王五拒绝您的申请|", text(row(list, "城南旧事").findViewById(R.id.woguandongtai_item_renyuan)));

		press(list, "围城");
		answer("王五 同意您购买 围城", AlertDialog.BUTTON_POSITIVE, "操作成功!");
		press(list, "边城");
		answer("王五 同意您借入 边城", AlertDialog.BUTTON_POSITIVE, "操作成功!");
		// The dot stays until the last receipt is confirmed.
		assertTrue(dot.isShown());
		press(list, "城南旧事");
		answer("王五 拒绝向您漂流 城南旧事", AlertDialog.BUTTON_POSITIVE, "操作成功!");
		Backend.idleUntil(() -> rows(list).isEmpty() && !dot.isShown());

		ListView loans = (ListView) subTab(messages, R.id.lin_sub2_message).findViewById(R.id.catergory_listview);
		// The confirmed loan now appears in the loans list on sub-tab 2 with a return button. The
		// trailing space in the button label is part of the expected text.
		Backend.idleUntil(() -> row(loans, "边城") != null);
		assertEquals("申请还书 ", text(row(loans, "边城").findViewById(R.id.bt_woguandongtai_item)));
		assertEquals("围城", s.shelf(me, "3").getJSONObject(0).getString("bookName"));
		// Wang's side afterwards: shelf "2" is empty, the first book on shelf "1" has flag "1",
		// and shelf "5" holds one book. My confirm list ends up empty.
		assertEquals(0, s.shelf(wang, "2").length());
		assertEquals("1", s.shelf(wang, "1").getJSONObject(0).getString("flag"));
		assertEquals(1, s.shelf(wang, "5").length());
		assertEquals(0, s.toConfirm(me).length());
	}

	@Test
	public void loanIsRemindedReturnedAgreedAndReceived() throws Exception {
		String me = s.user("li", "李四"), wang = s.user("wang", "王五");
		// Sets up the loan from me to wang on the backend, so the loans list on sub-tab 2 shows it
		// from both sides.
		s.lend(me, wang, "围城");
		Shelves.logIn(me, "li");
		ListView lent = (ListView) subTab(Shelves.messages(s.main("message")), R.id.lin_sub2_message).findViewById(R.id.catergory_listview);
		assertEquals("借入者:王五|", text(press(lent, "围城").findViewById(R.id.woguandongtai_item_renyuan)));
		answer("王五 借入 围城", AlertDialog.BUTTON_POSITIVE, "执行成功!");
		// My reminder leaves a type "14" entry in wang's "3" list, which the borrower's step below
		// settles.
		assertEquals("14", s.list(wang, "3").getJSONObject(0).getString("type"));

		// Every screen is closed before the switch, so the next main tab is created after wang's
		// login.
		s.destroyAll();
		Shelves.logIn(wang, "wang");
		ListView borrowed = (ListView) subTab(Shelves.messages(s.main("message")), R.id.lin_sub2_message).findViewById(R.id.catergory_listview);
		assertEquals("借出者:李四|", text(press(borrowed, "围城").findViewById(R.id.woguandongtai_item_renyuan)));
		// As borrower, wang answers here. This creates the return request that later reaches my
		// received list, and it settles the reminder.
		answer("借入 李四 的书籍： 围城", AlertDialog.BUTTON_POSITIVE, "执行成功!");
		assertEquals(0, s.list(wang, "3").length()); // the reminder is settled

		s.destroyAll();
		Shelves.logIn(me, "li");
		View messages = Shelves.messages(s.main("message"));
		ListView received = (ListView) subTab(messages, R.id.lin_sub4_message).findViewById(R.id.catergory_listview);
		press(received, "围城");
		answer("王五申请归还围城", AlertDialog.BUTTON_POSITIVE, "操作成功!");
		ListView receipts = (ListView) subTab(messages, R.id.lin_sub1_message).findViewById(R.id.catergory_listview);
		pull(receipts); // the list was loaded when the tab frame opened
		assertEquals("来自:王五申请还书|", text(press(receipts, "围城").findViewById(R.id.woguandongtai_item_renyuan)));
		answer("王五 申请归还 围城", AlertDialog.BUTTON_POSITIVE, "操作成功!");

		// Confirming the receipt ends the loan: both users' "2" lists are empty, and the book on
		// my lend shelf "1" is back to flag "0".
		assertEquals(0, s.list(me, "2").length() + s.list(wang, "2").length());
		JSONArray shelf = s.shelf(me, "1");
		assertEquals("0", shelf.getJSONObject(0).getString("flag"));
	}

	@Test
	public void sentRequestIsShownAndRevokedForBoth() throws Exception {
		String me = s.user("li", "李四"), wang = s.user("wang", "王五");
		s.ask(wang, me, "7", "围城");
		Shelves.logIn(me, "li");
		ListView list = (ListView) subTab(Shelves.messages(s.main("message")), R.id.lin_sub3_message).findViewById(R.id.catergory_listview);
		assertEquals("发给:王五|", text(press(list, "围城").findViewById(R.id.woguandongtai_item_renyuan)));
		answer("向 王五申请借阅围城", AlertDialog.BUTTON_POSITIVE, "操作成功");
		Backend.idleUntil(() -> rows(list).isEmpty());
		// Revoking from my sent list on sub-tab 3 removes the request from my "1" list and from
		// wang's "3" list together.
		assertEquals(0, s.list(me, "1").length() + s.list(wang, "3").length());
	}

	@Test
	public void guestSeesEachListsHintAndPlusAsksToLogIn() throws Exception {
		// With nobody logged in, every sub-list shows its hint instead of rows.
		Shelves.logIn(null, null);
		MainTab main = s.main("message");
		View messages = Shelves.messages(main);
		int[] tabs = { R.id.lin_sub1_message, R.id.lin_sub2_message, R.id.lin_sub3_message, R.id.lin_sub4_message };
		String[] hints = { "实物书籍接收时须确认是否与线上约定一致，确认后系统会自动更新双方书目信息。",
				"列示全部的借出与借入的在读书籍信息，可在此处启动申请还书与提醒还书流程。",
				"列示全部您发出的未处理完结信息，可查阅或者撤销，也可据以准备相关书籍。",
				"列示全部您收到的未处理完结信息，可查阅或据以准备相关书籍。" };
		for (int i = 0; i < tabs.length; i++) {
			// hints[i] must line up with tabs[i], and each hint is looked up inside the sub-tab
			// just opened.
			View hint = subTab(messages, tabs[i]).findViewById(R.id.dialog_friendadd);
			assertTrue(hint.isShown());
			assertEquals(hints[i], ((TextView) hint).getText().toString());
		}
		messages.findViewById(R.id.add_message).performClick();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("登录提示", shadowOf(prompt).getTitle().toString());
		prompt.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		// Lets queued work run before the started activity is read.
		Shelves.idle();
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void pullWithoutNetworkStopsEachListsHeaderAndSaysSo() throws Exception {
		Shelves.logIn(s.user("li", "李四"), "li");
		View messages = Shelves.messages(s.main("message"));
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Captured before any offline call, so each turn of the loop can put it back.
		NetworkInfo network = cm.getActiveNetworkInfo();
		for (int tab : new int[] { R.id.lin_sub1_message, R.id.lin_sub2_message, R.id.lin_sub3_message, R.id.lin_sub4_message }) {
			// Restores the network that the previous turn took away. This lets this tab's first
			// load finish and set the adapter before going offline again.
			shadowOf(cm).setActiveNetworkInfo(network);
			ListView list = (ListView) subTab(messages, tab).findViewById(R.id.catergory_listview);
			Backend.idleUntil(() -> list.getAdapter() != null);
			Shelves.offline();
			// pullOffline performs the pull and its checks; this test has no other assertions.
			Shelves.pullOffline(list);
		}
	}

	@Test
	public void answerEndingAfterTheUserLeftIsSentWithoutACrash() throws Exception {
		String me = s.user("li", "李四"), wang = s.user("wang", "王五");
		s.ask(me, wang, "7", "围城");
		s.notarize(wang, s.ask(wang, me, "4", "边城"), "0", "1");
		Shelves.logIn(me, "li");
		for (int tab : new int[] { R.id.lin_sub4_message, R.id.lin_sub1_message }) {
			View page = subTab(Shelves.messages(s.main("message")), tab);
			// On sub-tab 4 the press answers a received request, and on sub-tab 1 it confirms a
			// receipt.
			press((ListView) page.findViewById(R.id.catergory_listview), tab == R.id.lin_sub4_message ? "围城" : "边城");
			// Requests are held from here on, so the reply to the button press is still pending
			// when destroyAll closes the screens.
			Shelves.holdRequests();
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			Shelves.idle();
			s.destroyAll();
			Shelves.answerHeldRequests(); // the answer goes out after the user left
			Shelves.idle(); // and its result arrives
		}
		// Both answers reached the backend: wang's request shows change "3", and my receipt list
		// is empty.
		assertEquals("3", s.toConfirm(wang).getJSONObject(0).getString("changeType"));
		assertEquals(0, s.toConfirm(me).length());
	}
}
