/*
 * Shows one account's details, passed in as intent extras, in read-only fields, and lets the user
 * unlock, edit and post them back to the server. Both AsyncTask subclasses read the activity's
 * string fields, so getIntoString must refresh those fields from the inputs before the update task
 * starts. Both tasks show the shared loading overlay while they run and hide it on every outcome.
 * Three buttons open OtherBookCircleActivity for the same person with different type strings, and
 * a confirmation dialog starts the delete task.
 */
package com.miterix.books.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.miterix.books.R;
import com.miterix.books.https.HttpUtils;
import com.miterix.books.ui.base.BaseActivity;
import com.miterix.books.utils.LogUtil;
import com.miterix.books.utils.MessageBox;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

public class ShowFriendJiGouActivity extends BaseActivity implements View.OnClickListener{

	private LinearLayout loadLayout;

	private Button bt_showfriend_b;
	private Button bt_showfriend_s;
	private Button bt_showfriend_p;

	private ImageView details_imageview_gohome;
	private TextView details_textview_title;

	private TextView tv_showfriend_yonghuming;
	private EditText tv_showfriend_xingming;
	private EditText tv_showfriend_youxiang;
	private EditText tv_showfriend_shouji;
	private EditText tv_showfriend_QQ;
	private EditText tv_showfriend_weixin;
	private EditText tv_showfriend_dizhi;

	private Button bt_deletefriend;
	private Button bt_gengxinhaoyou;

