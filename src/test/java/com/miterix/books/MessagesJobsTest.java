package com.miterix.books;

import static com.miterix.books.Flows.answer;
import static com.miterix.books.Flows.pull;
import static com.miterix.books.Flows.press;
import static com.miterix.books.Flows.row;
import static com.miterix.books.Flows.rows;
import static com.miterix.books.Flows.subTab;
import static com.miterix.books.Flows.text;
import static com.miterix.books.Flows.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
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
import org.robolectric.shadows.ShadowAlertDialog;

/** Messages (issue 11): FragmentMessage and its four lists, between users as in server-spec §3. */
@RunWith(RobolectricTestRunner.class)
public class MessagesJobsTest {
	@Rule
	public Backend backend = new Backend();
	private final Flows flows = new Flows(backend);

	@After
	public void tearDown() {
		flows.destroyAll();
	}

	@Test
	public void receivedRequestsAreAgreedOrRefusedAndTheDotsFollow() throws Exception {
		String me = flows.user("li", "李四"), wang = flows.user("wang", "王五"), zhao = flows.user("zhao", "赵六");
		flows.ask(me, wang, "7", "围城");
		flows.ask(me, zhao, "4", "边城");
		Flows.logIn(me, "li");
		MainTab main = flows.messageTab();
		TextView badge = (TextView) main.findViewById(R.id.tv_messagerednum);
		View messages = Flows.messages(main), dot = messages.findViewById(R.id.tv_sub4rednum);
		ListView list = (ListView) subTab(messages, R.id.lin_sub4_message).findViewById(R.id.catergory_listview);
		waitFor(() -> rows(list).size() == 2 && dot.isShown() && "2".equals(badge.getText().toString()) && badge.isShown());
		assertEquals("来自:王五|", text(row(list, "围城"), R.id.woguandongtai_item_renyuan));

		press(list, "围城");
		answer("王五申请借阅围城", AlertDialog.BUTTON_POSITIVE, "操作成功!");
		waitFor(() -> rows(list).equals(Arrays.asList("边城")) && "1".equals(badge.getText().toString()));
		assertTrue(dot.isShown());
		press(list, "边城");
		answer("赵六申请购买边城", AlertDialog.BUTTON_NEUTRAL, "操作成功!");
		waitFor(() -> rows(list).isEmpty() && !dot.isShown() && !badge.isShown());

		assertEquals("3", flows.toConfirm(wang).getJSONObject(0).getString("changeType")); // agreed to lend
		assertEquals("5", flows.toConfirm(zhao).getJSONObject(0).getString("changeType")); // refused to sell
		assertEquals(0, flows.list(me, "3").length());
	}

	@Test
	public void receiptsMoveBooksAndAcknowledgeRefusals() throws Exception {
		String me = flows.user("li", "李四"), wang = flows.user("wang", "王五");
		flows.notarize(wang, flows.ask(wang, me, "4", "围城"), "0", "1");
		flows.notarize(wang, flows.ask(wang, me, "7", "边城"), "0", "3");
		flows.notarize(wang, flows.ask(wang, me, "8", "城南旧事"), "0", "8");
		Flows.logIn(me, "li");
		View messages = Flows.messages(flows.messageTab()), dot = messages.findViewById(R.id.tv_sub1rednum);
		ListView list = (ListView) subTab(messages, R.id.lin_sub1_message).findViewById(R.id.catergory_listview);
		waitFor(() -> rows(list).size() == 3 && dot.isShown());
		assertEquals("来自:王五同意您的申请|", text(row(list, "围城"), R.id.woguandongtai_item_renyuan));
		assertEquals("来自:王五拒绝您的申请|", text(row(list, "城南旧事"), R.id.woguandongtai_item_renyuan));

		press(list, "围城");
		answer("王五 同意您购买 围城", AlertDialog.BUTTON_POSITIVE, "操作成功!");
		press(list, "边城");
		answer("王五 同意您借入 边城", AlertDialog.BUTTON_POSITIVE, "操作成功!");
		assertTrue(dot.isShown());
		press(list, "城南旧事");
		answer("王五 拒绝向您漂流 城南旧事", AlertDialog.BUTTON_POSITIVE, "操作成功!");
		waitFor(() -> rows(list).isEmpty() && !dot.isShown());

		ListView loans = (ListView) subTab(messages, R.id.lin_sub2_message).findViewById(R.id.catergory_listview);
		waitFor(() -> row(loans, "边城") != null);
		assertEquals("申请还书 ", text(row(loans, "边城"), R.id.bt_woguandongtai_item));
		assertEquals("围城", flows.shelf(me, "3").getJSONObject(0).getString("bookName"));
		assertEquals(0, flows.shelf(wang, "2").length());
		assertEquals("1", flows.shelf(wang, "1").getJSONObject(0).getString("flag"));
		assertEquals(1, flows.shelf(wang, "5").length());
		assertEquals(0, flows.toConfirm(me).length());
	}

