/*
 * Builds the personal-center screen. It is a scrolling page of menu rows, and each row opens
 * another activity with a left-slide transition, shows a toast, clears login preferences, checks
 * for an app update or offers to quit. onCreate runs findViewById before initView, because
 * initView attaches listeners to the views that findViewById looks up. The back key and the exit
 * popup both finish this activity and call AppManager's AppExit. The update check is an AsyncTask
 * that shows the loading overlay, posts to the server off the main thread, and hides the overlay
 * again in each outcome of onPostExecute.
 */
package com.miterix.books.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.miterix.books.AppManager;
import com.miterix.books.R;
import com.miterix.books.https.HttpUtils;
import com.miterix.books.ui.base.BaseActivity;
import com.miterix.books.utils.ExitView;
import com.miterix.books.utils.LogUtil;
import com.miterix.books.utils.MessageBox;
import com.miterix.books.utils.SharePreferenceUtil;
import com.miterix.books.utils.UpdateManager;
import com.miterix.books.widgets.CustomScrollView;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class PersonalActivity extends BaseActivity implements OnClickListener{
	private ImageView mBackgroundImageView = null;
	private CustomScrollView mScrollView = null;
	private RelativeLayout personal_mybookstore,personal_familystore,personal_mybookcircle,personal_myfamily,personal_readerstore;
	private RelativeLayout more_seting,more_help,more_opinion,more_update,more_aboutus,more_exit,more_logout;
	private TextView fenxiang;
	private LinearLayout loadLayout;
	private ExitView exit;
	private String url_1 = "http://dwz.cn/QH0y4";
	private String url_2 = "http://dwz.cn/YbLRz";
	private SharePreferenceUtil shareP;
	// Handles the buttons of the exit popup
	private OnClickListener itemsOnClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_exit:
				PersonalActivity.this.finish();
				AppManager.getInstance().AppExit(PersonalActivity.this);
			break;
			case R.id.btn_cancel:
				exit.dismiss();
			break;
			}
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personal);
		this.findViewById();
		this.initView();
		
	}
	
	@Override
	protected void findViewById() {
		shareP = new SharePreferenceUtil(this);
		mBackgroundImageView = (ImageView)findViewById(R.id.personal_background_image);
		mScrollView = (CustomScrollView)findViewById(R.id.personal_scrollView);
		personal_mybookstore = (RelativeLayout)findViewById(R.id.personal_mybookstore);
		personal_familystore = (RelativeLayout)findViewById(R.id.personal_familystore);
		personal_readerstore = (RelativeLayout)findViewById(R.id.personal_readerstore);
		personal_myfamily = (RelativeLayout)findViewById(R.id.personal_myfamily);
		personal_mybookcircle = (RelativeLayout)findViewById(R.id.personal_mybookcircle);
		more_seting = (RelativeLayout)findViewById(R.id.more_seting);
		more_help = (RelativeLayout)findViewById(R.id.more_help);
		more_opinion = (RelativeLayout)findViewById(R.id.more_opinion);
		more_update = (RelativeLayout)findViewById(R.id.more_update);
		more_aboutus = (RelativeLayout)findViewById(R.id.more_aboutus);
		more_exit= (RelativeLayout)findViewById(R.id.more_exit);
		more_logout= (RelativeLayout)findViewById(R.id.more_logout);
		fenxiang = (TextView)findViewById(R.id.fenxiang);
		loadLayout = (LinearLayout)findViewById(R.id.view_loading_transparent);
	}

	@Override
	protected void initView() {
		// Gives the scroll view a reference to the background image view; both fields come from
		// findViewById, which must have run first.
		mScrollView.setImageView(mBackgroundImageView);
		personal_mybookstore.setOnClickListener(this);
		personal_familystore.setOnClickListener(this);
		personal_readerstore.setOnClickListener(this);
		personal_myfamily.setOnClickListener(this);
		personal_mybookcircle.setOnClickListener(this);
		more_seting.setOnClickListener(this);
		more_help.setOnClickListener(this);
		more_opinion.setOnClickListener(this);
		more_update.setOnClickListener(this);
		more_aboutus.setOnClickListener(this);
		more_exit.setOnClickListener(this);
		more_logout.setOnClickListener(this);
		fenxiang.setOnClickListener(this);
		// The loading overlay stays hidden until an update check starts.
		loadLayout.setVisibility(View.GONE);
	}

	/**
	 * Static, so the double-press window is shared by every instance of this activity.
	 * exitBy2Click sets it, and a Timer thread clears it.
	 */
	private static Boolean isExit = false;
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.personal_mybookstore:
			openActivity(MyBookStoreActivity.class);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		break;
		case R.id.personal_familystore:
			openActivity(FamilyBookStoreActivity.class);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		break;
		case R.id.personal_readerstore:
			openActivity(FriendBookStoreActivity.class);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		break;
		case R.id.personal_myfamily:
			openActivity(MyFamilyActivity.class);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		break;
		case R.id.personal_mybookcircle:
			DisplayToast("敬请期待...");
		break;
		case R.id.more_seting:
			openActivity(SettingActivity.class);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		break;
		case R.id.more_help:
			openActivity(HelpActivity.class);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		break;
		case R.id.more_opinion:
			openActivity(ReactionActivity.class);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		break;
		case R.id.more_update:
			// A new task is built for each click, because an AsyncTask instance can run execute
			// only once; each click therefore starts its own check.
			MyTask_update my_update = new PersonalActivity.MyTask_update();
			my_update.execute();
		break;
		case R.id.more_aboutus:
			openActivity(AboutActivity.class);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		break;
		case R.id.more_logout:
			// Logout clears the saved-username flag and sets the ThreeLogin value to 0 before
			// showing the login screen; this activity itself is not finished here.
			shareP.setIfSaveUserName(false);
			shareP.setIfThreeLogin(0);
			openActivity(LoginActivity.class);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		break;
		case R.id.more_exit:
			// The popup is rebuilt on each press and anchored to the bottom centre of the root
			// layout; itemsOnClick handles its buttons.
			exit = new ExitView(PersonalActivity.this, itemsOnClick);
			exit.showAtLocation(PersonalActivity.this
					.findViewById(R.id.layout_personal),
					Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		break;
		}
		
	}
	
	@Override
	public void onBackPressed() {
		exitBy2Click();
	}

	/**
	 * Example: a press at 0 s sets isExit and shows a toast. A second press at 1.5 s finds the
	 * flag true and quits. A press at 2.5 s finds the timer has already reset it, so the cycle
	 * starts again.
	 */
	private void exitBy2Click() {
		if(isExit == false ) {
			isExit = true;
			Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
			// Each first press starts a new Timer whose task only clears the flag after 2000 ms.
			Timer tExit = new Timer();
			tExit.schedule(new TimerTask() {
			    public void run() {
			        isExit = false;
			    }
			}, 2000); 
		} else {
		        finish();
		        AppManager.getInstance().AppExit(this);
		}
	}
	/**
	 * Replaced with a new UpdateManager each time the server reports a version string different
	 * from the local one.
	 */
	private UpdateManager mUpdateManager;
	/**
	 * Takes no parameters and returns the raw response string, or the marker netfail when there is
	 * no network.
	 */
	private class MyTask_update extends AsyncTask<String, Integer, String>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			PersonalActivity.this.loadLayout.setVisibility(View.VISIBLE);
			
		}

		@Override
		protected String doInBackground(String... params) {
			String result = "";
			if(HttpUtils.isNetAvailable(PersonalActivity.this)){
				
				
				// Null is passed as the parameter list, so the request carries no form fields.
				result = HttpUtils.postByHttpClient(PersonalActivity.this, "/admin/version_find.htm", null);
				LogUtil.d("提交后台查询列表", result + "");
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
				// Uses endsWith rather than equals, so any response whose text ends with netfail
				// is also handled as a network failure.
				if (result.endsWith("netfail")) {
					PersonalActivity.this.loadLayout
					.setVisibility(View.GONE);
					MessageBox.CreateAlertDialog("注意", "网络不可用！请检查网络设置！",
							PersonalActivity.this);

				} else {
					try {
						JSONObject jsonOrder =  new JSONObject(result);
						if(jsonOrder.getString("result").equals("true")){
							// The string from getVersionName is compared exactly with the note
							// field. Any difference, newer or older, hands over to
							// UpdateManager.checkUpdateInfo, and equal strings only show a toast.
							if(getVersionName().equals(jsonOrder.getString("note"))){
								PersonalActivity.this.loadLayout
								.setVisibility(View.GONE);
								Toast.makeText(
										PersonalActivity.this,
										"软件已经是最新版本。", Toast.LENGTH_LONG)
										.show();
							}else {
								PersonalActivity.this.loadLayout
								.setVisibility(View.GONE);
								mUpdateManager = new UpdateManager(PersonalActivity.this);
								mUpdateManager.checkUpdateInfo();
							}
							
						}
						else{
							PersonalActivity.this.loadLayout
							.setVisibility(View.GONE);
							DisplayToast("查询失败，请稍后重试！");
						}
						
					} catch (Exception e) {
						PersonalActivity.this.loadLayout
						.setVisibility(View.GONE);
						Toast.makeText(
								PersonalActivity.this,
								"软件版本校验出错。", Toast.LENGTH_LONG)
								.show();
						LogUtil.e("result", result+"____"+e.toString());
						e.printStackTrace();
					}

				}
			} else {
				// A null response from HttpUtils ends here with a generic failure toast.
				PersonalActivity.this.loadLayout
				.setVisibility(View.GONE);
				Toast.makeText(PersonalActivity.this,
						"数据请求失败，请稍后重试！", Toast.LENGTH_LONG)
						.show();

			}
		}
	}
	
}
