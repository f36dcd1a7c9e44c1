/*
 * Lets a user who arrived through a third-party login either register a new account or bind that
 * login to an existing account, then signs them in. onCreate reads the third-party name, id and
 * type from the intent extras, prefills the account and nickname fields with the name, and wires
 * the focus hints and the agreement link. Each button sets typecode, reads and validates the form,
 * and starts MyTask, which posts the form, the third-party data and two stored values to the
 * server. On a "true" reply the credentials, third-party uid and returned user info are saved
 * through SharePreferenceUtil and MainTab opens; otherwise a message is shown.
 */
package com.miterix.books.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.miterix.books.MainTab;
import com.miterix.books.R;
import com.miterix.books.https.HttpUtils;
import com.miterix.books.ui.base.BaseActivity;
import com.miterix.books.utils.LogUtil;
import com.miterix.books.utils.MessageBox;
import com.miterix.books.utils.SharePreferenceUtil;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

public class RegisterFromThreeActivity extends BaseActivity implements OnClickListener {
	private Button bt_register, bt_bangding;
	private TextView tv_account, tv_nicheng, textview_yonghuxieyi;
	private LinearLayout loadLayout;
	private EditText et_register_useraccount, et_register_truename,
			et_register_pwd, et_register_pwd2;
	/**
	 * typecode starts as "1", but each button sets it before a request is made; type is replaced
	 * in onCreate by the intent value.
	 */
	private String register_useraccount, register_truename, register_pwd,
			register_pwd2,typecode="1",type="1",three_id="",three_name="";
	private SharePreferenceUtil shareP;
	private CheckBox checkBox_yonghuxieyi;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_register_qq);
		shareP = new SharePreferenceUtil(this);
		// The extras bundle must be present and carry "user", "id" and "type"; type must be a
		// numeric string because the success path passes it to Integer.parseInt.
		three_name = getIntent().getExtras().getString("user");
		three_id = getIntent().getExtras().getString("id");
		type = getIntent().getExtras().getString("type");
		// findViewById must run before initView, which dereferences every view field it sets.
		findViewById();
		initView();
	}

	@Override
	protected void findViewById() {
		et_register_useraccount = (EditText) findViewById(R.id.et_register_useraccount);
		et_register_truename = (EditText) findViewById(R.id.et_register_username);
		et_register_pwd = (EditText) findViewById(R.id.et_register_pwd);
		et_register_pwd2 = (EditText) findViewById(R.id.et_register_pwd2);
		bt_register = (Button) findViewById(R.id.bt_register);
		bt_bangding = (Button) findViewById(R.id.bt_bangding);
		loadLayout = (LinearLayout) findViewById(R.id.view_loading_transparent);
		tv_account = (TextView) findViewById(R.id.tv_account);
		tv_nicheng = (TextView) findViewById(R.id.tv_nicheng);
		checkBox_yonghuxieyi = (CheckBox) findViewById(R.id.checkBox_yonghuxieyi);
		textview_yonghuxieyi = (TextView) findViewById(R.id.textview_yonghuxieyi);
	}

	@Override
	protected void initView() {
		bt_register.setOnClickListener(this);
		bt_bangding.setOnClickListener(this);
		// The loading overlay stays hidden until MyTask starts, and the two hint labels stay
		// hidden until their field gains focus.
		loadLayout.setVisibility(View.GONE);
		tv_account.setVisibility(View.GONE);
		tv_nicheng.setVisibility(View.GONE);
		// Both the account and the nickname start as the third-party name, and the user may edit
		// either.
		et_register_useraccount.setText(three_name);
		et_register_truename.setText(three_name);
		textview_yonghuxieyi.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				openActivity(AgreementActivity.class);
				overridePendingTransition(R.anim.push_left_in,
						R.anim.push_left_out);
			}
		});
		et_register_useraccount
				.setOnFocusChangeListener(new OnFocusChangeListener() {

					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if (hasFocus)
							tv_account.setVisibility(View.VISIBLE);
						else
							tv_account.setVisibility(View.GONE);
					}
				});
		et_register_truename
				.setOnFocusChangeListener(new OnFocusChangeListener() {

					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if (hasFocus)
							tv_nicheng.setVisibility(View.VISIBLE);
						else
							tv_nicheng.setVisibility(View.GONE);
					}
				});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Checks run in a fixed order: agreement ticked, account non-empty, nickname non-empty,
		// password non-empty and equal to its confirmation; the first failure shows one alert and
		// sends nothing. For example, "abc" and "abd" fail the last check.
		case R.id.bt_register:
			// typecode "2": register a new account for the third-party login
			typecode ="2";
			if (checkBox_yonghuxieyi.isChecked()) {
				// Re-reads the fields on every click, so the request carries the current trimmed
				// text.
				getUserFillIn();
				if (register_useraccount.equals("")) {
					MessageBox.createAlertDialog("提示", "用户名不能为空！", "确定", this)
							.show();
				} else if (register_truename.equals("")) {
					MessageBox.createAlertDialog("提示", "昵称不能为空！", "确定", this)
							.show();
				} else if (register_pwd.equals("")
						|| (!register_pwd.equals(register_pwd2))) {
					MessageBox.createAlertDialog("提示", "两次输入密码不一致！", "确定",
							this).show();
				} else {
					// A new task is built for each click because one AsyncTask instance can only
					// be executed once.
					MyTask mytask = new MyTask();
					mytask.execute();
				}
			} else {
				MessageBox.createAlertDialog("提示", "请仔细阅读并同意用户协议！", "确定",
						this).show();
			}
			break;
		case R.id.bt_bangding:
			// typecode "1": bind the third-party login to an existing account
			typecode = "1";
			// The bind path runs the same validation as the register path; only the typecode sent
			// differs.
			if (checkBox_yonghuxieyi.isChecked()) {
				getUserFillIn();
				if (register_useraccount.equals("")) {
					MessageBox.createAlertDialog("提示", "用户名不能为空！", "确定", this)
							.show();
				} else if (register_truename.equals("")) {
					MessageBox.createAlertDialog("提示", "昵称不能为空！", "确定", this)
							.show();
				} else if (register_pwd.equals("")
						|| (!register_pwd.equals(register_pwd2))) {
					MessageBox.createAlertDialog("提示", "两次输入密码不一致！", "确定",
							this).show();
				} else {
					MyTask mytask = new MyTask();
					mytask.execute();
				}
			} else {
				MessageBox.createAlertDialog("提示", "请仔细阅读并同意用户协议！", "确定",
						this).show();
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Shows the overlay, posts on a background thread, then parses the reply on the UI thread and
	 * either saves the session or reports an error.
	 */
	private class MyTask extends AsyncTask<String, Integer, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadLayout.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(String... arg0) {
			String result="";
			if (HttpUtils.isNetAvailable(RegisterFromThreeActivity.this)) {
				// Each anonymous pair reads its activity field when getValue is called, not when
				// the array is built, so it sends whatever the field holds at that moment.
				NameValuePair nvp[] = {
						new NameValuePair() {
							@Override
							public String getValue() {
								return register_useraccount;
							}
							@Override
							public String getName() {
								return "username";
							}
						}, new NameValuePair() {
							@Override
							public String getValue() {
								return register_pwd;
							}
							@Override
							public String getName() {
								return "password";
							}
						}, new NameValuePair() {
							@Override
							public String getValue() {
								return register_truename;
							}
							@Override
							public String getName() {
								return "truename";
							}
						}, new NameValuePair() {
							@Override
							public String getValue() {
								return three_id;
							}

							@Override
							public String getName() {
								return "three";
							}
						}, new NameValuePair() {
							@Override
							public String getValue() {
								return type;
							}

							@Override
							public String getName() {
								return "type";
							}
						}, new NameValuePair() {
							@Override
							public String getValue() {
								return typecode;
							}

							@Override
							public String getName() {
								return "typecode";
							}
						}, new NameValuePair() {
							// city and userId come from stored preferences rather than from the
							// form.
							@Override
							public String getValue() {
								return shareP.getCity();
							}

							@Override
							public String getName() {
								return "city";
							}
						},
						new NameValuePair() {
							@Override
							public String getValue() {
								return shareP.getUserID();
							}

							@Override
							public String getName() {
								return "userId";
							}
						} };
				result = HttpUtils
						.postByHttpClient(RegisterFromThreeActivity.this,
								"/admin/user_register_for_three.htm", nvp);
				LogUtil.d("提交后台查询列表", result + "");
			} else {
				// Without a network no request is made and the "netfail" marker is returned
				// instead.
				result = "netfail";
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result != null) {
				// A reply ending in "netfail" is treated as the no-network case.
				if (result.endsWith("netfail")) {
					loadLayout.setVisibility(View.GONE);
					MessageBox.CreateAlertDialog("注意", "网络不可用！请检查网络设置！",
							RegisterFromThreeActivity.this);
				} else {
					try {
						JSONObject json_ob = new JSONObject(result);
						// The "result" field is compared as the string "true"; any other value
						// takes the else branch.
						if (json_ob.getString("result").equals("true")) {
							shareP.setUserName(register_useraccount);
							shareP.setPassWord(register_pwd);
							shareP.setIfSaveUserName(true);
							// A type of "abc" would throw NumberFormatException here, which the
							// outer catch turns into the error toast.
							shareP.setIfThreeLogin(Integer.parseInt(type));
							// Type "1" stores the id as the QQ uid, "2" as the WX uid, and every
							// other value as the SINA uid.
							if(type.equals("1"))
								shareP.setQQUid(three_id);
							else if(type.equals("2"))
								shareP.setWXUid(three_id);
							else
								shareP.setSINAUid(three_id);
							// If "userinfo" or its "id" is missing, getJSONObject or getString
							// throws into the outer catch, after the preceding setters have
							// already saved their values.
							JSONObject userinfo = json_ob.getJSONObject("userinfo");
							shareP.setUserID(userinfo.getString("id"));
							try {
								// optString returns an empty string for a missing key instead of
								// throwing.
								shareP.setPeopleNu(userinfo.optString("peoplenu"));
								shareP.setMoblie(userinfo.optString("mobilephone"));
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
							goMain();
						} else {
							// A missing "note" makes getString throw, and the outer catch then
							// shows the generic error toast.
							DisplayToast(json_ob.getString("note"));
						}
					} catch (Exception e) {
						loadLayout.setVisibility(View.GONE);
						Toast.makeText(RegisterFromThreeActivity.this, "注册出错", Toast.LENGTH_LONG)
								.show();
						LogUtil.e(
								"result",
								result + "____" + e.toString()
										);
						e.printStackTrace();
					}
				}
			} else {
				loadLayout.setVisibility(View.GONE);
				Toast.makeText(RegisterFromThreeActivity.this, "数据请求失败，请稍后重试！",
						Toast.LENGTH_LONG).show();
			}
			// Hides the overlay on every path, including the success path, which opens MainTab
			// before reaching this line.
			loadLayout.setVisibility(View.GONE);
		}

	}

	/**
	 * Trimming makes input of only spaces count as empty in the onClick checks, and strips leading
	 * and trailing spaces from the password before it is compared and sent.
	 */
	private void getUserFillIn() {
		register_useraccount = et_register_useraccount.getText().toString()
				.trim();
		register_truename = et_register_truename.getText().toString().trim();
		register_pwd = et_register_pwd.getText().toString().trim();
		register_pwd2 = et_register_pwd2.getText().toString().trim();
	}

	
	private void goBack() {
		this.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		this.finish();
	}
	
	/**
	 * Marks the session as logged in before MainTab starts, and finishing this activity keeps Back
	 * from returning to the form.
	 */
	private void goMain(){
		shareP.setIfLogin(true);
		openActivity(MainTab.class);
		this.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		this.finish();
	}
}
