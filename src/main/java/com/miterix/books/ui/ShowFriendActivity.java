/*
 * Shows one friend's details taken from the launching Intent's extras and lets the user edit them,
 * submit the changes, delete the friend or open OtherBookCircleActivity for that person. onCreate
 * runs findViewById and then initView, which fills the fields and locks them. Edits and deletes
 * run on two AsyncTasks. Each task shows the loading overlay, posts form pairs to a server path
 * through HttpUtils, then reports the JSON reply with a toast or dialog. Both tasks read the
 * activity's string fields, which the UI thread fills before it starts them.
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

public class ShowFriendActivity extends BaseActivity implements View.OnClickListener{
	private LinearLayout loadLayout;
	private Button bt_showfriend_b,bt_showfriend_s,bt_showfriend_p,bt_gengxinhaoyou,bt_deletefriend;
	private ImageView details_imageview_gohome;//返回键
	private TextView details_textview_title;
	/**
	 * Only used as the "userid" extra for OtherBookCircleActivity; the server requests instead
	 * send trueid under "userid".
	 */
	private String peopleid="";
	/**
	 * Set from the extras in initView and overwritten by getIntoString before an update; MyTask
	 * reads these fields, not the EditTexts.
	 */
	private String xingming="",yonghuming="",qq="",weixin="",shouji="",youxiang="",trueid="";
	private TextView tv_showfriend_yonghuming;
	private EditText tv_showfriend_xingming,tv_showfriend_youxiang,tv_showfriend_shouji,tv_showfriend_QQ,tv_showfriend_weixin;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_showfriend);
		// Must run first, since initView dereferences every view found here, including
		// bt_gengxinhaoyou, whose click listener is only attached in initView.
		findViewById();
		initView();
	}
	
	@Override
	protected void findViewById() {
		// Overlay shown while a request is in flight; the tasks show it in onPreExecute and hide
		// it again on every onPostExecute path.
		loadLayout=(LinearLayout) findViewById(R.id.view_loading_transparent);
		bt_showfriend_s=(Button) findViewById(R.id.bt_showfriend_s);
		bt_showfriend_b=(Button) findViewById(R.id.bt_showfriend_b);
		bt_showfriend_p=(Button) findViewById(R.id.bt_showfriend_p);
		details_imageview_gohome=(ImageView) findViewById(R.id.details_imageview_gohome);
		details_imageview_gohome.setOnClickListener(this);
		details_textview_title=(TextView) findViewById(R.id.details_textview_title);
		tv_showfriend_yonghuming=(TextView) findViewById(R.id.tv_showfriend_yonghuming);
		tv_showfriend_xingming=(EditText) findViewById(R.id.tv_showfriend_xingming);
		tv_showfriend_youxiang=(EditText) findViewById(R.id.tv_showfriend_youxiang);
		tv_showfriend_shouji=(EditText) findViewById(R.id.tv_showfriend_shouji);
		tv_showfriend_QQ=(EditText) findViewById(R.id.tv_showfriend_QQ);
		tv_showfriend_weixin=(EditText) findViewById(R.id.tv_showfriend_weixin);
		bt_deletefriend=(Button) findViewById(R.id.bt_deletefriend);
		bt_deletefriend.setOnClickListener(this);
		bt_gengxinhaoyou=(Button) findViewById(R.id.bt_gengxinhaoyou);
	}

	@Override
	protected void initView() {
		loadLayout.setVisibility(View.GONE);
		bt_gengxinhaoyou.setOnClickListener(this);
		bt_showfriend_b.setOnClickListener(this);
		bt_showfriend_s.setOnClickListener(this);
		bt_showfriend_p.setOnClickListener(this);
		// The launching Intent must carry an extras Bundle; a missing key leaves its field null,
		// and the username line would then read the literal text null after the label.
		Bundle extras = ShowFriendActivity.this.getIntent().getExtras();
		peopleid=extras.getString("peopleid");
		xingming=extras.getString("xingming");
		yonghuming=extras.getString("yonghuming");
		qq=extras.getString("qq");
		weixin=extras.getString("weixin");
		youxiang=extras.getString("youxiang");
		shouji=extras.getString("shouji");
		trueid=extras.getString("trueid");
		tv_showfriend_yonghuming.setText("用户名："+yonghuming);
		tv_showfriend_xingming.setText(xingming);
		tv_showfriend_youxiang.setText(youxiang);
		tv_showfriend_shouji.setText(shouji);
		tv_showfriend_QQ.setText(qq);
		tv_showfriend_weixin.setText(weixin);
		// The screen always opens read-only; the enabled state of tv_showfriend_xingming is what
		// onClick later tests to tell view mode from edit mode.
		editFalse();
	}

	/**
	 * Locks the five EditTexts and sets the button to its first label; tv_showfriend_yonghuming is
	 * a plain TextView and is never made editable.
	 */
	private void editFalse(){
		bt_gengxinhaoyou.setText("修改信息");
		tv_showfriend_xingming.setEnabled(false);
		tv_showfriend_youxiang.setEnabled(false);
		tv_showfriend_shouji.setEnabled(false);
		tv_showfriend_QQ.setEnabled(false);
		tv_showfriend_weixin.setEnabled(false);
	}
	
	/**
	 * Mirror of editFalse; both must toggle tv_showfriend_xingming, because onClick decides the
	 * mode from that one field.
	 */
	private void editTrue(){
		bt_gengxinhaoyou.setText("提交修改");
		tv_showfriend_xingming.setEnabled(true);
		tv_showfriend_youxiang.setEnabled(true);
		tv_showfriend_shouji.setEnabled(true);
		tv_showfriend_QQ.setEnabled(true);
		tv_showfriend_weixin.setEnabled(true);
	}
	
	/**
	 * Sets the slide animation and finishes without setting a result for the caller.
	 */
	private void goback() {
		ShowFriendActivity.this.overridePendingTransition(
				R.anim.push_left_in, R.anim.push_left_out);
		ShowFriendActivity.this.finish();
	}

	
	/**
	 * Copies the trimmed field text into the shared strings on the UI thread before the task
	 * starts, so doInBackground sends the edited values; the fields stay editable afterwards, so
	 * another press submits again.
	 */
	private void getIntoString() {
		xingming=tv_showfriend_xingming.getText().toString().trim();
		qq=tv_showfriend_QQ.getText().toString().trim();
		weixin=tv_showfriend_weixin.getText().toString().trim();
		shouji=tv_showfriend_shouji.getText().toString().trim();
		youxiang=tv_showfriend_youxiang.getText().toString().trim();
        // A fresh task is created per submit because an AsyncTask instance can only be executed
        // once.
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
			// Two-step button: the first press unlocks the fields, the next press (while unlocked)
			// submits them.
			if(!tv_showfriend_xingming.isEnabled()){
				editTrue();
			}else{
				getIntoString();
			}
			
			break;
		// These three buttons open the same activity with the same "userid" and differ only in the
		// "type" string they pass: "1", "2" or "5".
		case R.id.bt_showfriend_b:
			resultIntent = new Intent(this,OtherBookCircleActivity.class);
			bundle = new Bundle();
			bundle.putString("userid", peopleid);
			bundle.putString("type", "1");
			resultIntent.putExtras(bundle);
			startActivity(resultIntent);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			break;
		case R.id.bt_showfriend_s:
			
			resultIntent = new Intent(this,OtherBookCircleActivity.class);
			bundle = new Bundle();
			bundle.putString("userid", peopleid);
			bundle.putString("type", "2");
			resultIntent.putExtras(bundle);
			startActivity(resultIntent);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			break;
		case R.id.bt_showfriend_p:
			resultIntent = new Intent(this,OtherBookCircleActivity.class);
			bundle = new Bundle();
			bundle.putString("userid", peopleid);
			bundle.putString("type", "5");
			resultIntent.putExtras(bundle);
			startActivity(resultIntent);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			break;
			
		case R.id.bt_deletefriend:

		     // Only the positive button starts the delete; the neutral button's empty handler just
		     // lets the dialog close.
		     AlertDialog.Builder builder = new AlertDialog.Builder(this);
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

    //----内部类---修改----的----异步任务------------------
	
    private class MyTask extends AsyncTask<String, Integer, String> {
		/**
		 * The overlay covers the form while the update is pending.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadLayout.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(String... params) {
			String json = null;
			// When no network is available the method returns the marker "netfail" instead of
			// posting, so onPostExecute can tell this case from a null reply.
			if (HttpUtils.isNetAvailable(ShowFriendActivity.this)) {
				// Six pairs are sent; the weixin value goes under the key "ww", and the record is
				// identified by trueid, not peopleid.
				NameValuePair[] nvp ={
						new NameValuePair(){
							public String getName() {
								return "truename";
							}
							public String getValue() {
								return xingming;
							}
						},
						new NameValuePair(){
							public String getName() {
								return "email";
							}
							public String getValue() {
								return youxiang;
							}
						},
						new NameValuePair(){
							public String getName() {
								return "qq";
							}
							public String getValue() {
								return qq;
							}
						},
						new NameValuePair(){
							public String getName() {
								return "ww";
							}
							public String getValue() {
								return weixin;
							}
						},
						new NameValuePair(){
							public String getName() {
								return "shouji";
							}
							public String getValue() {
								return shouji;
							}
						},
						new NameValuePair(){
							public String getName() {
								return "userid";
							}
							public String getValue() {
								return trueid;
							}
						},
						
				};
				json = HttpUtils.postByHttpClient(ShowFriendActivity.this,
						"/admin/user_update.htm", nvp);
				// Appending "" makes a null reply log as the text null instead of passing null to
				// the logger.
				LogUtil.d("提交后台查询列表", json + "");
			} else {
				json = "netfail";
			}
			return json;
		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Three outcomes: null means the request produced nothing, a reply ending in "netfail"
			// means no network, anything else is parsed as JSON.
			if (result != null) {
				if (result.endsWith("netfail")) {
					loadLayout.setVisibility(View.GONE);
					MessageBox
							.CreateAlertDialog("注意", "网络不可用！请检查网络设置！",
									ShowFriendActivity.this);
				} else {
					try {
						// For {"result":"true"} a success toast shows; for
						// {"result":"false","note":"x"} the error toast ends with x; text that is
						// not JSON, or a failure without "note", throws and falls to the catch
						// with the generic error toast.
						JSONObject jsonOrder = new JSONObject(result);
						String json_result = jsonOrder.getString("result");
						if (json_result.equals("true")) {
							Toast.makeText(ShowFriendActivity.this, "修改成功。",
									Toast.LENGTH_LONG).show();
						}else {
							String json_note = jsonOrder.getString("note");
							Toast.makeText(ShowFriendActivity.this,
									"修改出错。"+json_note, Toast.LENGTH_LONG).show();
						}
						// Hidden inside each branch because the catch path needs its own hide as
						// well.
						loadLayout.setVisibility(View.GONE);
					} catch (Exception e) {
						loadLayout.setVisibility(View.GONE);
						Toast.makeText(ShowFriendActivity.this, "修改出错。",
								Toast.LENGTH_LONG).show();
						LogUtil.e("result", result + "____" + e.toString());
						e.printStackTrace();
					}

				}
			} else {
				loadLayout.setVisibility(View.GONE);
				Toast.makeText(ShowFriendActivity.this, "数据请求失败，请稍后重试！",
						Toast.LENGTH_LONG).show();
			}

		}
	}
    //----内部类---删除----的----异步任务------------------
	
    private class MyTask_delete extends AsyncTask<String, Integer, String> {
		/**
		 * The overlay blocks further taps while the delete request runs.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadLayout.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(String... params) {
			String json = null;
			// Same network check and "netfail" marker as MyTask.
			if (HttpUtils.isNetAvailable(ShowFriendActivity.this)) {
				// The delete sends only trueid as "userid"; the other fields are not used.
				NameValuePair[] nvp ={
						
						new NameValuePair(){
							public String getName() {
								return "userid";
							}
							public String getValue() {
								return trueid;
							}
						},
						
				};
				json = HttpUtils.postByHttpClient(ShowFriendActivity.this,
						"/admin/user_delete.htm", nvp);
				LogUtil.d("提交后台查询列表", json + "");
			} else {
				json = "netfail";
			}
			return json;
		}

		/**
		 * Same reply handling as MyTask with delete wording; after a successful delete the
		 * activity stays open and its fields are not cleared.
		 */
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result != null) {
				if (result.endsWith("netfail")) {
					loadLayout.setVisibility(View.GONE);
					MessageBox
							.CreateAlertDialog("注意", "网络不可用！请检查网络设置！",
									ShowFriendActivity.this);
				} else {
					try {
						// A missing "result" key, or a failure reply without "note", throws here
						// and ends in the catch with the generic delete error toast.
						JSONObject jsonOrder = new JSONObject(result);
						String json_result = jsonOrder.getString("result");
						if (json_result.equals("true")) {
							Toast.makeText(ShowFriendActivity.this, "删除成功。",
									Toast.LENGTH_LONG).show();
						}else {
							String json_note = jsonOrder.getString("note");
							Toast.makeText(ShowFriendActivity.this,
									"删除出错。"+json_note, Toast.LENGTH_LONG).show();
						}
						loadLayout.setVisibility(View.GONE);
					} catch (Exception e) {
						loadLayout.setVisibility(View.GONE);
						Toast.makeText(ShowFriendActivity.this, "删除出错。",
								Toast.LENGTH_LONG).show();
						LogUtil.e("result", result + "____" + e.toString());
						e.printStackTrace();
					}

				}
			} else {
				loadLayout.setVisibility(View.GONE);
				Toast.makeText(ShowFriendActivity.this, "数据请求失败，请稍后重试！",
						Toast.LENGTH_LONG).show();
			}

		}
	}
	
}
