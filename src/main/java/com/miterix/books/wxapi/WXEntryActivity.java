/*
 * Turns a WeChat sign-in result into a login for this app. When a successful SendAuth response
 * arrives, through onCreate or onNewIntent, the code is stored and three AsyncTasks run in a
 * chain, each started from the previous one's onPostExecute. They exchange the code for an
 * access_token and openid, fetch the nickname, then post the openid to the app's
 * register_for_three endpoint. The tasks pass data only through the activity's fields, so each
 * relies on the one before having filled them. A "true" result saves the profile and opens
 * MainTab; any other parsed result opens RegisterFromThreeActivity with nickname and openid.
 */
package com.miterix.books.wxapi;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import cn.sharesdk.wechat.utils.WXAppExtendObject;
import cn.sharesdk.wechat.utils.WXMediaMessage;
import cn.sharesdk.wechat.utils.WechatHandlerActivity;

import com.miterix.books.MainTab;
import com.miterix.books.R;
import com.miterix.books.https.HttpUtils;
import com.miterix.books.https.HttpUtils_wx;
import com.miterix.books.ui.RegisterFromThreeActivity;
import com.miterix.books.utils.LogUtil;
import com.miterix.books.utils.MessageBox;
import com.miterix.books.utils.SharePreferenceUtil;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

public class WXEntryActivity extends WechatHandlerActivity {
	/**
	 * Set in handleIntent and read later by MyTask on its background thread to build the token
	 * URL.
	 */
	private String code = "";
	private String access_token = "";
	/**
	 * Set by MyTask, overwritten by MyTask_two, sent by MyTask_login and saved by goMain.
	 */
	private String openid = "";
	private String nickname = "";

	/**
	 * Created before handleIntent runs, so every task and goMain can use it.
	 */
	private SharePreferenceUtil shareP;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		shareP = new SharePreferenceUtil(WXEntryActivity.this);

		handleIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A response delivered to an already running instance arrives here instead of onCreate.
		handleIntent(intent);
	}

	private void handleIntent(Intent intent) {
		// Any errCode other than ERR_OK falls to the default branch and starts nothing.
		SendAuth.Resp resp = new SendAuth.Resp(intent.getExtras());

		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_OK:

			// 名称空间resp中的变量 String errStr;String errCode;进行初始化赋值
			String errStr = "";
			String errCode = "";
			// Kept in a field because MyTask reads it after this method returns.
			code = resp.code;
			String country = resp.country;
			errStr = resp.errStr;
			String lang = resp.lang;
			String openId = resp.openId;
			String state = resp.state;
			String transaction = resp.transaction;
			String url = resp.url;
			errCode = resp.errCode + "";

			// Only a code whose string form is "0" starts the token exchange.
			if (errCode.equals("0")) {
				// 授权成功，用code换取access_token
				MyTask mytask = new MyTask();
				mytask.execute();
			}
			break;

			default:
			break;
		}
	}

	private class MyTask extends AsyncTask<String, Integer, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			String rc = "";
			// When offline, the sentinel "netfail" is returned instead of a response, and
			// onPostExecute checks for it.
			if (HttpUtils.isNetAvailable(WXEntryActivity.this)) {
				/*
				 * 发送http请求返回数据给rc post请求用HttpUtils_wx中的方法
				 */
				String url = "https://api.weixin.qq.com"
						+ "/sns/oauth2/access_token?appid="
						+ "YOUR_WECHAT_APP_ID"
						+ "&secret="
						+ "YOUR_WECHAT_APP_SECRET" + "&code="
						+ code + "&grant_type=authorization_code";
				// No form parameters are sent; the reply is parsed as JSON holding openid and
				// access_token.
				rc = HttpUtils_wx.postByHttpClient(WXEntryActivity.this, url,
						null);
				LogUtil.d("提交后台查询列表", rc != null ? "access_token response received" : "null");

			} else {
				rc = "netfail";
			}
			return rc;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result != null) {
				// Uses endsWith, so any reply ending in "netfail" is also treated as a network
				// failure.
				if (result.endsWith("netfail")) {
					MessageBox.CreateAlertDialog("注意", "网络不可用！请检查网络设置！",
							WXEntryActivity.this);
				} else {
					JSONObject json_ob;
					try {
						json_ob = new JSONObject(result);
						// getString throws when a key is absent, for example on an error reply,
						// which lands in the catch, shows a toast and closes the activity.
						openid = json_ob.getString("openid");
						access_token = json_ob.getString("access_token");
						// The next step starts only after both fields above are set.
						MyTask_two myTask_two = new MyTask_two();
						myTask_two.execute();

					} catch (Exception e) {
						LogUtil.e("result", result + "____" + e.toString());
						e.printStackTrace();
						Toast.makeText(WXEntryActivity.this, "数据请求失败，请稍后重试！",
								Toast.LENGTH_LONG).show();
						finish();
					}
				}
			}
		}
	}

	private class MyTask_two extends AsyncTask<String, Integer, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			String rc = "";
			if (HttpUtils.isNetAvailable(WXEntryActivity.this)) {
				/*
				 * 发送http请求返回数据给rc post请求用HttpUtils_wx中的方法
				 */
				String url = "https://api.weixin.qq.com" + "/sns/userinfo?access_token="
						+ access_token + "&openid=" + openid;
				rc = HttpUtils_wx.postByHttpClient(WXEntryActivity.this, url,
						null);
				LogUtil.d("提交后台查询列表", rc + "");

			} else {
				rc = "netfail";
			}
			return rc;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result != null) {
				if (result.endsWith("netfail")) {
					MessageBox.CreateAlertDialog("注意", "网络不可用！请检查网络设置！",
							WXEntryActivity.this);
				} else {
					JSONObject json_ob;
					try {
						json_ob = new JSONObject(result);
						openid = json_ob.getString("openid");
						// nickname is used only when the user is sent to
						// RegisterFromThreeActivity.
						nickname = json_ob.getString("nickname");
						MyTask_login myTask_login = new MyTask_login();
						myTask_login.execute();
					} catch (Exception e) {
						LogUtil.e("result", result + "____" + e.toString());
						e.printStackTrace();
						Toast.makeText(WXEntryActivity.this, "数据请求失败，请稍后重试！",
								Toast.LENGTH_LONG).show();
						finish();
					}
				}
			}
		}
	}

	private class MyTask_login extends AsyncTask<String, Integer, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			String rc = "";
			if (HttpUtils.isNetAvailable(WXEntryActivity.this)) {
				// Each parameter is an anonymous NameValuePair whose getValue runs when the
				// request reads it, so openid and the stored user id are read at that moment.
				NameValuePair username = new NameValuePair() {
					@Override
					public String getValue() {
						return "";
					}

					@Override
					public String getName() {
						return "username";
					}
				};
				NameValuePair password = new NameValuePair() {
					@Override
					public String getValue() {
						return "";
					}

					@Override
					public String getName() {
						return "password";
					}
				};
				NameValuePair truename = new NameValuePair() {
					@Override
					public String getValue() {
						return "";
					}

					@Override
					public String getName() {
						return "truename";
					}
				};
				NameValuePair uid = new NameValuePair() {
					@Override
					public String getValue() {
						return openid;
					}

					@Override
					public String getName() {
						return "three";
					}
				};
				NameValuePair type = new NameValuePair() {
					@Override
					public String getValue() {
						return "2";
					}

					@Override
					public String getName() {
						return "type";
					}
				};
				NameValuePair typecode = new NameValuePair() {
					@Override
					public String getValue() {
						return "3";
					}

					@Override
					public String getName() {
						return "typecode";
					}
				};
				NameValuePair userId = new NameValuePair() {
					@Override
					public String getValue() {
						return shareP.getUserID();
					}

					@Override
					public String getName() {
						return "userId";
					}
				};
				// The parameters are passed in this order.
				NameValuePair[] param = { username, password, truename, uid,
						type, typecode, userId };
				// A relative path goes to HttpUtils, while the WeChat calls pass full URLs to
				// HttpUtils_wx.
				String url = "/admin/user_register_for_three.htm";
				rc = HttpUtils.postByHttpClient(WXEntryActivity.this, url,
						param);
				LogUtil.d("提交后台查询列表", rc + "");

			} else {
				rc = "netfail";
			}
			return rc;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result != null) {
				if (result.endsWith("netfail")) {
					MessageBox.CreateAlertDialog("注意", "网络不可用！请检查网络设置！",
							WXEntryActivity.this);
				} else {
					JSONObject json_ob;
					try {
						json_ob = new JSONObject(result);
						// Any value other than "true" is treated as an unregistered account and
						// leads to the registration screen.
						if (json_ob.getString("result").equals("true")) {
							shareP.setIfSaveUserName(true);
							shareP.setIfThreeLogin(2);
							JSONObject userinfo = json_ob
									.getJSONObject("userinfo");
							shareP.setUserID(userinfo.getString("id"));
							shareP.setUserName(userinfo.getString("username"));
							// optString returns an empty string for missing keys instead of
							// throwing; if anything here throws, all five fields are blanked.
							try {
								shareP.setPeopleNu(userinfo
										.optString("peoplenu"));
								shareP.setMoblie(userinfo
										.optString("mobilephone"));
								shareP.setQQ(userinfo.optString("qq"));
								shareP.setWW(userinfo.optString("ww"));
								shareP.setEmail(userinfo.optString("email"));
							} catch (Exception e) {
								shareP.setPeopleNu("");
								shareP.setMoblie("");
								shareP.setQQ("");
								shareP.setWW("");
								shareP.setEmail("");

							}
							// Runs only after the user id and name are saved, because goMain marks
							// the session as logged in.
							goMain();
						} else {
							Intent resultIntent = new Intent(
									WXEntryActivity.this,
									RegisterFromThreeActivity.class);
							Bundle bundle = new Bundle();
							bundle.putString("user", nickname);
							// The registration screen receives the nickname, the openid and type
							// "2".
							bundle.putString("id", openid);
							bundle.putString("type", "2");
							resultIntent.putExtras(bundle);
							startActivity(resultIntent);
							overridePendingTransition(R.anim.push_left_in,
									R.anim.push_left_out);
							finish();
						}

					} catch (Exception e) {
						LogUtil.e("result", result + "____" + e.toString());
						e.printStackTrace();
					}
				}
			} else {

				// Only this task reports a null result; the other two tasks ignore it.
				Toast.makeText(WXEntryActivity.this, "数据请求失败，请稍后重试！",
						Toast.LENGTH_LONG).show();
			}
		}
	}

	// 跳转到主界面
	private void goMain() {
		// The login flag and WeChat uid are written before MainTab starts, and finish keeps Back
		// from returning here.
		shareP.setIfLogin(true);
		shareP.setWXUid(openid);
		Intent resultIntent = new Intent(WXEntryActivity.this, MainTab.class);
		Bundle bundle = new Bundle();
		resultIntent.putExtras(bundle);
		startActivity(resultIntent);
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		finish();
	}

	/**
	 * Left empty; handleIntent parses intents directly.
	 */
	public void onReq(BaseReq arg0) {
	}

	public void onResp(BaseResp resp) {
	}

	@Override
	public void onGetMessageFromWXReq(WXMediaMessage msg) {
		// Opens the app's own launch activity.
		Intent iLaunchMyself = getPackageManager()
				.getLaunchIntentForPackage(getPackageName());
		startActivity(iLaunchMyself);
	}

	@Override
	public void onShowMessageFromWXReq(WXMediaMessage msg) {
		// Only app-extend messages are shown, as a short toast of extInfo; other messages are
		// ignored.
		if (msg != null && msg.mediaObject != null
				&& (msg.mediaObject instanceof WXAppExtendObject)) {
			WXAppExtendObject obj = (WXAppExtendObject) msg.mediaObject;
			Toast.makeText(this, obj.extInfo, Toast.LENGTH_SHORT).show();
		}
	}

}
