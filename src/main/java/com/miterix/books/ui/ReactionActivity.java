/*
 * Collects a feedback title and body and posts them, with the user ID from SharePreferenceUtil, to
 * the server in a background AsyncTask. Pressing submit checks the fields and starts the task. The
 * task shows the loading overlay and sends the request, then closes the screen on success or shows
 * a message otherwise. onCreate must call findViewById before initView, because initView wires
 * listeners onto those views and creates shareP, which the task later reads.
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
import com.miterix.books.utils.SharePreferenceUtil;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

public class ReactionActivity extends BaseActivity implements OnClickListener{
	
	private EditText reaction_title,reaction_notice;
	/**
	 * These hold the trimmed inputs between the click and the background request; the task reads
	 * them through its NameValuePair objects.
	 */
	private String title;
	private String notice;
	private Button reaction_submit_btn;
	private ImageView details_imageview_gohome;
	private LinearLayout loadLayout = null;
	private SharePreferenceUtil shareP = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reaction);
		this.findViewById();
		this.initView();
	}

	@Override
	protected void findViewById() {
		loadLayout = (LinearLayout) findViewById(R.id.view_loading_transparent);
		reaction_title = (EditText) findViewById(R.id.reaction_title);
		reaction_notice = (EditText) findViewById(R.id.reaction_notice);
		reaction_submit_btn = (Button) findViewById(R.id.reaction_submit_btn);
		details_imageview_gohome = (ImageView) findViewById(R.id.details_imageview_gohome);

	}

	@Override
	protected void initView() {
		shareP = new SharePreferenceUtil(this);
		loadLayout.setVisibility(View.GONE);
		reaction_submit_btn.setOnClickListener(this);
		details_imageview_gohome.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.reaction_submit_btn:
			title = reaction_title.getText().toString().trim();
			notice = reaction_notice.getText().toString().trim();
			// Example: with both fields blank there is a toast and no request. A title of abc with
			// a blank body sends title abc and content 0.
			if (title.equals("") && notice.equals("")) {
				DisplayToast("请输入内容!");
				return;
			}else {
				if(title.equals("")){
					title = "0";
				}
				if(notice.equals("")){
					notice = "0";
				}
				MyTask mytask = new MyTask();
				mytask.execute();
			}
			break;
		case R.id.details_imageview_gohome:
			goback();
			break;
		}
	}

	/**
	 * 返回之前页面
	 */
	private void goback() {
		// The transition is requested before finish. The same helper also closes the screen after
		// a successful submit.
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		finish();
	}

	private class MyTask extends AsyncTask<String, Integer, String>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadLayout.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(String... params) {
			String result = "";
			if(HttpUtils.isNetAvailable(ReactionActivity.this)){
				// Each pair reads its value from the activity's fields when getValue is called,
				// not when the array is built, so the user ID, title and notice are taken at the
				// moment HttpUtils reads them.
				final NameValuePair[] nvp = { 
						new NameValuePair() {
							
							@Override
							public String getValue() {
								return shareP.getUserID();
							}
							
							@Override
							public String getName() {
								return "userId";
							}
						},
						new NameValuePair() {

							@Override
							public String getValue() {
								return title;
							}

							@Override
							public String getName() {
								return "title";
							}
						},
						new NameValuePair() {

							@Override
							public String getValue() {
								return notice;
							}

							@Override
							public String getName() {
								return "content";
							}
						}
				};
				
				result = HttpUtils.postByHttpClient(ReactionActivity.this, "/admin/suggestion_insert.htm", nvp);
				LogUtil.d("提交后台", result + "");
			}
			else{
				result = "netfail";
			}
			
			return result;
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			if (result != null) {
				// Uses endsWith, so any response ending in netfail is treated as no network and
				// shows an alert dialog.
				if (result.endsWith("netfail")) {
					MessageBox.CreateAlertDialog("注意", "网络不可用！请检查网络设置！",
							ReactionActivity.this);
					
				} 
				else {
					try {
						JSONObject json_ob=new JSONObject(result);
						// A result of true closes the screen; otherwise the server's note text is
						// shown as the message.
						if(json_ob.getString("result").equals("true"))
						{
							goback();
						}	
						else
						{
							DisplayToast(json_ob.getString("note"));
						}
					} catch (Exception e) {
						Toast.makeText(
								ReactionActivity.this,
								"请求失败。", Toast.LENGTH_LONG)
								.show();
						LogUtil.e("result", result+"____"+e.toString());
						e.printStackTrace();
					}
					
				}
			} else {
				Toast.makeText(ReactionActivity.this,
						"请求失败，请稍后重试！", Toast.LENGTH_LONG)
						.show();

			}
			// Runs after each branch, including after goback has called finish, so the overlay is
			// hidden whatever the outcome.
			loadLayout.setVisibility(View.GONE);
		}
	}
}
