/*
 * Exercises the screens outside the main tab: the home menu and its badges, the personal centre,
 * the book stores and circles of me, friends and family, the family and book-friend lists, a
 * person's page and an institution's page, the guide, help, and the double back press. Data is set
 * up by posting straight to backend endpoints by name or through the Shelves helper, and it is
 * checked the same way after the UI acts. Lists load asynchronously, so waits go through
 * Backend.idleUntil. The helpers at the end turn started intents, list rows and JSON notes into
 * lists or strings that a single assertEquals can compare.
 */
package com.miterix.books;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.miterix.books.ui.AboutActivity;
import com.miterix.books.ui.AddFamilyActivity;
import com.miterix.books.ui.FamilyBookCircleActivity;
import com.miterix.books.ui.FamilyBookStoreActivity;
import com.miterix.books.ui.FriendBookCircleActivity;
import com.miterix.books.ui.FriendBookStoreActivity;
import com.miterix.books.ui.HelpActivity;
import com.miterix.books.ui.IndexActivity;
import com.miterix.books.ui.LoginActivity;
import com.miterix.books.ui.MyBookCircleActivity;
import com.miterix.books.ui.MyBookFriendsActivity;
import com.miterix.books.ui.MyBookStoreActivity;
import com.miterix.books.ui.MyFamilyActivity;
import com.miterix.books.ui.OtherBookCircleActivity;
import com.miterix.books.ui.PersonalActivity;
import com.miterix.books.ui.ReactionActivity;
import com.miterix.books.ui.SearchFamilyActivity;
import com.miterix.books.ui.SearchPeopleActivity;
import com.miterix.books.ui.SettingActivity;
import com.miterix.books.ui.ShouShuQueRenListNewActivity;
import com.miterix.books.ui.ShowBookActivity;
import com.miterix.books.ui.ShowFriendActivity;
import com.miterix.books.ui.ShowFriendJiGouActivity;
import com.miterix.books.ui.ShowMyBookActivity;
import com.miterix.books.ui.ShuJiRuGuanActivity;
import com.miterix.books.ui.WoGuanDongTaiNewActivity;
import com.miterix.books.ui.WoYaoSouShuActivity;
import com.miterix.books.ui.XinShouActivity;
import com.miterix.books.utils.PeopleModel;
import com.miterix.books.utils.SharePreferenceUtil;
import com.miterix.books.utils.SideBar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The older screens: home menu, personal centre, book stores and circles, family, guide and help. */
@RunWith(RobolectricTestRunner.class)
public class OlderScreensTest {
	@Rule
	public Backend backend = new Backend();

	private Shelves s;
	/**
	 * The app's shared preferences, used to see logout reset them.
	 */
	private final SharePreferenceUtil prefs = new SharePreferenceUtil(RuntimeEnvironment.getApplication());

	@Before
	public void start() {
		// The helper is built before each test, once the rule field exists.
		s = new Shelves(backend);
	}

	@After
	public void close() {
		s.destroyAll();
	}

