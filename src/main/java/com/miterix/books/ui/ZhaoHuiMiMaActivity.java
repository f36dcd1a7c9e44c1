/*
 * Resets a password from the account, the phone number given at registration, and a new password
 * entered twice. onClick checks the account, the phone and the new password for blanks, then
 * checks that the two passwords match. It stops at the first failure with a toast, and only a full
 * pass starts MyTask. The task posts loginId, phone and password to the password update endpoint.
 * onPostExecute shows the server's note and closes the screen when result is "true".
 */
package com.miterix.books.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.miterix.books.R;
import com.miterix.books.https.HttpUtils;
import com.miterix.books.ui.base.BaseActivity;
import com.miterix.books.utils.LogUtil;
import com.miterix.books.utils.MessageBox;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

/**
 * 找回密码：账号 + 注册时的手机号，设置新密码（user_password_update.htm）。
 */
public class ZhaoHuiMiMaActivity extends BaseActivity implements OnClickListener {
	private EditText et_register_useraccount, tv_phonenum, tv_newpwd, tv_newpwd2;
	private Button bt_xiugaimima;
	private ImageView details_imageview_gohome;
	private LinearLayout loadLayout = null;
	/**
	 * Trimmed inputs captured on click and read by MyTask's NameValuePairs while the request is
	 * built.
	 */
	private String account = "", phone = "", newpwd = "", newpwd2 = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_zhaohuimima);
		findViewById();
		initView();
	}

	@Override
	protected void findViewById() {
		et_register_useraccount = (EditText) findViewById(R.id.et_register_useraccount);
		tv_phonenum = (EditText) findViewById(R.id.tv_phonenum);
		tv_newpwd = (EditText) findViewById(R.id.tv_newpwd);
		tv_newpwd2 = (EditText) findViewById(R.id.tv_newpwd2);
		bt_xiugaimima = (Button) findViewById(R.id.bt_xiugaimima);
		details_imageview_gohome = (ImageView) findViewById(R.id.details_imageview_gohome);
		loadLayout = (LinearLayout) findViewById(R.id.view_loading_transparent);
	}

	@Override
	protected void initView() {
		loadLayout.setVisibility(View.GONE);
		bt_xiugaimima.setOnClickListener(this);
		details_imageview_gohome.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.details_imageview_gohome:
			goback();
			break;
		case R.id.bt_xiugaimima:
			account = et_register_useraccount.getText().toString().trim();
			phone = tv_phonenum.getText().toString().trim();
			// Passwords are trimmed as well, so surrounding spaces are dropped and an input of
			// only spaces counts as empty.
			newpwd = tv_newpwd.getText().toString().trim();
			newpwd2 = tv_newpwd2.getText().toString().trim();
			if (account.equals("")) {
				DisplayToast("用户名不能为空！");
			} else if (phone.equals("")) {
				DisplayToast("请输入注册时的手机号！");
			} else if (newpwd.equals("")) {
				DisplayToast("新密码不能为空！");
			} else if (!newpwd.equals(newpwd2)) {
				DisplayToast("两次输入密码不一致！");
			} else {
				// A new task per click because an AsyncTask instance executes only once.
				MyTask mytask = new MyTask();
				mytask.execute();
			}
			break;
		default:
			break;
		}
	}

	private void goback() {
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		finish();
	}

	private class MyTask extends AsyncTask<String, Integer, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadLayout.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(String... params) {
			// Without a network no request is made and the marker "netfail" is returned instead.
			if (HttpUtils.isNetAvailable(ZhaoHuiMiMaActivity.this)) {
				NameValuePair[] nvp = {
						new NameValuePair() {
							@Override
							public String getValue() {
								return account;
							}

							@Override
							public String getName() {
								return "loginId";
							}
						},
						new NameValuePair() {
							@Override
							public String getValue() {
								return phone;
							}

							@Override
							public String getName() {
								return "phone";
							}
						},
						new NameValuePair() {
							@Override
							public String getValue() {
								return newpwd;
							}

							@Override
							public String getName() {
								return "password";
							}
						} };
				String value = HttpUtils.postByHttpClient(ZhaoHuiMiMaActivity.this,
						"/admin/user_password_update.htm", nvp);
				LogUtil.d("提交后台zhaohuimima", value + "");
				return value;
			} else {
				return "netfail";
			}
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result != null) {
				if (result.endsWith("netfail")) {
					MessageBox.CreateAlertDialog("注意", "网络不可用！请检查网络设置！",
							ZhaoHuiMiMaActivity.this);
				} else {
					try {
						JSONObject json_ob = new JSONObject(result);
						// The note is shown on success and on failure alike, before result is
						// read; a missing note key throws into the catch.
						DisplayToast(json_ob.getString("note"));
						if (json_ob.getString("result").equals("true")) {
							goback();
						}
					} catch (Exception e) {
						Toast.makeText(ZhaoHuiMiMaActivity.this, "请求失败。",
								Toast.LENGTH_LONG).show();
						LogUtil.e("result", result + "____" + e.toString());
						e.printStackTrace();
					}
				}
			} else {
				Toast.makeText(ZhaoHuiMiMaActivity.this, "请求失败，请稍后重试！",
						Toast.LENGTH_LONG).show();
			}
			// Runs after every branch, including the catch, so the loading layer is cleared
			// whatever the response.
			loadLayout.setVisibility(View.GONE);
		}
	}
}