	@Test
	public void loanIsRemindedReturnedAgreedAndReceived() throws Exception {
		String me = flows.user("li", "李四"), wang = flows.user("wang", "王五");
		flows.lend(me, wang, "围城");
		Flows.logIn(me, "li");
		ListView lent = (ListView) subTab(Flows.messages(flows.messageTab()), R.id.lin_sub2_message).findViewById(R.id.catergory_listview);
		assertEquals("借入者:王五|", text(press(lent, "围城"), R.id.woguandongtai_item_renyuan));
		answer("王五 借入 围城", AlertDialog.BUTTON_POSITIVE, "执行成功!");
		assertEquals("14", flows.list(wang, "3").getJSONObject(0).getString("type"));

		flows.destroyAll();
		Flows.logIn(wang, "wang");
		ListView borrowed = (ListView) subTab(Flows.messages(flows.messageTab()), R.id.lin_sub2_message).findViewById(R.id.catergory_listview);
		assertEquals("借出者:李四|", text(press(borrowed, "围城"), R.id.woguandongtai_item_renyuan));
		answer("借入 李四 的书籍： 围城", AlertDialog.BUTTON_POSITIVE, "执行成功!");
		assertEquals(0, flows.list(wang, "3").length()); // the reminder is settled

		flows.destroyAll();
		Flows.logIn(me, "li");
		View messages = Flows.messages(flows.messageTab());
		ListView received = (ListView) subTab(messages, R.id.lin_sub4_message).findViewById(R.id.catergory_listview);
		press(received, "围城");
		answer("王五申请归还围城", AlertDialog.BUTTON_POSITIVE, "操作成功!");
		ListView receipts = (ListView) subTab(messages, R.id.lin_sub1_message).findViewById(R.id.catergory_listview);
		pull(receipts); // the list was loaded when the tab frame opened
		assertEquals("来自:王五申请还书|", text(press(receipts, "围城"), R.id.woguandongtai_item_renyuan));
		answer("王五 申请归还 围城", AlertDialog.BUTTON_POSITIVE, "操作成功!");

		assertEquals(0, flows.list(me, "2").length() + flows.list(wang, "2").length());
		JSONArray shelf = flows.shelf(me, "1");
		assertEquals("0", shelf.getJSONObject(0).getString("flag"));
	}

	@Test
	public void sentRequestIsShownAndRevokedForBoth() throws Exception {
		String me = flows.user("li", "李四"), wang = flows.user("wang", "王五");
		flows.ask(wang, me, "7", "围城");
		Flows.logIn(me, "li");
		ListView list = (ListView) subTab(Flows.messages(flows.messageTab()), R.id.lin_sub3_message).findViewById(R.id.catergory_listview);
		assertEquals("发给:王五|", text(press(list, "围城"), R.id.woguandongtai_item_renyuan));
		answer("向 王五申请借阅围城", AlertDialog.BUTTON_POSITIVE, "操作成功");
		waitFor(() -> rows(list).isEmpty());
		assertEquals(0, flows.list(me, "1").length() + flows.list(wang, "3").length());
	}

	@Test
	public void guestSeesEachListsHintAndPlusAsksToLogIn() throws Exception {
		Flows.logIn(null, null);
		MainTab main = flows.messageTab();
		View messages = Flows.messages(main);
		int[] tabs = { R.id.lin_sub1_message, R.id.lin_sub2_message, R.id.lin_sub3_message, R.id.lin_sub4_message };
		String[] hints = { "实物书籍接收时须确认是否与线上约定一致，确认后系统会自动更新双方书目信息。",
				"列示全部的借出与借入的在读书籍信息，可在此处启动申请还书与提醒还书流程。",
				"列示全部您发出的未处理完结信息，可查阅或者撤销，也可据以准备相关书籍。",
				"列示全部您收到的未处理完结信息，可查阅或据以准备相关书籍。" };
		for (int i = 0; i < tabs.length; i++) {
			View hint = subTab(messages, tabs[i]).findViewById(R.id.dialog_friendadd);
			assertTrue(hint.isShown());
			assertEquals(hints[i], ((TextView) hint).getText().toString());
		}
		messages.findViewById(R.id.add_message).performClick();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("登录提示", shadowOf(prompt).getTitle().toString());
		prompt.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		Flows.idle();
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}
}
