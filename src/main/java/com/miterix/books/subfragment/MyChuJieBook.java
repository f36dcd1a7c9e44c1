/*
 * Shows the logged-in user's lending shelf as a list of books sorted by letter, with a side letter
 * bar for jumping and pull-to-refresh for reloading. onCreateView builds the views and, if the
 * stored login flag is set, shows a loading overlay and starts MyTask_search; pulling down starts
 * the same task through onRefresh. The task posts the stored user id and the type field off the
 * main thread. Back on the main thread it parses the JSON reply into BookModel entries, sorts them
 * and installs a fresh BookAdapter. Tapping a row opens ShowMyBookActivity with that book's fields
 * as extras.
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
import com.miterix.books.ui.ShowMyBookActivity;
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

/**
 * Each successful reply replaces SourceDateList_mychujie and adapter_mychujie with new objects, so
 * listeners read the fields at call time rather than keeping references.
 */
public class MyChuJieBook extends Fragment implements XListView.IXListViewListener{
	private XListView sortListView_mychujie;
	private BookAdapter adapter_mychujie;
	private List<BookModel> SourceDateList_mychujie;
	private CharacterParser characterParser_mychujie;
	private BookComparator pinyinComparator_mychujie;
	private SideBar sideBar_mychujie;
	private TextView dialog_mychujie;
	private SharePreferenceUtil shareP_mychujie;
	/**
	 * Set in onCreate and read by doInBackground for the connectivity check.
	 */
	public Activity mActvity;
	/**
	 * Set to "1" in initView, sent as the request's type parameter, and passed on as the type
	 * extra when a row is opened.
	 */
	private String type = "";
	private LinearLayout loadLayout_mychujie = null;
	/**
	 * Static, so the count is shared by every instance of this fragment within the process;
	 * onRefresh increments it and copies it into start.
	 */
	private static int refreshCnt = 0;
	/**
	 * Backing strings for the plain ArrayAdapter that geneItems installs in place of the book
	 * adapter.
	 */
	private ArrayList<String> items = new ArrayList<String>();
	private int start = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getArguments();
		mActvity = getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view= inflater.inflate(R.layout.book_listview_myjie, null);
		// initView must run first, because initData attaches listeners to the side bar and list
		// that initView looks up, and the login check below needs the preferences helper that
		// initData creates.
		initView(view);
		initData();
		
