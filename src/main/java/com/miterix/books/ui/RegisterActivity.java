/*
 * Registration screen. A click on the register button copies the trimmed fields into string
 * members and checks them in order: account, name and password must be filled, both passwords must
 * match, and a phone must be given. The first rule broken is shown as a toast. When all checks
 * pass, MyTask shows the loading overlay, checks the network and POSTs the form in the background.
 * Back on the UI thread it reads the JSON reply: result true toasts the note and closes the
 * screen, and anything else toasts the note or a failure message. Email, staff number, WeChat and
 * QQ are sent even when empty.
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
 * 普通注册：账号、姓名、两次密码、手机（必填），邮箱、人员编号、微信、QQ（选填），
 * 提交到 user_register.htm；成功后回到登录页。
 */
public class RegisterActivity extends BaseActivity implements OnClickListener {
	private EditText et_register_useraccount, et_register_username,
			et_register_pwd, et_register_pwd2, et_register_phone,
			et_register_email, et_register_peoplenu, et_register_weixin,
			et_register_qq;
	private Button bt_register;
	private ImageView details_imageview_gohome;
	private LinearLayout loadLayout = null;
	/**
	 * Snapshot of the inputs, filled by getUserFillIn. The fields start empty, so the checks in
	 * onClick never see null.
	 */
	private String register_useraccount = "", register_username = "",
			register_pwd = "", register_pwd2 = "", register_phone = "",
			register_email = "", register_peoplenu = "", register_weixin = "",
			register_qq = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_normal);
		// Views must be looked up before initView attaches listeners to them.
		findViewById();
		initView();
	}

	@Override
	protected void findViewById() {
		et_register_useraccount = (EditText) findViewById(R.id.et_register_useraccount);
		et_register_username = (EditText) findViewById(R.id.et_register_username);
		et_register_pwd = (EditText) findViewById(R.id.et_register_pwd);
		et_register_pwd2 = (EditText) findViewById(R.id.et_register_pwd2);
		et_register_phone = (EditText) findViewById(R.id.et_register_phone);
		et_register_email = (EditText) findViewById(R.id.et_register_email);
		et_register_peoplenu = (EditText) findViewById(R.id.et_register_peoplenu);
		et_register_weixin = (EditText) findViewById(R.id.et_register_weixin);
		et_register_qq = (EditText) findViewById(R.id.et_register_qq);
		bt_register = (Button) findViewById(R.id.bt_register);
		details_imageview_gohome = (ImageView) findViewById(R.id.details_imageview_gohome);
		// 加载布局
		loadLayout = (LinearLayout) findViewById(R.id.view_loading_transparent);
	}

	@Override
	protected void initView() {
		// The overlay stays hidden until a request is in flight.
		loadLayout.setVisibility(View.GONE);
		bt_register.setOnClickListener(this);
		details_imageview_gohome.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.details_imageview_gohome:
			goback();
			break;
		case R.id.bt_register:
			getUserFillIn();
			// Checks stop at the first failure. Example: an empty account with mismatched
			// passwords reports only the account.
			if (register_useraccount.equals("")) {
				DisplayToast("用户名不能为空！");
			} else if (register_username.equals("")) {
				DisplayToast("姓名不能为空！");
			} else if (register_pwd.equals("")) {
				DisplayToast("密码不能为空！");
			} else if (!register_pwd.equals(register_pwd2)) {
				// Reached when the trimmed passwords differ, so spaces at either end do not count.
				DisplayToast("两次输入密码不一致！");
			} else if (register_phone.equals("")) {
				DisplayToast("手机号不能为空！");
			} else {
				// A fresh AsyncTask is created for each submit, since an AsyncTask can run only
				// once.
				MyTask mytask = new MyTask();
				mytask.execute();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 读出输入框的内容（去掉首尾空格），MyTask 在后台线程里读这些字段，所以要先调用。
	 */
	private void getUserFillIn() {
		register_useraccount = et_register_useraccount.getText().toString().trim();
		register_username = et_register_username.getText().toString().trim();
		register_pwd = et_register_pwd.getText().toString().trim();
		register_pwd2 = et_register_pwd2.getText().toString().trim();
		register_phone = et_register_phone.getText().toString().trim();
		register_email = et_register_email.getText().toString().trim();
		register_peoplenu = et_register_peoplenu.getText().toString().trim();
		register_weixin = et_register_weixin.getText().toString().trim();
		register_qq = et_register_qq.getText().toString().trim();
	}

	private void goback() {
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		finish();
	}

	private class MyTask extends AsyncTask<String, Integer, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Runs on the UI thread before doInBackground, so the overlay is showing while the
			// request runs.
			loadLayout.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(String... params) {
			// Checked on the worker thread. Without a network the task returns the netfail marker
			// instead of a reply.
			if (HttpUtils.isNetAvailable(RegisterActivity.this)) {
				// 不带 id / userId，服务端按账号注册处理
				NameValuePair[] nvp = {
						new NameValuePair() {
							@Override
							public String getValue() {
								// formBody reads these values when the request is built, from the
								// fields that getUserFillIn set on the UI thread.
								return register_useraccount;
							}

							@Override
							public String getName() {
								return "loginId";
							}
						},
						new NameValuePair() {
							@Override
							public String getValue() {
								return register_pwd;
							}

							@Override
							public String getName() {
								return "password";
							}
						},
						new NameValuePair() {
							@Override
							public String getValue() {
								return register_username;
							}

							@Override
							public String getName() {
								return "username";
							}
						},
						new NameValuePair() {
							@Override
							public String getValue() {
								return register_phone;
							}

							@Override
							public String getName() {
								return "phone";
							}
						},
						new NameValuePair() {
							@Override
							public String getValue() {
								return register_email;
							}

							@Override
							public String getName() {
								return "email";
							}
						},
						new NameValuePair() {
							@Override
							public String getValue() {
								return register_qq;
							}

							@Override
							public String getName() {
								return "qq";
							}
						},
						new NameValuePair() {
							@Override
							public String getValue() {
								return register_weixin;
							}

							@Override
							public String getName() {
								// The WeChat id is sent under the form name ww.
								return "ww";
							}
						},
						new NameValuePair() {
							@Override
							public String getValue() {
								return register_peoplenu;
							}

							@Override
							public String getName() {
								return "peoplenu";
							}
						} };
				// postByHttpClient returns null on any failure, and onPostExecute handles that
				// null.
				String value = HttpUtils.postByHttpClient(RegisterActivity.this,
						"/admin/user_register.htm", nvp);
				// Appending "" logs a null reply as the text "null" instead of passing null to the
				// logger.
				LogUtil.d("提交后台register", value + "");
				return value;
			} else {
				return "netfail";
			}
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result != null) {
				// Matches the marker that doInBackground returns when there is no network.
				if (result.endsWith("netfail")) {
					MessageBox.CreateAlertDialog("注意", "网络不可用！请检查网络设置！",
							RegisterActivity.this);
				} else {
					try {
						// A parse error or a missing result or note key throws and lands in the
						// catch below.
						JSONObject json_ob = new JSONObject(result);
						// Only the exact string "true" counts as success; the note is shown in
						// both cases.
						if (json_ob.getString("result").equals("true")) {
							// 注册成功，回到登录页
							DisplayToast(json_ob.getString("note"));
							goback();
						} else {
							DisplayToast(json_ob.getString("note"));
						}
					} catch (Exception e) {
						Toast.makeText(RegisterActivity.this, "请求失败。",
								Toast.LENGTH_LONG).show();
						LogUtil.e("result", result + "____" + e.toString());
						e.printStackTrace();
					}
				}
			} else {
				// A null result means the POST failed or got a reply other than 200.
				Toast.makeText(RegisterActivity.this, "请求失败，请稍后重试！",
						Toast.LENGTH_LONG).show();
			}
			// Hides the overlay on every path, after the dialog or toast has been shown.
			loadLayout.setVisibility(View.GONE);
		}
	}
}
