/*
 * Shows the signed-in user's friend list, loaded from the server and grouped by the first pinyin
 * letter of each friend's real name. onCreate binds the views, wires the listeners, then starts a
 * background task that posts the stored user id. The task parses the JSON reply into PeopleModel
 * items, sorts them with the pinyin comparator and hands them to a new PeopleAdapter.
 * SourceDateList keeps that full sorted list. The search box filters it, the side bar jumps to a
 * letter's first row, and tapping a row opens the friend's details with their fields passed in a
 * Bundle.
 */
package com.miterix.books.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.miterix.books.R;
import com.miterix.books.adapter.PeopleAdapter;
import com.miterix.books.https.HttpUtils;
import com.miterix.books.ui.base.BaseActivity;
import com.miterix.books.utils.CharacterParser;
import com.miterix.books.utils.LogUtil;
import com.miterix.books.utils.MessageBox;
import com.miterix.books.utils.PeopleModel;
import com.miterix.books.utils.PinyinComparator;
import com.miterix.books.utils.SharePreferenceUtil;
import com.miterix.books.utils.SideBar;
import com.miterix.books.widgets.ClearEditText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @info 我的好友页
 */
public class MyBookFriendsActivity extends BaseActivity {
	private SharePreferenceUtil shareP;
	private ImageView details_imageview_gohome;
	private ImageButton search_button;
	private ListView sortListView;
	private SideBar sideBar;
	private TextView dialog;
	private PeopleAdapter adapter;
	private ClearEditText mClearEditText;
	private TextView tv_null;
	/**
	 * Scratch fields that are overwritten for each friend while the reply is parsed, so afterwards
	 * they hold the last friend's values.
	 */
	private String userid = "",userName="",trueName="",email="",telephone="",qq="",ww="";
	private LinearLayout loadLayout = null,layout_result=null;

	/**
	 * 汉字转换成拼音的类
	 */
	private CharacterParser characterParser;
	/**
	 * Full sorted friend list built in onPostExecute; it stays null until a reply is parsed, and
	 * filterData does nothing before then.
	 */
	private List<PeopleModel> SourceDateList;

	/**
	 * 根据拼音来排列ListView里面的数据类
	 */
	private PinyinComparator pinyinComparator;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before findViewById runs, so that the view lookups resolve.
		setContentView(R.layout.activity_listview_family);
		// 初始化控件
		findViewById();
		// initView uses the views found just before it, so these two calls must stay in this
		// order.
		initView();

