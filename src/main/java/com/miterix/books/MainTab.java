/*
 * Runs the app's main screen: five fragment tabs, two red badge counters for messages and friend
 * requests, a once-a-day version check, and exit on a second back press. onCreate registers for
 * sticky EventBus events, builds the tabs and finds the badge views. It then starts three
 * background POSTs on a thread pool. Each request writes its parsed result into fields and sends a
 * message code to the main-thread handler, which redraws the badges from those fields. Incoming
 * EventBusEntity events either set the friend badge directly or re-run one of the requests. The
 * version check runs in an AsyncTask only when the stored date string differs from today's.
 */
package com.miterix.books;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.miterix.books.entity.EventBusEntity;
import com.miterix.books.fragment.FragmentBook;
import com.miterix.books.fragment.FragmentFriend;
import com.miterix.books.fragment.FragmentFriendBook;
import com.miterix.books.fragment.FragmentMessage;
import com.miterix.books.fragment.FragmentMy;
import com.miterix.books.https.HttpUtils;
import com.miterix.books.service.Constant;
import com.miterix.books.service.HttpRequestReceive;
import com.miterix.books.service.MyThreadPoolManager;
import com.miterix.books.service.RequestURL;
import com.miterix.books.service.SynchronousService;
import com.miterix.books.utils.LogUtil;
import com.miterix.books.utils.MessageBox;
import com.miterix.books.utils.SharePreferenceUtil;
import com.miterix.books.utils.UpdateManager;
import com.miterix.books.utils.WoGuanDongTaiModel;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.android.agoo.net.async.RequestParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//主界面框架
public class MainTab extends FragmentActivity {
	public TabFragmentHost mTabHost;
	private List<WoGuanDongTaiModel> SourceDateList;
	// 好友没有同意则显示这个
	private List<WoGuanDongTaiModel> SourceDateList_friendadd;
	// 控制是否显示消息的提示框
	private TextView tv_messagerednum;
	private TextView tv_friendrednum;

	/**
	 * Written by postRequstMessage on a worker thread and added to shoushu_num when the handler
	 * processes code 200.
	 */
	public static int shoudaoxinxi = 0;

	public static boolean isRedNumber = true;

	/**
	 * TabTag, ImgTab and ClassTab are read by the same index up to TabTag.length, so all three
	 * must keep the same tab order and at least that length; StyleTab's sixth entry is never read.
	 */
	private String[] TabTag = new String[] { "mybook", "friendbook", "message",
			"myfriend", "myinfo" };
	private Integer[] ImgTab = { R.layout.tab_main_mybook,
			R.layout.tab_main_friendbook, R.layout.tab_main_message,
			R.layout.tab_main_myfriend, R.layout.tab_main_my };

	private Class[] ClassTab = { FragmentBook.class, FragmentFriendBook.class,
			FragmentMessage.class, FragmentFriend.class, FragmentMy.class };
	private Integer[] StyleTab = { R.color.white, R.color.white, R.color.white,
			R.color.white, R.color.white, R.color.white };
	private UpdateManager mUpdateManager;
	// 更新版本
	private String str_time;

	private SharePreferenceUtil shareP;
	private String type = "";
	private int shoushu_num = 0;// 收到确认书信消息数量
	private int messageOrfriend = 1;
	/**
	 * Reset to 0 on the worker thread in postRequstAddFriend, then incremented by the handler for
	 * each pending request.
	 */
	private int count = 0;// 未处理的好友申请数量

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppManager.getInstance().addActivity(this);
		// Must run before setContentView, because Android rejects window feature requests once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.maintabs);
		if (!EventBus.getDefault().isRegistered(this)) {
			// Sticky registration also delivers the most recently posted sticky event.
			EventBus.getDefault().registerSticky(this);
		}

		shareP = new SharePreferenceUtil(this);
		// setupView must run before InitTabView because addTab needs a tab host that has been set
		// up; init finds the badge views that the handler later writes to.
		setupView();
		InitTabView();
		init();
		postRequstAddFriend();
		postRequstMessage();
		postRequstAffirm();
		// The formatted date is used as a once-a-day key: the version task runs only while the
		// saved date differs, and onPostExecute saves today's string.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy年MM月dd日");
		Date curDate = new Date(System.currentTimeMillis());
		str_time = formatter.format(curDate);

