/*
 * Robolectric tests for MainTab's five tabs, the red badges driven by sticky EventBusEntity
 * events, SynchronousService's counts and its polling thread, the daily version check against a
 * second BackendServer, and the entries of the "me" page. Each test builds users through Shelves
 * over the Backend rule, usually logs one in, opens MainTab through s and waits with
 * Backend.idleUntil. clearBus runs both before and after every test. The helpers switch to the
 * "me" tab, read TextViews by id and find the poller threads by their stack frames.
 */
package com.miterix.books;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.miterix.books.entity.EventBusEntity;
import com.miterix.books.fragment.FragmentBook;
import com.miterix.books.fragment.FragmentFriend;
import com.miterix.books.fragment.FragmentFriendBook;
import com.miterix.books.fragment.FragmentMessage;
import com.miterix.books.fragment.FragmentMy;
import com.miterix.books.service.RequestURL;
import com.miterix.books.service.SynchronousService;
import com.miterix.books.ui.AboutActivity;
import com.miterix.books.ui.LoginActivity;
import com.miterix.books.ui.ReactionActivity;
import com.miterix.books.ui.SetMyInfoActivity;
import com.miterix.books.ui.SettingActivity;
import com.miterix.books.utils.SharePreferenceUtil;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.BackendServer;

/** The main frame and "me": MainTab, its badges, SynchronousService, the version check, FragmentMy and its screens. */
@RunWith(RobolectricTestRunner.class)
public class MainFrameTest {
	@Rule
	public Backend backend = new Backend();

	/**
	 * JUnit makes a new instance for each test, so these fields are fresh in every test.
	 */
	private final Shelves s = new Shelves(backend);
	private final SharePreferenceUtil prefs = new SharePreferenceUtil(RuntimeEnvironment.getApplication());
	/**
	 * Matches the format of the stored check date, e.g. "2000年01月01日".
	 */
	private final String today = new SimpleDateFormat("yyyy年MM月dd日").format(new Date());

	@Before
	@After
	public void clearBus() {
		// Runs both before and after each test.
		s.destroyAll();
	}

	@Test
	public void fiveTabsEachShowTheirFragment() throws Exception {
		Shelves.logIn(s.user("li", "li"), "li");
		MainTab main = s.open(MainTab.class, null);
		String[] tags = { "mybook", "friendbook", "message", "myfriend", "myinfo" };
		String[] words = { "我的书", "好友的书", "消息", "好友", "我" };
		Class<?>[] kinds = { FragmentBook.class, FragmentFriendBook.class, FragmentMessage.class, FragmentFriend.class, FragmentMy.class };
		for (int i = 0; i < tags.length; i++) {
			// Indicator i belongs to tags[i]; the tags, words and kinds arrays share that order.
			ViewGroup indicator = (ViewGroup) main.mTabHost.getTabWidget().getChildTabViewAt(i);
			indicator.performClick();
			Backend.idleUntil(() -> true);
			Fragment shown = main.getSupportFragmentManager().findFragmentByTag(tags[i]);
			assertTrue(kinds[i].isInstance(shown) && shown.isVisible());
			// Child 1 of the indicator is its label.
			assertTrue(indicator.isSelected() && ((TextView) indicator.getChildAt(1)).getText().equals(words[i]));
			for (String other : tags) {
				Fragment f = main.getSupportFragmentManager().findFragmentByTag(other);
				// Every other tab's fragment is either not made yet or not visible.
				assertTrue(f == shown || f == null || !f.isVisible());
			}
		}
	}

