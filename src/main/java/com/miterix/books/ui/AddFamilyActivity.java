/*
 * Shows one person's details, passed in as intent extras, and on a button press posts them with
 * type "1" to the user_register endpoint. onCreate looks up the views and then reads the extras
 * into fields. A click on the add button starts MyTask_search, which shows a loading overlay,
 * checks the network and posts off the UI thread, then reads the JSON reply on the UI thread. This
 * class differs from AddFriendActivity only in the type value and in its success handling.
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

public class AddFamilyActivity extends BaseActivity implements View.OnClickListener {
	private ImageView details_imageview_gohome;
	private TextView tv_showfriend_yonghuming, tv_showfriend_xingming,
			tv_showfriend_youxiang, tv_showfriend_shouji, tv_showfriend_QQ,
			tv_showfriend_weixin;
	private SharePreferenceUtil shareP;
	/**
	 * These profile fields are filled from intent extras in initView and read later by the request
	 * pairs on the background thread.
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
	 * Transparent loading overlay. onPreExecute shows it, and the end of onPostExecute hides it.
	 */
	private LinearLayout loadLayout = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_addfriend);
		// The order matters: initView writes into the TextViews, so they must already be found.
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
		// getExtras() must not return null here. A missing key gives null, which shows as "null"
		// in the labels and becomes a null pair value.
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
			// An AsyncTask instance can execute only once, so each click builds a new task.
			MyTask_search mytask = new MyTask_search();
			mytask.execute();
			break;

		default:
			break;
		}

	}

	/**
	 * Posts the displayed person to the server. The String params are unused, and the returned
	 * String is the raw reply or the "netfail" marker.
	 */
	private class MyTask_search extends AsyncTask<String, Integer, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadLayout.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(String... params) {

			boolean isNetworkenable = HttpUtils
					.isNetAvailable(AddFamilyActivity.this);
			if (isNetworkenable) {
				String url = "/admin/user_register.htm";
				// Ten anonymous pairs: loginId, password, username, phone, email, qq, ww, id, type
				// and userId. Each getValue reads the outer field at the moment the request is
				// built.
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
								// The id pair carries the value stored through shareP, as distinct
								// from userId, which carries the peopleid extra.
								return shareP.getUserID();
							}

							@Override
							public String getName() {
								return "id";
							}
						},new NameValuePair() {//8

							@Override
							public String getValue() {
								// The type is "1" for this screen, while AddFriendActivity sends
								// "0" with the same endpoint and fields.
								return "1";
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
						AddFamilyActivity.this, url, nvp);
				LogUtil.d("提交后台searchPeople", value + "");
				return value;
			} else {
				// This marker replaces a request when no network is available, and onPostExecute
				// detects it with endsWith.
				return "netfail";
			}

		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// A null reply from postByHttpClient skips parsing and shows the retry toast.
			if (result != null) {
				if (result.endsWith("netfail")) {
					MessageBox.CreateAlertDialog("注意", "网络不可用！请检查网络设置！",
							AddFamilyActivity.this);
				} else {
					try {
						// The reply must be JSON whose "result" string equals "true" for success.
						// For example, {"result":"false","note":"X"} toasts X. A missing key or
						// non-JSON text throws, and the catch shows "请求失败。".
						JSONObject json_ob = new JSONObject(result);
						if (json_ob.getString("result").equals("true")) {
							DisplayToast("执行成功!");
							goback();
						} else {
							DisplayToast(json_ob.getString("note"));
						}

					} catch (Exception e) {
						Toast.makeText(AddFamilyActivity.this, "请求失败。",
								Toast.LENGTH_LONG).show();
						LogUtil.e("result", result + "____" + e.toString());
						e.printStackTrace();
					}
				}

			} else {
				Toast.makeText(AddFamilyActivity.this, "请求失败，请稍后重试！",
						Toast.LENGTH_LONG).show();
			}
			// This runs after every branch, including the caught exception, so the overlay never
			// stays visible once a reply arrives.
			loadLayout.setVisibility(View.GONE);
		}
	}
}