	/**
	 * Filled from the intent extras in initView; getIntoString later overwrites the editable ones
	 * with trimmed input, and the tasks read them at post time.
	 */
	private String peopleid="";
	private String xingming="";
	private String yonghuming="";
	private String qq="";
	private String weixin="";
	private String shouji="";
	private String youxiang="";
	private String trueid="";
	private String address="";

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// findViewById must run before initView, because initView dereferences every view field it
		// assigns.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_showjigou);
		findViewById();
		initView();

	}


	@Override
	protected void findViewById() {

		// Transparent overlay that both tasks make visible in onPreExecute and hide again in each
		// branch of onPostExecute.
		loadLayout = (LinearLayout) findViewById(R.id.view_loading_transparent);

		bt_showfriend_b = (Button)findViewById(R.id.bt_showfriend_b);
		bt_showfriend_s = (Button)findViewById(R.id.bt_showfriend_s);
		bt_showfriend_p = (Button)findViewById(R.id.bt_showfriend_p);

		details_imageview_gohome = (ImageView) findViewById(R.id.details_imageview_gohome);
		details_imageview_gohome.setOnClickListener(this);
		details_textview_title = (TextView) findViewById(R.id.details_textview_title);

		tv_showfriend_yonghuming = (TextView)findViewById(R.id.tv_showfriend_yonghuming);
		tv_showfriend_xingming = (EditText)findViewById(R.id.tv_showfriend_xingming);
		tv_showfriend_youxiang = (EditText)findViewById(R.id.tv_showfriend_youxiang);
		tv_showfriend_shouji = (EditText)findViewById(R.id.tv_showfriend_shouji);
		tv_showfriend_QQ = (EditText)findViewById(R.id.tv_showfriend_QQ);
		tv_showfriend_weixin = (EditText)findViewById(R.id.tv_showfriend_weixin);

		bt_deletefriend = (Button)findViewById(R.id.bt_deletefriend);
		// The delete button starts disabled and hidden.
		bt_deletefriend.setEnabled(false);
		bt_deletefriend.setVisibility(View.INVISIBLE);
		bt_gengxinhaoyou = (Button)findViewById(R.id.bt_gengxinhaoyou);
		
		tv_showfriend_dizhi = (EditText)findViewById(R.id.tv_showfriend_dizhi);

	}

	@Override
	protected void initView() {

		// The overlay stays hidden until a task starts.
		loadLayout.setVisibility(View.GONE);
		bt_gengxinhaoyou.setOnClickListener(this);
		bt_showfriend_b.setOnClickListener(this);
		bt_showfriend_s.setOnClickListener(this);
		bt_showfriend_p.setOnClickListener(this);

		// getExtras() returns null when the intent carries no extras, which would throw here. A
		// missing key yields null, and the concatenation below would then show the text "null"
		// after the label.
		peopleid = getIntent().getExtras().getString("peopleid");
		xingming = getIntent().getExtras().getString("xingming");
		yonghuming = getIntent().getExtras().getString("yonghuming");
		qq = getIntent().getExtras().getString("qq");
		weixin = getIntent().getExtras().getString("weixin");
		youxiang = getIntent().getExtras().getString("youxiang");
		shouji = getIntent().getExtras().getString("shouji");
		trueid = getIntent().getExtras().getString("trueid");
		address = getIntent().getExtras().getString("address");

		tv_showfriend_yonghuming.setText("用户名："+yonghuming);
		tv_showfriend_dizhi.setText(address);
		tv_showfriend_xingming.setText(xingming);
		tv_showfriend_youxiang.setText(youxiang);
		tv_showfriend_shouji.setText(shouji);
		tv_showfriend_QQ.setText(qq);
		tv_showfriend_weixin.setText(weixin);

		// The screen always opens in read-only mode.
		editFalse();

	}

	/**
	 * Returns to read-only mode: resets the button label, hides that button and disables all six
	 * inputs, including the address.
	 */
	private void editFalse(){
		bt_gengxinhaoyou.setText("修改信息");
		bt_gengxinhaoyou.setVisibility(View.GONE);
		tv_showfriend_dizhi.setEnabled(false);
		tv_showfriend_xingming.setEnabled(false);
		tv_showfriend_youxiang.setEnabled(false);
		tv_showfriend_shouji.setEnabled(false);
		tv_showfriend_QQ.setEnabled(false);
		tv_showfriend_weixin.setEnabled(false);
	}

	/**
	 * Editing mode: relabels the button as submit and enables the name, email, phone, QQ and
	 * WeChat inputs.
	 */
	private void editTrue(){
		bt_gengxinhaoyou.setText("提交修改");
		tv_showfriend_xingming.setEnabled(true);
		tv_showfriend_youxiang.setEnabled(true);
		tv_showfriend_shouji.setEnabled(true);
		tv_showfriend_QQ.setEnabled(true);
		tv_showfriend_weixin.setEnabled(true);
	}

	private void goback() {
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		this.finish();
	}

	/**
	 * Copies trimmed input into the fields before starting the task. The NameValuePair getters in
	 * MyTask read these fields only when the request is built, so this order decides which values
	 * are sent. trueid and address keep their values from the extras.
	 */
	private void getIntoString(){
		xingming = tv_showfriend_xingming.getText().toString().trim();
		qq = tv_showfriend_QQ.getText().toString().trim();
		weixin = tv_showfriend_weixin.getText().toString().trim();
		shouji = tv_showfriend_shouji.getText().toString().trim();
		youxiang = tv_showfriend_youxiang.getText().toString().trim();
		MyTask mytask = new MyTask();
		mytask.execute();
	}

	@Override
	public void onClick(View v) {
		Intent resultIntent;
		Bundle bundle;
		switch (v.getId()) {

		case R.id.details_imageview_gohome:
			goback();
			break;

		case R.id.bt_gengxinhaoyou:
			// The enabled state of the name input is the mode flag. The first click unlocks the
			// fields, and the next click submits. Nothing here calls editFalse after a submit, so
			// the fields stay editable.
			if(tv_showfriend_xingming.isEnabled()==false){
				editTrue();
			}else{
				getIntoString();
			}
			break;

		// Each of the three buttons sends the same peopleid as "userid" but a different "type"
		// string: "1", "2" or "5".
		case R.id.bt_showfriend_b:
			resultIntent = new Intent(ShowFriendJiGouActivity.this, OtherBookCircleActivity.class);
			bundle = new Bundle();
			bundle.putString("userid",peopleid);
			bundle.putString("type", "1");
			resultIntent.putExtras(bundle);
			startActivity(resultIntent);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			break;

		case R.id.bt_showfriend_s:
			resultIntent = new Intent(ShowFriendJiGouActivity.this, OtherBookCircleActivity.class);
			bundle = new Bundle();
			bundle.putString("userid",peopleid);
			bundle.putString("type", "2");
			resultIntent.putExtras(bundle);
			startActivity(resultIntent);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			break;

		case R.id.bt_showfriend_p:
			resultIntent = new Intent(ShowFriendJiGouActivity.this, OtherBookCircleActivity.class);
			bundle = new Bundle();
			bundle.putString("userid",peopleid);
			bundle.putString("type", "5");
			resultIntent.putExtras(bundle);
			startActivity(resultIntent);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			break;

		case R.id.bt_deletefriend:

			// Confirming runs MyTask_delete. The neutral button's empty listener just lets the
			// dialog close.
			AlertDialog.Builder builder = new AlertDialog.Builder(ShowFriendJiGouActivity.this);
			builder.setTitle("提示");
			builder.setMessage("确定删除么？");
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					MyTask_delete mytask = new MyTask_delete();
					mytask.execute();
				}

			});

			builder.setNeutralButton("取消", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int whichButton) {

				}

			});
			builder.show();
			break;

		default:
			break;
		}

	}

	/**
	 * Posts the edited fields to the update endpoint. onPreExecute and onPostExecute run on the UI
	 * thread, and doInBackground runs on a worker thread.
	 */
	private class MyTask extends AsyncTask<String, Integer, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadLayout.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(String... params) {

			String result = null;

			// When the network check fails, the marker string "netfail" is returned and no request
			// is made.
			if (HttpUtils.isNetAvailable(ShowFriendJiGouActivity.this)) {

				// Anonymous pairs return the current field values on each getValue call, not
				// copies taken when the array is built.
				NameValuePair nvp[] = new NameValuePair[] {
						new NameValuePair() {
							public String getValue() {
								return xingming;
							}
							
							public String getName() {
								return "truename";
							}
						},
						new NameValuePair() {
							public String getValue() {
								return youxiang;
							}
							
							public String getName() {
								return "email";
							}
						},
						new NameValuePair() {
							public String getValue() {
								return qq;
							}
							
							public String getName() {
								return "qq";
							}
						},
						new NameValuePair() {
							public String getValue() {
								return weixin;
							}
							
							public String getName() {
								// The WeChat input is sent under the key "ww".
								return "ww";
							}
						},
						new NameValuePair() {
							public String getValue() {
								return shouji;
							}
							
							public String getName() {
								return "shouji";
							}
						},
						new NameValuePair() {
							public String getValue() {
								return trueid;
							}
							
							// The record is identified by trueid from the extras, not by peopleid,
							// which only feeds the circle screens.
							public String getName() {
								return "userid";
							}
						} };

				result = HttpUtils.postByHttpClient(ShowFriendJiGouActivity.this, "/admin/user_update.htm", nvp);
				// Logs the raw response; "+\"\"" keeps a null result printable.
				LogUtil.d("提交后台查询列表", result+"");

			} else {
				result = "netfail";
			}

			return result;

		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result != null) {
				// Matches the marker set in doInBackground, and also any response text that
				// happens to end with it.
				if (result.endsWith("netfail")) {
					loadLayout.setVisibility(View.GONE);
					MessageBox.CreateAlertDialog("注意", "网络不可用！请检查网络设置！",
							ShowFriendJiGouActivity.this);
				} else {

					try {

						// Expects a JSON object whose "result" is the string "true". For example,
						// {"result":"false","note":"x"} shows "修改出错。x". A non-JSON body or a
						// missing key throws, and the catch below shows the generic error.
						JSONObject jsonOrder = new JSONObject(result);

						if (jsonOrder.getString("result").equals("true")) {
							Toast.makeText(ShowFriendJiGouActivity.this, "修改成功。", Toast.LENGTH_LONG).show();
						} else {
							String json_note = jsonOrder.getString("note");
							Toast.makeText(ShowFriendJiGouActivity.this, "修改出错。" + json_note, Toast.LENGTH_LONG).show();
						}
						loadLayout.setVisibility(View.GONE);
					} catch (Exception e) {
						// The overlay must be hidden here as well, or a parse failure would leave
						// it covering the screen.
						loadLayout.setVisibility(View.GONE);
						Toast.makeText(ShowFriendJiGouActivity.this, "修改出错。", Toast.LENGTH_LONG).show();
						LogUtil.e("result", result+"____"+e.toString());
						e.printStackTrace();
					}

				}
			} else {
				// A null result, from postByHttpClient returning null, gets its own retry message.
				loadLayout.setVisibility(View.GONE);
				Toast.makeText(ShowFriendJiGouActivity.this, "数据请求失败，请稍后重试！", Toast.LENGTH_LONG).show();
			}
		}
	}

	/**********************************************
	 * 删除机构
	 * 
	 */
	private class MyTask_delete extends AsyncTask<String, Integer, String> {

		/**
		 * Same lifecycle as MyTask, but it posts only the user id to the delete endpoint.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadLayout.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(String... params) {

			String result = null;

			if (HttpUtils.isNetAvailable(ShowFriendJiGouActivity.this)) {

				// The only parameter is trueid under "userid".
				NameValuePair nvp[] = new NameValuePair[] {
						new NameValuePair() {
							public String getValue() {
								return trueid;
							}
							
							public String getName() {
								return "userid";
							}
						} };

				result = HttpUtils.postByHttpClient(ShowFriendJiGouActivity.this, "/admin/user_delete.htm", nvp);
				LogUtil.d("提交后台查询列表", result+"");

			} else {
				result = "netfail";
			}

			return result;

		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result != null) {
				// Unlike the update task, a network failure here only hides the overlay and shows
				// no alert.
				if (result.endsWith("netfail")) {
					loadLayout.setVisibility(View.GONE);
				} else {

					try {

						// Uses the same response format as the update: "result" equal to "true"
						// means success, and otherwise "note" is appended to the error toast. The
						// activity stays open after a successful delete.
						JSONObject jsonOrder = new JSONObject(result);

						if (jsonOrder.getString("result").equals("true")) {
							Toast.makeText(ShowFriendJiGouActivity.this, "删除成功。", Toast.LENGTH_LONG).show();
						} else {
							String json_note = jsonOrder.getString("note");
							Toast.makeText(ShowFriendJiGouActivity.this, "删除出错。" + json_note, Toast.LENGTH_LONG).show();
						}
						loadLayout.setVisibility(View.GONE);
					} catch (Exception e) {
						// Parse errors and missing keys land here; the overlay is hidden and the
						// raw response is logged alongside the exception.
						loadLayout.setVisibility(View.GONE);
						Toast.makeText(ShowFriendJiGouActivity.this, "删除出错。", Toast.LENGTH_LONG).show();
						LogUtil.e("result", result+"____"+e.toString());
						e.printStackTrace();
					}

				}
			} else {
				// A null response hides the overlay and asks the user to retry later.
				loadLayout.setVisibility(View.GONE);
				Toast.makeText(ShowFriendJiGouActivity.this, "数据请求失败，请稍后重试！", Toast.LENGTH_LONG).show();
			}
		}
	}

}