	@Test
	public void badgesCountRequestsAndFollowTheListsEvents() throws Exception {
		String me = s.user("li", "li"), wang = s.user("wang", "wang"), zhao = s.user("zhao", "zhao");
		// Two incoming requests, one for a friend and one for family, so the friends badge starts
		// at 2.
		backend.post("user_register", "id", wang, "userId", me, "type", "0");
		backend.post("user_register", "id", zhao, "userId", me, "type", "1");
		// Together with the sale confirmed below, this gives the two messages that the message
		// badge counts.
		String lendRequest = s.ask(me, wang, "7", "围城"); // received by me
		String sale = s.ask(wang, me, "4", "围城");
		backend.post("notarize_info", "userId", wang, "id", sale, "type", "0", "changeType", "1"); // I confirm receipt
		Shelves.logIn(me, "li");
		MainTab main = s.open(MainTab.class, null);
		TextView friends = (TextView) main.findViewById(R.id.tv_friendrednum);
		TextView messages = (TextView) main.findViewById(R.id.tv_messagerednum);
		Backend.idleUntil(() -> shows(friends, "2") && shows(messages, "2"));

		// No idling follows, so the event has already changed the badge by the time postSticky
		// returns.
		EventBus.getDefault().postSticky(new EventBusEntity("1", "发送成功")); // Friend_AddListNew after a reload
		assertTrue(shows(friends, "1"));
		// A count of "0" hides the badge instead of showing 0.
		EventBus.getDefault().postSticky(new EventBusEntity("0", "发送成功"));
		assertEquals(View.GONE, friends.getVisibility());

		// Removing the lend request on the server leaves one message after the event's reload.
		backend.post("flow_link_delete", "userId", wang, "flowId", lendRequest);
		EventBus.getDefault().postSticky(new EventBusEntity("0", "收到消息")); // MessageShouDaoXiaoXi after a row
		Backend.idleUntil(() -> shows(messages, "1"));
		// Clearing the second message and then posting the event hides the badge.
		backend.post("notarize_info", "userId", me, "id", sale, "type", "1", "changeType", "0");
		EventBus.getDefault().postSticky(new EventBusEntity("0", "收书确认")); // MessageShouShuQueRen after a row
		Backend.idleUntil(() -> messages.getVisibility() == View.GONE);
	}

	@Test
	public void aTabsFirstViewShowsTheEventPostedBeforeIt() throws Exception {
		Shelves.logIn(s.user("li", "li"), "li");
		MainTab main = s.open(MainTab.class, null);
		EventBus.getDefault().postSticky(new EventBusEntity("1", "发送成功"));
		// The event is posted before the tab's fragment has a view, and that first view shows it.
		assertEquals(View.VISIBLE, firstView(main, "myfriend").findViewById(R.id.tv_sub3rednum).getVisibility());
		EventBus.getDefault().postSticky(new EventBusEntity("1", "收书确认1"));
		assertEquals(View.VISIBLE, firstView(main, "message").findViewById(R.id.tv_sub1rednum).getVisibility());
		EventBus.getDefault().postSticky(new EventBusEntity("李小四", "修改成功"));
		// A "修改成功" event carries the new user name, which the "me" page shows.
		assertEquals("李小四", Shelves.text(firstView(main, "myinfo").findViewById(R.id.tv_username)));
	}

	@Test
	public void serviceFillsTheSixCountsShownOnMyPage() throws Exception {
		String me = s.user("li", "li"), wang = s.user("wang", "wang");
		// Four books: two of type "3", one of type "2" and one of type "5"; with the two loans
		// below, they give the six counts checked at the end.
		s.book(me, "3", "围城", "作者", "EMPTY");
		s.book(me, "3", "围城", "作者", "EMPTY");
		s.book(me, "2", "围城", "作者", "EMPTY");
		s.book(me, "5", "围城", "作者", "EMPTY");
		s.lend(me, wang, "围城");
		s.lend(wang, me, "围城");
		Shelves.logIn(me, "li");
		MainTab main = myPage(s.open(MainTab.class, null));
		// The page reads 0 before the service has run.
		assertEquals("收藏：0", texts(main, R.id.tv_shoucang_num).get(0));
		// Leaves the "me" tab, so that myPage below enters it again after the service has stored
		// new counts.
		main.mTabHost.getTabWidget().getChildTabViewAt(0).performClick();
		// Pollers left from earlier starts are noted, so only those started here are counted.
		List<Thread> before = pollers();
		ServiceController<SynchronousService> service = Robolectric.buildService(SynchronousService.class).create().startCommand(0, 1);
		// The drift count reaching "1" in the preferences shows the service has stored its counts.
		Backend.idleUntil(() -> "1".equals(prefs.gettv_piaoliu_num()));
		service.startCommand(0, 2); // MainTab starts it each time it opens
		Thread.sleep(500); // time for a second poller to enter its loop
		List<Thread> mine = pollers();
		mine.removeAll(before);
		// Two start commands still leave exactly one new poller thread.
		assertEquals(1, mine.size());
		myPage(main);
		assertEquals("[收藏：2, 出售：1, 出借：1, 漂流：1, 借入中：1, 借出中：1]", texts(main, R.id.tv_shoucang_num, R.id.tv_chushou_num,
				R.id.tv_chujie_num, R.id.tv_piaoliu_num, R.id.tv_jieruzhong_num, R.id.tv_jiechuzhong_num).toString());
		service.destroy();
		mine.get(0).join(5000);
		// Destroying the service must end the poller within 5 seconds.
		assertFalse(mine.get(0).isAlive());
	}