	@Test
	public void homeMenuShowsBothBadgesAndOpensEachEntry() throws Exception {
		String li = s.user("lilei", "李雷"), wang = s.user("wangwu", "王五");
		backend.post("user_register", "id", wang, "userId", li, "type", "0"); // a friend request to me
		backend.post("application_info", "bookId", s.book(li, "1", "围城", "钱锺书", "EMPTY"), "userId", li, "borrowId", wang, "type", "7");
		backend.post("application_info", "bookId", s.book(wang, "2", "活着", "余华", "EMPTY"), "userId", wang, "borrowId", li, "type", "4");
		// Its first note's id is the entry that notarize_info needs.
		String sale = backend.post("flow_link_list_find_new", "userId", wang, "type", "3").getJSONArray("note").getJSONObject(0).getString("id");
		backend.post("notarize_info", "userId", wang, "id", sale, "type", "0", "changeType", "1"); // I must confirm receipt
		Shelves.logIn(li, "lilei");
		IndexActivity index = s.open(IndexActivity.class, null);
		TextView received = (TextView) index.findViewById(R.id.iv_shoushuqueren), mine = (TextView) index.findViewById(R.id.iv_woguandongtai);
		// Once the second badge shows, the counts have loaded.
		Backend.idleUntil(() -> Shelves.shows(mine));
		// Both badges are compared in one string: "1" on the receipt entry and "2" on the messages
		// entry.
		assertEquals("[1, 2]", Arrays.asList(Shelves.text(received), Shelves.text(mine)).toString());

		int[] entries = { R.id.index_layout_shujiruguan, R.id.index_layout_woyaosoushu, R.id.index_layout_piaoliuping,
				R.id.index_layout_wodeduyou, R.id.index_layout_shoushuqueren, R.id.index_layout_woguandongtai };
		// entries and screens are paired by index.
		Class<?>[] screens = { ShuJiRuGuanActivity.class, WoYaoSouShuActivity.class, XinShouActivity.class, MyBookFriendsActivity.class,
				ShouShuQueRenListNewActivity.class, WoGuanDongTaiNewActivity.class };
		assertOpens(index, entries, screens);
		assertTrue(index.isFinishing()); // the last two replace the menu
	}

