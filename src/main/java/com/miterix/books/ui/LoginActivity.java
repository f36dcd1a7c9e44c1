/*
 * Drives the login screen: it resets stored flags and counters, then logs the user in either with
 * an account and password or with a third-party id from QQ, Weixin or Sina Weibo. Account login
 * runs MyTask_login, which posts the trimmed name and password and, on a "true" result, stores the
 * returned user fields and opens MainTab through goMain. Third-party login first puts an id into
 * three_uid and a platform code into type, then runs MyTask, which posts that id; a "true" result
 * stores the user and opens MainTab, and any other result opens RegisterFromThreeActivity. Both
 * tasks show the transparent loading layer while they run and hide it when they finish. onCreate
 * can skip the screen by calling goMain for a remembered account login, or by posting a saved
 * Weixin uid through MyTask again.
 */
package com.miterix.books.ui;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.smssdk.SMSSDK;

import com.miterix.books.AppManager;
import com.miterix.books.MainTab;
import com.miterix.books.R;
import com.miterix.books.https.HttpUtils;
import com.miterix.books.ui.base.BaseActivity;
import com.miterix.books.utils.LogUtil;
import com.miterix.books.utils.MessageBox;
import com.miterix.books.utils.SharePreferenceUtil;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录页面处理类
 * 
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {

	private final static String Tag = "LoginActivity"; // Log输出标志
	private Button loginBtn; // 登录按钮
	private Button register; // 注册按钮
	private Button suibian; // 随便看看
	private TextView tv_wangjimima; // 忘记密码
	private EditText loginaccount; // 账号输入框
	private EditText loginpassword; // 密码输入框
	private CheckBox cb_rememberKey; // 记住密码签
	/**
	 * Set to this in onCreate and used as the Context for preferences, SDK setup, dialogs and
	 * toasts, so it is null until onCreate runs.
	 */
	private LoginActivity loginActivity = null; // 本对象
	private LinearLayout loadLayout = null; // 透明对话框
	private SharePreferenceUtil shareP = null; // SharedPreference序列化的对象
	private ToggleButton isShowPassword; // 密码可见开关
	private String username; // 用户输入的用户名
	private String password; // 用户输入的密码
	/**
	 * initView overwrites this from preferences before onCreate calls firstUse, so firstUse sees
	 * the stored value and not this default.
	 */
	private boolean isFirstUse = true; // 是否第一次使用本应用，用于存储手机信息
	private String brand; // 手机品牌
	private String model; // 手机型号
	private String release; // 手机系统版本号
	private String meid; // 手机设备ID
	private String imei; // 手机SIM卡唯一识别码

	/**
	 * Sent as the "type" parameter by MyTask and passed on to registration; after a successful
	 * third-party login it goes through Integer.parseInt, so it must stay a numeric string.
	 */
	private String type = "1"; // 第三方登陆类型 1 QQ 2微信 3新浪微博

	private Tencent mTencent;
	private BaseUiListener listener; // QQ登录返回值
	
	/**
	 * Filled by authorize, BaseUiListener or the saved Weixin uid before MyTask runs; an empty
	 * three_uid stops the QQ and Weibo paths with a failure toast.
	 */
	private String three_username = "";
	private String three_uid = "";

	private IWXAPI mWeixinAPI; // 微信登录API接口
	private ImageView imageview_qq_login; // QQ登录按钮
	private ImageView imageview_wx_login; // 微信登录按钮
	private ImageView imageview_sina_login; // 新浪微博登录按钮

	private static final String WEIXIN_APP_ID = "YOUR_WEIXIN_APP_ID"; // 微信应用ID
	private static final String WEIXIN_SCOPE = "snsapi_userinfo"; // 微信作用域
	private static final String WEIXIN_STATE = "wechat_sdk_demo_test"; // 微信的状态名

	/**
	 * Static, so every instance of this activity shares it; exitBy2Click sets it and a timer
	 * clears it after 2000 ms.
	 */
	private static Boolean isExit = false; // 是否准备退出

	private String APPKEY = "YOUR_SMSSDK_APP_KEY";
	private String APPSECRET = "YOUR_SMSSDK_APP_SECRET";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		// loginActivity and shareP must be set before findViewById and initView, because initView
		// reads the saved user name and first-use flag through shareP.
		loginActivity = this;
		shareP = new SharePreferenceUtil(loginActivity);
		// Marks the user as logged out until goMain sets the flag back to true.
		shareP.setIfLogin(false);
		shareP.setIfChange(false);
		findViewById(); // 获取界面组建
		initView(); // 初始化界面
		// 初始化所有当前有可能显示出来的页面
		shareP.setGouShuShenQing(false); // 购书申请
		// These flags and the counters below are reset on each creation of this screen, before any
		// login, so each new login starts from false flags and zero counts.
		shareP.setHuanShuShenQing(false); // 还书申请
		shareP.setJieShuShenQing(false); // 借书申请
		shareP.setPiaoLiuShenQing(false); // 漂流申请
		shareP.setIfShowWoguandongtai(false); // 我的关于动态

		shareP.setGouShuShouShu(false); // 购书售书
		shareP.setHuanShuShenQing(false); // 还书申请
		shareP.setJieShuShouShu(false); // 借书售书
		shareP.setPiaoLiuShouShu(false); // 漂流售书
		shareP.setIfShowShouShuqueren(false); // 待确认的售书信息
		// 初始化所有当前有可能显示出来的数字
		shareP.settv_shoucang_num("0"); // 收藏
		shareP.settv_chujie_num("0"); // 出借
		shareP.settv_jieruzhong_num("0"); // 借入中
		shareP.settv_chushou_num("0"); // 出售
		shareP.settv_piaoliu_num("0"); // 漂流
		shareP.settv_jiechuzhong_num("0"); // 借出中
		// 第三方登录
		ShareSDK.initSDK(loginActivity); // 初始化shareSDK
		// 第三方短信验证API初始化
		SMSSDK.initSDK(loginActivity, APPKEY, APPSECRET);
		// Must run after initView, which loads isFirstUse; before that call the field still holds
		// its default of true.
		firstUse(); // 看看是不是第一次使用本应用
		// 是否记住账号标记
		if (shareP.getIfThreeLogin() == 0) {
			// With the remember flag set, the saved name and password fill the form and goMain
			// opens the main screen at once, without asking the server.
			if (shareP.getIfSaveUserName()) {
				loginaccount.setText(shareP.getUserName());
				loginpassword.setText(shareP.getPassWord());
			}
			if (shareP.getIfSaveUserName()) {
				goMain();
			}
		}else{
			// Only code 2 starts an automatic request, reposting the saved Weixin uid through
			// MyTask; code 1 and any other non-zero code only set type to "1" or "3" and leave the
			// screen waiting for input.
			if(shareP.getIfThreeLogin()==1){
				type="1";
			}else if(shareP.getIfThreeLogin()==2){
				type="2";
				three_uid = shareP.getWXUid();
				MyTask mytask = new MyTask();
				mytask.execute();
			}else{
				type="3";
			}
		}
	}

	@Override
	protected void findViewById() {
		// 第三方登录按钮
		imageview_qq_login = (ImageView) findViewById(R.id.imageview_qq_login);
		imageview_wx_login = (ImageView) findViewById(R.id.imageview_wx_login);
		imageview_sina_login = (ImageView) findViewById(R.id.imageview_sina_login);
		// 输入账号密码
		loginaccount = (EditText) findViewById(R.id.loginaccount);
		loginpassword = (EditText) findViewById(R.id.loginpassword);
		// 透明加载层
		loadLayout = (LinearLayout) findViewById(R.id.view_loading_transparent);
		// Hidden at start; both tasks show it in onPreExecute and hide it in onPostExecute.
		loadLayout.setVisibility(View.GONE);
		// 密码显示开关
		isShowPassword = (ToggleButton) findViewById(R.id.isShowPassword);
		// 登录按钮
		loginBtn = (Button) findViewById(R.id.login);
		// 注册按钮
		register = (Button) findViewById(R.id.register);
		// 记住密码勾选
		cb_rememberKey = (CheckBox) findViewById(R.id.cb_rememberKey);
		// 随便看看按钮
		suibian = (Button) findViewById(R.id.suibian);
		// 忘记密码按钮
		tv_wangjimima = (TextView) findViewById(R.id.tv_wangjimima);
	}

	@Override
	protected void initView() {
		// Starts checked, so a successful account login saves the password and remember flag
		// unless the user unticks the box.
		cb_rememberKey.setChecked(true);
		// Prefills the last stored name even when remembering was off; onCreate may then fill the
		// name and password again.
		loginaccount.setText(shareP.getUserName());
		// 注册
		register.setOnClickListener(this);
		// 显示密码开关
		isShowPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Log.i(Tag, "开关按钮状态=" + isChecked);
				// Switching between the visible-password and password variations shows or masks
				// what has been typed.
				if (isChecked) {
					loginpassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				} else {
					loginpassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				}
				Log.i("togglebutton", "" + isChecked);
			}

		});
		// 用户登录
		loginBtn.setOnClickListener(this);
		// 看看是不是第一次使用软件
		isFirstUse = shareP.getIsFirstUse();
		// 三种常用的第三方登陆
		imageview_qq_login.setOnClickListener(this); // QQ
		imageview_wx_login.setOnClickListener(this); // 微信
		imageview_sina_login.setOnClickListener(this); // 新浪微博
		suibian.setOnClickListener(this); // 随便看看
		tv_wangjimima.setOnClickListener(this); // 忘记密码
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The guest path opens MainTab and finishes without going through goMain, so the logged-in
		// flag written as false in onCreate stays false.
		case R.id.suibian:// 随便看看
			openActivity(MainTab.class);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			finish();
			break;
		case R.id.login:// 登录
			userlogin();
			break;
		// Register and forgot-password leave this screen on the back stack; the guest and login
		// paths finish it.
		case R.id.register:// 注册
			openActivity(RegisterActivity.class);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			break;
		case R.id.tv_wangjimima:// 忘记密码
			openActivity(ZhaoHuiMiMaActivity.class);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			break;
		case R.id.imageview_qq_login:// QQ登录
			// Each third-party button sets type before starting, because MyTask and getUserInfo
			// read it once the platform answers.
			type="1";
			login();
			break;
		case R.id.imageview_wx_login:// 微信登陆
			type="2";
			loginWithWeixin();
			break;
		case R.id.imageview_sina_login:// 新浪微博
			type="3";
			Platform weibo = ShareSDK.getPlatform(SinaWeibo.NAME);
			authorize(weibo);
			break;
		}
	}

	/**
	 * QQ登陆方法
	 */
	public void login() {
		// A new listener is kept in this field on each attempt, because onActivityResult forwards
		// the QQ result to whatever listener the field holds.
		listener = new BaseUiListener();
		mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", getApplicationContext());
		// With a session that is already valid, no login screen opens and MyTask is not started,
		// so this tap has no further effect.
		if (!mTencent.isSessionValid()) {
			mTencent.login(this, "all", listener);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Passes the returned result to the Tencent SDK, which reports through listener's
		// onComplete, onError or onCancel.
		Tencent.onActivityResultData(requestCode, resultCode, data, listener);
	}

	/**
	 * 第三方登录  获取用户信息需要用的方法
	 * 
	 * @param plat 平台对象
	 */
	private void authorize(Platform plat) {
		if (plat != null) {
			// With a valid stored authorization, the id and name come from the platform's local
			// database and MyTask starts directly; a null id falls through to a new SSO
			// authorization.
			if (plat.isAuthValid()) {
				String userId = plat.getDb().getUserId();
				three_username = plat.getDb().getUserName();
				if (userId != null) {
					three_uid = userId;
					// An empty but non-null id shows the failure toast and returns without asking
					// for authorization again.
					if(!TextUtils.isEmpty(three_uid)){
						MyTask mytask = new MyTask();
						mytask.execute();
					}else{
						Toast.makeText(loginActivity,"授权失败...",Toast.LENGTH_SHORT).show();
					}
					return;
				}
			}
			// Starts SSO authorization and a user fetch through ShareSDK; this method returns
			// without waiting for either.
			plat.SSOSetting(true);
			plat.showUser(null);
		}
	}

	/**
	 * 微信登录
	 */
	private void loginWithWeixin() {
		// 通过WXAPIFactory工厂获取IWXAPI的实例
		if (mWeixinAPI == null) {
			// Created on the first tap and reused on later ones.
			mWeixinAPI = WXAPIFactory.createWXAPI(this, WEIXIN_APP_ID, true);
		}
		// 将该app注册到微信
		if (mWeixinAPI.isWXAppInstalled()) {
			mWeixinAPI.registerApp(WEIXIN_APP_ID);
			SendAuth.Req req = new SendAuth.Req();
			req.scope = WEIXIN_SCOPE;
			req.state = WEIXIN_STATE;
			mWeixinAPI.sendReq(req);
		}
	}

	/**
	 * 跳转到注册+填写完善资料界面
	 * 
	 * @param three_username
	 *            三方用户名
	 * @param uid
	 *            三方用户ID
	 */
	private void getUserInfo(String three_username, String uid) {
		// Passes the third-party name, id and current type under the keys user, id and type, then
		// finishes this screen; on the QQ path the name is empty because doComplete clears it.
		Intent resultIntent = new Intent(loginActivity, RegisterFromThreeActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("user", three_username);
		bundle.putString("id", uid);
		bundle.putString("type", type);
		resultIntent.putExtras(bundle);
		startActivity(resultIntent);
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		finish();
	}

	/**
	 * QQ登陆 返回值处理
	 */
	private class BaseUiListener implements IUiListener {
		@Override
		public void onComplete(Object response) {
			doComplete(response);
		}

		/**
		 * Parses the QQ reply as JSON and takes openid as three_uid; for example {"openid":"A1"}
		 * sets three_uid to A1 and starts MyTask, while a reply with no openid throws
		 * JSONException, which is only printed, so no task and no toast follow.
		 */
		protected void doComplete(Object values) {
			LogUtil.e("", values.toString());
			try {
				JSONObject json_ob = new JSONObject(values.toString());
				three_uid = json_ob.getString("openid");
				three_username = "";
				if(!TextUtils.isEmpty(three_uid)){
					// 到后台查询此openid是否存在
					MyTask mytask = new MyTask();
					mytask.execute();
				}else{
					Toast.makeText(loginActivity,"授权失败...",Toast.LENGTH_SHORT).show();
				}
				LogUtil.e("", json_ob.getString("openid"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onError(UiError e) {
			// Shows the SDK's error code, message and detail in one toast.
			Toast.makeText(loginActivity,
					"code:" + e.errorCode + ", msg:" + e.errorMessage + ", detail:" + e.errorDetail,
					Toast.LENGTH_SHORT).show();
		}

		/**
		 * Cancelling leaves the screen as it was.
		 */
		@Override
		public void onCancel() {
		}
	}

	/* 用户登录 */
	private void userlogin() {
		// Both values are trimmed before the checks, so input of only spaces counts as empty and
		// outer spaces are never sent.
		username = loginaccount.getText().toString().trim();
		password = loginpassword.getText().toString().trim();
		// The name is checked first, so with both fields empty only the user-name toast appears.
		if (username.equals("")) {
			DisplayToast("用户名不能为空!");
		} else if (password.equals("")) {
			DisplayToast("密码不能为空!");
		} else {
			// 到后台查询此用户和密码是否存在
			MyTask_login myTask_login = new MyTask_login();
			myTask_login.execute();
		}
	}

	/**
	 * 异步处理第三方登录请求
	 */
	private class MyTask extends AsyncTask<String, Integer, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadLayout.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(String... params) {
			String res = "";
			// 检测是否有可用网络，如果网络可用再进入，不可用弹出dialog，并提示
			if (HttpUtils.isNetAvailable(loginActivity)) {
				// Seven form fields: username, password and truename go empty, three carries the
				// platform id, type the platform code, typecode is fixed at "3", and userId is the
				// id stored in preferences.
				NameValuePair[] nvp = {
						new NameValuePair() {
							@Override
							public String getValue() {
								return "";
							}
							@Override
							public String getName() {
								return "username";
							}
						},
						new NameValuePair() {
							@Override
							public String getValue() {
								return "";
							}
							@Override
							public String getName() {
								return "password";
							}
						},
						new NameValuePair() {
							@Override
							public String getValue() {
								return "";
							}
							@Override
							public String getName() {
								return "truename";
							}
						},
						new NameValuePair() {
							@Override
							public String getValue() {
								return three_uid;
							}
							@Override
							public String getName() {
								return "three";
							}
						},
						new NameValuePair() {
							@Override
							public String getValue() {
								return type;
							}
							@Override
							public String getName() {
								return "type";
							}
						},
						new NameValuePair() {
							@Override
							public String getValue() {
								return "3";
							}
							@Override
							public String getName() {
								return "typecode";
							}
						},new NameValuePair() {
							@Override
							public String getValue() {
								return shareP.getUserID();
							}
							@Override
							public String getName() {
								return "userId";
							}
						}};
				// 向后台传递请求信息，获取数据
				res = HttpUtils.postByHttpClient(LoginActivity.this,
						"/admin/user_register_for_three.htm", nvp);
				LogUtil.d("提交后台查询列表", res + "");
			} else {
				// This marker replaces any server reply when no network is found, and
				// onPostExecute tests for it.
				res = "netfail";
			}
			return res;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result != null) {
				// endsWith instead of equals means any reply that ends in netfail is also treated
				// as a network failure.
				if (result.endsWith("netfail")) {
					loadLayout.setVisibility(View.GONE);
					MessageBox
							.CreateAlertDialog("注意", "网络不可用！请检查网络设置！", loginActivity);
				} else {
					try {
						JSONObject json_ob = new JSONObject(result);
						String res = json_ob.getString("result");
						// "true" means the server knows this third-party id: login is remembered,
						// the platform code becomes the three-login flag that onCreate reads, and
						// the user id and name are stored; any other result opens registration.
						if (res.equals("true")) {
							shareP.setIfSaveUserName(true);
							shareP.setIfThreeLogin(Integer.parseInt(type));
							JSONObject userinfo = json_ob.getJSONObject("userinfo");
							shareP.setUserID(userinfo.getString("id"));
							shareP.setUserName(userinfo.getString("username"));
							// Optional keys: a missing one throws, and an empty string is stored
							// instead of aborting the login.
							try {
								shareP.setPeopleNu(userinfo.getString("peoplenu"));
							} catch (Exception e) {
								shareP.setPeopleNu("");
							}
							try {
								shareP.setMoblie(userinfo.getString("mobilephone"));
							} catch (Exception e) {
								shareP.setMoblie("");
							}
							// ww and email share one try, so a missing ww clears email too even
							// when email is present.
							try {
								shareP.setWW(userinfo.getString("ww"));
								shareP.setEmail(userinfo.getString("email"));
							} catch (Exception e) {
								shareP.setWW("");
								shareP.setEmail("");
							}
							goMain(); // 跳转主页面
						} else {
							// 跳转到注册页面
							getUserInfo(three_username, three_uid);
						}
					} catch (Exception e) {
						// Malformed JSON, or a missing result, userinfo, id or username key, ends
						// here with a generic error toast.
						loadLayout.setVisibility(View.GONE);
						Toast.makeText(LoginActivity.this, "登录出错。", Toast.LENGTH_LONG)
								.show();
						LogUtil.e("result", result + "____"
								+ e.toString());
						e.printStackTrace();
					}
				}
			}else{
				// A null reply also goes to registration with the current name and id.
				getUserInfo(three_username, three_uid);
				loadLayout.setVisibility(View.GONE);
			}
			// Hides the loading layer on every path, including those that have already hidden it.
			loadLayout.setVisibility(View.GONE);
		}
	}

	/* 本地的异步处理类  用来处理普通登录的逻辑 */
	private class MyTask_login extends AsyncTask<String, Integer, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadLayout.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(String... params) {
			String res = "";
			// 检测是否有可用网络，如果网络可用再进入，不可用弹出dialog，并提示
			if (HttpUtils.isNetAvailable(LoginActivity.this)) {
				// The trimmed password is posted under "password" and the user name under "name".
				NameValuePair[] nvp = {
						new NameValuePair() {
							@Override
							public String getValue() {
								return password;
							}
							@Override
							public String getName() {
								return "password";
							}
						},
						new NameValuePair() {
							@Override
							public String getValue() {
								return username;
							}
							@Override
							public String getName() {
								return "name";
							}
						}
				};
				// 向后台传递请求信息，获取数据
				res = HttpUtils.postByHttpClient(LoginActivity.this,
						"/admin/user_login.htm", nvp);
				LogUtil.d("提交后台登录", res + "");
			} else {
				res = "netfail";
			}
			return res;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result != null) {
				if (result.endsWith("netfail")) {
					MessageBox
							.CreateAlertDialog("注意", "网络不可用！请检查网络设置！", LoginActivity.this);
				} else {
					try {
						JSONObject json_ob = new JSONObject(result);
						String res = json_ob.getString("result");
						// On success the name is saved; the password and remember flag are saved
						// only when the box is checked, otherwise only the stored password is
						// emptied and the remember flag keeps its earlier value.
						if (res.equals("true")) {
							shareP.setUserName(username);
							if (cb_rememberKey.isChecked()) {
								shareP.setPassWord(password);
								shareP.setIfSaveUserName(true);
							} else {
								shareP.setPassWord("");
							}
							// 0 marks an account login, so the next onCreate takes the remember
							// branch and not a third-party one.
							shareP.setIfThreeLogin(0);
							JSONObject userinfo = json_ob.getJSONObject("userinfo");
							shareP.setUserID(userinfo.getString("id"));
							// Each missing optional key is logged and stored as empty; unlike
							// MyTask, this path also stores qq.
							try {
								shareP.setPeopleNu(userinfo.getString("peoplenu"));
							} catch (Exception e) {
								LogUtil.e("", e.toString());
								shareP.setPeopleNu("");
							}
							try {
								shareP.setMoblie(userinfo.getString("mobilephone"));
							} catch (Exception e) {
								LogUtil.e("", e.toString());
								shareP.setMoblie("");
							}
							try {
								shareP.setQQ(userinfo.getString("qq"));
							} catch (Exception e) {
								LogUtil.e("", e.toString());
								shareP.setQQ("");
							}
							try {
								shareP.setWW(userinfo.getString("ww"));
								shareP.setEmail(userinfo.getString("email"));
							} catch (Exception e) {
								LogUtil.e("", e.toString());
								shareP.setWW("");
								shareP.setEmail("");
							}
							goMain(); // 跳转主页面
						} else {
							// A rejected login shows the server's note text; without a note key
							// the catch below shows the generic failure toast.
							DisplayToast(json_ob.getString("note"));
						}
					} catch (Exception e) {
						Toast.makeText(LoginActivity.this, "请求失败。", Toast.LENGTH_LONG)
								.show();
						LogUtil.e("result", result + "____"
								+ e.toString());
						e.printStackTrace();
					}
				}
			} else {
				// A null reply shows a retry toast instead of parsing.
				Toast.makeText(LoginActivity.this, "请求失败，请稍后重试！",
						Toast.LENGTH_LONG).show();
			}
			loadLayout.setVisibility(View.GONE);
		}
	}

	@Override
	public void onBackPressed() {
		exitBy2Click();
	}

	/**
	 * 退出程序
	 */
	private void exitBy2Click() {
		// The first press arms the flag and shows a hint, and a second press within 2000 ms
		// finishes this screen and asks AppManager to exit; presses at 0 ms and 1500 ms exit,
		// while presses at 0 ms and 2500 ms only show the hint twice.
		if (isExit == false) {
			isExit = true; // 准备退出
			Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
			Timer tExit = new Timer();
			// The timer task runs on a background thread and only resets the flag, without
			// touching any view.
			tExit.schedule(new TimerTask() {
				@Override
				public void run() {
					isExit = false; // 取消退出
				}
			}, 2000); // 如果2秒钟内没有按下返回键，则启动定时器取消掉刚才执行的任务
		} else {
			finish();
			AppManager.getInstance().AppExit(loginActivity);
		}
	}

	/**
	 * 看看是不是第一次使用本应用，如果是，存一下手机信息
	 */
	private void firstUse() {
		// Runs only while the stored first-use flag is true and then clears it, so device details
		// are saved once.
		if (isFirstUse) {
			try {
				brand = Build.BRAND;
				model = Build.MODEL;
				release = Build.VERSION.RELEASE;
				// Any exception in this block, such as a SecurityException from the
				// TelephonyManager calls, replaces all five values with the text "NULL", including
				// the Build values already read.
				TelephonyManager tm = (TelephonyManager) this
						.getSystemService(Context.TELEPHONY_SERVICE);
				meid = tm.getDeviceId();
				imei = tm.getSubscriberId();
			} catch (Exception e) {
				brand = "NULL";
				model = "NULL";
				release = "NULL";
				imei = "NULL";
				meid = "NULL";
			}
			// The flag is cleared even when the values fell back to "NULL", so they are not read
			// again on a later start.
			shareP.setBrand(brand);
			shareP.setModel(model);
			shareP.setRelease(release);
			shareP.setImei(imei);
			shareP.setMeid(meid);
			shareP.setIsFirstUse(false);
		}
	}

	/** 登录成功后，跳转新页面 */
	private void goMain() {
		// Sets the login flag that onCreate cleared, then opens MainTab; finish removes this
		// screen so back does not return to it.
		shareP.setIfLogin(true);
		openActivity(MainTab.class);
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		finish();
	}
}
