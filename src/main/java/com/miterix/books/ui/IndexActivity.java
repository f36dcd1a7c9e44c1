/*
 * Home screen that shows two count badges and a set of tiles that open other screens. onCreate
 * binds the views, hides the badges and sets click listeners, then starts MyTask_shoushu. That
 * task posts the user id to one endpoint, starts MyTask_search_3 for a second endpoint, and stores
 * its own count. MyTask_search_3 then calls showView to display both counts. Handler message 1
 * repeats the same two requests in order and also ends in showView, and a back press only exits
 * when it comes twice within two seconds.
 */
package com.miterix.books.ui;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.miterix.books.AppManager;
import com.miterix.books.R;
import com.miterix.books.https.HttpUtils;
import com.miterix.books.ui.base.BaseActivity;
import com.miterix.books.utils.LogUtil;
import com.miterix.books.utils.SharePreferenceUtil;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/***
 * 首页
 * 
 */
public class IndexActivity extends BaseActivity implements View.OnClickListener {
	public static final String TAG = IndexActivity.class.getSimpleName();
	private TextView iv_woguandongtai, iv_shoushuqueren;
	private RelativeLayout index_layout_shujiruguan, index_layout_woyaosoushu,
			index_layout_shoushuqueren, index_layout_wodeduyou;
	private RelativeLayout index_layout_woguandongtai, index_layout_piaoliuping;
	private TextView fenxiang;
	private SharePreferenceUtil shareP;
	/**
	 * Badge counts start at 0. They are written by the tasks and by the handler, and read only by
	 * showView.
	 */
	private int shoushu_num = 0, woguan_num = 0;
	/**
	 * Static, so it is shared by every instance of this activity. It marks that one back press has
	 * already happened inside the current two-second window.
	 */
	private static Boolean isExit = false;
	Timer timer = new Timer();
	/**
	 * Built with the no-arg constructor, so it runs on the looper of the thread that creates the
	 * activity. Message 1 runs the first request, then the second, then refreshes the badges; any
	 * other what value only reaches super.
	 */
	Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case 1:
				try
				{
					// 授书人数查询成功后再查询我管动态
					if (HttpUtils.isNetAvailable(IndexActivity.this))
					{
						// getValue reads the user id from shareP on each call, so shareP must
						// already be set by initView.
						NameValuePair[] nvp = new NameValuePair[] { new NameValuePair()
							{
								public String getValue()
								{
									return shareP.getUserID();
								}

								public String getName()
								{
									return "userId";
								}
							} };
						String result = HttpUtils.postByHttpClient(IndexActivity.this, "/admin/flow_user_numb_find_new.htm", nvp);
						if (result != null && !result.endsWith("netfail"))
						{
							try
							{
								JSONObject json_ob = new JSONObject(result);
								// Expects a body like {"result":"true","note":[{"numb":n}]}. If
								// result is anything else, shoushu_num keeps its previous value.
								if (json_ob.getString("result").equals("true"))
								{
									JSONArray json_array = json_ob.getJSONArray("note");
									shoushu_num = json_array.getJSONObject(0).getInt("numb");
								}

								// The second request sits inside the first try. If the first
								// response fails to parse, the second request is skipped, and
								// showView still shows the existing counts.
								if (HttpUtils.isNetAvailable(IndexActivity.this))
								{
									String result1 = HttpUtils.postByHttpClient(IndexActivity.this, "/admin/flow_link_numb_find_new.htm", nvp);
									if (result1 != null && !result1.endsWith("netfail"))
									{
										try
										{
											JSONObject json_ob1 = new JSONObject(result1);
											if (json_ob1.getString("result").equals("true"))
											{
												JSONArray json_array1 = json_ob1.getJSONArray("note");
												JSONObject jsob = json_array1.getJSONObject(0);
												// Four fields are summed and added to the current
												// woguan_num. For example, fields 2, 1, 0 and 3
												// starting from 0 give 6.
												woguan_num = woguan_num + jsob.getInt("haoyoushenqing") + jsob.getInt("shoudaoshenqing") + jsob.getInt("zaijieshuji")
														+ jsob.getInt("fachuxinxi");
											}
										}
										catch (Exception e)
										{
											LogUtil.e("result", result1 + "____" + e.toString());
											e.printStackTrace();
										}
									}
								}
							}
							catch (Exception e)
							{
								LogUtil.e("result", result + "____" + e.toString());
								e.printStackTrace();
							}
						}
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				// Runs after the try whatever its outcome, so the badges become visible even when
				// offline or when parsing fails.
				showView();
				break;
			}
			super.handleMessage(msg);
		}
	};
	/**
	 * Sends what=1 to handler, so the request work moves from the timer's thread to handler's
	 * thread.
	 */
	TimerTask timerTask = new TimerTask()
	{
		public void run()
		{
			Message message = new Message();
			message.what = 1;
			handler.sendMessage(message);
		}
	};

	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Order matters: the layout must be set before findViewById, the views must be bound
		// before initView uses them, and shareP must exist before the task reads it.
		setContentView(R.layout.activity_index);
		findViewById();
		initView();
		MyTask_shoushu myTask_shoushu = new MyTask_shoushu();
		myTask_shoushu.execute();
	}

	protected void onDestroy()
	{
		super.onDestroy();
		// Timer.cancel discards every task scheduled on timer, so timerTask no longer posts to
		// handler after the activity is gone.
		timer.cancel();
	}

	protected void findViewById()
	{
		iv_woguandongtai = (TextView) findViewById(R.id.iv_woguandongtai);
		iv_shoushuqueren = (TextView) findViewById(R.id.iv_shoushuqueren);
		index_layout_shujiruguan = (RelativeLayout) findViewById(R.id.index_layout_shujiruguan);
		index_layout_woyaosoushu = (RelativeLayout) findViewById(R.id.index_layout_woyaosoushu);
		index_layout_woguandongtai = (RelativeLayout) findViewById(R.id.index_layout_woguandongtai);
		index_layout_shoushuqueren = (RelativeLayout) findViewById(R.id.index_layout_shoushuqueren);
		index_layout_wodeduyou = (RelativeLayout) findViewById(R.id.index_layout_wodeduyou);
		index_layout_piaoliuping = (RelativeLayout) findViewById(R.id.index_layout_piaoliuping);
		fenxiang = (TextView) findViewById(R.id.fenxiang);
	}

	protected void initView()
	{
		shareP = new SharePreferenceUtil(this);
		// Badges stay hidden until showView has counts to display.
		iv_shoushuqueren.setVisibility(View.GONE);
		iv_woguandongtai.setVisibility(View.GONE);
		index_layout_shujiruguan.setOnClickListener(this);
		index_layout_woyaosoushu.setOnClickListener(this);
		index_layout_woguandongtai.setOnClickListener(this);
		index_layout_shoushuqueren.setOnClickListener(this);
		index_layout_wodeduyou.setOnClickListener(this);
		index_layout_piaoliuping.setOnClickListener(this);
		fenxiang.setOnClickListener(this);
	}

	private String url_1 = "http://dwz.cn/QH0y4";
	private String url_2 = "http://dwz.cn/YbLRz";

	/**
	 * Shows both badges with the current counts. A failed request leaves a count at 0 or at its
	 * earlier value.
	 */
	private void showView()
	{
		iv_shoushuqueren.setVisibility(View.VISIBLE);
		iv_shoushuqueren.setText(shoushu_num + "");
		iv_woguandongtai.setVisibility(View.VISIBLE);
		iv_woguandongtai.setText(woguan_num + "");
	}

	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.index_layout_shujiruguan:
			openActivity(ShuJiRuGuanActivity.class);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			break;
		case R.id.index_layout_piaoliuping:
			openActivity(XinShouActivity.class);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			break;
		case R.id.index_layout_woyaosoushu:
			openActivity(WoYaoSouShuActivity.class);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			break;
		case R.id.index_layout_shoushuqueren:
			openActivity(ShouShuQueRenListNewActivity.class);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			// This screen finishes after the new one opens, so it is no longer on the back stack;
			// the same happens for the woguandongtai tile below.
			finish();
			break;
		case R.id.index_layout_wodeduyou:
			openActivity(MyBookFriendsActivity.class);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			break;
		case R.id.index_layout_woguandongtai:
			openActivity(WoGuanDongTaiNewActivity.class);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			finish();
			break;
		default:
			break;
		}
	}

	// ＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝退出程序＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝
	@Override
	public void onBackPressed() {
		exitBy2Click();
	}

	/**
	 * The first press shows a toast and opens a two-second window; a second press within that
	 * window finishes this screen and calls AppExit.
	 */
	private void exitBy2Click()
	{
		if (!isExit)
		{
			isExit = true;
			Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
			// A new Timer is created on each first press. It clears isExit after 2000 ms, so a
			// press after that point counts as a first press again.
			Timer tExit = new Timer();
			tExit.schedule(new TimerTask()
			{
				public void run()
				{
					isExit = false; // 取消退出
				}
			}, 2000); // 如果2秒钟内没有按下返回键，则启动定时器取消掉刚才执行的任务
		}
		else
		{
			finish();
			AppManager.getInstance().AppExit(this);
		}
	}

	// ＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝提交后台ASYNCTASK(授书人数)＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝
	private class MyTask_shoushu extends AsyncTask<String, Integer, String>
	{
		protected void onPreExecute()
		{
			super.onPreExecute();
		}

		protected String doInBackground(String... params)
		{
			// When offline, no request is sent and "netfail" is returned, which onPostExecute
			// skips.
			String result = "";
			if (HttpUtils.isNetAvailable(IndexActivity.this))
			{
				NameValuePair[] nvp = new NameValuePair[] { new NameValuePair()
					{
						public String getValue()
						{
							return shareP.getUserID();
						}

						public String getName()
						{
							return "userId";
						}
					} };
				result = HttpUtils.postByHttpClient(IndexActivity.this, "/admin/flow_user_numb_find_new.htm", nvp);
				LogUtil.d("提交后台登录", result + "");
			}
			else
			{
				result = "netfail";
			}

			return result;
		}

		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			// The second task starts before this response is parsed. Both onPostExecute calls run
			// on the main thread, so its showView cannot run until this method returns, by which
			// point shoushu_num is already set.
			MyTask_search_3 mytask = new MyTask_search_3();
			mytask.execute();
			// Skips null results and any result ending with "netfail", which includes the offline
			// marker from doInBackground.
			if (result != null && !result.endsWith("netfail"))
			{
				try
				{
					JSONObject json_ob = new JSONObject(result);
					if (json_ob.getString("result").equals("true"))
					{
						JSONArray json_array = json_ob.getJSONArray("note");
						shoushu_num = json_array.getJSONObject(0).getInt("numb");
					}
				}
				catch (Exception e)
				{
					// The raw response is logged with the exception so a malformed body can be
					// seen.
					LogUtil.e("result", result + "____" + e.toString());
					e.printStackTrace();
				}
			}
		}
	}

	// ＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝提交后台ASYNCTASK(我管动态)＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝
	private class MyTask_search_3 extends AsyncTask<String, Integer, String>
	{
		protected void onPreExecute()
		{
			super.onPreExecute();
		}

		protected String doInBackground(String... params)
		{
			String result = "";
			if (HttpUtils.isNetAvailable(IndexActivity.this))
			{
				NameValuePair[] nvp = new NameValuePair[] { new NameValuePair()
					{
						public String getValue()
						{
							return shareP.getUserID();
						}

						public String getName()
						{
							return "userId";
						}
					} };
				// Same userId pair as the first task, but posted to the endpoint whose response
				// carries the four fields summed into woguan_num.
				result = HttpUtils.postByHttpClient(IndexActivity.this, "/admin/flow_link_numb_find_new.htm", nvp);
				LogUtil.d("提交后台", result + "");
			}
			else
			{
				result = "netfail";
			}

			return result;
		}

		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			if (result != null && !result.endsWith("netfail"))
			{
				try
				{
					JSONObject json_ob = new JSONObject(result);
					if (json_ob.getString("result").equals("true"))
					{
						JSONArray json_array = json_ob.getJSONArray("note");
						JSONObject jsob = json_array.getJSONObject(0);
						// Same accumulation as in the handler: the four fields are added to
						// whatever woguan_num already holds.
						woguan_num = woguan_num + jsob.getInt("haoyoushenqing") + jsob.getInt("shoudaoshenqing") + jsob.getInt("zaijieshuji") + jsob.getInt("fachuxinxi");
					}
				}
				catch (Exception e)
				{
					LogUtil.e("result", result + "____" + e.toString());
					e.printStackTrace();
				}
			}
			// Called outside the check, so the badges appear even after a failed or offline
			// request.
			showView();
		}
	}

	private class MyTask_while extends AsyncTask<String, Integer, String>
	{
		protected void onPreExecute()
		{
			super.onPreExecute();
		}

		protected String doInBackground(String... params)
		{
			boolean k = true;
			while (k)
			{

			}
			return "";
		}

		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
		}
	}

	public class MyThread extends Service
	{
		public IBinder onBind(Intent intent)
		{
			while (true)
			{

			}
		}
	}
}
