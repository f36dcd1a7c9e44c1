/*
 * Loads the signed-in user's friend list from the server and shows it sorted by the pinyin initial
 * of each friend's true name, with a letter side bar for jumping through the list. onCreateView
 * sets up the views, then starts MyTask_search only when the stored login flag is set; otherwise
 * it shows an empty-list hint. MyTask_search posts the user id off the main thread, turns the JSON
 * "note" array into PeopleModel objects, sorts them and swaps in a new PeopleAdapter.
 * Pull-to-refresh and two EventBus string events rerun the same task. Tapping a friend copies that
 * friend's fields into SharePreferenceUtil and opens FragmentMyFriendBook.
 */
package com.miterix.books.subfragment;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.miterix.books.R;
import com.miterix.books.adapter.PeopleAdapter;
import com.miterix.books.fragment.FragmentMyFriendBook;
import com.miterix.books.https.HttpUtils;
import com.miterix.books.pulltorefresh.XListView;
import com.miterix.books.utils.CharacterParser;
import com.miterix.books.utils.LogUtil;
import com.miterix.books.utils.PeopleModel;
import com.miterix.books.utils.PinyinComparator;
import com.miterix.books.utils.SharePreferenceUtil;
import com.miterix.books.utils.SideBar;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class Friend_My extends Fragment implements XListView.IXListViewListener {

	// 定义控件
	private XListView list_myfriend;
	private LinearLayout loadLayout_myfriend = null;

	private PeopleAdapter adapter_myfriend;
	private TextView dialog_myfriend;
	private SideBar sideBar_myfriend;
	// 汉字转换成拼音的类
	private CharacterParser characterParser_myfriend;

	private List<PeopleModel> SourceDateList_myfriend;
	// 根据拼音来排列ListView里面的数据类
	private PinyinComparator pinyinComparator_myfriend;
	private SharePreferenceUtil shareP_myfriend;
	private String userid = "", userName = "", trueName = "", email = "",
			telephone = "", qq = "", ww = "";
	/**
	 * Public and static, so one value is shared by every instance; it is set to 0 whenever a
	 * friend row is opened.
	 */
	public static int State = 1;
	public Activity mActvity;
	private int adds = 1;

	// 提示消息
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				switch (msg.what) {
				// 成功
				case 0:
					Toast.makeText(Friend_My.this.getActivity(), "成功",
							Toast.LENGTH_SHORT).show();

					break;
				// 处理错误
				case 110:
					Toast.makeText(getActivity(), "查询出错", Toast.LENGTH_SHORT)
							.show();
					break;
				case 2:
					Toast.makeText(getActivity(), "数据请求失败，请稍后重试！", Toast.LENGTH_SHORT).show();
					break;
				}
			} catch (Exception e) {

			}

		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getArguments();
		mActvity = Friend_My.this.getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.friend_listview_my, null);

		if (!EventBus.getDefault().isRegistered(this)) {
			// Sticky registration delivers an already-posted sticky String event straight away,
			// which can start a reload. The isRegistered check keeps a recreated view from
			// registering this fragment twice, which EventBus treats as an error.
			EventBus.getDefault().registerSticky(this);
		}
		// initView must run before initData, because initData uses the side bar and list it finds.
		// initData must also run before the login check, since it creates shareP_myfriend.
		initView(view);
		initData();

		if (shareP_myfriend.getIfLogin()) {
			// 正在加载
			loadLayout_myfriend.setVisibility(View.VISIBLE);
			MyTask_search myTask_search = new MyTask_search();
			myTask_search.execute();
		} else {
			sideBar_myfriend.setVisibility(View.GONE);
			dialog_myfriend.setVisibility(View.VISIBLE);
			dialog_myfriend.setText("显示您的好友名单，可以点击好友昵称进入该好友的私人书馆浏览TA的分享书目。这里目前空无一人，赶紧点击右上角“+”添加好友吧！");
		}

		return view;
	}

	/**
	 * EventBus calls this on the main thread, so the AsyncTask can be started here. Both
	 * recognised messages trigger a full reload, and any other string is ignored.
	 */
	public void onEventMainThread(String event) {
		if (event.equals("删除成功")) {
			MyTask_search myTask_search = new MyTask_search();
			myTask_search.execute();
		} else if (event.equals("修改用户信息成功")) {
			MyTask_search myTask_search = new MyTask_search();
			myTask_search.execute();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Paired with the registration in onCreateView; the subscription lasts for the fragment's
		// whole life, not just its view's.
		EventBus.getDefault().unregister(this);
	}

	private void initView(View myView) {
		loadLayout_myfriend = (LinearLayout) myView
				.findViewById(R.id.view_loading_transparent);
		loadLayout_myfriend.setVisibility(View.GONE);

		sideBar_myfriend = (SideBar) myView.findViewById(R.id.sidrbar_myfriend);
		dialog_myfriend = (TextView) myView.findViewById(R.id.dialog_myfriend);
		list_myfriend = (XListView) myView.findViewById(R.id.list_myfriend);

		// Only pull-down refresh is active, which is why onLoadMore is empty; refreshes arrive
		// through onRefresh on this fragment.
		list_myfriend.setPullLoadEnable(false);
		list_myfriend.setPullRefreshEnable(true);
		list_myfriend.setXListViewListener(this);

	}

	protected void initData() {
		adds = 1;
		shareP_myfriend = new SharePreferenceUtil(getActivity());
		characterParser_myfriend = CharacterParser.getInstance();

		pinyinComparator_myfriend = new PinyinComparator();
		sideBar_myfriend.setTextView(dialog_myfriend);

		SourceDateList_myfriend = new ArrayList<PeopleModel>();
		adapter_myfriend = new PeopleAdapter(this.getActivity(),
				SourceDateList_myfriend, 0);

		sideBar_myfriend
				.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

					@Override
					public void onTouchingLetterChanged(String s) {
						// 该字母首次出现的位置
						int position = adapter_myfriend.getPositionForSection(s
								.charAt(0));
						// getPositionForSection returns -1 when no friend has that letter. The +1
						// skips the refresh header row, so if the first "B" friend is at adapter
						// index 3, the list selects row 4.
						if (position != -1) {
							list_myfriend.setSelection(position + 1);
						}

					}
				});
		list_myfriend.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

					// 列表带有下拉刷新头部，位置需减一
					shareP_myfriend.setIsJiGou(false);
					// Reads through the adapter_myfriend field, which each load replaces, so a tap
					// always maps to the most recently loaded and sorted list.
					shareP_myfriend.setFriend_peopleid(((PeopleModel) adapter_myfriend
							.getItem(position - 1)).getPeopleid());
					shareP_myfriend.setFriend_yonghuming(((PeopleModel) adapter_myfriend
							.getItem(position - 1)).getYonghuming());
					shareP_myfriend.setFriend_xingming(((PeopleModel) adapter_myfriend
							.getItem(position - 1)).getXingming());
					shareP_myfriend.setFriend_nicheng(((PeopleModel) adapter_myfriend
							.getItem(position - 1)).getXingming());
					shareP_myfriend.setFriend_qq(((PeopleModel) adapter_myfriend
							.getItem(position - 1)).getQq());
					shareP_myfriend.setFriend_youxiang(((PeopleModel) adapter_myfriend
							.getItem(position - 1)).getYouxiang());
					shareP_myfriend.setFriend_shouji(((PeopleModel) adapter_myfriend
							.getItem(position - 1)).getShouji());
					shareP_myfriend.setFriend_weixin(((PeopleModel) adapter_myfriend
							.getItem(position - 1)).getWeixin());
					shareP_myfriend.setFriend_trueid(((PeopleModel) adapter_myfriend
							.getItem(position - 1)).getId());
					shareP_myfriend.setFriend_address("");

					Intent resultIntent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putInt("adds", 1);
					resultIntent.setClass(getActivity(),
							FragmentMyFriendBook.class);
					// Set just before leaving for the friend's book screen; the value is static,
					// so every instance sees it.
					State = 0;
					resultIntent.putExtras(bundle);
					startActivity(resultIntent);
					getActivity().overridePendingTransition(
							R.anim.push_left_in, R.anim.push_left_out);
			}
		});
	}


	/**
	 * Static counter that grows on each pull refresh across all instances; onRefresh copies it
	 * into start.
	 */
	private static int refreshCnt = 0;
	private ArrayList<String> items = new ArrayList<String>();
	private int start = 0;

	/**
	 * Replaces the friend adapter with a plain string adapter over items, so any friends shown
	 * before are removed from the list on failure paths.
	 */
	private void geneItems() {
		for (int i = 0; i == 1; ++i) {
			items.add("refresh cnt " + (++start));
		}
		try {
			ArrayAdapter<String> mAdapter = new ArrayAdapter<String>(
					getActivity(), R.layout.list_item, items);
			list_myfriend.setAdapter(mAdapter);
		} catch (Exception e) {

		}
	}

	/**
	 * Ends both the refresh and the load-more animations and stamps the header time. Every outcome
	 * of MyTask_search calls this so the pull header does not keep spinning.
	 */
	private void onLoad() {
		list_myfriend.stopRefresh();
		list_myfriend.stopLoadMore();
		list_myfriend.setRefreshTime("刚刚");
	}

	@Override
	public void onRefresh() {
		start = ++refreshCnt;

		MyTask_search myTask_search = new MyTask_search();
		myTask_search.execute();
		// Hides the empty-list or error text while the new request runs; failure paths show it
		// again.
		dialog_myfriend.setVisibility(View.GONE);

	}

	@Override
	public void onLoadMore() {

	}

	/**
	 * 查询好友列表
	 */
	private class MyTask_search extends AsyncTask<String, Integer, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			String result = "";
			if (HttpUtils.isNetAvailable(mActvity)) {
				// 提交后台的参数
				NameValuePair[] nvp = new NameValuePair[] { new NameValuePair() {

					@Override
					public String getValue() {
						return shareP_myfriend.getUserID();
					}

					@Override
					public String getName() {
						return "userId";
					}
				} };
				result = HttpUtils.postByHttpClient(getActivity(),
						"/admin/user_friend_find.htm", nvp);
				LogUtil.d("提交后台查询列表", result + "");
			} else {
				// Marker value that onPostExecute checks with endsWith to tell a missing network
				// apart from a server reply.
				result = "netfail";
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// If the fragment was detached while the request ran, getActivity is null, so this
			// returns before touching views or showing a toast.
			if (getActivity() == null) {
				return;
			}
			if (result != null) {
				// Only the literal "netfail" suffix skips parsing; the friends shown stay and the
				// user is told there is no network.
				if (!result.endsWith("netfail")) {

					try {

						// Expects {"result":"true","note":[...]} with id, userName, trueName,
						// email, telephone, qq and ww in each entry. A missing key or malformed
						// text throws and ends in the catch below.
						JSONObject jsonOrder = new JSONObject(result);

						// 是否查询成功
						String json_result = jsonOrder.getString("result");

						SourceDateList_myfriend = new ArrayList<PeopleModel>();

						if (json_result.equals("true")) {
							onLoad();
							JSONArray jsonarray_result = jsonOrder
									.getJSONArray("note");

							for (int i = 0; i < jsonarray_result.length(); i++) {
								JSONObject jb_friend = jsonarray_result
										.getJSONObject(i);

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
								// trueid is optional per entry; if it is missing, the id becomes
								// an empty string and the entry is still kept.
								try {
									peopleModel.setId(jb_friend
											.getString("trueid"));
								} catch (Exception e) {
									peopleModel.setId("");
								}

								// 汉字转换成拼音
								String pinyin = characterParser_myfriend
										.getSpelling(trueName);
								// An empty spelling falls back to "#". For example, if getSpelling
								// returns "zhangsan", the key is "Z"; a key like "1" fails the
								// [A-Z] test below and also becomes "#".
								String sortString = pinyin.length() > 0 ? pinyin.substring(0, 1).toUpperCase() : "#";

								// 正则表达式，判断首字母是否是英文字母
								if (sortString.matches("[A-Z]")) {
									peopleModel.setSortLetters(sortString
											.toUpperCase());
								} else {
									peopleModel.setSortLetters("#");
								}

								SourceDateList_myfriend.add(peopleModel);
							}

							// Sorting before the adapter is built puts equal letters next to each
							// other, so the side bar's section lookup finds the first friend for
							// each letter.
							Collections.sort(SourceDateList_myfriend,
									pinyinComparator_myfriend);
							adapter_myfriend = new PeopleAdapter(
									getActivity(), SourceDateList_myfriend, 0);

							// An empty but successful reply clears the list through geneItems and
							// leaves the side bar as it was.
							if (SourceDateList_myfriend.size() > 0) {
								list_myfriend.setAdapter(adapter_myfriend);
								sideBar_myfriend.setVisibility(View.VISIBLE);
								loadLayout_myfriend.setVisibility(View.GONE);
							} else {
								geneItems();
							}
						} else {
							// 请求未成功更新UI
							geneItems();
							onLoad();
							loadLayout_myfriend.setVisibility(View.GONE);
							sideBar_myfriend.setVisibility(View.GONE);
							dialog_myfriend.setVisibility(View.VISIBLE);
							dialog_myfriend
									.setText("显示您的好友名单，可以点击好友昵称进入该好友的私人书馆浏览TA的分享书目。这里目前空无一人，赶紧点击右上角“+”添加好友吧！");
						}

					} catch (Exception e) {
						geneItems();
						onLoad();
						// Raises the change flag in preferences on both parse failure and
						// null-result failure.
						shareP_myfriend.setIfChange(true);
						// 异常退出UI
						loadLayout_myfriend.setVisibility(View.GONE);
						sideBar_myfriend.setVisibility(View.GONE);
						dialog_myfriend.setVisibility(View.VISIBLE);
						dialog_myfriend.setText("数据请求失败，请稍后重试！");
						LogUtil.e("result", result + "____" + e.toString());
						e.printStackTrace();
					}
					// Hides the loading overlay after either the parse or the failure handling,
					// for every reply that is not the network marker.
					loadLayout_myfriend.setVisibility(View.GONE);
				} else {
					// With no network, the list and side bar keep their current contents; only the
					// refresh animation and overlay are cleared.
					onLoad();
					loadLayout_myfriend.setVisibility(View.GONE);
					Toast.makeText(getActivity(), "网络不可用！请检查网络设置！", Toast.LENGTH_LONG).show();
				}
			} else {
				// A null result is handled like a parse failure, and a toast is also shown.
				geneItems();
				onLoad();
				shareP_myfriend.setIfChange(true);
				// 请求失败
				loadLayout_myfriend.setVisibility(View.GONE);
				sideBar_myfriend.setVisibility(View.GONE);
				dialog_myfriend.setVisibility(View.VISIBLE);
				dialog_myfriend.setText("数据请求失败，请稍后重试！");
				Toast.makeText(getActivity(), "数据请求失败，请稍后重试！",
						Toast.LENGTH_LONG).show();
			}
		}
	}

}
