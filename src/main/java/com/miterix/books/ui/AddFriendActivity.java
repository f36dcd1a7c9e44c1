/*
 * Shows a person's details from intent extras and, when the add button is pressed, posts them with
 * type "0" to the user_register endpoint. initView copies the extras into fields and labels. A
 * click starts MyTask, which shows a loading overlay, checks the network and posts in the
 * background. The JSON reply is handled on the UI thread, where a success also sets the change
 * flag through shareP before the screen closes.
 */
package com.miterix.books.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.miterix.books.R;
import com.miterix.books.https.HttpUtils;
import com.miterix.books.ui.base.BaseActivity;
import com.miterix.books.utils.LogUtil;
import com.miterix.books.utils.MessageBox;
import com.miterix.books.utils.SharePreferenceUtil;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

public class AddFriendActivity extends BaseActivity implements View.OnClickListener {
	private ImageView details_imageview_gohome;
	private TextView tv_showfriend_yonghuming, tv_showfriend_xingming,
			tv_showfriend_youxiang, tv_showfriend_shouji, tv_showfriend_QQ,
			tv_showfriend_weixin;
	private SharePreferenceUtil shareP;
	/**
	 * These fields are set once in initView from the launching intent and read later by the
	 * request pairs built on the worker thread.
	 */
	private String peopleid = "";
	private String xingming = "";
	private String yonghuming = "";
	private String qq = "";
	private String weixin = "";
	private String shouji = "";
	private String youxiang = "";
	private Button bt_addfriend;
	/**
	 * Loading overlay, hidden at lookup, shown in onPreExecute and hidden again at the end of
	 * onPostExecute.
	 */
	private LinearLayout loadLayout = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_addfriend);
		// The views must be found first, because initView sets their text and a missing lookup
		// would leave null fields.
		findViewById();
		initView();
	}

	@Override
	protected void findViewById() {
		details_imageview_gohome = (ImageView) findViewById(R.id.details_imageview_gohome);
		details_imageview_gohome.setOnClickListener(this);
		tv_showfriend_yonghuming = (TextView) findViewById(R.id.tv_showfriend_yonghuming);
		tv_showfriend_xingming = (TextView) findViewById(R.id.tv_showfriend_xingming);
		tv_showfriend_youxiang = (TextView) findViewById(R.id.tv_showfriend_youxiang);
		tv_showfriend_shouji = (TextView) findViewById(R.id.tv_showfriend_shouji);
		tv_showfriend_QQ = (TextView) findViewById(R.id.tv_showfriend_QQ);
		tv_showfriend_weixin = (TextView) findViewById(R.id.tv_showfriend_weixin);
		bt_addfriend = (Button) findViewById(R.id.bt_addfriend);
		bt_addfriend.setOnClickListener(this);
		// 加载布局
		loadLayout = (LinearLayout) findViewById(R.id.view_loading_transparent);
		loadLayout.setVisibility(View.GONE);
	}

	@Override
	protected void initView() {
		shareP = new SharePreferenceUtil(this);
		// This requires a non-null extras Bundle. An absent key yields null, which prints as
		// "null" in the label and is posted as a null value.
		peopleid = getIntent().getExtras().getString("peopleid");
		xingming = getIntent().getExtras().getString("xingming");
		yonghuming = getIntent().getExtras().getString("yonghuming");
		qq = getIntent().getExtras().getString("qq");
		weixin = getIntent().getExtras().getString("weixin");
		youxiang = getIntent().getExtras().getString("youxiang");
		shouji = getIntent().getExtras().getString("shouji");

		tv_showfriend_yonghuming.setText("用户名：" + yonghuming);
		tv_showfriend_xingming.setText("姓　名：" + xingming);
		tv_showfriend_youxiang.setText("邮　箱：" + youxiang);
		tv_showfriend_shouji.setText("手　机：" + shouji);
		tv_showfriend_QQ.setText(" QQ：" + qq);
		tv_showfriend_weixin.setText("微　信：" + weixin);

	}

	private void goback() {
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.details_imageview_gohome:
			goback();
			break;
		case R.id.bt_addfriend:
			// A fresh task per click is needed, since an AsyncTask cannot be executed a second
			// time.
			MyTask mytask = new MyTask();
			mytask.execute();
			break;

		default:
			break;
		}

	}

	/**
	 * Background submission of the shown person. The varargs params are ignored, and the result is
	 * the server reply, null, or "netfail".
	 */
	private class MyTask extends AsyncTask<String, Integer, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadLayout.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(String... params) {

			boolean isNetworkenable = HttpUtils
					.isNetAvailable(AddFriendActivity.this);
			if (isNetworkenable) {
				String url = "/admin/user_register.htm";
				// The pairs are anonymous NameValuePair objects whose getValue returns the current
				// field, so values are taken when the request reads them.
				NameValuePair[] nvp = {
						new NameValuePair() {//0

							@Override
							public String getValue() {
								return yonghuming;
							}

							@Override
							public String getName() {
								return "loginId";
							}
						},
						new NameValuePair() {//1

							@Override
							public String getValue() {

								return "";
							}

							@Override
							public String getName() {
								return "password";
							}
						},
						new NameValuePair() {//2

							@Override
							public String getValue() {
								return xingming;
							}

							@Override
							public String getName() {
								return "username";
							}
						},
						new NameValuePair() {//3

							@Override
							public String getValue() {
								return shouji;
							}

							@Override
							public String getName() {
								return "phone";
							}
						}, new NameValuePair() {//4

							@Override
							public String getValue() {
								return youxiang;
							}

							@Override
							public String getName() {
								return "email";
							}
						},
						new NameValuePair() {//5

							@Override
							public String getValue() {
								return qq;

							}

							@Override
							public String getName() {
								return "qq";
							}
						}, new NameValuePair() {//6

							@Override
							public String getValue() {
								return weixin;
							}

							@Override
							public String getName() {
								return "ww";
							}
						},new NameValuePair() {//7

							@Override
							public String getValue() {
								// The id pair carries the value stored through shareP, while
								// userId carries the peopleid extra.
								return shareP.getUserID();
							}

							@Override
							public String getName() {
								return "id";
							}
						},new NameValuePair() {//8

							@Override
							public String getValue() {
								// The type is "0" here, whereas AddFamilyActivity sends "1" and is
								// otherwise identical in its request.
								return "0";
							}

							@Override
							public String getName() {
								return "type";
							}
						},new NameValuePair() {//9

							@Override
							public String getValue() {
								return peopleid;
							}

							@Override
							public String getName() {
								return "userId";
							}
						},

				};
				String value = HttpUtils.postByHttpClient(
						AddFriendActivity.this, url, nvp);
				LogUtil.d("提交后台searchPeople", value + "");
				return value;
			} else {
				// This sentinel is returned without any request when isNetAvailable is false, and
				// onPostExecute matches it to show the network dialog.
				return "netfail";
			}

		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// A null reply shows the retry toast instead of being parsed.
			if (result != null) {
				if (result.endsWith("netfail")) {
					MessageBox.CreateAlertDialog("注意", "网络不可用！请检查网络设置！",
							AddFriendActivity.this);
				} else {
					try {
						// Success requires the "result" string to equal "true". Otherwise the
						// "note" string is toasted; for example, {"result":"false","note":"X"}
						// shows X. Parsing errors or missing keys fall to the catch.
						JSONObject json_ob = new JSONObject(result);
						if (json_ob.getString("result").equals("true")) {
							finish();
							DisplayToast("执行成功!");
							// The change flag is stored through shareP before leaving, so it is
							// set whenever the server reports success.
							shareP.setIfChange(true);
							goback();
						} else {
							DisplayToast(json_ob.getString("note"));
						}

					} catch (Exception e) {
						Toast.makeText(AddFriendActivity.this, "请求失败。",
								Toast.LENGTH_LONG).show();
						LogUtil.e("result", result + "____" + e.toString());
						e.printStackTrace();
					}
				}

			} else {
				Toast.makeText(AddFriendActivity.this, "请求失败，请稍后重试！",
						Toast.LENGTH_LONG).show();
			}
			// This is placed after all branches, so the overlay is hidden whether the reply
			// succeeded, failed or threw.
			loadLayout.setVisibility(View.GONE);
		}
	}
}
