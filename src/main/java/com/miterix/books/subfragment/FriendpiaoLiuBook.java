/*
 * Shows the logged-in user's friends' books of type "5" in a pull-to-refresh list with an A–Z side
 * index. onCreateView builds the views, wires listeners, and starts MyTask_search only when the
 * user is logged in; onRefresh starts it again. The task posts the user id and type in the
 * background, then onPostExecute parses the JSON into BookModel rows, sorts them, and installs a
 * fresh adapter, or shows the empty message on failure. Tapping a row copies that book's fields
 * into an Intent for ShowBookActivity.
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

public class FriendpiaoLiuBook extends Fragment implements XListView.IXListViewListener{
	public Activity mActvity;
	// 好友计划漂流的书籍列表
	private XListView sortListView_friendpiaoliu;
	// 侧边栏
	private SideBar sideBar_friendpiaoliu;
	// 汉子生成拼音
	private CharacterParser characterParser_friendpiaoliu;
	// 书籍适配器
	private BookAdapter adapter_friendpiaoliu;
	/**
	 * Serves both as the letter popup for the side bar and as the empty-list message, so several
	 * paths switch its visibility and text.
	 */
	private TextView dialog_friendpiaoliu;
	// The source data of book.
	private List<BookModel> SourceDateList;
	private BookComparator pinyinComparator;
	
	private SharePreferenceUtil shareP;
	/**
	 * Set to "5" in initView; it is sent to the server as the "type" parameter and passed on to
	 * ShowBookActivity.
	 */
	private String type = "";
	private LinearLayout loadLayout = null;
	
	
	private ArrayList<String> items = new ArrayList<String>();
	/**
	 * Static, so the count is shared by every instance of this fragment; onRefresh copies its
	 * incremented value into start.
	 */
	private static int refreshCnt = 0;
	private int start = 0;
	
	public FriendpiaoLiuBook(){
		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getArguments();
		// Kept so the background task can check the network through this reference.
		mActvity = getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.book_listview_friendpiao, null);
		initView(view);
		// initData must follow initView because it calls into the side bar and list found there.
		// It also creates shareP, which the login check below reads.
		initData();
		
		// Logged out: no request is made, the side bar is hidden and the empty message is shown.
		if(shareP.getIfLogin()){
			loadLayout.setVisibility(View.VISIBLE);
			MyTask_search myTask_search = new MyTask_search();
			myTask_search.execute();
		}else{
			sideBar_friendpiaoliu.setVisibility(View.GONE);
			dialog_friendpiaoliu.setVisibility(View.VISIBLE);
			dialog_friendpiaoliu.setText("显示您全部好友计划漂流的书籍书目。这里目前空无一册，赶紧点击右上角“+”添加好友吧！");
		}
		return view;
	}
	
	private void initView(View view){
		
		loadLayout = (LinearLayout) view.findViewById(R.id.view_loading_transparent);
		loadLayout.setVisibility(View.GONE);
		
		sideBar_friendpiaoliu = (SideBar) view.findViewById(R.id.sidrbar_friendpiao);
		dialog_friendpiaoliu = (TextView) view.findViewById(R.id.dialog_friendpiao);
		sortListView_friendpiaoliu = (XListView) view.findViewById(R.id.list_friendpiao);
		sortListView_friendpiaoliu.setXListViewListener(this);
		sortListView_friendpiaoliu.setPullLoadEnable(false);
		sortListView_friendpiaoliu.setPullRefreshEnable(true);
		// Set before initData and any task, so the request and the click handler both see "5".
		type = "5";
	}

	protected void initData(){
		shareP = new SharePreferenceUtil(getActivity());
		characterParser_friendpiaoliu = CharacterParser.getInstance();
		pinyinComparator = new BookComparator();
		
		sideBar_friendpiaoliu.setTextView(dialog_friendpiaoliu);
		SourceDateList = new ArrayList<BookModel>();

		adapter_friendpiaoliu = new BookAdapter(getActivity(), SourceDateList);

		// The listener reads the adapter_friendpiaoliu field at the moment it runs. After
		// onPostExecute swaps in a new adapter, it therefore looks up letters in the new one.
		sideBar_friendpiaoliu.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
			@Override
			public void onTouchingLetterChanged(String s) {
				// 该字母首次出现的位置
				int position = adapter_friendpiaoliu.getPositionForSection(s.charAt(0));
				if (position != -1) {
					// 列表滚动到该元素
					sortListView_friendpiaoliu.setSelection(position + 1);
				}
			}
		});

		sortListView_friendpiaoliu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent i_send2showbook = new Intent(getActivity(),
						ShowBookActivity.class);

				Bundle b_options = new Bundle();
				// Each value comes from the adapter item at position - 1, the same offset as the
				// side-bar scroll.
				b_options.putString("userid",((BookModel) adapter_friendpiaoliu.getItem(position - 1)).getUserId());
				b_options.putString("username",((BookModel) adapter_friendpiaoliu.getItem(position - 1)).getUserName());
				b_options.putString("trueName",((BookModel) adapter_friendpiaoliu.getItem(position - 1)).getTrueName());
				b_options.putString("id",((BookModel) adapter_friendpiaoliu.getItem(position - 1)).getId());
				b_options.putString("bookid",((BookModel) adapter_friendpiaoliu.getItem(position - 1)).getBookid());
				b_options.putString("pageNum",((BookModel) adapter_friendpiaoliu.getItem(position - 1)).getPagenum());
				b_options.putString("bookName",((BookModel) adapter_friendpiaoliu.getItem(position - 1)).getShuming());
				b_options.putString("content",((BookModel) adapter_friendpiaoliu.getItem(position - 1)).getJianjie());
				b_options.putString("ISBN",((BookModel) adapter_friendpiaoliu.getItem(position - 1)).getTiaoma());
				b_options.putString("author",((BookModel) adapter_friendpiaoliu.getItem(position - 1)).getZhubian());
				b_options.putString("publishingCompany",((BookModel) adapter_friendpiaoliu.getItem(position - 1)).getChubanshe());
				b_options.putString("type",type);
				b_options.putString("flag",((BookModel) adapter_friendpiaoliu.getItem(position - 1)).getFlag());
				b_options.putString("changeType",((BookModel) adapter_friendpiaoliu.getItem(position - 1)).getChangeType());				
				i_send2showbook.putExtras(b_options);

				startActivity(i_send2showbook);
				getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}
		});
	}
	
	/**
	 * Replaces the list's adapter with a plain string adapter over items, so the previous book
	 * rows leave the screen on the empty and failure paths. Any exception from building it is
	 * dropped.
	 */
	private void geneItems() {
		for (int i = 0; i == 1; ++i) {
			items.add("refresh cnt " + (++start));
		}
		
		try {
			ArrayAdapter<String> mAdapter = new ArrayAdapter<String>(getActivity(),
					R.layout.list_item, items);
			sortListView_friendpiaoliu.setAdapter(mAdapter);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Ends both the refresh and load-more indicators and labels the last refresh time. Each
	 * finished task path calls it so the pull header does not stay spinning.
	 */
	private void onLoad() {
		sortListView_friendpiaoliu.stopRefresh();
		sortListView_friendpiaoliu.stopLoadMore();
		sortListView_friendpiaoliu.setRefreshTime("刚刚");
	}
	@Override
	public void onRefresh() {
		// Runs on every pull, logged in or not.
		start = ++refreshCnt;
		// Logged out: the spinner is stopped at once and no request is sent.
		if (!shareP.getIfLogin()) {
			onLoad();
			return;
		}
		MyTask_search myTask_search = new MyTask_search();
		myTask_search.execute();
		// Hides the message while the new request runs; onPostExecute shows it again if the result
		// is empty or failed.
		dialog_friendpiaoliu.setVisibility(View.GONE);
	}
	
	@Override
	public void onLoadMore() {
		
	}
	
	//后台获取好友计划漂流的书
	private class MyTask_search extends AsyncTask<String, Integer, String>{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			String r_string = "";
			if (HttpUtils.isNetAvailable(mActvity)) {

				// These anonymous pairs read shareP and type only when getValue is called, so they
				// carry whatever values those hold while the post is being built.
				NameValuePair[] nvp = {
							new NameValuePair() {
								@Override
								public String getValue() {
									return shareP.getUserID();
								}

								@Override
								public String getName() {
									return "userId";
								}
							},new NameValuePair() {
								@Override
								public String getValue() {
									return type;
								}
								
								@Override
								public String getName() {
									return "type";
								}
							}
						};
				r_string = HttpUtils.postByHttpClient(getActivity(),
						"/admin/user_friend_book_find.htm", nvp);

				LogUtil.d("提交后台登录", r_string + "");
			} else {
				r_string = "netfail";
			}
			return r_string;
		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The fragment may have been detached while the request ran. Without this check,
			// getActivity() would be null for the adapters and toasts below.
			if (getActivity() == null) {
				return;
			}
			if (result != null) {
				// "netfail" is the marker doInBackground returns when no network is available; in
				// that case nothing is parsed, the books shown stay and the user is told.
				if (!result.endsWith("netfail")) {
					try {
						JSONObject json_ob = new JSONObject(result);
						// Any value other than the string "true" takes the failure branch. A
						// missing "result" or "note" key throws and lands in the catch.
						if (json_ob.getString("result").equals("true")) {
							onLoad();
							JSONArray js_array = json_ob.getJSONArray("note");
							

							JSONObject json_book;
							
							SourceDateList = new ArrayList<BookModel>();
							
							for (int i = 0; i < js_array.length(); i++) {
								json_book  = js_array.getJSONObject(i);
								BookModel bm = new BookModel();
								// getString throws when a key is absent, so a book missing any of
								// these required fields aborts the whole parse into the catch
								// below.
								bm.setChubanshe(json_book.getString("publishingCompany").toString().trim());
								bm.setId(json_book.getString("id").toString().trim());
								bm.setBookid(json_book.getString("bookid").toString().trim());
								bm.setJianjie(json_book.getString("content").toString().trim());
								bm.setName(json_book.getString("bookName").toString().trim());
								bm.setPagenum(json_book.getString("pageNum").toString().trim());
								bm.setShuming(json_book.getString("bookName").toString().trim());
								bm.setTiaoma(json_book.getString("ISBN").toString().trim());
								bm.setZhubian(json_book.getString("author").toString().trim());
								bm.setUserId(json_book.getString("userid").toString().trim());
								bm.setUserName(json_book.getString("userName").toString().trim());
								
								// These optional fields each fall back to "" alone, so a missing
								// one does not drop the book.
								try {
									bm.setJiage(json_book.getString("prices").toString().trim());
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
									bm.setFlowcontent(json_book.getString("flowcontent").toString().trim());
								} catch (Exception e) {
									bm.setFlowcontent("");
								}
								try {
									bm.setTrueName(json_book.getString("trueName").toString().trim());
								} catch (Exception e) {
									bm.setTrueName("");
								}
								
								String pinyin = characterParser_friendpiaoliu.getSpelling(json_book.getString("bookName").toString().trim());
								// An empty book name gives no pinyin and goes under "#" too.
								String sortString = pinyin.length() > 0 ? pinyin.substring(0, 1).toUpperCase() : "#";
								// The side index only has A–Z. If the spelling is "sanguo",
								// sortString is "S"; if it starts with a digit or symbol, the book
								// is filed under "#".
								if (sortString.matches("[A-Z]")) {
									bm.setSortLetters(sortString.toUpperCase());
								} else {
									bm.setSortLetters("#");
								}
								SourceDateList.add(bm);
							}

							//排序 汉字转化为拼音
							Collections.sort(SourceDateList, pinyinComparator);
							// Assigning the field, not a local, keeps the side-bar and click
							// listeners pointed at the list just shown.
							adapter_friendpiaoliu = new BookAdapter(getActivity(),SourceDateList);
							// The sorted adapter is attached only when there are books. An empty
							// result instead clears the rows and shows the message.
							if(SourceDateList.size() > 0){
								sortListView_friendpiaoliu.setAdapter(adapter_friendpiaoliu);
								sideBar_friendpiaoliu.setVisibility(View.VISIBLE);
								loadLayout.setVisibility(View.GONE);
							}else{
								geneItems();
								dialog_friendpiaoliu.setVisibility(View.VISIBLE);
								dialog_friendpiaoliu.setText("显示您全部好友计划漂流的书籍书目。这里目前空无一册，赶紧点击右上角“+”添加好友吧！");
							}
						} else {
							geneItems();
							onLoad();
							sideBar_friendpiaoliu.setVisibility(View.GONE);
							dialog_friendpiaoliu.setVisibility(View.VISIBLE);
							dialog_friendpiaoliu.setText("显示您全部好友计划漂流的书籍书目。这里目前空无一册，赶紧点击右上角“+”添加好友吧！");
							Toast.makeText(getActivity(), "请求失败。", Toast.LENGTH_LONG).show();
						}
					} catch (Exception e) {
						// Reached on malformed JSON or a missing required key. setIfChange(true)
						// is only set here and in the null-result branch.
						geneItems();
						onLoad();
						shareP.setIfChange(true);
						dialog_friendpiaoliu.setVisibility(View.VISIBLE);
						dialog_friendpiaoliu.setText("显示您全部好友计划漂流的书籍书目。这里目前空无一册，赶紧点击右上角“+”添加好友吧！");
						LogUtil.e("result", result+"____"+e.toString());
						e.printStackTrace();
					}
				} else {
					// No network: the books already shown stay as they are, and only the spinner
					// is stopped.
					onLoad();
					Toast.makeText(getActivity(), "网络不可用！请检查网络设置！", Toast.LENGTH_LONG).show();
				}
			} else {
				// A null response is treated like a failed parse: rows cleared, message shown, and
				// the change flag set.
				geneItems();
				onLoad();
				shareP.setIfChange(true);
				dialog_friendpiaoliu.setVisibility(View.VISIBLE);
				dialog_friendpiaoliu.setText("显示您全部好友计划漂流的书籍书目。这里目前空无一册，赶紧点击右上角“+”添加好友吧！");
			}
			// Runs on every path after the detached check, so the loading overlay from
			// onCreateView is always hidden.
			loadLayout.setVisibility(View.GONE);
		}
	}
	
	
}
