/*
 * Loads a friend-book list for one category code, passed in as the "type" extra, in the
 * background. It sorts the list by the pinyin initial of each title and lets the user filter it
 * from a search box. onCreate reads the type and builds the views and listeners before it starts
 * MyTask_search, because the task posts that type and later installs a new BookAdapter over a new
 * SourceDateList. The side bar, the search box and the row clicks all use whatever adapter and
 * SourceDateList the fields hold when they fire. Tapping a row sends that book's fields, plus the
 * same type, to ShowBookActivity.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.miterix.books.R;
import com.miterix.books.adapter.BookAdapter;
import com.miterix.books.https.HttpUtils;
import com.miterix.books.ui.base.BaseActivity;
import com.miterix.books.utils.BookComparator;
import com.miterix.books.utils.BookModel;
import com.miterix.books.utils.CharacterParser;
import com.miterix.books.utils.LogUtil;
import com.miterix.books.utils.MessageBox;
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
 * 类说明：好友分类列表
 */
public class FriendBookCircleActivity extends BaseActivity {

	private ListView sortListView;//列表控件
	private SideBar sideBar;//右侧索引控件
	private BookAdapter adapter;//自定义的数据适配器
	/**
	 * Letter view that is handed to the side bar in initView.
	 */
	private TextView dialog;
	private ClearEditText mClearEditText;//搜索框
	private CharacterParser characterParser;//用来获取首字母的类
	/**
	 * The task replaces this list when it succeeds. filterData always filters from this full list,
	 * not from what the adapter currently shows.
	 */
	private List<BookModel> SourceDateList;//数据源
	private BookComparator pinyinComparator;//获取拼音码的比较类
	private SharePreferenceUtil shareP;
	private ImageView details_imageview_gohome;
	private LinearLayout loadLayout = null;// 加载动画
	/**
	 * Category code from the launching intent; FriendBookStoreActivity sends "5", "1" or "2". It
	 * is posted to the server and also passed on to ShowBookActivity.
	 */
	private String type = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_listview_sort_main);
		// getExtras() is dereferenced directly, so the launching intent must carry an extras
		// bundle.
		type = this.getIntent().getExtras().getString("type");
		findViewById();
		initView();
		// Started last, so loadLayout, shareP, type and the list views are all set before the task
		// uses them.
		MyTask_search mytask = new MyTask_search();
		mytask.execute();
	}
	@Override
	protected void findViewById() {
		loadLayout = (LinearLayout) findViewById(R.id.view_loading_transparent);
		// Hidden at first; the task's onPreExecute shows it and onPostExecute hides it again.
		loadLayout.setVisibility(View.GONE);
		sideBar = (SideBar) findViewById(R.id.sidrbar);
		dialog = (TextView) findViewById(R.id.dialog);
		sortListView = (ListView) findViewById(R.id.country_lvcountry);
		mClearEditText = (ClearEditText) findViewById(R.id.filter_edit);
	}
	@Override
	public void initView() {
		details_imageview_gohome = (ImageView) findViewById(R.id.details_imageview_gohome);
		details_imageview_gohome.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goback();
			}
		});
		shareP = new SharePreferenceUtil(this);
		characterParser = CharacterParser.getInstance();
		pinyinComparator = new BookComparator();
		sideBar.setTextView(dialog);
		SourceDateList = new ArrayList<BookModel>();
		// This first adapter wraps the empty list and is not attached to sortListView here. The
		// task attaches its own adapter once data arrives.
		adapter = new BookAdapter(this, SourceDateList);
		sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
			
			@Override
			public void onTouchingLetterChanged(String s) {
				// Turns the touched letter into the first row of that section. -1 means no row has
				// that letter, so the list does not scroll; touching "B" with no B books gives -1.
				int position = adapter.getPositionForSection(s.charAt(0));
				if(position != -1){
					sortListView.setSelection(position);
				}
			}
		});
		sortListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Every extra comes from the adapter's item at the tapped position. type is this
				// screen's category, not a field of the book.
				Intent resultIntent = new Intent(FriendBookCircleActivity.this, ShowBookActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("userid",((BookModel)adapter.getItem(position)).getUserId());
				bundle.putString("username", ((BookModel)adapter.getItem(position)).getUserName());
				bundle.putString("trueName", ((BookModel)adapter.getItem(position)).getTrueName());
				bundle.putString("id", ((BookModel)adapter.getItem(position)).getId());
				bundle.putString("bookid", ((BookModel)adapter.getItem(position)).getBookid());
				bundle.putString("pageNum", ((BookModel)adapter.getItem(position)).getPagenum());
				bundle.putString("bookName", ((BookModel)adapter.getItem(position)).getShuming());
				bundle.putString("content", ((BookModel)adapter.getItem(position)).getJianjie());
				bundle.putString("ISBN", ((BookModel)adapter.getItem(position)).getTiaoma());
				bundle.putString("author", ((BookModel)adapter.getItem(position)).getZhubian());
				bundle.putString("publishingCompany", ((BookModel)adapter.getItem(position)).getChubanshe());
				bundle.putString("type",type);
				bundle.putString("flag", ((BookModel)adapter.getItem(position)).getFlag());
				bundle.putString("changeType", ((BookModel)adapter.getItem(position)).getChangeType());
				resultIntent.putExtras(bundle);
				startActivity(resultIntent);
				overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}
		});
		mClearEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Refilters on every text change, including when the box is cleared.
				filterData(s.toString());
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}
	
	/**
	 * Empty input restores the whole SourceDateList. Otherwise a book is kept if its name contains
	 * the text or its pinyin spelling starts with it, so "san" matches a title whose spelling
	 * begins with san. Matching is case-sensitive. The result is sorted and pushed into the
	 * current adapter.
	 */
	private void filterData(String filterStr){
		List<BookModel> filterDateList = new ArrayList<BookModel>();
		if(TextUtils.isEmpty(filterStr)){
			// Here the list is SourceDateList itself, so the sort below reorders the source in
			// place.
			filterDateList = SourceDateList;
		}else{
			filterDateList.clear();
			for(BookModel sortModel : SourceDateList){
				String name = sortModel.getName();
				if(name.indexOf(filterStr.toString()) != -1 || characterParser.getSpelling(name).startsWith(filterStr.toString())){
					filterDateList.add(sortModel);
				}
			}
		}
		Collections.sort(filterDateList, pinyinComparator);
		adapter.updateListView(filterDateList);
	}
	
	
	@Override
    protected void onDestroy() {
    	super.onDestroy();
    }
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	private void goback(){
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		finish();
	}
	
	/**
	 * Posts userId and type to the friend-book endpoint and turns the JSON reply into BookModel
	 * rows.
	 */
	private class MyTask_search extends AsyncTask<String, Integer, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadLayout.setVisibility(View.VISIBLE);
		}
		@Override
		protected String doInBackground(String... params) {
			String result;
			// Without a network, no request is sent and the marker "netfail" is returned;
			// onPostExecute checks for it with endsWith.
			boolean netState = HttpUtils.isNetAvailable(FriendBookCircleActivity.this);
			if (netState) {
				NameValuePair nvp[] = { 
						new NameValuePair() {
							public String getValue() {
								return shareP.getUserID();
							}

							public String getName() {
								return "userId";
							}

						},
						new NameValuePair() {
							public String getValue() {
								return type;
							}

							public String getName() {
								return "type";
							}
						}
					};
				result = HttpUtils.postByHttpClient(FriendBookCircleActivity.this, "/admin/user_friend_book_find.htm", nvp);
				LogUtil.d("提交后台登录", result + "");
			} else {
				result = "netfail";
			}
			return result;
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// A null result means the request gave nothing back; the user is told and the screen
			// closes.
			if (result != null) {
				if (!result.endsWith("netfail")) {
					try {
						JSONObject json_ob = null;
						json_ob = new JSONObject(result);
						// When result is "true", note holds the book array. Otherwise note holds a
						// message that is shown before the screen closes.
						if (json_ob.getString("result").equals("true")) {
							JSONArray js_array = json_ob.getJSONArray("note");
							SourceDateList = new ArrayList<BookModel>();
							for (int i = 0; i < js_array.length(); i++) {
								JSONObject json_book = js_array.getJSONObject(i);
								BookModel bm = new BookModel();
								// These getString calls have no fallback. A missing key throws, so
								// the outer catch drops the whole list, shows a toast and closes
								// the screen.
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
								// Optional keys: if one is absent, its field is set to an empty
								// string instead of failing the parse.
								try {
									bm.setJiage(json_book.getString("prices").toString().trim());
								} catch (Exception ea) {
									bm.setJiage("");
								}
								try {
									bm.setFlag(json_book.getString("flag").toString().trim());
								} catch (Exception ea) {
									bm.setFlag("");
								}
								try {
									bm.setType(json_book.getString("type").toString().trim());
								} catch (Exception ea) {
									bm.setType("");
								}
								try {
									bm.setChangeType(json_book.getString("changeType").toString().trim());
								} catch (Exception ea) {
									bm.setChangeType("");
								}
								try {
									bm.setFlowcontent(json_book.getString("flowcontent").toString().trim());
								} catch (Exception ea) {
									bm.setFlowcontent("");
								}
								try {
									bm.setTrueName(json_book.getString("trueName").toString().trim());
								} catch (Exception ea) {
									bm.setTrueName("");
								}
								// The section letter is the first character of the title's pinyin,
								// uppercased; a spelling starting with "s" gives "S". Anything
								// outside A to Z falls into "#".
								String pinyin = characterParser.getSpelling( json_book.getString("bookName").toString().trim());
								String sortString = pinyin.substring(0, 1).toUpperCase();
								if (sortString.matches("[A-Z]")) {
									bm.setSortLetters(sortString.toUpperCase());
								} else {
									bm.setSortLetters("#");
								}	
								SourceDateList.add(bm);
							}
							// Uses the same comparator as filterData, so filtered and unfiltered
							// views keep one order.
							Collections.sort(SourceDateList, pinyinComparator);// 根据a-z进行排序
							// Replaces the field, so the side bar, row click and filter listeners
							// all work on the loaded list from now on.
							adapter = new BookAdapter(FriendBookCircleActivity.this, SourceDateList);
							sortListView.setAdapter(adapter);
							loadLayout.setVisibility(View.GONE);
						} else {
							DisplayToast(json_ob.getString("note"));
							goback();
						}
					} catch (Exception e) {
						Toast.makeText(FriendBookCircleActivity.this, "请求失败。",Toast.LENGTH_LONG).show();
						LogUtil.e("result", result + "____" + e.toString());
						e.printStackTrace();
						goback();
					}
				} else {
					// With no network the dialog is shown but the screen stays open, unlike the
					// other failure paths.
					MessageBox.CreateAlertDialog("注意","网络不可用！请检查网络设置！", FriendBookCircleActivity.this);
				}
			} else {
				Toast.makeText(FriendBookCircleActivity.this, "请求失败，请稍后重试！",Toast.LENGTH_LONG).show();
				goback();
			}
			// Hides the loading overlay on every path out of this method, including after a
			// successful load.
			loadLayout.setVisibility(View.GONE);
		}

	}
	
}
