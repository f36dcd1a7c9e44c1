/*
 * Shows a pinyin-sorted list of organization users fetched from a server, with a letter side bar
 * for jumping through it and pull-to-refresh for reloading. When the user is logged in,
 * onCreateView shows a loading overlay and starts MyTask_search, which posts the user id and city
 * in the background and rebuilds the list on the main thread in onPostExecute; onRefresh starts
 * the same task. Tapping a row writes that entry's contact fields into SharePreferenceUtil, sets
 * Friend_My.State to 0, and opens FragmentMyFriendBook. When logged out, or when the server
 * reports no result or the reply cannot be handled, the side bar is hidden and an explanatory text
 * appears in dialog_myjigou instead.
 */
package com.miterix.books.subfragment;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registered as the list's XListView listener in initView, so pulling the list down calls
 * onRefresh.
 */
public class Friend_JiGou extends Fragment implements XListView.IXListViewListener {
	
	/**
	 * Captured in onCreate and used by the background task's network check.
	 */
	public Activity mActvity;
	
	private XListView sortListView_myjigou;
	private SideBar sideBar_myjigou;
	/**
	 * Serves two roles: the side bar shows the touched letter in it, and the empty or logged-out
	 * states put their message text in it.
	 */
	private TextView dialog_myjigou;
	private PeopleAdapter adapter_myjigou;
	// 汉字转换成拼音的类
	private CharacterParser characterParser_myjigou;
	/*作为最终的结果*/
	private List<PeopleModel> SourceDateList_myjigou = new ArrayList<PeopleModel>();
	/*根据拼音来排列ListView里面的数据类*/
	private PinyinComparator pinyinComparator_myjigou;
	
	private LinearLayout loadLayout_myjigou = null;
	
	private SharePreferenceUtil shareP_myjigou;
	
