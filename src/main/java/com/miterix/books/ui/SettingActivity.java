/*
 * Settings screen with a back button, an update check and an exit entry. The update row starts
 * MyTask_update, which posts to the version endpoint with no parameters. It compares the returned
 * "note" with the installed version name from getVersionName, and any difference hands off to
 * UpdateManager.checkUpdateInfo. The exit row shows an ExitView popup whose two buttons are
 * handled by itemsOnClick.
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
import android.widget.Toast;

import com.miterix.books.AppManager;
import com.miterix.books.R;
import com.miterix.books.https.HttpUtils;
import com.miterix.books.ui.base.BaseActivity;
import com.miterix.books.utils.ExitView;
import com.miterix.books.utils.LogUtil;
import com.miterix.books.utils.MessageBox;
import com.miterix.books.utils.UpdateManager;

import org.json.JSONObject;

/**
 * 设置：检查更新（version_find.htm + UpdateManager）和退出程序（ExitView）。
 */
public class SettingActivity extends BaseActivity implements OnClickListener {
	private ImageView details_imageview_gohome;
	private RelativeLayout more_update, more_exit;
	private LinearLayout loadLayout = null;
	/**
	 * Replaced on each exit click; itemsOnClick dismisses whichever popup was last stored here.
	 */
	private ExitView exit;
	private UpdateManager mUpdateManager;

	// 退出弹出框的两个按钮
	private OnClickListener itemsOnClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_exit:
				exit.dismiss();
				SettingActivity.this.finish();
				// This screen finishes first, then AppManager is asked to exit the app;
				// BaseActivity adds every activity to AppManager in onCreate.
				AppManager.getInstance().AppExit(SettingActivity.this);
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
		setContentView(R.layout.activity_setup);
		findViewById();
		initView();
	}

	@Override
	protected void findViewById() {
		details_imageview_gohome = (ImageView) findViewById(R.id.details_imageview_gohome);
		more_update = (RelativeLayout) findViewById(R.id.more_update);
		more_exit = (RelativeLayout) findViewById(R.id.more_exit);
		loadLayout = (LinearLayout) findViewById(R.id.view_loading_transparent);
	}

	@Override
	protected void initView() {
		loadLayout.setVisibility(View.GONE);
		details_imageview_gohome.setOnClickListener(this);
		more_update.setOnClickListener(this);
		more_exit.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.details_imageview_gohome:
			goback();
			break;
		case R.id.more_update:
			// A fresh task per click, since an AsyncTask runs only once.
			MyTask_update my_update = new MyTask_update();
			my_update.execute();
			break;
		case R.id.more_exit:
			exit = new ExitView(SettingActivity.this, itemsOnClick);
			// The anchor view only supplies the window; the popup fills the screen and sits at
			// bottom centre with no offset.
			exit.showAtLocation(more_exit, Gravity.BOTTOM
					| Gravity.CENTER_HORIZONTAL, 0, 0);
			break;
		default:
			break;
		}
	}

	private void goback() {
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		finish();
	}

	/**
	 * 向服务器查询当前版本名，和本机不同就交给 UpdateManager。
	 */
	private class MyTask_update extends AsyncTask<String, Integer, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadLayout.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(String... params) {
			String result = "";
			if (HttpUtils.isNetAvailable(SettingActivity.this)) {
				// Null parameters mean the post carries no form fields.
				result = HttpUtils.postByHttpClient(SettingActivity.this,
						"/admin/version_find.htm", null);
				LogUtil.d("提交后台查询列表", result + "");
			} else {
				result = "netfail";
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			loadLayout.setVisibility(View.GONE);
			if (result != null) {
				// Matches the marker doInBackground returns when no network is available.
				if (result.endsWith("netfail")) {
					MessageBox.CreateAlertDialog("注意", "网络不可用！请检查网络设置！",
							SettingActivity.this);
				} else {
					try {
						JSONObject jsonOrder = new JSONObject(result);
						if (jsonOrder.getString("result").equals("true")) {
							// This is an exact string comparison: local "1.2" against server "1.2"
							// shows the up-to-date toast, while "1.3" starts the updater. An
							// exception from getVersionName is caught below as a check error.
							if (getVersionName().equals(jsonOrder.getString("note"))) {
								Toast.makeText(SettingActivity.this,
										"软件已经是最新版本。", Toast.LENGTH_LONG).show();
							} else {
								// Held in a field so the updater object outlives this callback.
								mUpdateManager = new UpdateManager(SettingActivity.this);
								mUpdateManager.checkUpdateInfo();
							}
						} else {
							DisplayToast("查询失败，请稍后重试！");
						}
					} catch (Exception e) {
						Toast.makeText(SettingActivity.this, "软件版本校验出错。",
								Toast.LENGTH_LONG).show();
						LogUtil.e("result", result + "____" + e.toString());
						e.printStackTrace();
					}
				}
			} else {
				Toast.makeText(SettingActivity.this, "数据请求失败，请稍后重试！",
						Toast.LENGTH_LONG).show();
			}
		}
	}
}
