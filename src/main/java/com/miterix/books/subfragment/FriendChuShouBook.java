/*
 * Shows the signed-in user's friends' books in a pull-to-refresh list sorted by pinyin initial,
 * with a letter side bar for jumping to a section. onCreateView runs initView and then initData,
 * then starts MyTask_search only when the user is logged in. The task posts the user id and type
 * to the server off the UI thread, builds BookModel objects from the JSON reply, sorts them and
 * installs a fresh BookAdapter. Pull-to-refresh reruns the same task. Tapping a row opens
 * ShowBookActivity with that book's fields in a Bundle.
 */
package com.miterix.books.subfragment;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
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
import com.miterix.books.adapter.BookAdapter;
import com.miterix.books.https.HttpUtils;
import com.miterix.books.pulltorefresh.XListView;
import com.miterix.books.ui.ShowBookActivity;
import com.miterix.books.utils.BookComparator;
import com.miterix.books.utils.BookModel;
import com.miterix.books.utils.CharacterParser;
import com.miterix.books.utils.LogUtil;
import com.miterix.books.utils.SharePreferenceUtil;
import com.miterix.books.utils.SideBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class FriendChuShouBook extends Fragment implements XListView.IXListViewListener {

	/**
	 * Replaced with a new list on each successful fetch rather than cleared, so the adapter built
	 * in initData keeps the original empty list.
	 */
	private List<BookModel> SourceDateList_friendshou;
	/**
	 * 根据拼音来排列ListView里面的数据类
	 */
	private BookComparator pinyinComparator_friendshou;
	private CharacterParser characterParser;
	private BookAdapter adapter_friendshou;
	public Activity mActvity;
	/**
	 * Set to "2" in initView; it is sent as the "type" request parameter and also forwarded to
	 * ShowBookActivity on item click.
	 */
	private String type = "";
	private XListView sortListView_friendshou;
	private LinearLayout loadLayout_friendshou = null;
	private TextView dialog_friendshou;
	private SideBar sideBar_friendshou;
	private SharePreferenceUtil shareP;

	/**
	 * Backing list for the plain ArrayAdapter that geneItems installs when there are no books to
	 * show.
	 */
	private ArrayList<String> items = new ArrayList<String>();
	private int start = 0;
	/**
	 * Static, so the count is shared by every instance of this fragment and survives the fragment
	 * being recreated; each refresh increments it and copies it into start.
	 */
	private static int refreshCnt = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getArguments();
		mActvity = getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.book_listview_friendshou, null);
		// initView must run first, because initData wires listeners onto the views it finds, and
		// shareP, which is read just below, is created inside initData.
		initView(view);
		initData();
		// Logged-out users get only the explanatory message and no side bar, and no request is
		// made.
		if (shareP.getIfLogin()) {
			loadLayout_friendshou.setVisibility(View.VISIBLE);
			MyTask_search myTask_search = new MyTask_search();
			myTask_search.execute();
		} else {
			sideBar_friendshou.setVisibility(View.GONE);
			dialog_friendshou.setVisibility(View.VISIBLE);
			dialog_friendshou.setText("显示您全部好友计划出售的书籍书目。这里目前空无一册，赶紧点击右上角“+”添加好友吧！");
		}
		return view;
	}

	private void initView(View view) {
		loadLayout_friendshou = (LinearLayout) view
				.findViewById(R.id.view_loading_transparent);
		loadLayout_friendshou.setVisibility(View.GONE);
		sideBar_friendshou = (SideBar) view.findViewById(R.id.sidrbar_friendshou);
		dialog_friendshou = (TextView) view.findViewById(R.id.dialog_friendshou);
		sortListView_friendshou = (XListView) view.findViewById(R.id.list_friendshou);
		sortListView_friendshou.setXListViewListener(this);
		sortListView_friendshou.setPullLoadEnable(false);
		sortListView_friendshou.setPullRefreshEnable(true);
		type = "2";
	}

	/**
	 * Creates the preference helper, the pinyin parser, the comparator and an empty adapter, then
	 * attaches the side-bar and row-click listeners.
	 */
	protected void initData() {
		shareP = new SharePreferenceUtil(getActivity());
		characterParser = CharacterParser.getInstance();

		pinyinComparator_friendshou = new BookComparator();

		// The side bar gets the dialog TextView to show the touched letter; the same TextView also
		// carries the empty-list message.
		sideBar_friendshou.setTextView(dialog_friendshou);
		SourceDateList_friendshou = new ArrayList<BookModel>();
		adapter_friendshou = new BookAdapter(getActivity(),
				SourceDateList_friendshou);
		// 设置右侧触摸监听
		sideBar_friendshou
				.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

					@Override
					public void onTouchingLetterChanged(String s) {
						// 该字母首次出现的位置
						int position = adapter_friendshou.getPositionForSection(s
								.charAt(0));
						if (position != -1) {
							// List rows are one ahead of adapter positions, so the adapter index
							// is shifted by one before scrolling; with a section starting at index
							// 3, row 4 is selected.
							sortListView_friendshou.setSelection(position + 1);
						}

					}
				});

		sortListView_friendshou.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// 这里要利用adapter.getItem(position)来获取当前position所对应的对象
				Intent resultIntent = new Intent(getActivity(),
						ShowBookActivity.class);
				Bundle bundle = new Bundle();
				// The tapped row is mapped back by position - 1; tapping row 1 reads adapter item
				// 0. The same lookup is repeated for each field copied into the bundle.
				bundle.putString("userid", ((BookModel) adapter_friendshou.getItem(position - 1)).getUserId());
				bundle.putString("username", ((BookModel) adapter_friendshou.getItem(position - 1)).getUserName());
				bundle.putString("trueName", ((BookModel) adapter_friendshou.getItem(position - 1)).getTrueName());

				bundle.putString("id", ((BookModel) adapter_friendshou.getItem(position - 1)).getId());
				bundle.putString("bookid", ((BookModel) adapter_friendshou.getItem(position - 1)).getBookid());

				bundle.putString("pageNum", ((BookModel) adapter_friendshou.getItem(position - 1)).getPagenum());
				bundle.putString("bookName", ((BookModel) adapter_friendshou.getItem(position - 1)).getShuming());
				bundle.putString("content", ((BookModel) adapter_friendshou.getItem(position - 1)).getJianjie());
				bundle.putString("ISBN", ((BookModel) adapter_friendshou.getItem(position - 1)).getTiaoma());
				bundle.putString("author", ((BookModel) adapter_friendshou.getItem(position - 1)).getZhubian());
				bundle.putString("publishingCompany", ((BookModel) adapter_friendshou.getItem(position - 1)).getChubanshe());
				bundle.putString("type", type);
				bundle.putString("flag", ((BookModel) adapter_friendshou.getItem(position - 1)).getFlag());
				bundle.putString("changeType", ((BookModel) adapter_friendshou.getItem(position - 1)).getChangeType());
				resultIntent.putExtras(bundle);
				startActivity(resultIntent);
				getActivity().overridePendingTransition(R.anim.push_left_in,
						R.anim.push_left_out);
			}
		});
	}

	/**
	 * Falls back to showing the items string list in place of the book adapter. This is used when
	 * the reply is null, fails, cannot be parsed or holds no books.
	 */
	private void geneItems() {
		for (int i = 0; i == 1; ++i) {
			items.add("refresh cnt " + (++start));
		}
		try {
			ArrayAdapter<String> mAdapter = new ArrayAdapter<String>(
					getActivity(), R.layout.list_item, items);
			sortListView_friendshou.setAdapter(mAdapter);
		} catch (Exception e) {
		}
	}

	/**
	 * Ends both the refresh and load-more animations on the list and sets its last-refresh label.
	 */
	private void onLoad() {
		sortListView_friendshou.stopRefresh();
		sortListView_friendshou.stopLoadMore();
		sortListView_friendshou.setRefreshTime("刚刚");
	}

	@Override
	public void onRefresh() {
		// For example, if refreshCnt is 2, it becomes 3 and start becomes 3. A new task is created
		// each time, because an AsyncTask instance can be executed only once.
		start = ++refreshCnt;
		MyTask_search myTask_search = new MyTask_search();
		myTask_search.execute();
		dialog_friendshou.setVisibility(View.GONE);

	}

	@Override
	public void onLoadMore() {
	}

	/**
	 * Runs the fetch in doInBackground and updates the views in onPostExecute, which runs on the
	 * UI thread.
	 */
	private class MyTask_search extends AsyncTask<String, Integer, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			String response;
			// Without a network, the marker string "netfail" is returned in place of a server
			// reply; onPostExecute tests for it with endsWith.
			if (HttpUtils.isNetAvailable(mActvity)) {
				// Anonymous NameValuePair objects build the two form fields; getValue reads shareP
				// and type when the request is built.
				NameValuePair[] nvp = new NameValuePair[] {
						new NameValuePair() {
							@Override
							public String getValue() {
								return shareP.getUserID();
							}

							@Override
							public String getName() {
								return "userId";
							}
						}, new NameValuePair() {

							@Override
							public String getValue() {
								return type;
							}

							@Override
							public String getName() {
								return "type";
							}
						} };
				response = HttpUtils.postByHttpClient(getActivity(),
						"/admin/user_friend_book_find.htm", nvp);
				LogUtil.d("提交后台登录", response + "");
			} else {
				response = "netfail";
			}
			return response;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The fragment may have been detached while the request ran; without this check,
			// getActivity() would be null in the Toast and adapter calls below.
			if (getActivity() == null) {
				return;
			}
			if (result == null) {
				geneItems();
				onLoad();
				shareP.setIfChange(true);
				dialog_friendshou.setVisibility(View.VISIBLE);
				dialog_friendshou.setText("显示您全部好友计划出售的书籍书目。这里目前空无一册，赶紧点击右上角“+”添加好友吧！");
			} else if (!result.endsWith("netfail")) {
				try {
					JSONObject json_ob = new JSONObject(result);
					// Only a "result" of "true" leads to parsing "note"; any other value shows a
					// failure toast and the empty message.
					if (json_ob.getString("result").equals("true")) {
						// Stops the refresh animation before parsing, so it ends even when the
						// list turns out empty.
						onLoad();
						JSONArray js_array = json_ob.getJSONArray("note");
						SourceDateList_friendshou = new ArrayList<BookModel>();
						for (int i = 0; i < js_array.length(); i++) {
							JSONObject json_book = js_array.getJSONObject(i);
							BookModel bm = new BookModel();
							// getString throws when a key is absent. For these required keys, that
							// sends the whole reply to the outer catch, and no books are shown.
							bm.setChubanshe(json_book.getString(
									"publishingCompany").toString().trim());
							bm.setId(json_book.getString("id").toString()
									.trim());
							bm.setBookid(json_book.getString("bookid").toString().trim());
							bm.setJianjie(json_book.getString("content")
									.toString().trim());
							bm.setName(json_book.getString("bookName")
									.toString().trim());
							bm.setPagenum(json_book.getString("pageNum")
									.toString().trim());
							bm.setShuming(json_book.getString("bookName")
									.toString().trim());
							bm.setTiaoma(json_book.getString("ISBN")
									.toString().trim());
							bm.setZhubian(json_book.getString("author")
									.toString().trim());
							bm.setUserId(json_book.getString("userid")
									.toString().trim());
							bm.setUserName(json_book.getString("userName")
									.toString().trim());
							// Optional keys are wrapped one by one, so a missing "prices", "flag",
							// "type", "changeType", "flowcontent" or "trueName" becomes "" without
							// discarding the book.
							try {
								bm.setJiage(json_book.getString("prices")
										.toString().trim());
							} catch (Exception e) {
								bm.setJiage("");
							}
							try {
								bm.setFlag(json_book.getString("flag").toString().trim());
							} catch (Exception e) {
								bm.setFlag("");
							}
							try {
								bm.setType(json_book.getString("type").toString().trim());
							} catch (Exception e) {
								bm.setType("");
							}
							
							try {
								bm.setChangeType(json_book.getString("changeType").toString().trim());
							} catch (Exception e) {
								bm.setChangeType("");
							}
							try {
								bm.setFlowcontent(json_book.getString("flowcontent")
										.toString().trim());
							} catch (Exception e) {
								bm.setFlowcontent("");
							}
							try {
								bm.setTrueName(json_book.getString("trueName")
										.toString().trim());
							} catch (Exception e) {
								bm.setTrueName("");
							}
							// The sort letter is the first pinyin character, upper-cased, so a
							// title whose pinyin starts with "s" files under "S"; an empty title
							// files under "#".
							String pinyin = characterParser
									.getSpelling(
											json_book
													.getString("bookName")
													.toString().trim());
							pinyin = pinyin.length() > 0 ? pinyin.substring(0, 1).toUpperCase() : "#";
							// A first character that is not a letter, such as "3", fails the match
							// and is filed under "#".
							if (pinyin.matches("[A-Z]")) {
								bm.setSortLetters(pinyin.toUpperCase());
							} else {
								bm.setSortLetters("#");
							}
							SourceDateList_friendshou.add(bm);

						}
						// 根据a-z进行排序源数据
						Collections.sort(SourceDateList_friendshou,
								pinyinComparator_friendshou);
						// Assigned to the field so the click and side-bar listeners, which read it
						// at event time, use this list.
						adapter_friendshou = new BookAdapter(getActivity(),
								SourceDateList_friendshou);
						if (SourceDateList_friendshou.size() > 0) {
							sortListView_friendshou.setAdapter(adapter_friendshou);
							sideBar_friendshou.setVisibility(View.VISIBLE);
							loadLayout_friendshou
									.setVisibility(View.GONE);
						} else {
							// An empty "note" array leaves the side bar and message untouched and
							// shows the items list in their place.
							geneItems();
						}
					} else {
						geneItems();
						onLoad();
						Toast.makeText(getActivity(), "请求失败。",
								Toast.LENGTH_LONG).show();
						sideBar_friendshou.setVisibility(View.GONE);
						dialog_friendshou.setVisibility(View.VISIBLE);
						dialog_friendshou.setText("显示您全部好友计划出售的书籍书目。这里目前空无一册，赶紧点击右上角“+”添加好友吧！");
					}
				} catch (Exception e) {
					// Reached on malformed JSON or a missing required key. It shows the same empty
					// message as a null reply and logs the raw reply.
					geneItems();
					onLoad();
					shareP.setIfChange(true);
					dialog_friendshou.setVisibility(View.VISIBLE);
					dialog_friendshou.setText("显示您全部好友计划出售的书籍书目。这里目前空无一册，赶紧点击右上角“+”添加好友吧！");
					LogUtil.e("result", result + "____" + e.toString());
					e.printStackTrace();
				}

			} else {
				// Network unavailable: the refresh is stopped and a toast is shown, but the
				// current list is kept.
				onLoad();
				Toast.makeText(getActivity(), "网络不可用！请检查网络设置！", Toast.LENGTH_LONG).show();
			}
			// Runs on every path past the detached-activity check, so the loading overlay shown in
			// onCreateView is always hidden once a reply is handled.
			loadLayout_friendshou.setVisibility(View.GONE);
		}
	}
}