		// Starts the server query; the list data and the adapter exist only after it finishes.
		MyTask_update task = new MyTask_update();
		task.execute();
	}

	@Override
	protected void findViewById() {
		tv_null = (TextView) findViewById(R.id.tv_null);
		// The empty-list hint, the results area and the loading overlay all start hidden, and
		// onPostExecute decides which one to show.
		tv_null.setVisibility(View.GONE);
		tv_null.setText("这里面空空如也，请点击右上角添加一个好友吧！");
		
		layout_result = (LinearLayout) findViewById(R.id.layout_result);
		layout_result.setVisibility(View.GONE);
		search_button = (ImageButton) findViewById(R.id.search_button);

		loadLayout = (LinearLayout) findViewById(R.id.view_loading_transparent);
		loadLayout.setVisibility(View.GONE);
		
		sideBar = (SideBar) findViewById(R.id.sidrbar);
		dialog = (TextView) findViewById(R.id.dialog);
		sortListView = (ListView) findViewById(R.id.country_lvcountry);
		mClearEditText = (ClearEditText) findViewById(R.id.filter_edit);
		details_imageview_gohome = (ImageView) findViewById(R.id.details_imageview_gohome);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void initView() {

		// 实例化
		shareP = new SharePreferenceUtil(this);

		characterParser = CharacterParser.getInstance();

		pinyinComparator = new PinyinComparator();

		// The side bar shows the currently touched letter in this dialog TextView.
		sideBar.setTextView(dialog);
		
		details_imageview_gohome.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goback();
			}
		});

		search_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				openActivity(SearchPeopleActivity.class);
				overridePendingTransition( R.anim.push_left_in,R.anim.push_left_out);  
				// Opening search finishes this activity, so coming back needs a new instance and a
				// new query.
				finish();
			}
		});
		
		// 设置右侧触摸监听
		sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

			@Override
			public void onTouchingLetterChanged(String s) {
				// 该字母首次出现的位置
				int position = adapter.getPositionForSection(s.charAt(0));
				if (position != -1) {
					sortListView.setSelection(position);
				}

			}
		});

		sortListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent resultIntent = new Intent(MyBookFriendsActivity.this,
						ShowFriendActivity.class);
				Bundle bundle = new Bundle();
				// Each extra is read from the adapter's current list, so the position matches the
				// filtered rows the user actually tapped.
				bundle.putString("peopleid", ((PeopleModel) adapter.getItem(position)).getPeopleid());
				bundle.putString("yonghuming", ((PeopleModel) adapter.getItem(position)).getYonghuming());
				bundle.putString("xingming",  ((PeopleModel) adapter.getItem(position)).getXingming());
				bundle.putString("qq",  ((PeopleModel) adapter.getItem(position)).getQq());
				bundle.putString("youxiang",  ((PeopleModel) adapter.getItem(position)).getYouxiang());
				bundle.putString("shouji",  ((PeopleModel) adapter.getItem(position)).getShouji());
				bundle.putString("weixin",  ((PeopleModel) adapter.getItem(position)).getWeixin());
				bundle.putString("trueid",  ((PeopleModel) adapter.getItem(position)).getId());
				resultIntent.putExtras(bundle);
				startActivity(resultIntent);
				overridePendingTransition(R.anim.push_left_in,
						R.anim.push_left_out);
			}

		});

		// 根据输入框输入值的改变来过滤搜索
		mClearEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// 当输入框里面的值为空，更新为原来的列表，否则为过滤数据列表
				filterData(s.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

	}

	/**
	 * 为ListView填充数据
	 */
	private List<PeopleModel> filledData(String[] date) {
		// Builds models from bare names only; each one gets the fixed peopleid "0123" and a sort
		// letter taken from its pinyin.
		List<PeopleModel> mSortList = new ArrayList<PeopleModel>();

		for (int i = 0; i < date.length; i++) {
			PeopleModel sortModel = new PeopleModel();
			sortModel.setName(date[i]);
			// 汉字转换成拼音
			String pinyin = characterParser.getSpelling(date[i]);
			// The sort letter is the upper-cased first pinyin character: a name spelled "zhangsan"
			// gets Z, and anything outside A–Z is placed under #.
			String sortString = pinyin.substring(0, 1).toUpperCase();

			// 正则表达式，判断首字母是否是英文字母
			if (sortString.matches("[A-Z]")) {
				sortModel.setSortLetters(sortString.toUpperCase());
			} else {
				sortModel.setSortLetters("#");
			}
			sortModel.setPeopleid("0123");
			mSortList.add(sortModel);
		}
		return mSortList;

	}

	/**
	 * 根据输入框中的值来过滤数据并更新ListView
	 */
	private void filterData(String filterStr) {
		// An empty filter reuses SourceDateList itself, so the sort below reorders the source in
		// place; any other filter builds a new list of matches.
		List<PeopleModel> filterDateList = new ArrayList<PeopleModel>();

		if (SourceDateList != null) {
			if (TextUtils.isEmpty(filterStr)) {
				filterDateList = SourceDateList;
			} else {
				filterDateList.clear();
				for (PeopleModel sortModel : SourceDateList) {
					String name = sortModel.getName();
					// A friend matches if the text appears anywhere in the name, or if the name's
					// full pinyin starts with it, so "li" matches a name spelled "lisi"; both
					// tests are case sensitive.
					if (name.indexOf(filterStr.toString()) != -1
							|| characterParser.getSpelling(name).startsWith(
									filterStr.toString())) {
						filterDateList.add(sortModel);
					}
				}
			}
			// 根据a-z进行排序
			Collections.sort(filterDateList, pinyinComparator);
			adapter.updateListView(filterDateList);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private void goback() {
		// The transition is set before finish so that it applies to this exit.
		this.overridePendingTransition(R.anim.push_left_in,
				R.anim.push_left_out);
		finish();
	}

	private class MyTask_update extends AsyncTask<String, Integer, String> {
		// 执行线程将要被执行。这个方法在ui线程中被执行
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadLayout.setVisibility(View.VISIBLE);
		}

		// 在后台线程中执行，向服务器查询好友列表
		@Override
		protected String doInBackground(String... params) {
			// "netfail" is both the default value and the marker for no network; onPostExecute
			// checks for it by suffix.
			String result = "netfail";
			// 当网络可用时
			if (HttpUtils.isNetAvailable(MyBookFriendsActivity.this)) {
				// The single POST parameter, userId, is read from shared preferences when the
				// request is built.
				NameValuePair parm = new NameValuePair() {
					@Override
					public String getValue() {
						return shareP.getUserID();
					}

					@Override
					public String getName() {
						return "userId";
					}
				};
				NameValuePair[] nvp = { parm };
				// The raw reply body is returned unchanged and logged.
				result = HttpUtils.postByHttpClient(MyBookFriendsActivity.this,
						"/admin/user_friend_find.htm", nvp);
				LogUtil.d("提交后台查询列表", result + "");
			}
			return result;
		}

		// 在doInBackground 执行完成后，onPostExecute 方法将被UI 线程调用，后台的计算结果将通过该方法传递到UI
		// 线程，并且在界面上展示给用户。
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result != null) {
				// The test uses endsWith, so any reply ending in "netfail" also takes this branch.
				if (result.endsWith("netfail")) {
					loadLayout.setVisibility(View.GONE);
					MessageBox.CreateAlertDialog("注意", "网络不可用！请检查网络设置！",
							MyBookFriendsActivity.this);
				} else {
					try {
						JSONObject jsonOrder = new JSONObject(result);
						String json_result = jsonOrder.getString("result");
						// A fresh list replaces any earlier one before parsing, even when the
						// result is not "true".
						SourceDateList = new ArrayList<PeopleModel>();
						// Only the exact string "true" counts as success; any other value shows
						// the empty hint.
						if (json_result.equals("true")) {
							JSONArray jsonarray_result = jsonOrder.getJSONArray("note");
							for (int i = 0; i < jsonarray_result.length(); i++) {
								JSONObject jb_friend = jsonarray_result.getJSONObject(i);
								// getString throws JSONException when a key is missing, which
								// abandons the whole list and jumps to the catch below.
								userid = jb_friend.getString("id");
								userName = jb_friend.getString("userName");
								trueName = jb_friend.getString("trueName");
								email = jb_friend.getString("email");
								telephone = jb_friend.getString("telephone");
								qq = jb_friend.getString("qq");
								ww = jb_friend.getString("ww");
								PeopleModel peopleModel = new PeopleModel();
								peopleModel.setName(trueName);
								peopleModel.setPeopleid(userid);
								peopleModel.setQq(qq);
								peopleModel.setShouji(telephone);
								peopleModel.setWeixin(ww);
								peopleModel.setXingming(trueName);
								peopleModel.setYonghuming(userName);
								peopleModel.setYouxiang(email);
								
								// trueid is the only optional key: if it is missing, the id
								// becomes an empty string.
								try {
									// 缺少trueid时置为空字符串
									String trueid = jb_friend.getString("trueid");
									peopleModel.setId(trueid);
								} catch (Exception e) {
									peopleModel.setId("");
								}
								String pinyin = characterParser.getSpelling(trueName);
								// An empty trueName gives an empty pinyin and goes under "#".
								String sortString = pinyin.length() > 0 ? pinyin.substring(0, 1).toUpperCase() : "#";
								// 正则表达式，判断首字母是否是英文字母
								if (sortString.matches("[A-Z]")) {
									peopleModel.setSortLetters(sortString.toUpperCase());
								} else {
									peopleModel.setSortLetters("#");
								}
								SourceDateList.add(peopleModel);
							}
							
							// 根据a-z进行排序源数据
							Collections.sort(SourceDateList,pinyinComparator);

							// A new adapter is created on each load, and filterData later
							// refreshes this instance through updateListView.
							adapter = new PeopleAdapter(MyBookFriendsActivity.this,									SourceDateList,0);
							sortListView.setAdapter(adapter);
							loadLayout.setVisibility(View.GONE);
							tv_null.setVisibility(View.GONE);
							layout_result.setVisibility(View.VISIBLE);
						} else {
							// A result other than "true" shows the empty hint and hides the list.
							tv_null.setVisibility(View.VISIBLE);
							layout_result.setVisibility(View.GONE);
							loadLayout.setVisibility(View.GONE);
						}
					} catch (Exception e) {
						// Any JSON or missing-key error hides the list, shows a toast and logs the
						// raw reply.
						layout_result.setVisibility(View.GONE);
						loadLayout.setVisibility(View.GONE);
						Toast.makeText(MyBookFriendsActivity.this, "查询出错。",	Toast.LENGTH_LONG).show();
						LogUtil.e("result", result + "____"+ e.toString());
						e.printStackTrace();
					}
					// Hides the overlay on every non-netfail path, including the exception path.
					loadLayout.setVisibility(View.GONE);
				}
			} else {
				// A null result hides the list and the overlay and asks the user to retry later.
				layout_result.setVisibility(View.GONE);
				loadLayout.setVisibility(View.GONE);
				Toast.makeText(MyBookFriendsActivity.this, "数据请求失败，请稍后重试！",Toast.LENGTH_LONG).show();
			}
		}
	}
}