		// Only a logged-in user triggers the request; otherwise the side bar is hidden and the
		// empty-shelf text is shown without contacting the server.
		if (shareP_mychujie.getIfLogin()) {
			loadLayout_mychujie.setVisibility(View.VISIBLE);
			MyTask_search myTask = new MyTask_search();
			myTask.execute();
		}else {
			sideBar_mychujie.setVisibility(View.GONE);
			dialog_mychujie.setVisibility(View.VISIBLE);
			dialog_mychujie.setText("您的出借书籍书架，收录您准备出借的书籍书目。这里目前空无一册，赶紧点击右上角“+”添加书目吧！");
		}
		return view;
	}
	
	private void initView(View view) {
		loadLayout_mychujie = (LinearLayout) view.findViewById(R.id.view_loading_transparent);
		loadLayout_mychujie.setVisibility(View.GONE);
		sideBar_mychujie = (SideBar) view.findViewById(R.id.sidrbar_myjie);
		dialog_mychujie = (TextView) view.findViewById(R.id.dialog_myjie);
		sortListView_mychujie = (XListView) view.findViewById(R.id.list_myjie);
		sortListView_mychujie.setXListViewListener(this);
		// Pull-up loading is off and onLoadMore does nothing, so only pull-down refresh reaches
		// the server.
		sortListView_mychujie.setPullLoadEnable(false);
		sortListView_mychujie.setPullRefreshEnable(true);
		type = "1";
	}
	
	protected void initData() {
		shareP_mychujie = new SharePreferenceUtil(getActivity());
		characterParser_mychujie = CharacterParser.getInstance();
		pinyinComparator_mychujie = new BookComparator();

		sideBar_mychujie.setTextView(dialog_mychujie);
		SourceDateList_mychujie = new ArrayList<BookModel>();
		// This first adapter wraps an empty list and is not set on the list view here; the task
		// builds the one that is actually shown.
		adapter_mychujie = new BookAdapter(getActivity(), SourceDateList_mychujie);
		// 设置右侧触摸监听
		sideBar_mychujie.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
			@Override
			public void onTouchingLetterChanged(String s) {
				// getPositionForSection returns -1 when no book starts with that letter, and then
				// the jump is skipped. Adapter row n sits at list position n + 1, the offset the
				// click handler undoes with position - 1. For example, the first 'B' book at
				// adapter row 3 is selected as list row 4.
				int position = adapter_mychujie.getPositionForSection(s.charAt(0));
				if (position != -1) {
					sortListView_mychujie.setSelection(position + 1);
				}			
			}
		});

		sortListView_mychujie.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				// The list position is one past the adapter row, so position - 1 picks the tapped
				// book; every extra is read from the adapter the field currently holds.
				Intent resultIntent = new Intent(getActivity(), ShowMyBookActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("userid", ((BookModel)adapter_mychujie.getItem(position-1)).getUserId());
				bundle.putString("username", ((BookModel)adapter_mychujie.getItem(position-1)).getUserName());
				bundle.putString("trueName", ((BookModel)adapter_mychujie.getItem(position-1)).getTrueName());
				bundle.putString("id", ((BookModel) adapter_mychujie.getItem(position-1)).getId());
				bundle.putString("bookid", ((BookModel) adapter_mychujie.getItem(position-1)).getBookid());
				bundle.putString("pageNum", ((BookModel) adapter_mychujie.getItem(position-1)).getPagenum());
				bundle.putString("bookName", ((BookModel) adapter_mychujie.getItem(position-1)).getShuming());
				bundle.putString("content", ((BookModel) adapter_mychujie.getItem(position-1)).getJianjie());
				bundle.putString("ISBN", ((BookModel) adapter_mychujie.getItem(position-1)).getTiaoma());
				bundle.putString("author", ((BookModel) adapter_mychujie.getItem(position-1)).getZhubian());
				bundle.putString("publishingCompany", ((BookModel) adapter_mychujie.getItem(position-1)).getChubanshe());
				bundle.putString("type", type);
				bundle.putString("flag", ((BookModel) adapter_mychujie.getItem(position-1)).getFlag());
				bundle.putString("changeType", ((BookModel) adapter_mychujie.getItem(position-1)).getChangeType());
				bundle.putString("flowcontent", ((BookModel) adapter_mychujie.getItem(position-1)).getFlowcontent());
				
				resultIntent.putExtras(bundle);
				startActivity(resultIntent);
				// Called right after startActivity so the slide animation applies to that
				// transition.
				getActivity().overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);  
			}
		});
	}

	/**
	 * Builds models with only a name, a sort letter and an empty id. The letter is the first
	 * character of the spelling, upper-cased, if it falls in A to Z, else "#". A spelling starting
	 * with 'z' gives "Z"; one starting with '3' gives "#".
	 */
	private List<BookModel> filledData(String[] date) {
		List<BookModel> mSortList = new ArrayList<BookModel>();
		for (int i = 0; i < date.length; i++) {
			BookModel sortModel = new BookModel();
			sortModel.setName(date[i]);
			String pinyin = characterParser_mychujie.getSpelling(date[i]);
			String sortString = pinyin.substring(0, 1).toUpperCase();
			if (sortString.matches("[A-Z]")) {
				sortModel.setSortLetters(sortString.toUpperCase());
			}else {
				sortModel.setSortLetters("#");
			}
			sortModel.setId("");
			mSortList.add(sortModel);
		}
		return mSortList;
	}
	
	/**
	 * Replaces the list's adapter with a plain string adapter over items, which removes any books
	 * shown before; the failure paths and an empty reply use it to clear the list. Exceptions from
	 * building the adapter are ignored.
	 */
	private void geneItems() {
        for (int i = 0; i == 1; ++i) {
            items.add("refresh cnt " + (++start));
        }
        try {
        	ArrayAdapter<String> mAdapter = new ArrayAdapter<String>(getActivity(),
                R.layout.list_item, items);
        	sortListView_mychujie.setAdapter(mAdapter);
        } catch (Exception e) {
        }
    }

    /**
     * Ends both the refresh and load-more indicators and sets the last-refresh label to a fixed
     * text; every reply path calls it.
     */
    private void onLoad() {
    	sortListView_mychujie.stopRefresh();
    	sortListView_mychujie.stopLoadMore();
    	sortListView_mychujie.setRefreshTime("刚刚");
    }

    @Override
    public void onRefresh() {
    	// Pre-increment, so the first refresh sets both refreshCnt and start to 1.
    	start = ++refreshCnt;      
        MyTask_search myTask = new MyTask_search();
		myTask.execute();
		// The empty-shelf text is hidden as soon as a refresh starts, and the result handler shows
		// it again if the shelf stays empty.
		dialog_mychujie.setVisibility(View.GONE);
    }

    @Override
    public void onLoadMore() {}

	/**
	 * Takes no parameters; the user id and type are read while the request is built.
	 */
	private class MyTask_search extends AsyncTask<String, Integer, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			String res = "";
			if (HttpUtils.isNetAvailable(mActvity)) {
				// The anonymous pairs return their values when read, so the user id comes from the
				// preferences at that moment, on the worker thread.
				NameValuePair[] nvp = {
						new NameValuePair() {
							@Override
							public String getValue() {
								return shareP_mychujie.getUserID();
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
						}};
				// The reply is parsed as JSON with a "result" string. When it is "true", "note"
				// holds the book array; otherwise "note" holds a message.
				res = HttpUtils.postByHttpClient(getActivity(), "/admin/user_book_find.htm", nvp);
				LogUtil.d("提交后台登录", res+"");
			}else {
				// This marker is checked in onPostExecute, where it stops the refresh header and
				// shows the offline message. The list already shown stays as it is.
				res = "netfail";
			}
			return res;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The fragment may be detached by the time the reply arrives; then no view is touched,
			// not even the loading overlay.
			if (getActivity() == null) {
				return;
			}
			// endsWith rather than equals, so any reply ending in the marker is treated as
			// offline.
			if (result != null&&!result.endsWith("netfail")){
				try {
					JSONObject json_ob = new JSONObject(result);
					if (json_ob.getString("result").equals("true")) {
						onLoad();
						sideBar_mychujie.setVisibility(View.VISIBLE);
						JSONArray js_array = json_ob.getJSONArray("note");
						 // A new list, so the list held by the previous adapter stays unchanged
						 // until the new adapter is built.
						 SourceDateList_mychujie = new ArrayList<BookModel>();
						for (int i = 0; i < js_array.length(); i++) {
							JSONObject json_book = js_array.getJSONObject(i);
							BookModel bm = new BookModel();
							// These keys are required: a missing one throws JSONException, which
							// drops the whole reply into the outer catch instead of skipping one
							// book.
							bm.setChubanshe(json_book.getString("publishingCompany").toString().trim());
							bm.setId(json_book.getString("id").toString().trim());
							bm.setBookid(json_book.getString("bookid").toString().trim());
							bm.setJianjie(json_book.getString("content").toString().trim());
							bm.setName(json_book.getString("bookName").toString().trim());
							bm.setPagenum(json_book.getString("pageNum").toString().trim());
							bm.setShuming(json_book.getString("bookName").toString().trim());
							bm.setTiaoma(json_book.getString("ISBN").toString().trim());
							bm.setZhubian(json_book.getString("author").toString().trim());
							bm.setUserId(json_book.getString("userId").toString().trim());
							bm.setUserName(json_book.getString("userName").toString().trim());
							
							
							try {
								bm.setJiage(json_book.getString("prices").toString().trim());
							} catch (Exception e) {
								bm.setJiage("");
							}
							// These three are cleared together. If flag is present but changeType
							// is missing, flag has already been set and is reset to empty.
							try {
								bm.setFlag(json_book.getString("flag").toString().trim());
								bm.setChangeType(json_book.getString("changeType").toString().trim());
								bm.setType(json_book.getString("type").toString().trim());
							} catch (Exception e) {
								bm.setFlag("");
								bm.setChangeType("");
								bm.setType("");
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
							
							// The sort letter comes from bookName and uses the same rule as
							// filledData, but an empty name sorts under "#".
							String pinyin =characterParser_mychujie.getSpelling(json_book.getString("bookName").toString().trim());
							String sortString = pinyin.length() > 0 ? pinyin.substring(0, 1).toUpperCase() : "#";
							if (sortString.matches("[A-Z]")) {
								bm.setSortLetters(sortString.toUpperCase());
							}else {
								bm.setSortLetters("#");
							}
							SourceDateList_mychujie.add(bm);
						}
						// 根据a-z进行排序源数据
						Collections.sort(SourceDateList_mychujie, pinyinComparator_mychujie);
						adapter_mychujie = new BookAdapter(getActivity(), SourceDateList_mychujie);
						// An empty array still counts as success, but the list is cleared and the
						// empty-shelf text is shown instead of setting an empty adapter.
						if (SourceDateList_mychujie.size() > 0) {
							sortListView_mychujie.setAdapter(adapter_mychujie);
						}else {
							geneItems();
							dialog_mychujie.setVisibility(View.VISIBLE);
							dialog_mychujie.setText("您的出借书籍书架，收录您准备出借的书籍书目。这里目前空无一册，赶紧点击右上角“+”添加书目吧！");
						}
					}else {
						// The server refused the request; its "note" text is shown as a toast and
						// the list is cleared.
						geneItems();
						onLoad();
						Toast.makeText(getActivity(), json_ob.getString("note"), Toast.LENGTH_LONG).show();
						sideBar_mychujie.setVisibility(View.GONE);
						dialog_mychujie.setVisibility(View.VISIBLE);
						dialog_mychujie.setText("您的出借书籍书架，收录您准备出借的书籍书目。这里目前空无一册，赶紧点击右上角“+”添加书目吧！");
					}
				} catch (Exception e) {
					geneItems();
					onLoad();
					// The preference change flag is set on a parse failure and on a null reply,
					// and the reply text and exception are logged.
					shareP_mychujie.setIfChange(true);
					dialog_mychujie.setVisibility(View.VISIBLE);
					dialog_mychujie.setText("您的出借书籍书架，收录您准备出借的书籍书目。这里目前空无一册，赶紧点击右上角“+”添加书目吧！");
					Toast.makeText(getActivity(), "请求失败。", Toast.LENGTH_LONG).show();
					LogUtil.e("result", result+"____"+e.toString());
					e.printStackTrace();
				}
			}else if (result == null) {
				geneItems();
				onLoad();
				shareP_mychujie.setIfChange(true);
				dialog_mychujie.setVisibility(View.VISIBLE);
				dialog_mychujie.setText("您的出借书籍书架，收录您准备出借的书籍书目。这里目前空无一册，赶紧点击右上角“+”添加书目吧！");
			}else {
				onLoad();
				Toast.makeText(getActivity(), "网络不可用！请检查网络设置！", Toast.LENGTH_LONG).show();
				// An empty shelf keeps its empty-shelf text.
				if (SourceDateList_mychujie.isEmpty()) {
					dialog_mychujie.setVisibility(View.VISIBLE);
				}
			}
			// This runs on every path while the fragment is attached, including "netfail", so the
			// loading overlay never stays visible after a request.
			loadLayout_mychujie.setVisibility(View.GONE);
		}
	}
}
