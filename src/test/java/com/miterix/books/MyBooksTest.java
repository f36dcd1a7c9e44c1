/*
 * Covers the book-entry screen, the barcode scanner, the my-book tab of the main screen with its
 * four shelves, and the detail screen that changes or deletes one of my books. Tests act through
 * the UI and then read shelves straight from the backend with s.shelf. The data here shows "3" as
 * keep, "2" as sell, "1" as lend and "5" as drift. search, save, openBook and list wrap the
 * repeated click-then-wait steps. frame and the OpenedCamera shadow let the scanner decode a
 * generated barcode without a real camera.
 */
package com.miterix.books;

import static com.miterix.books.Shelves.idle;
import static com.miterix.books.Shelves.shows;
import static com.miterix.books.Shelves.text;
import static com.miterix.books.Shelves.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.hardware.Camera;
import android.widget.EditText;
import android.widget.ListView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;
import com.miterix.books.service.RequestURL;
import com.miterix.books.ui.LoginActivity;
import com.miterix.books.ui.ShowMyBookActivity;
import com.miterix.books.ui.ShuJiRuGuanActivity;
import com.miterix.books.zxing.CaptureActivity;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

/** My books: enter, scan, my four shelves, change and delete a book of mine. */
@RunWith(RobolectricTestRunner.class)
public class MyBooksTest {
	@Rule
	public Backend backend = new Backend();
	private final Shelves s = new Shelves(backend);

	@After
	public void tearDown() {
		s.destroyAll();
	}