	@Test
	public void versionCheckRunsOnceADayAndUpdatesWhenTheServerDiffers() throws Exception {
		s.open(MainTab.class, null);
		// The first check against the default server stores today's date.
		Backend.idleUntil(() -> today.equals(prefs.getDateNow()));
		// The default server reports the same version, so no dialog appears.
		assertNull(ShadowAlertDialog.getLatestAlertDialog()); // same version: nothing

		BackendServer newer = BackendServer.start(0, "2.0");
		// Later requests go to the server that reports "2.0".
		RequestURL.URL = newer.baseUrl();
		try {
			s.open(MainTab.class, null);
			long end = System.currentTimeMillis() + 1500;
			// Waits 1.5 seconds so a check, had it run, would have had time to show its dialog.
			Backend.idleUntil(() -> System.currentTimeMillis() > end);
			assertNull(ShadowAlertDialog.getLatestAlertDialog()); // already checked today

			// An older stored date makes MainTab check again when it opens.
			prefs.setDateNow("2000年01月01日");
			MainTab main = s.open(MainTab.class, null);
			Backend.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
			AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("软件版本更新", shadowOf(ask).getTitle().toString());
			ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// Accepting replaces the question with a download dialog holding a progress bar.
			Backend.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != ask);
			ProgressBar progress = (ProgressBar) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.progress);
			Backend.idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
			Intent install = shadowOf(main).getNextStartedActivity();
			assertEquals("application/vnd.android.package-archive", install.getType());
			// The downloaded file handed to the installer has the size the server sent.
			assertEquals(BackendServer.UPDATE_SIZE, new File(install.getData().getPath()).length());
			assertEquals(100, progress.getProgress());
			// A check that finds an update also stores today's date.
			assertEquals(today, prefs.getDateNow());
		} finally {
			// Stopped even if an assertion fails, so its port is freed.
			newer.stop();
		}
	}

	@Test
	public void guestSeesGuestPageAndALoginPromptOnEachEntry() throws Exception {
		// No login: the page shows the guest name and hides the logout button.
		MainTab main = myPage(s.open(MainTab.class, null));
		assertEquals("游客", texts(main, R.id.tv_username).get(0));
		assertEquals(View.GONE, main.findViewById(R.id.logout).getVisibility());
		for (int id : new int[] { R.id.fenxiang, R.id.more_seting, R.id.more_opinion, R.id.more_aboutus, R.id.more_help, R.id.layout_myinfo }) {
			main.findViewById(id).performClick();
			AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("登录提示", shadowOf(prompt).getTitle().toString());
			prompt.dismiss();
			// Clears the recorded dialog, so the next loop step reads its own prompt.
			ShadowAlertDialog.reset();
		}
		// None of the guest's taps starts an activity.
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void myPageSharesHelpsAboutAndLogsOut() throws Exception {
		String me = s.user("li", "li");
		Shelves.logIn(me, "li");
		MainTab main = myPage(s.open(MainTab.class, null));
		assertEquals("[li, ID: " + me + "]", texts(main, R.id.tv_username, R.id.tv_userid).toString());

		main.findViewById(R.id.fenxiang).performClick();
		Intent chooser = shadowOf(main).getNextStartedActivity();
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// Sharing wraps the send intent in a chooser whose text carries the user's id.
		assertTrue(Intent.ACTION_CHOOSER.equals(chooser.getAction()) && share.getStringExtra(Intent.EXTRA_TEXT).contains("我的ID是" + me));

		main.findViewById(R.id.more_help).performClick();
		Intent help = shadowOf(main).getNextStartedActivity();
		// Help opens the page at the backend's base URL.
		assertEquals(backend.server.baseUrl() + "/help.html", help.getDataString());

		main.findViewById(R.id.more_aboutus).performClick();
		AboutActivity about = s.next(main, AboutActivity.class);
		about.findViewById(R.id.details_imageview_gohome).performClick();
		assertTrue(about.isFinishing());

		main.findViewById(R.id.logout).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("注销用户", shadowOf(confirm).getTitle().toString());
		// The neutral button confirms the logout, which opens LoginActivity and clears the saved
		// user name flag.
		confirm.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		Backend.idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertFalse(prefs.getIfSaveUserName());
	}

	@Test
	public void feedbackIsSentAndAnEmptyFormRefused() throws Exception {
		String me = s.user("li", "li");
		Shelves.logIn(me, "li");
		MainTab main = myPage(s.open(MainTab.class, null));
		main.findViewById(R.id.more_opinion).performClick();
		ReactionActivity reaction = s.next(main, ReactionActivity.class);
		reaction.findViewById(R.id.reaction_submit_btn).performClick();
		// An empty form only shows a toast and keeps the screen open.
		assertEquals("请输入内容!", ShadowToast.getTextOfLatestToast());
		assertFalse(reaction.isFinishing());

		((EditText) reaction.findViewById(R.id.reaction_title)).setText("书评");
		((EditText) reaction.findViewById(R.id.reaction_notice)).setText("希望能写书评");
		reaction.findViewById(R.id.reaction_submit_btn).performClick();
		// A filled form is sent and the screen finishes.
		Backend.idleUntil(reaction::isFinishing);
	}

	@Test
	public void settingsCheckForUpdateAndExit() throws Exception {
		Shelves.logIn(s.user("li", "li"), "li");
		MainTab main = myPage(s.open(MainTab.class, null));
		main.findViewById(R.id.more_seting).performClick();
		SettingActivity setting = s.next(main, SettingActivity.class);
		Shelves.checksForUpdate(setting.findViewById(R.id.more_update));
		setting.findViewById(R.id.more_exit).performClick();
		// The exit button sits in a popup window and closes both the settings screen and MainTab.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_exit).performClick();
		assertTrue(setting.isFinishing() && main.isFinishing());
	}

	@Test
	public void editedNameIsSavedAndShownAtOnce() throws Exception {
		String me = s.user("li", "li");
		Shelves.logIn(me, "li");
		MainTab main = myPage(s.open(MainTab.class, null));
		main.findViewById(R.id.layout_myinfo).performClick();
		SetMyInfoActivity edit = s.next(main, SetMyInfoActivity.class);
		((EditText) edit.findViewById(R.id.tv_showfriend_xingming)).setText("李小四");
		edit.findViewById(R.id.bt_gengxin).performClick();
		Backend.idleUntil(edit::isFinishing);
		// The edited name shows on the "me" page as soon as the edit screen finishes.
		assertEquals("李小四", texts(main, R.id.tv_username).get(0));
		// The new name is also stored on the server.
		assertEquals("李小四", backend.post("user_find_new", "friendid", me, "type", "USER").getJSONArray("note").getJSONObject(0).getString("trueName"));
	}

	@Test
	public void backPressedTwiceExits() throws Exception {
		MainTab main = s.open(MainTab.class, null);
		main.onBackPressed();
		// The first back press only warns; the second, right after it, finishes MainTab.
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}

	// ---- helpers

	private MainTab myPage(MainTab main) {
		// Index 4 is the "myinfo" tab, the "me" page.
		main.mTabHost.getTabWidget().getChildTabViewAt(4).performClick();
		Backend.idleUntil(() -> main.findViewById(R.id.tv_username) != null);
		return main;
	}

	/** Chooses the tab and builds its fragment's view, with no reply of its lists yet. */
	private static View firstView(MainTab main, String tag) {
		main.mTabHost.setCurrentTabByTag(tag);
		// Runs the tab change at once, before any list reply can arrive, so the view returned is
		// the fragment's first.
		main.getSupportFragmentManager().executePendingTransactions();
		return main.getSupportFragmentManager().findFragmentByTag(tag).getView();
	}

	/** The threads running SynchronousService's polling loop. */
	private static List<Thread> pollers() {
		List<Thread> l = new ArrayList<>();
		for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
			for (StackTraceElement frame : t.getValue()) {
				// Any frame of a SynchronousService inner class ("$") marks the thread as a
				// poller.
				if (frame.getClassName().startsWith(SynchronousService.class.getName() + "$")) {
					l.add(t.getKey());
					// Stops at the first matching frame, so each thread is added once.
					break;
				}
			}
		}
		return l;
	}

	private static boolean shows(TextView badge, String count) {
		// A badge counts as showing only when it is visible and holds exactly the given text.
		return badge.getVisibility() == View.VISIBLE && badge.getText().toString().equals(count);
	}

	private static List<String> texts(Activity activity, int... ids) {
		List<String> l = new ArrayList<>();
		for (int id : ids) {
			l.add(Shelves.text(activity.findViewById(id)));
		}
		return l;
	}
}
