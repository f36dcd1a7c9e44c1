/*
 * Drives the login screens end to end under Robolectric against the Backend rule: account login,
 * remember-me and logout, guest browsing, registration, password recovery, and QQ, Weibo and
 * WeChat sign-in. Tests open screens through Shelves, click or key into them, wait with
 * Backend.idleUntil for the server's answer, then check the next started screen, the latest toast
 * and the login state kept by SharePreferenceUtil. Accounts are made with direct backend.post
 * calls where the UI is not under test. The sign-in SDKs read the device's account from system
 * properties, which tests set before a sign-in and tearDown clears.
 */
package com.miterix.books.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;

import com.miterix.books.Backend;
import com.miterix.books.MainTab;
import com.miterix.books.R;
import com.miterix.books.Shelves;
import com.miterix.books.utils.SharePreferenceUtil;
import com.miterix.books.wxapi.WXEntryActivity;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Log in, register, find password, third-party sign-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	@Rule
	public Backend backend = new Backend();

	/**
	 * Built on the same Backend rule; it opens the screens under test, and tearDown destroys all
	 * of them.
	 */
	private final Shelves s = new Shelves(backend);
	/**
	 * Reads the login state the app stores, so tests can check who is logged in after each flow.
	 */
	private final SharePreferenceUtil prefs = new SharePreferenceUtil(RuntimeEnvironment.getApplication());

	@After
	public void tearDown() {
		s.destroyAll();
		// Clears the QQ, Weibo and WeChat accounts read by Tencent, SinaWeibo and WXAPIFactory, so
		// the next test starts with none of those apps present.
		System.clearProperty("stub.qq.openid");
		System.clearProperty("stub.weibo.uid");
		System.clearProperty("stub.wx.code");
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** The class name of the next screen started (and not yet looked at), or null. */
	private static String next(Activity a) {
		// getNextStartedActivity removes the intent it returns, so a second call returns the
		// screen started after it, or null.
		Intent i = shadowOf(a).getNextStartedActivity();
		return i == null ? null : i.getComponent().getClassName();
	}

	private static boolean toast(String text) {
		// Compares with the latest toast only; with no toast shown the latest is null and the
		// result is false.
		return text.equals(ShadowToast.getTextOfLatestToast());
	}

	/** Logs in through a new login screen, which must open MainTab. */
	private void logIn(String name, String password) {
		// A fresh screen each time, so what an earlier screen did with remember-me does not carry
		// over in its fields.
		LoginActivity a = s.open(LoginActivity.class, null);
		type(a, R.id.loginaccount, name);
		type(a, R.id.loginpassword, password);
		a.findViewById(R.id.login).performClick();
		// Waiting on isFinishing covers the round trip to the backend; the screen finishes itself
		// once it starts MainTab.
		Backend.idleUntil(a::isFinishing);
		assertEquals(MainTab.class.getName(), next(a));
	}

	/** Taps a sign-in icon of a new login screen and returns the screen it leads to. */
	private Intent signIn(int icon) {
		// Returns the raw intent rather than the class name, so callers can read its extras (id,
		// type, user) before filling the form.
		LoginActivity a = s.open(LoginActivity.class, null);
		a.findViewById(icon).performClick();
		Backend.idleUntil(a::isFinishing);
		return shadowOf(a).getNextStartedActivity();
	}

	/** Fills RegisterFromThreeActivity, accepts the agreement and presses the button, which must open MainTab. */
	private void fillThree(Intent intent, String account, String nickname, String password, int button) {
		RegisterFromThreeActivity r = s.open(RegisterFromThreeActivity.class, intent);
		type(r, R.id.et_register_useraccount, account);
		type(r, R.id.et_register_username, nickname);
		type(r, R.id.et_register_pwd, password);
		type(r, R.id.et_register_pwd2, password);
		((CheckBox) r.findViewById(R.id.checkBox_yonghuxieyi)).setChecked(true);
		// bt_register makes a new account for the third-party id; bt_bangding binds it to an
		// account that already exists, as qqSignIn uses it for lucy.
		r.findViewById(button).performClick();
		Backend.idleUntil(r::isFinishing);
		assertEquals(MainTab.class.getName(), next(r));
		assertTrue(prefs.getIfLogin());
	}

	private String register(String name, String password, String phone) throws Exception {
		// Registers on the server directly, bypassing the UI, and returns the new user's id from
		// userinfo.
		return backend.post("user_register", "loginId", name, "password", password, "username", name, "phone", phone)
				.getJSONObject("userinfo").getString("id");
	}

	private String idOf(String name, String password) throws Exception {
		return backend.post("user_login", "name", name, "password", password).getJSONObject("userinfo").getString("id");
	}

	@Test
	public void logInWithAccountAndPassword() throws Exception {
		String id = register("lilei", "pw1", "13800000001");
		LoginActivity a = s.open(LoginActivity.class, null);
		a.findViewById(R.id.login).performClick();
		// Empty name and empty password are rejected on the screen with a toast, without calling
		// the backend and without waiting.
		assertTrue(toast("用户名不能为空!"));
		type(a, R.id.loginaccount, "lilei");
		a.findViewById(R.id.login).performClick();
		assertTrue(toast("密码不能为空!"));
		type(a, R.id.loginpassword, "wrong");
		a.findViewById(R.id.login).performClick();
		// A wrong password reaches the server, so this waits for its toast; no screen is started
		// and nothing is stored as logged in.
		Backend.idleUntil(() -> toast("用户名或密码错误"));
		assertNull(next(a));
		assertFalse(prefs.getIfLogin());
		((CheckBox) a.findViewById(R.id.cb_rememberKey)).setChecked(false);
		type(a, R.id.loginpassword, "pw1");
		a.findViewById(R.id.login).performClick();
		Backend.idleUntil(a::isFinishing);
		// With remember-me unchecked the stored password is the empty string, not the typed one.
		assertEquals("", prefs.getPassWord()); // not remembered: no password kept

		logIn("lilei", "pw1");
		assertTrue(prefs.getIfLogin());
		assertEquals(id, prefs.getUserID());
		assertEquals("lilei", prefs.getUserName());
	}

	@Test
	public void rememberMeLogsInAtStartUntilLogout() throws Exception {
		register("hanmei", "pw2", "13800000002");
		// Marks a QQ session left on the phone; an account login must still be what the next start
		// restores.
		prefs.setIfThreeLogin(1); // a QQ session left on this phone
		logIn("hanmei", "pw2");

		LoginActivity again = s.open(LoginActivity.class, null);
		assertEquals("hanmei", Shelves.text(again.findViewById(R.id.loginaccount)));
		assertEquals("pw2", Shelves.text(again.findViewById(R.id.loginpassword)));
		// A login screen opened after a remembered login fills both fields and finishes at once,
		// starting MainTab without a click.
		assertTrue(again.isFinishing());
		assertEquals(MainTab.class.getName(), next(again));

		MainTab main = s.open(MainTab.class, null);
		// Tab index 4 holds the logout button; the wait lets the tab's content build before the
		// click.
		main.mTabHost.setCurrentTab(4);
		Backend.idleUntil(() -> main.findViewById(R.id.logout) != null);
		main.findViewById(R.id.logout).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		// peekNextStartedActivity waits without removing the intent, which the next line then
		// takes.
		Backend.idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent toLogin = shadowOf(main).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());
		LoginActivity afterLogout = s.open(LoginActivity.class, toLogin);
		// After logout the login screen stays open and starts nothing: remember-me no longer logs
		// in.
		assertFalse(afterLogout.isFinishing());
		assertNull(next(afterLogout));
		assertFalse(prefs.getIfLogin());
	}

	@Test
	public void browseAsGuest() {
		LoginActivity a = s.open(LoginActivity.class, null);
		// Guest browsing finishes at once without the backend, so no wait is needed, and no login
		// is stored.
		a.findViewById(R.id.suibian).performClick();
		assertTrue(a.isFinishing());
		assertEquals(MainTab.class.getName(), next(a));
		assertFalse(prefs.getIfLogin());
	}

	@Test
	public void registerANewAccount() throws Exception {
		LoginActivity login = s.open(LoginActivity.class, null);
		login.findViewById(R.id.register).performClick();
		Intent intent = shadowOf(login).getNextStartedActivity();
		assertEquals(RegisterActivity.class.getName(), intent.getComponent().getClassName());
		// The same form is sent twice: round 0 creates the account and the screen finishes; round
		// 1 gets the server's name-taken toast and the screen stays.
		for (int round = 0; round < 2; round++) {
			RegisterActivity r = s.open(RegisterActivity.class, intent);
			type(r, R.id.et_register_useraccount, "wangfang");
			type(r, R.id.et_register_username, "王芳");
			type(r, R.id.et_register_pwd, "pw3");
			type(r, R.id.et_register_pwd2, "pw3");
			type(r, R.id.et_register_phone, "13800000003");
			r.findViewById(R.id.bt_register).performClick();
			if (round == 0) {
				Backend.idleUntil(r::isFinishing);
			} else {
				Backend.idleUntil(() -> toast("用户名已存在"));
				assertFalse(r.isFinishing());
			}
		}
		logIn("wangfang", "pw3");
	}

	@Test
	public void findPassword() throws Exception {
		register("zhaolei", "old", "13800000004");
		LoginActivity login = s.open(LoginActivity.class, null);
		login.findViewById(R.id.tv_wangjimima).performClick();
		Intent intent = shadowOf(login).getNextStartedActivity();
		ZhaoHuiMiMaActivity z = s.open(ZhaoHuiMiMaActivity.class, intent);
		type(z, R.id.et_register_useraccount, "zhaolei");
		type(z, R.id.tv_phonenum, "13899999999");
		type(z, R.id.tv_newpwd, "new");
		type(z, R.id.tv_newpwd2, "new");
		z.findViewById(R.id.bt_xiugaimima).performClick();
		// The phone must match the one given at registration (13800000004); a different one is
		// refused and the screen stays.
		Backend.idleUntil(() -> toast("手机号与注册时填写的不一致"));
		assertFalse(z.isFinishing());
		type(z, R.id.tv_phonenum, "13800000004");
		z.findViewById(R.id.bt_xiugaimima).performClick();
		Backend.idleUntil(z::isFinishing);
		// The server answers result "false" for the old password, so the change was stored on the
		// server.
		assertEquals("false", backend.post("user_login", "name", "zhaolei", "password", "old").getString("result"));
		logIn("zhaolei", "new");
	}

	@Test
	public void qqSignIn() throws Exception {
		LoginActivity none = s.open(LoginActivity.class, null);
		// With stub.qq.openid unset, Tencent.login calls onCancel, so the screen neither finishes
		// nor starts anything.
		none.findViewById(R.id.imageview_qq_login).performClick();
		Backend.idleUntil(() -> true);
		assertFalse(none.isFinishing());
		assertNull(next(none));

		System.setProperty("stub.qq.openid", "qq-new");
		Intent form = signIn(R.id.imageview_qq_login);
		assertEquals(RegisterFromThreeActivity.class.getName(), form.getComponent().getClassName());
		// The form carries the QQ openid as id and type "1"; in these tests WeChat is "2" and
		// Weibo "3".
		assertEquals("qq-new", form.getStringExtra("id"));
		assertEquals("1", form.getStringExtra("type"));
		fillThree(form, "qquser", "QQ用户", "pw5", R.id.bt_register);
		assertEquals(idOf("qquser", "pw5"), prefs.getUserID());
		// Once the openid has an account, a second QQ sign-in goes straight to MainTab without the
		// form.
		assertEquals(MainTab.class.getName(), signIn(R.id.imageview_qq_login).getComponent().getClassName());

		String lucy = register("lucy", "pw6", "13800000006");
		System.setProperty("stub.qq.openid", "qq-lucy");
		fillThree(signIn(R.id.imageview_qq_login), "lucy", "露西", "pw6", R.id.bt_bangding);
		assertEquals(lucy, prefs.getUserID());
		// The backend's third-party lookup for qq-lucy returns lucy's id, so the binding was
		// stored on the server and not only on the phone.
		assertEquals(lucy, backend.post("user_register_for_three", "three", "qq-lucy", "type", "1", "typecode", "3")
				.getJSONObject("userinfo").getString("id"));
	}

	@Test
	public void weiboSignIn() throws Exception {
		System.setProperty("stub.weibo.uid", "wb-1");
		LoginActivity a = s.open(LoginActivity.class, null);
		// The first tap only authorises: SinaWeibo posts the authorisation to the main thread,
		// which the idle below runs.
		a.findViewById(R.id.imageview_sina_login).performClick(); // authorises with Weibo
		Backend.idleUntil(() -> true);
		// The second tap finds the platform authorised and goes on to the server, which leads to
		// the form.
		a.findViewById(R.id.imageview_sina_login).performClick();
		Backend.idleUntil(a::isFinishing);
		Intent form = shadowOf(a).getNextStartedActivity();
		assertEquals(RegisterFromThreeActivity.class.getName(), form.getComponent().getClassName());
		assertEquals("3", form.getStringExtra("type"));
		// The nickname comes from the Weibo account through the form's user extra, so it is passed
		// back unchanged.
		fillThree(form, "weibo1", form.getStringExtra("user"), "pw7", R.id.bt_register);
		assertEquals(idOf("weibo1", "pw7"), prefs.getUserID());
		assertEquals(MainTab.class.getName(), signIn(R.id.imageview_sina_login).getComponent().getClassName());
	}

	@Test
	public void weChatSignIn() throws Exception {
		System.setProperty("stub.wx.code", "c1");
		LoginActivity a = s.open(LoginActivity.class, null);
		a.findViewById(R.id.imageview_wx_login).performClick();
		// WXAPIFactory starts WXEntryActivity later on the main thread, so this waits until the
		// start is queued.
		Backend.idleUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
		Intent fromWeChat = shadowOf(a).getNextStartedActivity();
		// Robolectric does not launch started screens, so the answer intent is opened by hand; it
		// is reused below for the known account.
		WXEntryActivity unknown = s.open(WXEntryActivity.class, fromWeChat);
		Backend.idleUntil(unknown::isFinishing);
		Intent form = shadowOf(unknown).getNextStartedActivity();
		assertEquals(RegisterFromThreeActivity.class.getName(), form.getComponent().getClassName());
		// An unknown WeChat code leads to the form with a nickname built from the code (c1 gives
		// 微信用户c1) and type "2".
		assertEquals("微信用户c1", form.getStringExtra("user"));
		assertEquals("2", form.getStringExtra("type"));

		// the same WeChat account registered (on another phone): it logs straight in
		String id = backend.post("user_register_for_three", "username", "weixin1", "password", "pw8", "truename", "微信",
				"three", form.getStringExtra("id"), "type", "2", "typecode", "2").getJSONObject("userinfo").getString("id");
		WXEntryActivity known = s.open(WXEntryActivity.class, fromWeChat);
		Backend.idleUntil(known::isFinishing);
		assertEquals(MainTab.class.getName(), next(known));
		assertTrue(prefs.getIfLogin());
		assertEquals(id, prefs.getUserID());

		// and the next start logs in again with the stored WeChat id
		LoginActivity next = s.open(LoginActivity.class, null);
		// The stored WeChat id lets a new login screen log in by itself and finish.
		Backend.idleUntil(next::isFinishing);
		assertEquals(MainTab.class.getName(), next(next));
		assertTrue(prefs.getIfLogin());
	}

	@Test
	public void agreementFromThirdPartyForm() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), RegisterFromThreeActivity.class)
				.putExtra("user", "").putExtra("id", "qq-a").putExtra("type", "1");
		RegisterFromThreeActivity r = s.open(RegisterFromThreeActivity.class, intent);
		r.findViewById(R.id.bt_register).performClick();
		// Submitting without accepting the agreement shows this dialog and goes no further.
		assertEquals("请仔细阅读并同意用户协议！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		r.findViewById(R.id.textview_yonghuxieyi).performClick();
		Intent agreement = shadowOf(r).getNextStartedActivity();
		assertEquals(AgreementActivity.class.getName(), agreement.getComponent().getClassName());

		AgreementActivity decline = s.open(AgreementActivity.class, agreement);
		// Declining finishes the agreement screen and starts nothing.
		decline.findViewById(R.id.bt_jujue).performClick();
		assertTrue(decline.isFinishing());
		assertNull(next(decline));
		AgreementActivity accept = s.open(AgreementActivity.class, agreement);
		accept.findViewById(R.id.bt_submit).performClick();
		assertTrue(accept.isFinishing());
		// Accepting finishes it and opens RegisterActivity, not the third-party form it came from.
		assertEquals(RegisterActivity.class.getName(), next(accept));
	}

	@Test
	public void backTwiceExits() {
		LoginActivity a = s.open(LoginActivity.class, null);
		for (int press = 0; press < 2; press++) {
			// A full key press needs both DOWN and UP; the first press only warns and the second
			// finishes the screen.
			a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			assertEquals(press == 1, a.isFinishing());
		}
		// Checked after the loop: the second press finishes without a newer toast, so the latest
		// is still the first press's warning.
		assertTrue(toast("再按一次退出程序"));
	}
}
