/*
 * Lets the signed-in user edit the name, email, qq, weixin and shouji fields and posts them to the
 * user update endpoint. The form is pre-filled from SharePreferenceUtil. On a click of the update
 * button, the five inputs are trimmed into instance fields. MyTask then reads those fields on its
 * worker thread to build the request, and reads them again in onPostExecute. When the server
 * answers "true", the non-empty contact fields are written back to preferences, an EventBusEntity
 * carrying the name is posted, and the screen closes with a slide animation.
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
import android.widget.TextView;
import android.widget.Toast;

import com.miterix.books.R;
import com.miterix.books.entity.EventBusEntity;
import com.miterix.books.https.HttpUtils;
import com.miterix.books.ui.base.BaseActivity;
import com.miterix.books.utils.LogUtil;
import com.miterix.books.utils.MessageBox;
import com.miterix.books.utils.SharePreferenceUtil;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

import de.greenrobot.event.EventBus;

/**
 * 修改我的资料：姓名、邮箱、QQ、微信、手机，提交到 user_update.htm（userid 为我的 ID）。
 * 成功后保存到本地，并通知“我的”页面显示新名字。
 */
public class SetMyInfoActivity extends BaseActivity implements OnClickListener {
	private TextView tv_showfriend_yonghuming;
	private EditText tv_showfriend_xingming, tv_showfriend_youxiang,
			tv_showfriend_QQ, tv_showfriend_weixin, tv_showfriend_shouji;
	private Button bt_gengxin;
	private ImageView details_imageview_gohome;
	private LinearLayout loadLayout = null;
	private SharePreferenceUtil shareP;
	// 打开页面时显示的名字：没改就不提交，免得把服务器上的姓名换成它
	private String oldName = "";
	/**
	 * Trimmed copies of the edit texts, overwritten on each update click before the task starts;
	 * the anonymous NameValuePairs read them lazily when the request is built, not when the array
	 * is created.
	 */
	private String xingming = "", youxiang = "", qq = "", weixin = "", shouji = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_myinfo);
		// findViewById must run before initView, which uses every view it looks up.
		findViewById();
		initView();
	}

	@Override
	protected void findViewById() {
		tv_showfriend_yonghuming = (TextView) findViewById(R.id.tv_showfriend_yonghuming);
		tv_showfriend_xingming = (EditText) findViewById(R.id.tv_showfriend_xingming);
		tv_showfriend_youxiang = (EditText) findViewById(R.id.tv_showfriend_youxiang);
		tv_showfriend_QQ = (EditText) findViewById(R.id.tv_showfriend_QQ);
		tv_showfriend_weixin = (EditText) findViewById(R.id.tv_showfriend_weixin);
		tv_showfriend_shouji = (EditText) findViewById(R.id.tv_showfriend_shouji);
		bt_gengxin = (Button) findViewById(R.id.bt_gengxin);
		details_imageview_gohome = (ImageView) findViewById(R.id.details_imageview_gohome);
		loadLayout = (LinearLayout) findViewById(R.id.view_loading_transparent);
	}

	@Override
	protected void initView() {
		shareP = new SharePreferenceUtil(this);
		loadLayout.setVisibility(View.GONE);
		oldName = shareP.getUserName();
		// The ID is shown read-only and is sent as userid from preferences, not from any input.
		tv_showfriend_yonghuming.setText("ID：" + shareP.getUserID());
		tv_showfriend_xingming.setText(oldName);
		tv_showfriend_youxiang.setText(shareP.getEmail());
		tv_showfriend_QQ.setText(shareP.getQQ());
		tv_showfriend_weixin.setText(shareP.getWW());
		tv_showfriend_shouji.setText(shareP.getMoblie());
		bt_gengxin.setOnClickListener(this);
		details_imageview_gohome.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.details_imageview_gohome:
			goback();
			break;
		case R.id.bt_gengxin:
			xingming = tv_showfriend_xingming.getText().toString().trim();
			youxiang = tv_showfriend_youxiang.getText().toString().trim();
			qq = tv_showfriend_QQ.getText().toString().trim();
			weixin = tv_showfriend_weixin.getText().toString().trim();
			shouji = tv_showfriend_shouji.getText().toString().trim();
			// Only a blank name stops the submit; the other four fields may be left blank.
			if (xingming.equals("")) {
				DisplayToast("姓名不能为空！");
			} else {
				// A new task is built per click because an AsyncTask instance can be executed only
				// once.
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
			// The loading layer covers the form while the request runs and is hidden first thing
			// in onPostExecute.
			loadLayout.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(String... params) {
			// With no network the task skips the post and returns the marker "netfail", which
			// onPostExecute tests for.
			if (HttpUtils.isNetAvailable(SetMyInfoActivity.this)) {
				// 空的项服务器不改
				NameValuePair[] nvp = {
						new NameValuePair() {
							public String getName() {
								return "userid";
							}

							public String getValue() {
								return shareP.getUserID();
							}
						},
						new NameValuePair() {
							public String getName() {
								return "truename";
							}

							public String getValue() {
								// An unchanged name is sent as empty: with oldName "Li", typing
								// "Li" sends "" but typing "Lee" sends "Lee".
								return xingming.equals(oldName) ? "" : xingming;
							}
						},
						new NameValuePair() {
							public String getName() {
								return "email";
							}

							public String getValue() {
								return youxiang;
							}
						},
						new NameValuePair() {
							public String getName() {
								return "qq";
							}

							public String getValue() {
								return qq;
							}
						},
						new NameValuePair() {
							public String getName() {
								return "ww";
							}

							public String getValue() {
								return weixin;
							}
						},
						new NameValuePair() {
							public String getName() {
								return "shouji";
							}

							public String getValue() {
								return shouji;
							}
						} };
				// A null body falls through to the "request failed" toast in onPostExecute.
				String value = HttpUtils.postByHttpClient(SetMyInfoActivity.this,
						"/admin/user_update.htm", nvp);
				LogUtil.d("提交后台setmyinfo", value + "");
				return value;
			} else {
				return "netfail";
			}
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			loadLayout.setVisibility(View.GONE);
			if (result != null) {
				if (result.endsWith("netfail")) {
					MessageBox.CreateAlertDialog("注意", "网络不可用！请检查网络设置！",
							SetMyInfoActivity.this);
				} else {
					try {
						// Non-JSON text or a missing "result" or "note" key throws here and ends
						// in the catch, which shows the generic error toast and logs the body.
						JSONObject jsonOrder = new JSONObject(result);
						if (jsonOrder.getString("result").equals("true")) {
							// 服务器只改了非空的项，本地也一样
							if (!youxiang.equals("")) {
								shareP.setEmail(youxiang);
							}
							if (!qq.equals("")) {
								shareP.setQQ(qq);
							}
							if (!weixin.equals("")) {
								shareP.setWW(weixin);
							}
							if (!shouji.equals("")) {
								shareP.setMoblie(shouji);
							}
							// FragmentMy 收到后显示新名字
							EventBus.getDefault().post(new EventBusEntity(xingming, "修改成功"));
							DisplayToast(jsonOrder.getString("note"));
							// The screen closes only on success; on any other result the inputs
							// stay for another try.
							goback();
						} else {
							DisplayToast(jsonOrder.getString("note"));
						}
					} catch (Exception e) {
						Toast.makeText(SetMyInfoActivity.this, "修改出错。",
								Toast.LENGTH_LONG).show();
						LogUtil.e("result", result + "____" + e.toString());
						e.printStackTrace();
					}
				}
			} else {
				Toast.makeText(SetMyInfoActivity.this, "数据请求失败，请稍后重试！",
						Toast.LENGTH_LONG).show();
			}
		}
	}
}