		Intent intent = new Intent(this, SynchronousService.class);
		startService(intent);

		if (!shareP.getDateNow().equals(str_time)) {
			MyTask_update mytask = new MyTask_update();
			mytask.execute();
		}

	}

	@Override
	public void onDestroy() {
		// Balances the registerSticky call in onCreate so the bus stops calling this destroyed
		// activity.
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	/**
	 * Dispatches on the message text. "发送成功" puts the count string from getName into the friend
	 * badge and hides it for "0". "消息处理成功" hides that badge. The other two texts re-fetch the
	 * affirm or message count. Any other text is ignored.
	 */
	public void onEventMainThread(EventBusEntity event) {

		if (event.getMessage().equals("发送成功")) {
			tv_friendrednum.setText(event.getName());
			tv_friendrednum.setVisibility(event.getName().equals("0") ? View.GONE : View.VISIBLE);
		} else if (event.getMessage().equals("消息处理成功")) {
			tv_friendrednum.setVisibility(View.GONE);
		} else if (event.getMessage().equals("收书确认")) {
			postRequstAffirm();
		} else if (event.getMessage().equals("收到消息")) {
			postRequstMessage();
		}
	}

	private void init() {
		tv_messagerednum = (TextView) findViewById(R.id.tv_messagerednum);

		tv_friendrednum = (TextView) findViewById(R.id.tv_friendrednum);

	}

	/**
	 * 初始化
	 */
	private void setupView() {
		mTabHost = (TabFragmentHost) findViewById(android.R.id.tabhost);
		mTabHost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);
	}

	/**
	 * 加入TabView
	 */
	private void InitTabView() {
		View indicator = null;
		Bundle args = new Bundle();
		// All tabs receive the same empty Bundle instance.
		for (int i = 0; i < TabTag.length; i++) {
			indicator = getIndicatorView(i);
			mTabHost.addTab(mTabHost.newTabSpec(TabTag[i])
							.setIndicator(indicator),
					ClassTab[i], args);
		}
		mTabHost.getTabWidget().setDividerDrawable(R.color.white);
	}

	/**
	 * 取得TabView
	 *
	 * @param index
	 */
	private View getIndicatorView(int index) {

		// Each tab layout must contain a RelativeLayout with id layout_back, or the next call
		// throws.
		View view = getLayoutInflater().inflate(ImgTab[index], null);
		RelativeLayout tv_lay = (RelativeLayout) view
				.findViewById(R.id.layout_back);
		tv_lay.setBackgroundResource(StyleTab[index]);

		return view;
	}

	/**
	 * 加载线程。
	 */
	private void postRequstAddFriend() {
		// When offline, no request is made and the handler only shows the network toast.
		if (Constant.isConnNet(this)) {
			MyThreadPoolManager.getInstance().execute(new Runnable() {
				@Override
				public void run() {

					RequestParams params = new RequestParams();
					try {

						params.put("userId", shareP.getUserID());
						String str = HttpRequestReceive.doPost(
								RequestURL.URL + "/admin/user_friend_shenqing.htm",
								params.toString());
						Log.i("方法名返回数据-----",
								RequestURL.URL + "/admin/user_friend_shenqing.htm");
						JSONObject object = new JSONObject(str);
						// When result is not "true", no message is sent and the friend badge keeps
						// its last value.
						if (object.getString("result").equals("true")) {
							// The list is replaced on each success, and the handler counts entries
							// whose type is "0": flags "0","1","0" give count 2 and the badge
							// reads "2".
							count = 0;
							SourceDateList_friendadd = new ArrayList<WoGuanDongTaiModel>();
							JSONArray json_array = object
									.getJSONArray("note");

							for (int i = 0; i < json_array.length(); i++) {
								JSONObject js_book = json_array
										.getJSONObject(i);

								WoGuanDongTaiModel wgdt = new WoGuanDongTaiModel();
								wgdt.setId(js_book.getString("id"));
								wgdt.setPeopleid(js_book
										.getString("parentid"));
								wgdt.setName(js_book
										.getString("trueName"));
								wgdt.setFlag(js_book.getString("type"));
								wgdt.setAddtime(js_book.getString("time"));
								SourceDateList_friendadd.add(wgdt);

							}
							Log.d("fuck", SourceDateList_friendadd.size() + "");

							handler.sendEmptyMessage(RequestURL.SUCCESS);

						}

					} catch (JSONException e) {
						e.printStackTrace();
						// FAILED has no case in handleMessage, so a parse failure leaves both
						// badges unchanged.
						handler.sendEmptyMessage(RequestURL.FAILED);
					}
				}
			});
		} else {

			handler.sendEmptyMessage(RequestURL.NET_ERROR);
		}
	}

	/**
	 * 加载线程。
	 */
	private void postRequstMessage() {
		if (Constant.isConnNet(this)) {
			MyThreadPoolManager.getInstance().execute(new Runnable() {
				@Override
				public void run() {

					RequestParams params = new RequestParams();
					try {

						params.put("userId", shareP.getUserID());

						String str = HttpRequestReceive.doPost(RequestURL.URL
								+ "/admin/flow_link_numb_find_new.htm",
								params.toString());
						Log.i("方法名返回数据-----", RequestURL.URL
								+ "/admin/flow_link_numb_find_new.htm");
						JSONObject object = new JSONObject(str);
						if (object.getString("result").equals("true")) {

							JSONArray json_array = object
									.getJSONArray("note");
							// Only the first element of "note" is read; an empty array throws
							// JSONException and the handler gets FAILED, which it ignores.
							JSONObject jsob = json_array.getJSONObject(0);
							// Any value of 0 or more stores true, so only a negative count stores
							// false.
							shoudaoxinxi = jsob.getInt("shoudaoshenqing");
							if (jsob.getInt("shoudaoshenqing") >= 0) {
								System.out.println("收到消息"+String.valueOf(shoudaoxinxi));
								shareP.setShouDaoXinXi(true);
							} else {
								shareP.setShouDaoXinXi(false);
							}

							// Code 200 is shared with postRequstAffirm; the handler always redraws
							// the badge from both fields. For example, 2 affirmations plus 3
							// messages shows "5", whichever request finishes last.
							handler.sendEmptyMessage(200);

						}

					} catch (JSONException e) {
						e.printStackTrace();
						handler.sendEmptyMessage(RequestURL.FAILED);
					}
				}
			});
		} else {

			handler.sendEmptyMessage(RequestURL.NET_ERROR);
		}
	}

	/**
	 * 加载线程。
	 */
	private void postRequstAffirm() {
		if (Constant.isConnNet(this)) {
			MyThreadPoolManager.getInstance().execute(new Runnable() {
				@Override
				public void run() {

					RequestParams params = new RequestParams();
					try {

						params.put("userId", shareP.getUserID());

						String str = HttpRequestReceive.doPost(RequestURL.URL
								+ "/admin/flow_user_numb_find_new.htm",
								params.toString());
						Log.i("方法名返回数据-----",
								RequestURL.URL + "/admin/flow_user_numb_find_new.htm");
						JSONObject object = new JSONObject(str);
						if (object.getString("result").equals("true")) {

							JSONArray json_array = object
									.getJSONArray("note");

							// Only "numb" of the first "note" element is used.
							shoushu_num = json_array.getJSONObject(0).getInt(
									"numb");
							System.out.println("收书确认"+String.valueOf(shoushu_num));
							handler.sendEmptyMessage(200);

						}

					} catch (JSONException e) {
						e.printStackTrace();
						handler.sendEmptyMessage(RequestURL.FAILED);
					}
				}
			});
		} else {

			handler.sendEmptyMessage(RequestURL.NET_ERROR);
		}
	}

	/**
	 * Created by a field initializer on the main thread, so it handles messages on the UI thread.
	 * Any exception during badge updates is swallowed, and unlisted codes such as FAILED do
	 * nothing.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				switch (msg.what) {
					case RequestURL.NET_ERROR:
						Toast.makeText(MainTab.this, "请检查网络~!",
								Toast.LENGTH_SHORT).show();
						break;
					case RequestURL.SUCCESS:
						for (int i = 0; i < SourceDateList_friendadd.size(); i++) {
							if (SourceDateList_friendadd.get(i).getFlag()
									.equals("0")) {
								count++;
							}
						}

						if (count > 0) {
							tv_friendrednum.setVisibility(View.VISIBLE);
							tv_friendrednum.setText(count + "");
						} else {
							tv_friendrednum.setVisibility(View.GONE);

						}
						break;
					case 200:
						// The badge is hidden when the sum is zero or negative.
						if ((shoushu_num + shoudaoxinxi) > 0) {
							tv_messagerednum.setVisibility(View.VISIBLE);
							tv_messagerednum.setText((shoushu_num + shoudaoxinxi)
									+ "");
						} else {
							tv_messagerednum.setVisibility(View.GONE);

						}
						break;
				}
			} catch (Exception e) {

			}
		}
	};

	/**
	 * 得到版本标号
	 */
	protected String getVersionName() throws Exception {
		// 获取packagemanager的实例
		PackageManager packageManager = getPackageManager();
		// getPackageName()是你当前类的包名，0代表是获取版本信息
		PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(),
				0);
		// Compared as a plain string with the server's "note" in onPostExecute.
		return packInfo.versionName;
	}

	// 按两次退出程序

	private static Boolean isExit = false;

	@Override
	public void onBackPressed() {
		exitBy2Click();
	}

	/**
	 * The first press sets the static isExit flag and starts a Timer that clears it after 2000 ms.
	 * A second press inside that window finishes this activity and calls AppExit.
	 */
	private void exitBy2Click() {
		Timer tExit = null;
		if (isExit == false) {
			isExit = true; // 准备退出
			Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
			tExit = new Timer();
			tExit.schedule(new TimerTask() {
				@Override
				public void run() {
					isExit = false; // 取消退出
				}
			}, 2000); // 如果2秒钟内没有按下返回键，则启动定时器取消掉刚才执行的任务
		} else {
			finish();
			AppManager.getInstance().AppExit(this);
		}

	}

	private class MyTask_update extends AsyncTask<String, Integer, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected String doInBackground(String... arg0) {
			// "netfail" marks the offline case; onPostExecute checks it with endsWith, so any
			// server reply ending in that text is also treated as offline.
			String result = "netfail";
			if (HttpUtils.isNetAvailable(MainTab.this)) {
				result = HttpUtils.postByHttpClient(MainTab.this, "/admin/version_find.htm", null);
				LogUtil.d("提交后台查询列表", result + "");
			} else {
				result = "netfail";
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			if (null != result) {
				if (result.endsWith("netfail")) {
					MessageBox.CreateAlertDialog("注意", "网络不可用！请检查网络设置！", MainTab.this);
				} else {
					try {
						// The date is saved before parsing, so a malformed reply still stops
						// further checks for the rest of the day.
						shareP.setDateNow(str_time);
						JSONObject jsonOrder = new JSONObject(result);
						if (jsonOrder.getString("result").equals("true")) {
							// Any difference from the installed versionName, not only a newer one,
							// starts UpdateManager.
							if (!getVersionName().equals(jsonOrder.getString("note"))) {
								mUpdateManager = new UpdateManager(MainTab.this);
								mUpdateManager.checkUpdateInfo();
							}
						} else {
							// When result is not "true", the server's note text is shown to the
							// user.
							Toast.makeText(MainTab.this,
									jsonOrder.getString("note"), Toast.LENGTH_LONG).show();
						}
					} catch (Exception e) {
						Toast.makeText(MainTab.this, "软件版本校验出错。", Toast.LENGTH_LONG).show();
						LogUtil.e("result", result + "____" + e.toString());
						e.printStackTrace();
					}
				}
			} else {
				// A null reply from postByHttpClient ends up here and does not save the date, so
				// the check runs again on the next launch.
				Toast.makeText(MainTab.this, "数据请求失败，请稍后重试！", Toast.LENGTH_LONG).show();
			}
		}
	}

}