	@Test
	public void personalCentreOpensEachEntryChecksTheVersionAndClosesItsExitPopup() throws Exception {
		Shelves.logIn(s.user("lilei", "李雷"), "lilei");
		// Non-default values, so that logout's reset shows in the assertion below.
		prefs.setIfSaveUserName(true);
		prefs.setIfThreeLogin(2);
		PersonalActivity me = s.open(PersonalActivity.class, null);
		assertOpens(me, new int[] { R.id.personal_mybookstore, R.id.personal_familystore, R.id.personal_readerstore, R.id.personal_myfamily,
				R.id.more_seting, R.id.more_help, R.id.more_opinion, R.id.more_aboutus, R.id.more_logout },
				new Class<?>[] { MyBookStoreActivity.class, FamilyBookStoreActivity.class, FriendBookStoreActivity.class, MyFamilyActivity.class,
						SettingActivity.class, HelpActivity.class, ReactionActivity.class, AboutActivity.class, LoginActivity.class });
		assertTrue(!prefs.getIfSaveUserName() && prefs.getIfThreeLogin() == 0); // logged out
		me.findViewById(R.id.personal_mybookcircle).performClick();
		assertEquals("敬请期待...", ShadowToast.getTextOfLatestToast());

		// checksForUpdate drives the version check from this entry.
		Shelves.checksForUpdate(me.findViewById(R.id.more_update));
		me.findViewById(R.id.more_exit).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		popup.getContentView().findViewById(R.id.btn_cancel).performClick();
		// Cancel closes the popup and keeps the screen; exit then finishes it.
		assertFalse(popup.isShowing() || me.isFinishing());
		me.findViewById(R.id.more_exit).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_exit).performClick();
		assertTrue(me.isFinishing());
	}

	@Test
	public void bookStoresCountEachKindAndOpenItsCircle() throws Exception {
		String li = s.user("lilei", "李雷"), wang = s.user("wangwu", "王五"), zhao = s.user("zhaoliu", "赵六");
		// Wang becomes a friend and Zhao family, so each store below has its own books to count.
		s.friends(wang, li);
		family(zhao, li);
		// Owner and shelf type pairs. Every book has the same title, because only the counts
		// matter.
		for (String[] b : new String[][] { { li, "3" }, { li, "3" }, { li, "5" }, { li, "1" }, { wang, "5" }, { wang, "2" }, { wang, "2" },
				{ zhao, "1" } }) {
			s.book(b[0], b[1], "围城", "钱锺书", "EMPTY");
		}
		Shelves.logIn(li, "lilei");
		// Li has two "3", one "5", one "1" and no "2". That gives 收藏 2, 漂流瓶 1, 出借 1 and an empty
		// 出售. Row 1 is 漂流瓶 and opens type "5".
		store(MyBookStoreActivity.class, "[收藏 2, 漂流瓶 1, 出借 1, 出售 ]", 1, MyBookCircleActivity.class, "5"); // an empty kind shows no count
		// Wang's one "5" and two "2" give 漂流瓶 1 and 出售 2, and row 2 opens type "2".
		store(FriendBookStoreActivity.class, "[漂流瓶 1, 出借 , 出售 2]", 2, FriendBookCircleActivity.class, "2");
		// Zhao's single "1" gives 出借 1, and row 1 opens type "1".
		store(FamilyBookStoreActivity.class, "[漂流瓶 , 出借 1, 出售 ]", 1, FamilyBookCircleActivity.class, "1");
	}

	@Test
	public void bookCirclesSortFilterAndOpenABook() throws Exception {
		String li = s.user("lilei", "李雷"), wang = s.user("wangwu", "王五"), zhao = s.user("zhaoliu", "赵六");
		s.friends(wang, li);
		family(zhao, li);
		// Expected order follows the pinyin of each first character: bai, chen, dong, fei, hong,
		// lang, ping, wei.
		List<String> titles = Arrays.asList("百年孤独", "沉默的大多数", "动物农场", "飞鸟集", "红楼梦", "朗读者", "平凡的世界", "围城");
		// Added in shuffled order, so only the list's own sort can put them in line.
		for (String title : new String[] { "围城", "红楼梦", "百年孤独", "朗读者", "动物农场", "平凡的世界", "飞鸟集", "沉默的大多数" }) {
			s.book(wang, "1", title, "作者", "EMPTY");
		}
		s.book(li, "5", "活着", "余华", "EMPTY");
		s.book(zhao, "2", "三体", "刘慈欣", "EMPTY");
		Shelves.logIn(li, "lilei");

		FriendBookCircleActivity friends = s.open(FriendBookCircleActivity.class, extras("type", "1"));
		ListView list = (ListView) friends.findViewById(R.id.country_lvcountry);
		Backend.idleUntil(() -> Shelves.titles(list).size() == 8);
		assertEquals(titles, Shelves.titles(list));
		Shelves.touchLetter((SideBar) friends.findViewById(R.id.sidrbar), "D");
		// Touching D brings the first D title to the top.
		assertEquals("动物农场", Shelves.top(list));
		((EditText) friends.findViewById(R.id.filter_edit)).setText("hong");
		// The filter matches pinyin, so "hong" leaves only 红楼梦. Clearing it restores all eight
		// before the tap.
		assertEquals(Arrays.asList("红楼梦"), Shelves.titles(list));
		((EditText) friends.findViewById(R.id.filter_edit)).setText("");
		Shelves.tap(list, "围城");
		Intent book = shadowOf(friends).getNextStartedActivity();
		assertEquals(ShowBookActivity.class.getName(), book.getComponent().getClassName());
		// The book screen gets the title, the owner's id and the shelf type.
		assertEquals("[围城, " + wang + ", 1]", Arrays.asList(book.getStringExtra("bookName"), book.getStringExtra("userid"),
				book.getStringExtra("type")).toString());

		// Each circle opens the right book screen: my own book opens ShowMyBookActivity, and
		// anyone else's opens ShowBookActivity.
		assertEquals("[活着]", circle(s.open(MyBookCircleActivity.class, extras("type", "5")), ShowMyBookActivity.class));
		assertEquals("[三体]", circle(s.open(FamilyBookCircleActivity.class, extras("type", "2")), ShowBookActivity.class));
		assertEquals(titles.toString(), circle(s.open(OtherBookCircleActivity.class, extras("type", "1", "userid", wang)), ShowBookActivity.class));

		Shelves.offline(); // nothing loads: the side bar and the filter box do nothing
		FamilyBookCircleActivity empty = s.open(FamilyBookCircleActivity.class, extras("type", "2"));
		Shelves.touchLetter((SideBar) empty.findViewById(R.id.sidrbar), "S");
		((EditText) empty.findViewById(R.id.filter_edit)).setText("san");
		// Both actions on the empty list must not throw, and the list stays empty.
		assertTrue(Shelves.titles((ListView) empty.findViewById(R.id.country_lvcountry)).isEmpty());
	}

	@Test
	public void familyAndBookFriendsListFilterAndOpenTheirPerson() throws Exception {
		String li = s.user("lilei", "李雷"), zhao = s.user("zhaoliu", "赵六"), qian = s.user("qianqi", "钱七"), wang = s.user("wangwu", "王五");
		family(zhao, li);
		family(qian, li);
		s.friends(wang, li);
		Shelves.logIn(li, "lilei");
		MyFamilyActivity family = s.open(MyFamilyActivity.class, null);
		ListView list = (ListView) family.findViewById(R.id.country_lvcountry);
		Backend.idleUntil(() -> people(list).size() == 2);
		// Family members sorted by pinyin: qian before zhao.
		assertEquals("[钱七, 赵六]", people(list).toString());
		((EditText) family.findViewById(R.id.filter_edit)).setText("zhao");
		assertEquals("[赵六]", people(list).toString());
		// tapFirst opens whoever is first after filtering, here 赵六.
		Intent page = tapFirst(family, list);
		assertEquals(ShowFriendActivity.class.getName(), page.getComponent().getClassName());
		assertEquals(zhao, page.getStringExtra("peopleid")); // the person's own id, not the placeholder "0123" of the sample names
		// trueid must match the trueid of Li's first family row on the backend.
		assertEquals(relationId(li, "user_family_find"), page.getStringExtra("trueid"));
		family = s.open(MyFamilyActivity.class, null);
		family.findViewById(R.id.search_button).performClick();
		assertEquals(SearchFamilyActivity.class.getName(), shadowOf(family).getNextStartedActivity().getComponent().getClassName());

		MyBookFriendsActivity friends = s.open(MyBookFriendsActivity.class, null);
		ListView friendList = (ListView) friends.findViewById(R.id.country_lvcountry);
		Backend.idleUntil(() -> people(friendList).size() == 1);
		page = tapFirst(friends, friendList);
		// A book friend's page also receives the login name as yonghuming.
		assertEquals(Arrays.asList(ShowFriendActivity.class.getName(), wang, "wangwu"),
				Arrays.asList(page.getComponent().getClassName(), page.getStringExtra("peopleid"), page.getStringExtra("yonghuming")));
		friends.findViewById(R.id.search_button).performClick();
		assertEquals(SearchPeopleActivity.class.getName(), shadowOf(friends).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void personPageEditsTheNicknameOpensTheirBooksAndDeletes() throws Exception {
		String li = s.user("lilei", "李雷"), zhao = s.user("zhaoliu", "赵六");
		family(zhao, li);
		s.book(zhao, "5", "围城", "钱锺书", "EMPTY");
		Shelves.logIn(li, "lilei");
		MyFamilyActivity family = s.open(MyFamilyActivity.class, null);
		ListView list = (ListView) family.findViewById(R.id.country_lvcountry);
		Backend.idleUntil(() -> people(list).size() == 1);
		ShowFriendActivity page = s.open(ShowFriendActivity.class, tapFirst(family, list));
		assertEquals("用户名：zhaoliu", Shelves.text(page.findViewById(R.id.tv_showfriend_yonghuming)));

		page.findViewById(R.id.bt_showfriend_p).performClick();
		// bt_showfriend_p starts this person's book circle.
		OtherBookCircleActivity books = s.open(OtherBookCircleActivity.class, shadowOf(page).getNextStartedActivity());
		ListView bookList = (ListView) books.findViewById(R.id.country_lvcountry);
		Backend.idleUntil(() -> Shelves.titles(bookList).size() == 1);
		assertEquals("围城", Shelves.titles(bookList).get(0));

		EditText name = (EditText) page.findViewById(R.id.tv_showfriend_xingming);
		// The nickname field starts disabled. The first press of bt_gengxinhaoyou unlocks it, and
		// the second saves the new text.
		assertFalse(name.isEnabled());
		page.findViewById(R.id.bt_gengxinhaoyou).performClick();
		name.setText("老赵");
		page.findViewById(R.id.bt_gengxinhaoyou).performClick();
		Backend.idleUntil(() -> "修改成功。".equals(ShadowToast.getTextOfLatestToast()));
		// The saved nickname becomes the trueName of Li's family row.
		assertEquals("老赵", backend.post("user_family_find", "userId", li).getJSONArray("note").getJSONObject(0).getString("trueName"));

		page.findViewById(R.id.bt_deletefriend).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Backend.idleUntil(() -> "删除成功。".equals(ShadowToast.getTextOfLatestToast()));
		// After the delete, listed finds no rows in Li's family query.
		assertEquals(0, Shelves.listed(backend.post("user_family_find", "userId", li)).length());
	}

	@Test
	public void searchFamilyAndAskThenAcceptingMakesThemFamily() throws Exception {
		String li = s.user("lilei", "李雷"), zhao = s.user("zhaoliu", "赵六");
		s.user("wangwu", "王五");
		Shelves.logIn(li, "lilei");
		SearchFamilyActivity search = s.open(SearchFamilyActivity.class, null);
		((EditText) search.findViewById(R.id.et_search_trueName)).setText(" 赵六 ");
		// The query has spaces around the name and must still find the one match.
		search.findViewById(R.id.search_btn).performClick();
		ListView found = (ListView) search.findViewById(R.id.country_lvcountry);
		Backend.idleUntil(() -> Shelves.shows(found) && people(found).size() == 1);
		assertEquals("[赵六]", people(found).toString());
		AddFamilyActivity add = s.open(AddFamilyActivity.class, tapFirst(search, found));
		assertEquals("用户名：zhaoliu", Shelves.text(add.findViewById(R.id.tv_showfriend_yonghuming)));
		add.findViewById(R.id.bt_addfriend).performClick();
		Backend.idleUntil(add::isFinishing);
		assertEquals("执行成功!", ShadowToast.getTextOfLatestToast());

		JSONObject request = backend.post("user_friend_send", "userId", zhao).getJSONArray("note").getJSONObject(0);
		assertEquals("[1, " + li + "]", Arrays.asList(request.getString("id"), request.getString("parentid")).toString()); // family, from me
		backend.post("user_friend_update", "userId", zhao, "type", "0", "parentid", li); // accepted on his phone
		// After acceptance each sees the other as family, and Li gets no book-friend row from it.
		assertEquals("[赵六]", names(backend.post("user_family_find", "userId", li).getJSONArray("note")));
		assertEquals("[李雷]", names(backend.post("user_family_find", "userId", zhao).getJSONArray("note")));
		assertEquals("[]", names(Shelves.listed(backend.post("user_friend_find", "userId", li))));
	}

	@Test
	public void institutionPageShowsItsDetailsAndItsBooks() throws Exception {
		// An institution is a user registered with jigou "1", an address and a phone.
		String org = backend.post("user_register", "loginId", "library", "password", "pw", "username", "市图书馆", "jigou", "1",
				"address", "人民路1号", "phone", "010-1234").getJSONObject("userinfo").getString("id");
		s.book(org, "1", "围城", "钱锺书", "EMPTY");
		// An empty city returns the institution list, and its first row supplies every extra.
		JSONObject row = backend.post("user_jigou_find", "city", "").getJSONArray("note").getJSONObject(0);
		// Extras are copied from that row field by field. Some keys differ from the JSON names:
		// weixin comes from ww and shouji from telephone.
		ShowFriendJiGouActivity page = s.open(ShowFriendJiGouActivity.class, extras("peopleid", row.getString("id"), "xingming",
				row.getString("trueName"), "yonghuming", row.getString("userName"), "qq", row.getString("qq"), "weixin", row.getString("ww"),
				"youxiang", row.getString("email"), "shouji", row.getString("telephone"), "trueid", row.getString("trueid"), "address",
				row.getString("address")));
		assertEquals("[用户名：library, 市图书馆, 010-1234, 人民路1号]", Arrays.asList(Shelves.text(page.findViewById(R.id.tv_showfriend_yonghuming)),
				Shelves.text(page.findViewById(R.id.tv_showfriend_xingming)), Shelves.text(page.findViewById(R.id.tv_showfriend_shouji)),
				Shelves.text(page.findViewById(R.id.tv_showfriend_dizhi))).toString());
		// An institution's page is read-only: the name is disabled and there is no delete or
		// update button.
		assertFalse(page.findViewById(R.id.tv_showfriend_xingming).isEnabled() || Shelves.shows(page.findViewById(R.id.bt_deletefriend))
				|| Shelves.shows(page.findViewById(R.id.bt_gengxinhaoyou)));
		page.findViewById(R.id.bt_showfriend_b).performClick();
		OtherBookCircleActivity books = s.open(OtherBookCircleActivity.class, shadowOf(page).getNextStartedActivity());
		ListView list = (ListView) books.findViewById(R.id.country_lvcountry);
		Backend.idleUntil(() -> Shelves.titles(list).size() == 1);
		// The circle was opened for the institution's own id.
		assertEquals(org, books.getIntent().getStringExtra("userid"));
	}

	@Test
	public void guideShowsItsPictureAndHelpOpensOnePanelAtATime() throws Exception {
		XinShouActivity guide = s.open(XinShouActivity.class, null);
		View picture = guide.findViewById(R.id.MyImageView);
		// The picture must be laid out with a drawable and a real height, not merely be visible.
		assertTrue(Shelves.shows(picture) && ((android.widget.ImageView) picture).getDrawable() != null && picture.getHeight() > 0);
		guide.findViewById(R.id.details_imageview_gohome).performClick();
		assertTrue(guide.isFinishing());

		HelpActivity help = s.open(HelpActivity.class, null);
		int[] titles = { R.id.help_1_title, R.id.help_2_title, R.id.help_3_title, R.id.help_4_title, R.id.help_5_title, R.id.help_6_title,
				R.id.help_7_title, R.id.help_8_title, R.id.help_9_title };
		int[] panels = { R.id.help_1_content, R.id.help_2_content, R.id.help_3_content, R.id.help_4_content, R.id.help_5_content,
				R.id.help_6_content, R.id.help_7_content, R.id.help_8_content, R.id.help_9_content };
		// open = -1 checks the starting state, with all panels hidden. Each later turn clicks one
		// title and expects only its panel open, so opening one closes the one before.
		for (int open = -1; open < titles.length; open++) {
			if (open >= 0) {
				help.findViewById(titles[open]).performClick();
			}
			for (int i = 0; i < panels.length; i++) {
				// The message names the open panel and the panel checked, so a failure points at
				// the pair.
				assertEquals(open + "/" + i, i == open, help.findViewById(panels[i]).getVisibility() == View.VISIBLE);
			}
		}
		help.findViewById(R.id.details_imageview_gohome).performClick();
		assertTrue(help.isFinishing());
	}

	@Test
	public void backPressedTwiceExitsTheHomeMenuAndThePersonalCentre() throws Exception {
		for (Class<? extends Activity> screen : Arrays.asList(IndexActivity.class, PersonalActivity.class)) {
			Activity activity = s.open(screen, null);
			// Resets toasts so the toast read is the one from this press.
			ShadowToast.reset();
			activity.onBackPressed();
			assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
			assertFalse(activity.isFinishing());
			activity.onBackPressed();
			assertTrue(activity.isFinishing());
		}
	}

	// ---- helpers

	/** Makes them family: one asks, the other accepts. */
	private void family(String a, String b) throws Exception {
		// a sends b a type "1" request, then b accepts it.
		backend.post("user_register", "id", a, "userId", b, "type", "1");
		backend.post("user_friend_update", "userId", b, "type", "0", "parentid", a);
	}

	/**
	 * Arguments come in key, value pairs; an odd count throws on the missing value.
	 */
	private static Intent extras(String... kv) {
		Intent intent = new Intent();
		for (int i = 0; i < kv.length; i += 2) {
			intent.putExtra(kv[i], kv[i + 1]);
		}
		return intent;
	}

	/**
	 * Clicks entries[i] and expects screens[i] to start. screens must be at least as long as
	 * entries.
	 */
	private static void assertOpens(Activity from, int[] entries, Class<?>[] screens) {
		for (int i = 0; i < entries.length; i++) {
			from.findViewById(entries[i]).performClick();
			assertEquals(screens[i].getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
		}
	}

	/** Waits for a store's rows as "title count"; taps one row and checks the circle it opens. */
	private void store(Class<? extends Activity> kind, String expected, int row, Class<?> circle, String type) {
		Activity store = s.open(kind, null);
		ListView list = (ListView) store.findViewById(R.id.catergory_listview);
		// Renders each row as title, a space, then the count, and compares the list's toString. An
		// empty count leaves the trailing space, as in "出售 ".
		Backend.idleUntil(() -> {
			List<String> rows = new ArrayList<String>();
			for (int i = 0; i < list.getCount(); i++) {
				View view = list.getAdapter().getView(i, null, list);
				rows.add(Shelves.text(view.findViewById(R.id.catergoryitem_title)) + " " + Shelves.text(view.findViewById(R.id.tv_show)));
			}
			return rows.toString().equals(expected);
		});
		// Taps by position only; no row view is passed.
		list.performItemClick(null, row, 0);
		Intent opened = shadowOf(store).getNextStartedActivity();
		// Class and type extra are joined so one assertion reports both.
		assertEquals(circle.getName() + " " + type, opened.getComponent().getClassName() + " " + opened.getStringExtra("type"));
	}

	/** A circle's titles once loaded; tapping the first opens the book's screen. */
	private String circle(Activity circle, Class<?> bookScreen) {
		ListView list = (ListView) circle.findViewById(R.id.country_lvcountry);
		// Waits for titles, taps the first, checks the book screen, and returns every title as one
		// string.
		Backend.idleUntil(() -> !Shelves.titles(list).isEmpty());
		Shelves.tap(list, Shelves.titles(list).get(0));
		assertEquals(bookScreen.getName(), shadowOf(circle).getNextStartedActivity().getComponent().getClassName());
		return Shelves.titles(list).toString();
	}

	private static List<String> people(ListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			// Adapter items are read as PeopleModel names, in list order.
			names.add(((PeopleModel) list.getItemAtPosition(i)).getName());
		}
		return names;
	}

	private static Intent tapFirst(Activity from, ListView list) {
		// Idles first so the list has laid out its rows; getChildAt(0) is the first visible row.
		Shelves.idle();
		list.performItemClick(list.getChildAt(0), 0, 0);
		return shadowOf(from).getNextStartedActivity();
	}

	private String relationId(String owner, String endpoint) throws Exception {
		// The trueid from the owner's first row at the given endpoint.
		return backend.post(endpoint, "userId", owner).getJSONArray("note").getJSONObject(0).getString("trueid");
	}

	/**
	 * The trueName of every row, formatted like List.toString, for example "[赵六]".
	 */
	private static String names(JSONArray rows) throws Exception {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < rows.length(); i++) {
			names.add(rows.getJSONObject(i).getString("trueName"));
		}
		return names.toString();
	}
}