    /**
     * Scratch values overwritten for each JSON entry during parsing; after a reply they hold the
     * last entry's fields.
     */
    private String userid = "";
	private String userName = "";
	private String trueName = "";
	private String email = "";
	private String telephone = "";
	private String mobile = "";
	private String qq = "";
	private String ww = "";
	/**
	 * Passed to FragmentMyFriendBook under the key "adds" when a row is tapped.
	 */
	private int adds = 2;
	/**
	 * Static, so the count is shared by every instance of this fragment and grows with each
	 * refresh.
	 */
	private static int refreshCnt = 0;
	private ArrayList<String> items = new ArrayList<String>();
	private int start = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getArguments();
		mActvity = getActivity();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.friend_listview_jigou, null);
		initView(view);
		initData();
		if (shareP_myjigou.getIfLogin()) {
			// The loading overlay stays up until a reply is handled.
			loadLayout_myjigou.setVisibility(View.VISIBLE);
			MyTask_search myTask_search = new MyTask_search();
			myTask_search.execute();
		} else {
			sideBar_myjigou.setVisibility(View.GONE);
			dialog_myjigou.setVisibility(View.VISIBLE);
			dialog_myjigou.setText("显示在个人信息->设置->企业机构信息完善中完整填写机构信息的机构用户名册，本地区个人用户不需要注册即可查阅认证机构的名称、地址、联系方式等机构认证信息，"
					+ "浏览机构书目信息。这里目前空空如也，赶紧邀请您身边的机构加入吧！\n特别提醒：机构认证后不可以转为非机构用户。");
		}
		return view;
	}
	
	private void initView(View view) {
		
		loadLayout_myjigou = (LinearLayout) view.findViewById(R.id.view_loading_transparent);
		// Hidden by default; onCreateView shows it only on the logged-in path.
		loadLayout_myjigou.setVisibility(View.GONE);
		sideBar_myjigou = (SideBar) view.findViewById(R.id.sidrbar_myjigou);
		dialog_myjigou = (TextView) view.findViewById(R.id.dialog_myjigou);
		sortListView_myjigou = (XListView) view.findViewById(R.id.list_myjigou);
		sortListView_myjigou.setXListViewListener(this);
		// Load-more is turned off, so onLoadMore is never needed and only pull-to-refresh reloads.
		sortListView_myjigou.setPullLoadEnable(false);
		
	}
	
	/**
	 * Must run after initView, because it wires listeners onto the side bar and list view that
	 * initView looks up; onCreateView also needs shareP_myjigou from here before checking login.
	 */
	protected void initData() {
		adds = 2;
		shareP_myjigou = new SharePreferenceUtil(getActivity());
		characterParser_myjigou = CharacterParser.getInstance();
		pinyinComparator_myjigou = new PinyinComparator();
		
		sideBar_myjigou.setTextView(dialog_myjigou);
		
		adapter_myjigou = new PeopleAdapter(getActivity(), SourceDateList_myjigou, 1);
		
		sideBar_myjigou.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
			
			@Override
			public void onTouchingLetterChanged(String s) {
				// 该字母首次出现的位置
				int position = adapter_myjigou.getPositionForSection(s.charAt(0));
				// The jump is skipped when the adapter returns -1 for a letter; otherwise the list
				// row is one ahead of the adapter position, hence the +1.
				if (position != -1) {
					sortListView_myjigou.setSelection(position + 1);
				}
				
			}
		});
		
		sortListView_myjigou.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				shareP_myjigou.setIsJiGou(true);
				Friend_My.State = 0;
				// Click positions are one ahead of adapter positions, the same offset setSelection
				// uses, so position - 1 picks the tapped entry; each field is copied to
				// preferences for the opened screen to read.
				shareP_myjigou.setFriend_peopleid(((PeopleModel) adapter_myjigou.getItem(position - 1)).getPeopleid());
				shareP_myjigou.setFriend_yonghuming(((PeopleModel) adapter_myjigou.getItem(position - 1)).getYonghuming());
				shareP_myjigou.setFriend_xingming(((PeopleModel) adapter_myjigou.getItem(position - 1)).getXingming());
				shareP_myjigou.setFriend_qq(((PeopleModel) adapter_myjigou.getItem(position - 1)).getQq());
				shareP_myjigou.setFriend_youxiang(((PeopleModel) adapter_myjigou.getItem(position - 1)).getYouxiang());
				shareP_myjigou.setFriend_shouji(((PeopleModel) adapter_myjigou.getItem(position - 1)).getShouji());
				shareP_myjigou.setFriend_weixin(((PeopleModel) adapter_myjigou.getItem(position - 1)).getWeixin());
				shareP_myjigou.setFriend_trueid(((PeopleModel) adapter_myjigou.getItem(position - 1)).getId());
				shareP_myjigou.setFriend_address(((PeopleModel) adapter_myjigou.getItem(position - 1)).getAddress());
				
				Intent resultIntent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putInt("adds", adds);
				resultIntent.setClass(getActivity(), FragmentMyFriendBook.class);
				resultIntent.putExtras(bundle);
				startActivity(resultIntent);
				getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
				
			}
		});
		
	}
	
	/**
	 * Replaces the list's adapter with a plain string adapter over items, which takes the contact
	 * list off screen; any exception while building it is ignored.
	 */
	private void geneItems() {
		for (int i = 0; i == 1; ++i) {
			items.add("refresh cnt " + (++start));
		}
		try {
			ArrayAdapter<String> mAdapter = new ArrayAdapter<String>(getActivity(), R.layout.list_item, items);
			sortListView_myjigou.setAdapter(mAdapter);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Ends both refresh and load-more animations and labels the refresh time as just now; called
	 * on every reply path.
	 */
	private void onLoad() {
		sortListView_myjigou.stopRefresh();
		sortListView_myjigou.stopLoadMore();
		sortListView_myjigou.setRefreshTime("刚刚");
	}
	
	@Override
	public void onRefresh() {
		// Records the shared refresh count in start before reloading.
		start = ++refreshCnt;
		MyTask_search myTask_search = new MyTask_search();
		myTask_search.execute();
		dialog_myjigou.setVisibility(View.GONE);
	}
	
	@Override
	public void onLoadMore() {
		
	}
	
	/**
	 * 提交数据库的查询工作
	 */
	private class MyTask_search extends AsyncTask<String, Integer, String> {
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
		}
		
		@Override
		protected String doInBackground(String... params) {
			
			if (HttpUtils.isNetAvailable(mActvity)) {
				
				NameValuePair[] nvp = { new NameValuePair() {
					public String getValue() {
						return shareP_myjigou.getUserID();
					}

					public String getName() {
						return "userId";
					}
				}, new NameValuePair() {
					public String getValue() {
						// Sends the city stored in preferences; an empty city goes out as an empty
						// string.
						return shareP_myjigou.getCity().equals("") ? "" : shareP_myjigou.getCity();
					}

					public String getName() {
						return "city";
					}
				} };
				// Blocks on this worker thread until the server replies; the raw string, possibly
				// null, goes to onPostExecute.
				String result = HttpUtils.postByHttpClient(getActivity(), "/admin/user_jigou_find.htm", nvp);
				LogUtil.d("提交后台查询列表", result + "");
				return result;
			} else {
				return "netfail";
			}
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The fragment may have been detached while the request ran; without an activity the
			// views and Toasts below cannot be used.
			if (getActivity() == null) {
				return;
			}
			if (result != null) {
				// doInBackground returns "netfail" when no network is available; that value skips
				// all parsing, keeps the list shown and tells the user.
				if (!(result.endsWith("netfail"))) {
					try {
						JSONObject jsonOrder = new JSONObject(result);
						String json_result = jsonOrder.getString("result");
						// A fresh list is built for each reply; adapter_myjigou still points at
						// the previous list until a new adapter is made below.
						SourceDateList_myjigou = new ArrayList<PeopleModel>();
						if (json_result.equals("true")) {
							onLoad();
							JSONArray jsonarray_result = jsonOrder.getJSONArray("note");
							for (int i = 0; i < jsonarray_result.length(); i++) {
								JSONObject jb_friend = jsonarray_result.getJSONObject(i);
								userid = jb_friend.getString("id");
								userName = jb_friend.getString("userName");
								trueName = jb_friend.getString("trueName");
								email = jb_friend.getString("email");
								telephone = jb_friend.getString("telephone");
								mobile = jb_friend.getString("mobile");
								qq = jb_friend.getString("qq");
								ww = jb_friend.getString("ww");
								PeopleModel peopleModel = new PeopleModel();
								peopleModel.setName(trueName);
								peopleModel.setPeopleid(userid);
								peopleModel.setQq(qq);
								peopleModel.setShouji(mobile);
								peopleModel.setDianhua(telephone);
								peopleModel.setWeixin(ww);
								peopleModel.setXingming(trueName);
								peopleModel.setYonghuming(userName);
								peopleModel.setYouxiang(email);
								peopleModel.setAddress(jb_friend.getString("address"));
								// trueid is optional per entry: getString throws when the key is
								// missing, and the id falls back to an empty string.
								try {
									peopleModel.setId(jb_friend.getString("trueid"));
								} catch (Exception e) {
									peopleModel.setId("");
								}
								
								// Entries are kept only when the spelling of trueName is longer
								// than one character; e.g. "zhang" gets sort letter "Z", a
								// spelling starting with "1" gets "#", and a one-character
								// spelling is dropped.
								String pinyin = characterParser_myjigou.getSpelling(trueName);
								if (!TextUtils.isEmpty(pinyin)) {
									if (pinyin.length() > 1) {
										String sortString = pinyin.substring(0, 1).toUpperCase();
										if (sortString.matches("[A-Z]")) {
											peopleModel.setSortLetters(sortString.toUpperCase());
										} else {
											peopleModel.setSortLetters("#");
										}
										SourceDateList_myjigou.add(peopleModel);
									}
								}
							}
							// Sorting by the comparator groups entries by sort letter, which the
							// side bar jump relies on.
							Collections.sort(SourceDateList_myjigou, pinyinComparator_myjigou);
							adapter_myjigou = new PeopleAdapter(getActivity(), SourceDateList_myjigou, 1);
							sortListView_myjigou.setVisibility(View.VISIBLE);
							// An empty list falls back to geneItems; the overlay is still hidden
							// by the line after the try block.
							if (SourceDateList_myjigou.size() > 0) {
								sortListView_myjigou.setAdapter(adapter_myjigou);
								sideBar_myjigou.setVisibility(View.VISIBLE);
								loadLayout_myjigou.setVisibility(View.GONE);
							} else {
								geneItems();
							}
						} else {
							// The server answered but result was not "true": the list is cleared
							// and the registration explanation is shown.
							geneItems();
							onLoad();
							loadLayout_myjigou.setVisibility(View.GONE);
							sideBar_myjigou.setVisibility(View.GONE);
							dialog_myjigou.setVisibility(View.VISIBLE);
							dialog_myjigou
									.setText("显示在个人信息->设置->企业机构信息完善中完整填写机构信息的机构用户名册，本地区个人用户不需要注册即可查阅认证机构的名称、地址、联系方式等机构认证信息，"
											+ "浏览机构书目信息。这里目前空空如也，赶紧邀请您身边的机构加入吧！\n特别提醒：机构认证后不可以转为非机构用户。");
							
						}
					} catch (Exception e) {
						// Reached when the reply is not JSON or a required key such as note or
						// userName is missing; it also marks the change flag in preferences and
						// shows the shorter browsing explanation.
						geneItems();
						onLoad();
						shareP_myjigou.setIfChange(true);
						loadLayout_myjigou.setVisibility(View.GONE);
						sideBar_myjigou.setVisibility(View.GONE);
						dialog_myjigou.setVisibility(View.VISIBLE);
						dialog_myjigou.setText("显示本地区图书机构信息，可以点击机构名称进入该机构浏览其书目信息。这里目前空空如也，赶紧邀请您身边的机构加入吧！");
						LogUtil.e("result", result + "____" + e.toString());
						e.printStackTrace();
					}
					// Runs after both the success and failure paths so the overlay never stays up
					// once a reply is handled.
					loadLayout_myjigou.setVisibility(View.GONE);
				} else {
					onLoad();
					loadLayout_myjigou.setVisibility(View.GONE);
					Toast.makeText(getActivity(), "网络不可用！请检查网络设置！", Toast.LENGTH_LONG).show();
				}
			} else {
				// A null result means the request returned nothing; the same cleared state is
				// shown, plus a retry message.
				geneItems();
				onLoad();
				shareP_myjigou.setIfChange(true);
				loadLayout_myjigou.setVisibility(View.GONE);
				sideBar_myjigou.setVisibility(View.GONE);
				dialog_myjigou.setVisibility(View.VISIBLE);
				dialog_myjigou
						.setText("显示在个人信息->设置->企业机构信息完善中完整填写机构信息的机构用户名册，本地区个人用户不需要注册即可查阅认证机构的名称、地址、联系方式等机构认证信息，"
								+ "浏览机构书目信息。这里目前空空如也，赶紧邀请您身边的机构加入吧！\n特别提醒：机构认证后不可以转为非机构用户。");
				Toast.makeText(getActivity(), "数据请求失败，请稍后重试！", Toast.LENGTH_LONG).show();
			}
		}
	}
	
}