	@Test
	public void enterBookByIsbnOrByHand() throws Exception {
		String zhang = s.user("zhang", "张三");
		// Zhang's book makes the backend know this ISBN, so a search by it fills the form.
		s.book(zhang, "3", "数据结构", "严蔚敏", "9787302147510");
		String li = s.user("li", "李四");
		Shelves.logIn(li, "li");
		ShuJiRuGuanActivity a = s.open(ShuJiRuGuanActivity.class, null);

		// by hand, no ISBN: kept as "EMPTY" (no ISBN) on the keep shelf
		a.findViewById(R.id.bt_mt_into).performClick();
		((EditText) a.findViewById(R.id.et_result_shuming)).setText("读书笔记");
		// Saved with no ISBN; the final checks read it back as an empty string.
		save(a);
		// an ISBN the backend knows fills from it; sold with a price
		search(a, "9787302147510");
		assertEquals("数据结构", text(a.findViewById(R.id.et_result_shuming)));
		assertEquals("严蔚敏", text(a.findViewById(R.id.et_result_zhubian)));
		a.findViewById(R.id.rb_ruku_chushou).performClick();
		// Choosing sell shows the price row, and choosing lend hides it again.
		assertTrue(shows(a.findViewById(R.id.layout_jiage)));
		((EditText) a.findViewById(R.id.et_result_price)).setText("30");
		save(a);
		// an ISBN only the book lookup knows; lent
		search(a, "9787020024759");
		assertEquals("围城", text(a.findViewById(R.id.et_result_shuming)));
		assertEquals("人民文学出版社", text(a.findViewById(R.id.et_result_chubanshe)));
		a.findViewById(R.id.rb_ruku_chujie).performClick();
		assertFalse(shows(a.findViewById(R.id.layout_jiage)));
		save(a);
		// an ISBN known nowhere
		((EditText) a.findViewById(R.id.et_rsousuo_isbn)).setText("9780000000002");
		a.findViewById(R.id.bt_mt_search).performClick();
		// An unknown ISBN ends in the failure toast, and the result form stays hidden.
		Backend.idleUntil(() -> "请求失败，请稍后重试！".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(shows(a.findViewById(R.id.sv_ruguan)));
		// offline: the no-network note, and the loading overlay goes
		Shelves.offline();
		// Clears earlier dialogs, so a non-null latest dialog can only be the no-network note.
		ShadowAlertDialog.reset();
		a.findViewById(R.id.bt_mt_search).performClick();
		Backend.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// The loading overlay must not be left on screen after the offline attempt fails.
		assertFalse(shows(a.findViewById(R.id.view_loading_transparent)));

		// Each shelf is expected to hold exactly one book, so index 0 is the one entered above.
		JSONObject kept = (JSONObject) s.shelf(li, "3").get(0);
		assertEquals("读书笔记", kept.getString("bookName"));
		assertEquals("", kept.getString("ISBN"));
		JSONObject sold = (JSONObject) s.shelf(li, "2").get(0);
		assertEquals("数据结构", sold.getString("bookName"));
		assertEquals("30", sold.getString("prices"));
		JSONObject lent = (JSONObject) s.shelf(li, "1").get(0);
		assertEquals("围城", lent.getString("bookName"));
		assertEquals("9787020024759", lent.getString("ISBN"));
	}

	@Test
	@Config(shadows = MyBooksTest.OpenedCamera.class)
	public void scanTheBarcode() throws Exception {
		// The Config on this test swaps in OpenedCamera for this test only.
		Shelves.logIn(s.user("li", "李四"), "li");
		ShuJiRuGuanActivity a = s.open(ShuJiRuGuanActivity.class, null);
		// the scanner opens on entry
		Intent scan = shadowOf(a).getNextStartedActivity();
		assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
		CaptureActivity capture = s.open(CaptureActivity.class, scan);
		Camera camera = OpenedCamera.last;
		Camera.Size size = camera.getParameters().getPreviewSize();
		// The frame is built at the camera's own preview size, so the decoder reads it as a real
		// preview.
		shadowOf(camera).invokePreviewCallback(frame("9787536692930", size.width, size.height));
		Backend.idleUntil(capture::isFinishing);
		// The scanner finishes once it decodes. Its result is then handed back to the entry screen
		// by hand, so the screen can fill in the ISBN and title.
		shadowOf(a).receiveResult(scan, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
		Backend.idleUntil(() -> shows(a.findViewById(R.id.sv_ruguan)));
		assertEquals("9787536692930", text(a.findViewById(R.id.et_result_tiaoma)));
		assertEquals("三体", text(a.findViewById(R.id.et_result_shuming)));

		// without the camera permission: the code's message, no scanner
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
		// Removing CAMERA from Robolectric's copy of the requested permissions makes the next
		// entry screen act as if the permission is missing.
		info.requestedPermissions = Arrays.stream(info.requestedPermissions)
				.filter(p -> !p.equals(android.Manifest.permission.CAMERA)).toArray(String[]::new);
		ShuJiRuGuanActivity b = s.open(ShuJiRuGuanActivity.class, null);
		assertEquals("没有获取到摄像头使用权限，请检查您的系统权限管理是否赋予该权限。", ShadowToast.getTextOfLatestToast());
		// This time no scanner intent is started.
		assertNull(shadowOf(b).getNextStartedActivity());
	}

	@Test
	public void myFourShelves() throws Exception {
		String li = s.user("li", "李四");
		// eightBooks fills the keep shelf for the sorting and side-bar checks that follow.
		s.eightBooks(li, "3");
		s.book(li, "2", "活着", "余华", "9787506365437");
		s.book(li, "5", "三体", "刘慈欣", "9787536692930");
		Shelves.logIn(li, "li");
		MainTab main = s.main("mybook");

		// keep shelf, A-Z by pinyin; the side bar jumps to a letter; pull to refresh
		s.sortsJumpsAndPulls(main, R.id.list_mycang, R.id.sidrbar_mycang, li, "3");
		// the other shelves: sell, lend (empty: its hint), drift
		main.findViewById(R.id.lin_sub2_mybook).performClick();
		// Each shelf loads only when its sub-tab is clicked, so every click is followed by a wait.
		Backend.idleUntil(() -> titles(list(main, R.id.list_myshou)).equals(Arrays.asList("活着")));
		main.findViewById(R.id.lin_sub3_mybook).performClick();
		Backend.idleUntil(() -> shows(main.findViewById(R.id.dialog_myjie)));
		assertTrue(text(main.findViewById(R.id.dialog_myjie)).startsWith("您的出借书籍书架"));
		main.findViewById(R.id.lin_sub4_mybook).performClick();
		Backend.idleUntil(() -> titles(list(main, R.id.list_mypiao)).equals(Arrays.asList("三体")));
		// tapping a book opens it
		Shelves.tap(list(main, R.id.list_mypiao), "三体");
		Intent opened = shadowOf(main).getNextStartedActivity();
		assertEquals(ShowMyBookActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("三体", opened.getStringExtra("bookName"));
		// The intent carries the title and the shelf type of the tapped book.
		assertEquals("5", opened.getStringExtra("type"));
		// "+" enters a book
		main.findViewById(R.id.add_mybook).performClick();
		assertEquals(ShuJiRuGuanActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		// a guest sees the hint, and "+" asks to log in
		Shelves.logIn(null, null);
		// A guest gets a fresh main tab, where the keep shelf shows its hint instead of books.
		MainTab guest = s.main("mybook");
		Backend.idleUntil(() -> shows(guest.findViewById(R.id.dialog_mycang)));
		assertTrue(text(guest.findViewById(R.id.dialog_mycang)).startsWith("您的专属藏书书架"));
		guest.findViewById(R.id.add_mybook).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("是否需要登录", shadowOf(dialog).getMessage().toString());
		// Here the neutral button is the one that leads to login.
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
		assertEquals(LoginActivity.class.getName(),
				shadowOf(guest).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void changeAndDeleteMyBook() throws Exception {
		String li = s.user("li", "李四");
		// The author is stored as a JSON array string, and the detail screen must show it without
		// brackets or quotes.
		s.book(li, "3", "围城", "[\"钱锺书\"]", "9787020024759");
		s.book(li, "3", "活着", "余华", "9787506365437");
		Shelves.logIn(li, "li");
		MainTab main = s.main("mybook");
		Backend.idleUntil(() -> titles(list(main, R.id.list_mycang)).size() == 2);
		// a look at the lend shelf before the change (flag off: pages shown and hidden), then at another tab and back
		main.findViewById(R.id.lin_sub3_mybook).performClick();
		Backend.idleUntil(() -> shows(main.findViewById(R.id.dialog_myjie)));
		main.mTabHost.setCurrentTabByTag("myinfo");
		main.mTabHost.setCurrentTabByTag("mybook");
		Backend.idleUntil(() -> titles(list(main, R.id.list_mycang)).size() == 2);

		// change: keep -> sell at 25
		ShowMyBookActivity book = openBook(main, R.id.list_mycang, "围城");
		assertTrue(text(book.findViewById(R.id.tv_showbook_name)).endsWith("围城"));
		assertTrue(text(book.findViewById(R.id.tv_showbook_zhubian)).endsWith("：钱锺书"));
		// The first submit only reveals the change-type block. The second, after picking sell and
		// a price, sends the change.
		book.findViewById(R.id.bt_submit).performClick();
		assertTrue(shows(book.findViewById(R.id.layout_change_type)));
		book.findViewById(R.id.rb_ruku_chushou).performClick();
		((EditText) book.findViewById(R.id.et_result_price)).setText("25");
		book.findViewById(R.id.bt_submit).performClick();
		Backend.idleUntil(book::isFinishing);
		assertEquals("执行成功!", ShadowToast.getTextOfLatestToast());
		JSONObject sold = (JSONObject) s.shelf(li, "2").get(0);
		assertEquals("围城", sold.getString("bookName"));
		assertEquals("25", sold.getString("prices"));
		// the shelves show the change
		main.findViewById(R.id.lin_sub2_mybook).performClick();
		Backend.idleUntil(() -> titles(list(main, R.id.list_myshou)).equals(Arrays.asList("围城")));
		main.findViewById(R.id.lin_sub1_mybook).performClick();
		Backend.idleUntil(() -> titles(list(main, R.id.list_mycang)).equals(Arrays.asList("活着")));
		// Back on sub-tab 1, only the keep list is visible and the sell list is hidden.
		assertTrue(shows(list(main, R.id.list_mycang)) && !shows(list(main, R.id.list_myshou)));

		// delete
		ShowMyBookActivity other = openBook(main, R.id.list_mycang, "活着");
		// On this screen bt_look_list is the delete button, and it asks for confirmation first.
		other.findViewById(R.id.bt_look_list).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定删除么？", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Backend.idleUntil(other::isFinishing);
		assertEquals("执行成功!", ShadowToast.getTextOfLatestToast());
		assertEquals(0, s.shelf(li, "3").length());
		// Switching away and back reloads the keep shelf, which is now empty and shows its hint.
		main.findViewById(R.id.lin_sub2_mybook).performClick();
		idle();
		main.findViewById(R.id.lin_sub1_mybook).performClick();
		Backend.idleUntil(() -> shows(main.findViewById(R.id.dialog_mycang)));
		assertEquals(0, titles(list(main, R.id.list_mycang)).size());
	}

	@Test
	public void shelvesPulledOffline() throws Exception {
		String li = s.user("li", "李四");
		// Each pair is a sub-tab button and its list.
		int[][] shelves = { { R.id.lin_sub1_mybook, R.id.list_mycang }, { R.id.lin_sub2_mybook, R.id.list_myshou },
				{ R.id.lin_sub3_mybook, R.id.list_myjie }, { R.id.lin_sub4_mybook, R.id.list_mypiao } };
		// Books go on the keep, sell and drift shelves; the lend shelf "1" gets none.
		for (String type : new String[] { "3", "2", "5" }) {
			s.book(li, type, "活着", "余华", "EMPTY");
		}
		Shelves.logIn(li, "li");
		MainTab main = s.main("mybook");
		for (int[] shelf : shelves) {
			main.findViewById(shelf[0]).performClick();
			// The lend list waits for zero rows, and every other list waits for one.
			Backend.idleUntil(() -> titles(list(main, shelf[1])).size() == (shelf[1] == R.id.list_myjie ? 0 : 1));
		}
		// each shelf pulled with no network: the message, the header stops, the book or the empty lend shelf's text stays
		Shelves.offline();
		for (int[] shelf : shelves) {
			main.findViewById(shelf[0]).performClick();
			// Lets the switched shelf settle before it is pulled.
			idle();
			Shelves.pullOffline(list(main, shelf[1]));
			// The offline pull keeps what was shown: the book, or, on the lend shelf only, the
			// empty hint.
			assertEquals(shelf[1] == R.id.list_myjie ? Arrays.asList() : Arrays.asList("活着"), titles(list(main, shelf[1])));
			assertEquals(shelf[1] == R.id.list_myjie, shows(main.findViewById(R.id.dialog_myjie)));
		}
	}

	@Test
	public void shelvesLeftWhileLoading() throws Exception {
		Shelves.logIn(s.user("li", "李四"), "li");
		// the empty lend and drift shelves, pulled, and the user leaves before the answer
		for (int[] shelf : new int[][] { { R.id.lin_sub3_mybook, R.id.list_myjie, R.id.dialog_myjie },
				{ R.id.lin_sub4_mybook, R.id.list_mypiao, R.id.dialog_mypiao } }) {
			// Each triple is a sub-tab button, its list and its empty-shelf hint.
			MainTab main = s.main("mybook");
			main.findViewById(shelf[0]).performClick();
			// The hint shows once the empty shelf has loaded. The pull's request is then held and
			// the screen is left, so the answer can only arrive after the activity is gone.
			// Nothing is asserted; the test fails only if something throws.
			Backend.idleUntil(() -> shows(main.findViewById(shelf[2])));
			Shelves.holdRequests();
			Shelves.pull(list(main, shelf[1]));
			s.leave(main);
		}
		// the keep shelf, pulled when the server cannot be reached
		MainTab main = s.main("mybook");
		Backend.idleUntil(() -> shows(main.findViewById(R.id.dialog_mycang)));
		// Points requests at an address that does not answer, as the comment above says, before
		// holding and pulling.
		RequestURL.URL = "http://127.0.0.1:1";
		Shelves.holdRequests();
		Shelves.pull(list(main, R.id.list_mycang));
		s.leave(main);
	}

	private ShowMyBookActivity openBook(MainTab main, int list, String title) {
		// Taps the row, then opens the started intent as a real activity so its views can be
		// driven.
		Shelves.tap(list(main, list), title);
		return s.open(ShowMyBookActivity.class, shadowOf(main).getNextStartedActivity());
	}

	private static ListView list(MainTab main, int id) {
		return (ListView) main.findViewById(id);
	}

	/**
	 * Sets the ISBN and searches.
	 */
	private static void search(ShuJiRuGuanActivity a, String isbn) {
		((EditText) a.findViewById(R.id.et_rsousuo_isbn)).setText(isbn);
		a.findViewById(R.id.bt_mt_search).performClick();
		// The result form shows once the lookup has answered.
		Backend.idleUntil(() -> shows(a.findViewById(R.id.sv_ruguan)));
	}

	/**
	 * Resets toasts first, so an earlier success toast cannot satisfy the wait.
	 */
	private static void save(ShuJiRuGuanActivity a) {
		ShadowToast.reset();
		a.findViewById(R.id.layout_bottom_toSave).performClick();
		Backend.idleUntil(() -> "执行成功!".equals(ShadowToast.getTextOfLatestToast()));
		// Afterwards the search panel must be back for the next entry.
		assertTrue(shows(a.findViewById(R.id.sv_sousuo)));
	}

	/** A camera preview frame (NV21) of the EAN-13 barcode of an ISBN, as zxing draws it. */
	private static byte[] frame(String isbn, int width, int height) {
		// The barcode is encoded at half the frame height and drawn from a quarter of the way
		// down, so it fills the middle band. For a 640x480 preview that is rows 120 to 359.
		BitMatrix bars = new EAN13Writer().encode(isbn, BarcodeFormat.EAN_13, width, height / 2);
		// NV21 is a full-size Y plane followed by interleaved V and U at a quarter of its size, so
		// the buffer needs width*height*3/2 bytes: 460800 for 640x480.
		byte[] nv21 = new byte[width * height * 3 / 2];
		// 128 is neutral chroma, so the colour plane stays grey. The loop below writes only the Y
		// plane.
		Arrays.fill(nv21, (byte) 128);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// x < bars.getWidth() keeps reads inside the matrix, and every pixel outside the
				// band is white.
				boolean black = y >= height / 4 && y < height / 4 + bars.getHeight() && x < bars.getWidth()
						&& bars.get(x, y - height / 4);
				// A bar gets luminance 0 and a space gets 255.
				nv21[y * width + x] = (byte) (black ? 0 : 255);
			}
		}
		return nv21;
	}

	/** Robolectric's camera, remembering the one the scanner opened. */
	@Implements(Camera.class)
	public static class OpenedCamera extends ShadowCamera {
		/**
		 * Holds the camera from the latest open. It is static because the shadowed open methods
		 * are static.
		 */
		static Camera last;

		@Implementation
		protected static Camera open() {
			// Routes the no-argument open through open(int), so either call records the camera.
			return open(0);
		}

		@Implementation
		protected static Camera open(int cameraId) {
			// Creates the camera through ShadowCamera's own open and keeps it for the test.
			last = ShadowCamera.open(cameraId);
			return last;
		}
	}
}
