/*
 * Shows a contact's profile read from SharePreferenceUtil, lets the user edit and submit the
 * nickname, and deletes the contact after a confirmation dialog. The nickname update runs on
 * MyThreadPoolManager and reports back through the handler. The full-profile update (MyTask) and
 * the delete (MyTask_delete) run as AsyncTasks that parse the reply in onPostExecute. Every
 * request shows loadLayout first, and the result paths hide it again. A successful update or
 * delete posts a sticky EventBus string and closes the screen. When shareP.getIsJiGou() is true,
 * the edit and delete buttons are removed.
 */
package com.miterix.books.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.miterix.books.R;
import com.miterix.books.https.HttpUtils;
import com.miterix.books.service.Constant;
import com.miterix.books.service.HttpRequestReceive;
import com.miterix.books.service.MyThreadPoolManager;
import com.miterix.books.service.RequestURL;
import com.miterix.books.subfragment.Friend_My;
import com.miterix.books.ui.base.BaseActivity;
import com.miterix.books.utils.LogUtil;
import com.miterix.books.utils.MessageBox;
import com.miterix.books.utils.SharePreferenceUtil;

import de.greenrobot.event.EventBus;

import org.android.agoo.net.async.RequestParams;
import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Views are bound in findViewById and filled in initView. From then on, the nickname field's
 * enabled state is the edit-mode flag that the update buttons read.
 */
public class ShowMyFriendAndJiGouActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Profile values copied from shareP in initView. trueid is sent as "userid" to both server
	 * endpoints. peopleid is only passed to OtherBookCircleActivity.
	 */
	private String peopleid="";
	private String xingming="";
	private String nicheng="";
	private String yonghuming="";
	private String qq="";
	private String weixin="";
	private String shouji="";
	private String youxiang="";
	private String trueid="";
	private String address="";
    /**
     * Transparent loading overlay, shown while a request runs. Every result path hides it except
     * NET_ERROR in the handler.
     */
    private LinearLayout loadLayout;   
    private ImageView details_imageview_gohome;
    private TextView details_textview_title;
    private TextView tv_showfriend_yonghuming;
    private EditText tv_showfriend_dizhi;
    private EditText tv_showfriend_xingming;
    private EditText tv_showfriend_nicheng;
    private EditText tv_showfriend_youxiang;
    private EditText tv_showfriend_shouji;
    private EditText tv_showfriend_QQ;
    private EditText tv_showfriend_weixin;
    private Button bt_gengxinhaoyou;
    private Button bt_showfriend_b;
    private Button bt_showfriend_s;
    private Button bt_showfriend_p;
    /**
     * Created at the start of findViewById, because the getIsJiGou check there and the profile
     * reads in initView both depend on it.
     */
    private SharePreferenceUtil shareP;
    
    
    private Button bt_deletefriend;
    private Button bt_updatefriend;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_showjigou);
		findViewById();
		initView();
	}
	
	@Override
	protected void findViewById() {
		shareP=new SharePreferenceUtil(this);
		loadLayout=(LinearLayout) findViewById(R.id.view_loading_transparent);
		bt_showfriend_b=(Button)findViewById(R.id.bt_showfriend_b);
		bt_showfriend_s=(Button)findViewById(R.id.bt_showfriend_s);
		bt_showfriend_p=(Button)findViewById(R.id.bt_showfriend_p);
		details_imageview_gohome=(ImageView)findViewById(R.id.details_imageview_gohome);
		details_imageview_gohome.setOnClickListener(this);
		details_textview_title=(TextView)findViewById(R.id.details_textview_title);
		tv_showfriend_yonghuming=(TextView)findViewById(R.id.tv_showfriend_yonghuming);
		tv_showfriend_xingming=(EditText)findViewById(R.id.tv_showfriend_xingming);
		tv_showfriend_youxiang=(EditText)findViewById(R.id.tv_showfriend_youxiang);
		tv_showfriend_shouji=(EditText)findViewById(R.id.tv_showfriend_shouji);
		tv_showfriend_QQ=(EditText)findViewById(R.id.tv_showfriend_QQ);
		tv_showfriend_weixin=(EditText)findViewById(R.id.tv_showfriend_weixin);
		tv_showfriend_nicheng=(EditText)findViewById(R.id.tv_showfriend_nicheng);
		
		bt_deletefriend=(Button)findViewById(R.id.bt_deletefriend);
		bt_updatefriend=(Button)findViewById(R.id.bt_updatefriend);
		bt_deletefriend.setOnClickListener(this);
		bt_updatefriend.setOnClickListener(this);
		bt_gengxinhaoyou=(Button)findViewById(R.id.bt_gengxinhaoyou);
		// Hides the delete and update controls in this branch. bt_gengxinhaoyou ends up hidden in
		// both branches anyway, because initView calls editFalse.
		if(shareP.getIsJiGou()){
			bt_deletefriend.setEnabled(false);
			bt_updatefriend.setEnabled(false);
			bt_deletefriend.setVisibility(View.GONE);
			bt_updatefriend.setVisibility(View.GONE);
			bt_gengxinhaoyou.setVisibility(View.GONE);
		}else{
			bt_deletefriend.setEnabled(true);
			bt_updatefriend.setEnabled(true);
			bt_deletefriend.setVisibility(View.VISIBLE);
			bt_updatefriend.setVisibility(View.VISIBLE);
		}
		
		
		// Bound last, but still before initView sets its text.
		tv_showfriend_dizhi=(EditText)findViewById(R.id.tv_showfriend_dizhi);

	}

	@Override
	protected void initView() {
		// No request is running yet, so the overlay starts hidden.
		loadLayout.setVisibility(View.GONE);
		bt_gengxinhaoyou.setOnClickListener(this);
		
		// Hidden at start. Their onClick cases open OtherBookCircleActivity with peopleid and a
		// type value.
		bt_showfriend_b.setVisibility(View.GONE);
		bt_showfriend_s.setVisibility(View.GONE);
		bt_showfriend_p.setVisibility(View.GONE);
		
		// The profile comes only from shareP, not from Intent extras. Any value stored there is
		// shown as is.
		peopleid=shareP.getFriend_peopleid();
		xingming=shareP.getFriend_xingming();
		nicheng=shareP.getFriend_nicheng();
		yonghuming=shareP.getFriend_yonghuming();
		qq=shareP.getFriend_qq();
		weixin=shareP.getFriend_weixin();
		youxiang=shareP.getFriend_youxiang();
		shouji=shareP.getFriend_shouji();
		trueid=shareP.getFriend_trueid();
		address=shareP.getFriend_address();

		// The username is a TextView with a label prefix, so it never takes part in editing.
		tv_showfriend_yonghuming.setText("用户名："+yonghuming);
		tv_showfriend_dizhi.setText(address);
		tv_showfriend_xingming.setText(xingming);
		tv_showfriend_nicheng.setText(nicheng);
		tv_showfriend_youxiang.setText(youxiang);
		tv_showfriend_shouji.setText(shouji);
		tv_showfriend_QQ.setText(qq);
		tv_showfriend_weixin.setText(weixin);
		// Leaves every field read-only, so the first press of an update button enters edit mode
		// instead of submitting.
		editFalse();
	}
	
	/**
	 * Puts the screen back in view mode. It relabels both update buttons, hides bt_gengxinhaoyou,
	 * and disables every editable field, the address included.
	 */
	private void editFalse(){
		bt_gengxinhaoyou.setText("修改信息");
		bt_updatefriend.setText("修改信息");
		bt_gengxinhaoyou.setVisibility(View.GONE);
		tv_showfriend_dizhi.setEnabled(false);
		tv_showfriend_xingming.setEnabled(false);
		tv_showfriend_nicheng.setEnabled(false);
		tv_showfriend_youxiang.setEnabled(false);
		tv_showfriend_shouji.setEnabled(false);
		tv_showfriend_QQ.setEnabled(false);
		tv_showfriend_weixin.setEnabled(false);
	}
	
	/**
	 * Enables only the nickname field. The address field's enabled state is left as it was.
	 */
	private void editTrue(){
		bt_gengxinhaoyou.setText("提交修改");
		tv_showfriend_xingming.setEnabled(false);
		tv_showfriend_nicheng.setEnabled(true);
		tv_showfriend_youxiang.setEnabled(false);
		tv_showfriend_shouji.setEnabled(false);
		tv_showfriend_QQ.setEnabled(false);
		tv_showfriend_weixin.setEnabled(false);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.details_imageview_gohome:
			goback();
			break;
		case R.id.bt_gengxinhaoyou:
			// The first press enables the nickname through editTrue. A second press, once it is
			// enabled, copies the fields via getIntoString and starts MyTask.
			if(!tv_showfriend_nicheng.isEnabled()){
				editTrue();
			}else{
				getIntoString();
			}
			break;
		case R.id.bt_showfriend_b:
			// The three cases differ only in the "type" extra (1, 2 or 5). All of them pass
			// peopleid as "userid" and use the push-left transition.
			Intent resultIntent = new Intent(this, OtherBookCircleActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("userid", peopleid);
			bundle.putString("type", "1");
			resultIntent.putExtras(bundle);
			startActivity(resultIntent);
			overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
			break;
		case R.id.bt_showfriend_s:
			Intent resultIntent1 = new Intent(this, OtherBookCircleActivity.class);
			Bundle bundle1 = new Bundle();
			bundle1.putString("userid", peopleid);
			bundle1.putString("type", "2");
			resultIntent1.putExtras(bundle1);
			startActivity(resultIntent1);
			overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
			break;
		case R.id.bt_showfriend_p:
			Intent resultIntent2 = new Intent(this, OtherBookCircleActivity.class);
			Bundle bundle2 = new Bundle();
			bundle2.putString("userid", peopleid);
			bundle2.putString("type", "5");
			resultIntent2.putExtras(bundle2);
			startActivity(resultIntent2);
			overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
			break;
			
		case R.id.bt_deletefriend:
			// Only the positive button starts MyTask_delete. The neutral button's empty listener
			// just lets the dialog close.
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
		case R.id.bt_updatefriend:
			// Two-step toggle. The first press makes the nickname editable and relabels the
			// button; the second press validates and sends it.
			if(!tv_showfriend_nicheng.isEnabled()){
				bt_updatefriend.setText("提交修改");
				tv_showfriend_nicheng.setEnabled(true);
			}else{
				// An empty field shows a toast and leaves the screen in edit mode, so the user can
				// retry.
				if(tv_showfriend_nicheng.getText().toString().equals("")){
					Toast.makeText(this, "请填写昵称", Toast.LENGTH_SHORT).show();
				}else{
					// Stored trimmed, so "Tom " is kept as "Tom". postRequstUpdate still reads the
					// field's text directly for the request.
					nicheng = tv_showfriend_nicheng.getText().toString().trim();
					postRequstUpdate();
				}
			}
			break;
		}
	}
	
	@Override
	public void onDestroy() {
		// Unregisters this activity from the default EventBus as it is destroyed.
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}
	
	private void postRequstUpdate() {
		// Shown before the connectivity check. Both the offline path and the request's result
		// paths go through the handler, which hides it.
		loadLayout.setVisibility(View.VISIBLE);
		// When there is no connection, failure is reported through the handler as FAILED, so the
		// overlay shown above is hidden again.
		if (Constant.isConnNet(ShowMyFriendAndJiGouActivity.this)) {
			MyThreadPoolManager.getInstance().execute(new Runnable() {

				@Override
				public void run() {
					// Only userid (trueid) and truename (the nickname field's text) carry values.
					// email, qq, ww and shouji are sent as empty strings.
					RequestParams params = new RequestParams();
					try {
						params.put("userid", trueid);
						params.put("truename", tv_showfriend_nicheng.getText().toString());
						params.put("email", "");
						params.put("qq", "");
						params.put("ww", "");
						params.put("shouji", "");
						// Blocking POST to the fixed user_update path. It runs on the pool thread,
						// never on the UI thread.
						String response = HttpRequestReceive.doPost(RequestURL.URL
								+ "/admin/user_update.htm", params.toString());
						Log.i("方法名返回数据-----", RequestURL.URL
								+ "/admin/user_update.htm");
						JSONObject object = new JSONObject(response);
						// A missing "result" or "note" key, or a body that is not JSON, throws
						// JSONException and is reported as FAILED. Any other exception from
						// doPost is not caught here, so the overlay would stay visible.
						if (object.getString("result").equals("true")) {
							// 服务器操作成功
							handler.sendEmptyMessage(RequestURL.SUCCESS);
						} else {
							String json_note = object.getString("note");
							handler.sendEmptyMessage(RequestURL.FAILED);
						}
					} catch (JSONException e) {
						handler.sendEmptyMessage(RequestURL.FAILED);
						e.printStackTrace();
					}
				}
			});
		} else {
			handler.sendEmptyMessage(RequestURL.FAILED);
		}
	}
	
	/**
	 * Messages are posted from the pool thread in postRequstUpdate and handled here on the thread
	 * that created this handler, so view updates stay on the UI thread. SUCCESS closes the screen,
	 * FAILED reports a failure, and NET_ERROR shows a network toast without hiding the loading overlay.
	 */
	Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			try {
				switch (msg.what) {
				case RequestURL.SUCCESS:// 修改用户信息成功
					loadLayout.setVisibility(View.GONE);
					// Sticky posting keeps the string available to a subscriber that registers
					// after this screen has finished.
					EventBus.getDefault().postSticky("修改用户信息成功");
					// finish comes before the toast. The toast still uses this activity as its
					// context.
					finish();
					Toast.makeText(ShowMyFriendAndJiGouActivity.this,
							"修改成功", Toast.LENGTH_SHORT).show();
					break;
				case RequestURL.NET_ERROR:// 网络不可用
					Toast.makeText(ShowMyFriendAndJiGouActivity.this,
							"请检查网络~!", Toast.LENGTH_SHORT).show();
					break;
				case RequestURL.FAILED:// 修改用户信息失败
					loadLayout.setVisibility(View.GONE);
					Toast.makeText(ShowMyFriendAndJiGouActivity.this,
							"修改失败", Toast.LENGTH_SHORT).show();
					break;
				}
			} catch (Exception e) {
			}
		};
	};
	
	/**
	 * The transition is set before finish, so the closing uses the push-left animation.
	 */
	private void goback(){
		overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
		finish();
	}
	
	/**
	 * Posts the whole cached profile to the same update endpoint through HttpUtils. Unlike the
	 * handler's SUCCESS path, a successful reply only shows a toast and keeps the screen open.
	 */
	private class MyTask extends AsyncTask<String, Integer, String> {

		protected void onPreExecute() {
			super.onPreExecute();
			loadLayout.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(String... params) {
			if (HttpUtils.isNetAvailable(ShowMyFriendAndJiGouActivity.this)) {
				// Each pair reads its field when the value is requested, so the values set by
				// getIntoString just before execute are the ones sent. Mapping: xingming to
				// truename, youxiang to email, qq to qq, weixin to ww, shouji to shouji, trueid to
				// userid.
				NameValuePair[] nvp = {
						new NameValuePair() {
							@Override
							public String getValue() {
								return xingming;
							}

							@Override
							public String getName() {
								return "truename";
							}
						},
						new NameValuePair() {
							@Override
							public String getValue() {
								return youxiang;
							}

							@Override
							public String getName() {
								return "email";
							}
						},
						new NameValuePair() {
							@Override
							public String getValue() {
								return qq;
							}

							@Override
							public String getName() {
								return "qq";
							}
						},
						new NameValuePair() {
							@Override
							public String getValue() {
								return weixin;
							}

							@Override
							public String getName() {
								return "ww";
							}
						},
						new NameValuePair() {
							@Override
							public String getValue() {
								return shouji;
							}

							@Override
							public String getName() {
								return "shouji";
							}
						},
						new NameValuePair() {
							@Override
							public String getValue() {
								return trueid;
							}

							@Override
							public String getName() {
								return "userid";
							}
						}
						};
				// The returned body goes to onPostExecute, which also handles a null return.
				String ret = HttpUtils.postByHttpClient(
						ShowMyFriendAndJiGouActivity.this,
						"/admin/user_update.htm",
						nvp);
				LogUtil.d("提交后台查询列表", ret + "");
				return ret;
			} else {
				// Offline sentinel. onPostExecute tests it with endsWith, so any result ending in
				// this text takes the offline branch.
				return "netfail";
			}
		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Three outcomes: null gives a generic retry toast, the sentinel gives an alert
			// dialog, and anything else is parsed as JSON.
			if(result!=null){
				if(result.endsWith("netfail")){
					loadLayout.setVisibility(View.GONE);
					MessageBox.CreateAlertDialog("注意", "网络不可用！请检查网络设置！", ShowMyFriendAndJiGouActivity.this);
				}else{																		
					try {
						JSONObject jsonOrder = new JSONObject(result.toString());
						// Both the success and the server-error branch fall through to hide the
						// overlay. A non-JSON body or a missing key ends in the catch instead.
						if (jsonOrder.getString("result").equals("true")) {
								Toast.makeText(ShowMyFriendAndJiGouActivity.this, "修改成功。",
										Toast.LENGTH_LONG).show();
						} else {
							String json_note = jsonOrder.getString("note");
							Toast.makeText(ShowMyFriendAndJiGouActivity.this, "修改出错。"+json_note,
									Toast.LENGTH_LONG).show();
						}
						loadLayout.setVisibility(View.GONE);
					} catch (Exception e) {
						loadLayout.setVisibility(View.GONE);
						Toast.makeText(ShowMyFriendAndJiGouActivity.this, "修改出错。",
								Toast.LENGTH_LONG).show();
						LogUtil.e("result", result+"____"+e.toString());
						e.printStackTrace();
					}
				}
			}else{
			    loadLayout.setVisibility(View.GONE);
			    Toast.makeText(ShowMyFriendAndJiGouActivity.this, "数据请求失败，请稍后重试！",Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * Copies the trimmed text of six fields into the cached values, then starts MyTask. It runs on
	 * the UI thread before execute, so doInBackground reads the new values. The address is not
	 * copied.
	 */
	private void getIntoString(){
		xingming = tv_showfriend_xingming.getText().toString().trim();
		nicheng = tv_showfriend_nicheng.getText().toString().trim();
		qq = tv_showfriend_QQ.getText().toString().trim();
		weixin = tv_showfriend_weixin.getText().toString().trim();
		shouji = tv_showfriend_shouji.getText().toString().trim();
		youxiang = tv_showfriend_youxiang.getText().toString().trim();
		
		MyTask mytask = new MyTask();
		mytask.execute();
	}
	
	/**
	 * Deletes the contact by posting only trueid as "userid". It follows the same null, sentinel
	 * and JSON handling as MyTask.
	 */
	private class MyTask_delete extends AsyncTask<String, Integer, String> {

		protected void onPreExecute() {
			super.onPreExecute();
			loadLayout.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(String... params) {
			if (HttpUtils.isNetAvailable(ShowMyFriendAndJiGouActivity.this)) {
				NameValuePair[] nvp = {
						new NameValuePair() {
							@Override
							public String getValue() {
								return trueid;
							}

							@Override
							public String getName() {
								return "userid";
							}
						}
						};
				String ret = HttpUtils.postByHttpClient(
						ShowMyFriendAndJiGouActivity.this,
						"/admin/user_delete.htm",
						nvp);
				LogUtil.d("提交后台查询列表", ret + "");
				return ret;
			} else {
				return "netfail";
			}
		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if(result!=null){
				// The offline case here only hides the overlay, with no dialog or toast.
				if(result.endsWith("netfail")){
					loadLayout.setVisibility(View.GONE);
				}else{																		
					try {
						JSONObject jsonOrder = new JSONObject(result.toString());
						if (jsonOrder.getString("result").equals("true")) {
							// A static flag on Friend_My is set before the sticky event is posted
							// and the screen closes.
							Friend_My.State=1;
							EventBus.getDefault().postSticky("删除成功");
							finish();
							Toast.makeText(ShowMyFriendAndJiGouActivity.this, "删除成功。",
									Toast.LENGTH_LONG).show();
						} else {
							String json_note = jsonOrder.getString("note");
							Toast.makeText(ShowMyFriendAndJiGouActivity.this, "删除出错。"+json_note,
									Toast.LENGTH_LONG).show();
						}
						loadLayout.setVisibility(View.GONE);
					} catch (Exception e) {
						loadLayout.setVisibility(View.GONE);
						Toast.makeText(ShowMyFriendAndJiGouActivity.this, "删除出错。",
								Toast.LENGTH_LONG).show();
						LogUtil.e("result", result+"____"+e.toString());
						e.printStackTrace();
					}
				}
			}else{
			    loadLayout.setVisibility(View.GONE);
			    Toast.makeText(ShowMyFriendAndJiGouActivity.this, "数据请求失败，请稍后重试！",Toast.LENGTH_LONG).show();
			}
		}
	}
	
}
