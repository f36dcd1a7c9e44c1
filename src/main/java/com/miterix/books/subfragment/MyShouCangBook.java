/*
 * Shows the signed-in user's collected books as an alphabetised, pull-to-refresh list with a
 * letter side bar. onCreateView builds the views, then the helpers, and starts MyTask_search only
 * when the preferences report a login; otherwise it hides the side bar and shows the empty-shelf
 * text. Each search posts the user id and type "3" in the background. onPostExecute parses the
 * reply into BookModel objects, sorts them and installs a fresh BookAdapter, and every failure
 * path shows the empty-shelf text instead. Pulling down reruns the search, and tapping a row opens
 * ShowMyBookActivity with that book's fields.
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

public class MyShouCangBook extends Fragment implements XListView.IXListViewListener{
	/**
	 * Set to "3" in initView, sent as the type parameter of every search and passed on as type
	 * when a row is opened.
	 */
	private String type_myshoucang = "";
	/**
	 * Kept from onCreate so the background network check in doInBackground has a context to use.
	 */
	public Activity mActvity;
	private	LinearLayout loadLayout_myshoucang = null;
	private SharePreferenceUtil shareP_myshoucang;		
	private CharacterParser characterParser_myshoucang;
	/**
	 * Replaced by a new list on each successful search; the network-failure branch reads it to
	 * decide whether the empty-shelf text is shown again.
	 */
	private List<BookModel> SourceDateList_myshoucang;
	/**
	 * Replaced after each successful search, and the side-bar listener reads this field at touch
	 * time, so letter jumps use the latest adapter.
	 */
	private BookAdapter adapter_myshoucang;
	private BookComparator pinyinComparator_myshoucang;

	/**
	 * Serves both as the side bar's letter popup, handed over in initData, and as the holder of
	 * the empty-shelf text.
	 */
	private TextView dialog_myshoucang;
	private SideBar sideBar_myshoucang; 
	private XListView sortListView_myshoucang;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getArguments();
		mActvity=getActivity();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		     View view=inflater.inflate(R.layout.book_listview_mycang, null);
		     // initView must run before initData, which passes dialog to the side bar, and
		     // initData must run before the login check, because it creates shareP_myshoucang.
		     initView(view);
		     initData();
		     if(shareP_myshoucang.getIfLogin()){
					  // The loading overlay stays up until onPostExecute hides it.
					  loadLayout_myshoucang.setVisibility(View.VISIBLE);					 		 
					 //获取收藏图书信息
					 MyTask_search task_search=new MyTask_search();
					 task_search.execute();
					}else{
						 sideBar_myshoucang.setVisibility(View.GONE);
						 dialog_myshoucang.setVisibility(View.VISIBLE);
						 dialog_myshoucang.setText("您的专属藏书书架，收录您收藏保存的书籍书目。这里目前空无一册，赶紧点击右上角“+”添加书目吧！");						
					}
		     return view;
	}
	private void initView(View view) {
		loadLayout_myshoucang   = (LinearLayout) view.findViewById(R.id.view_loading_transparent);
		   loadLayout_myshoucang.setVisibility(View.GONE);
		   sideBar_myshoucang = (SideBar) view.findViewById(R.id.sidrbar_mycang);
		   dialog_myshoucang = (TextView) view.findViewById(R.id.dialog_mycang);
		   sortListView_myshoucang = (XListView) view.findViewById(R.id.list_mycang);
		   sortListView_myshoucang.setXListViewListener(this);
		   sortListView_myshoucang.setPullLoadEnable(false);
		   // Only pull-to-refresh is enabled, and it reaches onRefresh, which starts a new search.
		   sortListView_myshoucang.setPullRefreshEnable(true);
		   type_myshoucang="3";
	}
	protected void initData() {
		shareP_myshoucang = new SharePreferenceUtil(getActivity());
		characterParser_myshoucang = CharacterParser.getInstance();
		pinyinComparator_myshoucang = new BookComparator();
		sideBar_myshoucang.setTextView(dialog_myshoucang);
		
		// An empty list and adapter give the side-bar listener something to query before the first
		// search returns; this adapter is not attached to the list here.
		SourceDateList_myshoucang = new ArrayList<BookModel>();	
		adapter_myshoucang = new BookAdapter(getActivity(), SourceDateList_myshoucang);
		// 设置右侧触摸监听
		sideBar_myshoucang.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
			@Override
			public void onTouchingLetterChanged(String s) {
				// 该字母首次出现的位置
				int position = adapter_myshoucang.getPositionForSection(s.charAt(0));
				if (position != -1) {
					// List positions sit one above adapter indexes, so the first matching adapter
					// index i is selected at i + 1; the item listener subtracts the same one.
					sortListView_myshoucang.setSelection(position + 1);
				}

			}
		});
		sortListView_myshoucang.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				//type为3收藏
				Intent resultIntent = new Intent(getActivity(),ShowMyBookActivity.class);
				Bundle bundle = new Bundle();
				// position - 1 turns the list position into the adapter index, the reverse of the
				// side bar's + 1, so tapping list position 3 reads adapter item 2.
				bundle.putString("userid",((BookModel) adapter_myshoucang.getItem(position-1)).getUserId());
				bundle.putString("username",((BookModel) adapter_myshoucang.getItem(position-1)).getUserName());
				bundle.putString("trueName",((BookModel) adapter_myshoucang.getItem(position-1)).getTrueName());
				bundle.putString("id",((BookModel) adapter_myshoucang.getItem(position-1)).getId());
				bundle.putString("bookid",((BookModel) adapter_myshoucang.getItem(position-1)).getBookid());
				bundle.putString("pageNum",((BookModel) adapter_myshoucang.getItem(position-1)).getPagenum());
				bundle.putString("bookName",((BookModel) adapter_myshoucang.getItem(position-1)).getShuming());
				bundle.putString("content",((BookModel) adapter_myshoucang.getItem(position-1)).getJianjie());
				bundle.putString("ISBN",((BookModel) adapter_myshoucang.getItem(position-1)).getTiaoma());
				bundle.putString("author",((BookModel) adapter_myshoucang.getItem(position-1)).getZhubian());
				bundle.putString("publishingCompany",((BookModel) adapter_myshoucang.getItem(position-1)).getChubanshe());
				bundle.putString("type",type_myshoucang);
				bundle.putString("flag",((BookModel) adapter_myshoucang.getItem(position-1)).getFlag());	
				bundle.putString("changeType",((BookModel) adapter_myshoucang.getItem(position-1)).getChangeType());	
				bundle.putString("flowcontent",((BookModel) adapter_myshoucang.getItem(position-1)).getFlowcontent());	
				resultIntent.putExtras(bundle);
				startActivity(resultIntent);
				getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);				
			}
		});
	}
	private ArrayList<String> items = new ArrayList<String>();

	private int start = 0;
	private static int refreshCnt = 0;

	/**
	 * Replaces the list's current adapter with a plain string adapter over items, so books from an
	 * earlier search are no longer shown; any exception raised while building it is ignored.
	 */
	private void geneItems() {
		for (int i = 0; i == 1; ++i) {
			items.add("refresh cnt " + (++start));
		}
		try {
			ArrayAdapter<String> mAdapter = new ArrayAdapter<String>(getActivity(),R.layout.list_item, items);
			sortListView_myshoucang.setAdapter(mAdapter);			
		} catch (Exception e) {			
		}
	}
	/**
	 * Every branch of onPostExecute calls this, so a pull-down refresh always ends once a reply is
	 * handled; it also labels the last refresh time.
	 */
	private void onLoad() {
		sortListView_myshoucang.stopRefresh();
		sortListView_myshoucang.stopLoadMore();
		sortListView_myshoucang.setRefreshTime("刚刚");
	}

	@Override
	public void onRefresh() {
		// The empty-shelf message is hidden at once. The result handler shows it again if the
		// shelf stays empty.
		start = ++refreshCnt;
		MyTask_search search=new MyTask_search();
		search.execute();
		dialog_myshoucang.setVisibility(View.GONE);
	}

	/**
	 * Pull-to-load-more is disabled in initView, and this callback does nothing.
	 */
	@Override
	public void onLoadMore() {
		
	}
	
	// 加载后台图书信息
		private class MyTask_search extends AsyncTask<String, Integer, String> {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected String doInBackground(String... arg0) {
				String result = null;
				// Without a network no request is made, and the marker "netfail" is returned for
				// onPostExecute to detect.
				if (HttpUtils.isNetAvailable(mActvity)) {
					// Each pair returns its value from getValue rather than storing it, giving the
					// user id kept in preferences and the type "3".
					NameValuePair[] nvp = {
							new NameValuePair() {
								public String getValue() {
									return shareP_myshoucang.getUserID();
								}

								public String getName() {
									return "userId";
								}
							},
							new NameValuePair() {
								public String getValue() {
									return type_myshoucang;
								}

								public String getName() {
									return "type";
								}
							} };
					result = HttpUtils.postByHttpClient(getActivity(),"/admin/user_book_find.htm", nvp);
					LogUtil.d("提交后台登录", result+"");
				} else
					result = "netfail";
				return result;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				// The task can finish after the fragment is detached; without this check
				// getActivity() would be null for the toasts and adapters below.
				if (getActivity() == null) {
					return;
				}
				if (result != null) {
					// When the network is unavailable, the refresh header is stopped and the offline
					// message shown instead.
					if (!result.endsWith("netfail")) {
						try {
							JSONObject json_ob = new JSONObject(result);
							// A reply whose result is "true" carries the book array under note;
							// any other value carries a message under note, which is shown as a
							// toast.
							if (json_ob.getString("result").equals("true")) {
								onLoad();
								sideBar_myshoucang.setVisibility(View.VISIBLE);
								JSONArray js_array = json_ob.getJSONArray("note");
								SourceDateList_myshoucang=new ArrayList<BookModel>();
								for (int i = 0; i < js_array.length(); i++) {
									JSONObject json_book = js_array.getJSONObject(i);
									BookModel bm = new BookModel();
									// These ten keys are required: if one is missing, getString
									// throws, the whole reply falls to the outer catch and no book
									// from it is shown.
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
									// Price is optional and defaults to an empty string.
									try {
										bm.setJiage(json_book.getString("prices").toString().trim());
									} catch (Exception e) {
										bm.setJiage("");
									}
									
									// flag, changeType and type share one try, so if any of them
									// is missing all three become empty, even those already set.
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
									// The sort letter is the upper-cased first character of the
									// title's pinyin, with anything outside A–Z filed under "#".
									// For example, a pinyin of "shuxue" gives "S", and a
									// digit-leading title gives "#", as does an empty title.
									String pinyin = characterParser_myshoucang.getSpelling(json_book.getString("bookName").toString().trim());
									String sortString = pinyin.length() > 0 ? pinyin.substring(0, 1).toUpperCase() : "#";
									// 正则表达式，判断首字母是否是英文字母
									if (sortString.matches("[A-Z]")) {
										bm.setSortLetters(sortString.toUpperCase());
									} else {
										bm.setSortLetters("#");
									}
									SourceDateList_myshoucang.add(bm);
								}
								// 根据a-z进行排序源数据
								Collections.sort(SourceDateList_myshoucang, pinyinComparator_myshoucang);
								adapter_myshoucang = new BookAdapter(getActivity(),
										SourceDateList_myshoucang);
								// Only a non-empty result is attached; an empty array swaps in
								// geneItems and shows the empty-shelf text while the side bar
								// stays visible.
								if(SourceDateList_myshoucang.size()>0){									
									sortListView_myshoucang.setAdapter(adapter_myshoucang);
								}else{
									geneItems();
									dialog_myshoucang.setVisibility(View.VISIBLE);
									dialog_myshoucang.setText("您的专属藏书书架，收录您收藏保存的书籍书目。这里目前空无一册，赶紧点击右上角“+”添加书目吧！");
								}
								
							} else {								
								// The server declined the request, so the old list is replaced,
								// the side bar hidden and the server's message shown.
								geneItems();
								onLoad();
								Toast.makeText(getActivity(),
										json_ob.getString("note"), Toast.LENGTH_LONG).show();
								sideBar_myshoucang.setVisibility(View.GONE);							
								dialog_myshoucang.setVisibility(View.VISIBLE);
								dialog_myshoucang.setText("您的专属藏书书架，收录您收藏保存的书籍书目。这里目前空无一册，赶紧点击右上角“+”添加书目吧！");						
							}
						} catch (Exception e) {
							// Malformed JSON or a missing required field lands here;
							// setIfChange(true) sets the preference flag, as the null-reply path
							// also does.
							geneItems();
							onLoad();
							shareP_myshoucang.setIfChange(true);						
							dialog_myshoucang.setVisibility(View.VISIBLE);
							dialog_myshoucang.setText("您的专属藏书书架，收录您收藏保存的书籍书目。这里目前空无一册，赶紧点击右上角“+”添加书目吧！");
							LogUtil.e("result", result+"____"+e.toString());
							e.printStackTrace();
						}
					} else {
						onLoad();
						Toast.makeText(getActivity(), "网络不可用！请检查网络设置！", Toast.LENGTH_LONG).show();
						// An empty shelf keeps its empty-shelf text.
						if (SourceDateList_myshoucang.isEmpty()) {
							dialog_myshoucang.setVisibility(View.VISIBLE);
						}
					}
				} else {
					// A null reply: the old list is replaced by geneItems, the change flag is set
					// and a request-failed toast is shown.
					geneItems();
					onLoad();
					shareP_myshoucang.setIfChange(true);					
					dialog_myshoucang.setVisibility(View.VISIBLE);
					dialog_myshoucang.setText("您的专属藏书书架，收录您收藏保存的书籍书目。这里目前空无一册，赶紧点击右上角“+”添加书目吧！");
					Toast.makeText(getActivity(), "请求失败，请稍后重试！",Toast.LENGTH_LONG).show();
				}
				// This runs on every path while the fragment is attached, including the no-network
				// one, so the overlay never stays up after a response.
				loadLayout_myshoucang.setVisibility(View.GONE);
			}

		}


}
