/*
 * Shows the books a server search returns for the ISBN, name, author and publisher passed in the
 * launching intent, grouped under pinyin index letters. The search runs as a background task on
 * creation and again on each tab click (buy, borrow, pl), each tab first setting the shared type
 * code the request sends. A successful reply replaces the source list and installs a fresh
 * adapter, and only from then on do the side bar, the filter box and item taps have rows to work
 * on. A tapped row opens ShowBookActivity with that book's fields and the current type; failed
 * replies show a message and close the screen.
 */
package com.miterix.books.ui;

import android.content.Intent;
import android.graphics.Color;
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

//扫码结果 列表界面
public class ShowSearchBookActivity extends BaseActivity {

	private ListView sortListView;
	private SideBar sideBar;
	private TextView dialog;
	private BookAdapter adapter;
	private ClearEditText mClearEditText;
	private TextView tv_buy;
	private TextView tv_borrow;
	private TextView tv_pl;
	private LinearLayout loadLayout;
	/**
	 * 汉字转换成拼音的类
	 */
	private CharacterParser characterParser;
	private List<BookModel> SourceDateList;
	
	/**
	 * 根据拼音来排列ListView里面的数据类
	 */
	private BookComparator pinyinComparator;

	private SharePreferenceUtil shareP;
	private ImageView details_imageview_gohome;
	private String isbn;
	private String bookname;
	private String author;
	private String publishingCompany;
	private String type="";//类型（1,借书；2,卖书；3,求购；4,换书；5,推荐；）
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_listview_soushu_show);
		// Searches start with type "1" until a tab click changes it.
		type="1";
		// getExtras() must not be null, so this screen needs an intent carrying a bundle; an
		// absent key leaves its field null, which is then sent as that parameter's value.
		isbn = getIntent().getExtras().getString("isbn");
		bookname = getIntent().getExtras().getString("bookname");
		author = getIntent().getExtras().getString("author");
		publishingCompany = getIntent().getExtras().getString("publishingCompany");
		findViewById();
		initView();
		
		MyTask_search mytask = new MyTask_search();
		mytask.execute();
		
	}
	@Override
	protected void findViewById() {
		loadLayout = (LinearLayout) findViewById(R.id.view_loading_transparent);
		// Hidden here; each task shows it in onPreExecute and hides it again at the end of
		// onPostExecute.
		loadLayout.setVisibility(View.GONE);
		sideBar = (SideBar) findViewById(R.id.sidrbar);
		dialog = (TextView) findViewById(R.id.dialog);
		sortListView = (ListView) findViewById(R.id.country_lvcountry);
		mClearEditText = (ClearEditText) findViewById(R.id.filter_edit);
		tv_buy = (TextView) findViewById(R.id.tv_buy);
		tv_borrow = (TextView) findViewById(R.id.tv_borrow);
		tv_pl = (TextView) findViewById(R.id.tv_pl);
	}
	@Override
	public void initView() {
		// 购书
		tv_buy.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// The chosen tab is painted #819588 and the other two #8195af, and the
						// same pattern repeats in the other two handlers. A new task object is
						// made per click because an AsyncTask instance may only be executed once.
						type="2";
						tv_buy.setBackgroundColor(Color
								.parseColor("#819588"));
						tv_borrow.setBackgroundColor(Color.parseColor("#8195af"));
						tv_pl.setBackgroundColor(Color
								.parseColor("#8195af"));
						
						MyTask_search mytask = new MyTask_search();
						mytask.execute();
					}
				});
		// 借书
		tv_borrow.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						type="1";
						tv_buy.setBackgroundColor(Color
								.parseColor("#8195af"));
						tv_borrow.setBackgroundColor(Color.parseColor("#819588"));
						tv_pl.setBackgroundColor(Color
								.parseColor("#8195af"));
						
						MyTask_search mytask = new MyTask_search();
						mytask.execute();
					}
				});
		// 品论
		tv_pl.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						type="5";
						tv_buy.setBackgroundColor(Color
								.parseColor("#8195af"));
						tv_borrow.setBackgroundColor(Color.parseColor("#8195af"));
						tv_pl.setBackgroundColor(Color
								.parseColor("#819588"));
						
						MyTask_search mytask = new MyTask_search();
						mytask.execute();
					}
				});
		// 返回
		details_imageview_gohome = (ImageView) findViewById(R.id.details_imageview_gohome);
		details_imageview_gohome.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						goback();
					}
				});
		shareP = new SharePreferenceUtil(this);

		// 实例化汉字转拼音类
		characterParser = CharacterParser.getInstance();
		
		pinyinComparator = new BookComparator();
		
		sideBar.setTextView(dialog);
		
		//设置右侧触摸监听
		sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
			
			@Override
			public void onTouchingLetterChanged(String s) {
				// 列表尚未加载
				if (adapter == null) {
					return;
				}
				//该字母首次出现的位置
				int position = adapter.getPositionForSection(s.charAt(0));
				if(position != -1){
					sortListView.setSelection(position);
				}
				
			}
		});
		
		sortListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent resultIntent = new Intent(ShowSearchBookActivity.this,ShowBookActivity.class);
		        Bundle bundle = new Bundle();
		        // The book id is sent under both "id" and "bookid", and "type" is the screen's
		        // current tab code, not the book's own type field.
		        bundle.putString("userid", ((BookModel) adapter.getItem(position)).getUserId());
		        bundle.putString("username", ((BookModel) adapter.getItem(position)).getUserName());
		        bundle.putString("trueName", ((BookModel) adapter.getItem(position)).getTrueName());
		        bundle.putString("id", ((BookModel) adapter.getItem(position)).getId());
		        bundle.putString("bookid", ((BookModel) adapter.getItem(position)).getId());
		        bundle.putString("pageNum", ((BookModel) adapter.getItem(position)).getPagenum());
		        bundle.putString("bookName", ((BookModel) adapter.getItem(position)).getShuming());
		        bundle.putString("content", ((BookModel) adapter.getItem(position)).getJianjie());
		        bundle.putString("ISBN", ((BookModel) adapter.getItem(position)).getTiaoma());
		        bundle.putString("author", ((BookModel) adapter.getItem(position)).getZhubian());
		        bundle.putString("publishingCompany", ((BookModel) adapter.getItem(position)).getChubanshe());
		        bundle.putString("type", type);
		        bundle.putString("flag", ((BookModel) adapter.getItem(position)).getFlag());
		        bundle.putString("changeType", ((BookModel) adapter.getItem(position)).getChangeType());
		        resultIntent.putExtras(bundle);
		        startActivity(resultIntent);
				overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}
		});

		//根据输入框输入值的改变来过滤搜索
		mClearEditText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Runs on every keystroke, so each change rebuilds and re-sorts the shown list.
				filterData(s.toString());
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {}
		});

	}

	

	

	/**
	 * 为ListView填充数据
	 * @param date
	 * @return
	 */
	private List<BookModel> filledData(String [] date){
		// Builds bare models from plain strings: each takes its index letter from the first letter
		// of its pinyin, upper-cased, with "#" for anything outside A–Z, and gets an empty id.
		List<BookModel> mSortList = new ArrayList<BookModel>();
		
		for(int i=0; i<date.length; i++){
			BookModel sortModel = new BookModel();
			sortModel.setName(date[i]);
			//汉字转换成拼音
			String pinyin = characterParser.getSpelling(date[i]);
			String sortString = pinyin.substring(0, 1).toUpperCase();
			
			// 正则表达式，判断首字母是否是英文字母
			if(sortString.matches("[A-Z]")){
				sortModel.setSortLetters(sortString.toUpperCase());
			}else{
				sortModel.setSortLetters("#");
			}
			sortModel.setId("");
			mSortList.add(sortModel);
		}
		return mSortList;
		
	}


	/**
	 * 根据输入框中的值来过滤数据并更新ListView
	 * @param filterStr
	 */
	private void filterData(String filterStr){
		// 列表尚未加载
		if (SourceDateList == null || adapter == null) {
			return;
		}
		List<BookModel> filterDateList = new ArrayList<BookModel>();
		
		// With empty text the shown list is the source list object itself, so the sort below
		// reorders the source in place rather than a copy.
		if(TextUtils.isEmpty(filterStr)){
			filterDateList = SourceDateList;
		}else{
			filterDateList.clear();
			for(BookModel sortModel : SourceDateList){
				String name = sortModel.getName();
				// A book matches if its name contains the text anywhere or its pinyin spelling
				// starts with it; both tests are case-sensitive, so the typed text must match the
				// case of the name or spelling.
				if(name.indexOf(filterStr.toString()) != -1 || characterParser.getSpelling(name).startsWith(filterStr.toString())){
					filterDateList.add(sortModel);
				}
			}
		}
		
		// 根据a-z进行排序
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
	
	//异步访问网络
	private class MyTask_search extends AsyncTask<String, Integer, String>{
		protected void onPreExecute() {
			super.onPreExecute();
			loadLayout.setVisibility(View.VISIBLE);
			
		}
		@Override
		protected String doInBackground(String... arg0) {
			String result = "";
			// With no network the request is skipped and the sentinel "netfail" is returned, which
			// onPostExecute detects with endsWith.
			if (HttpUtils.isNetAvailable(ShowSearchBookActivity.this)) {
				// Each pair reads its field when getValue is called, not when the array is built,
				// so the sent values are whatever the fields hold at that moment.
				NameValuePair[] nvp = {

						new NameValuePair() {
							public String getValue() {
								return shareP.getUserID();
							}

							public String getName() {
								return "userid";
							}
						}, new NameValuePair() {
											public String getValue() {
												return type;
											}

											public String getName() {
												return "type";
											}
						}, new NameValuePair() {
							public String getValue() {
								return isbn;
							}

							public String getName() {
								return "code";
							}
						}, new NameValuePair() {
							public String getValue() {
								return bookname;
							}

							public String getName() {
								return "name";
							}
						}, new NameValuePair() {
							public String getValue() {
								return publishingCompany;
							}

							public String getName() {
								return "publishingCompany";
							}
						}, new NameValuePair() {
							public String getValue() {
								return author;
							}

							public String getName() {
								return "author";
							}
						} };

				result = HttpUtils
						.postByHttpClient(ShowSearchBookActivity.this,
								"/admin/book_find.htm", nvp);
				LogUtil.d("提交后台登录",result+"");
			} else {
				result = "netfail";
			}
		return result;
		}
		
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// A null result shows a retry toast and closes the screen.
			if (result != null) {
				if (result.endsWith("netfail")) {
					// 网络不可用
					MessageBox.CreateAlertDialog("注意", "网络不可用！请检查网络设置！",
							ShowSearchBookActivity.this);
				} else {
					try {
						JSONObject json_ob = new JSONObject(result);
						// The reply's "result" must be "true"; then "note" holds the book array,
						// otherwise "note" holds a message that is shown before the screen closes.
						if (json_ob.getString("result").equals("true")) {
							JSONArray js_array = json_ob.getJSONArray("note");
							// Each successful reply builds a new list that replaces the previous
							// one entirely, so results from an earlier tab do not remain.
							SourceDateList = new ArrayList<BookModel>();
							for (int i = 0; i < js_array.length(); i++) {
								JSONObject json_book = js_array.getJSONObject(i);
								BookModel bm = new BookModel();
								// These ten fields are required: getString throws when one is
								// missing, which the outer catch turns into the "请求失败。" toast and
								// closes the screen.
								bm.setChubanshe(json_book.getString("publishingCompany").toString().trim());
								bm.setId(json_book.getString("id").toString().trim());
								bm.setJianjie(json_book.getString("content").toString().trim());
								bm.setName(json_book.getString("bookName").toString().trim());
								bm.setPagenum(json_book.getString("pageNum").toString().trim());
								bm.setShuming(json_book.getString("bookName").toString().trim());
								bm.setTiaoma(json_book.getString("ISBN").toString().trim());
								bm.setZhubian(json_book.getString("author").toString().trim());
								bm.setUserId(json_book.getString("userid").toString().trim());
								bm.setUserName(json_book.getString("userName").toString().trim());
								try {//价格
									bm.setJiage(json_book.getString("prices").toString().trim());
								} catch (Exception e) {
									bm.setJiage("");
								}
								// The three fields share one try, so if "type" is missing, "flag"
								// and "changeType" are also reset to "" even when they were read.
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
								// The index letter comes from the first pinyin letter of the book
								// name. A name whose pinyin starts with "s" gets "S", and anything
								// not A–Z, an empty name included, gets "#".
								String pinyin = characterParser.getSpelling(json_book
												.getString("bookName").toString().trim());
								String sortString = pinyin.length() > 0 ? pinyin.substring(0, 1).toUpperCase() : "#";
								// 正则表达式，判断首字母是否是英文字母
								if (sortString.matches("[A-Z]")) {
									bm.setSortLetters(sortString.toUpperCase());
								} else {
									bm.setSortLetters("#");
								}
								SourceDateList.add(bm);
							}
							// 根据a-z进行排序源数据
							Collections.sort(SourceDateList, pinyinComparator);
							// A new adapter per reply also enables the side bar and filter; text
							// already in the filter box is not reapplied to the new list.
							adapter = new BookAdapter(ShowSearchBookActivity.this, SourceDateList);
							sortListView.setAdapter(adapter);	
							loadLayout.setVisibility(View.GONE);	
						} else {
							DisplayToast(json_ob.getString("note"));
							// goback finishes the activity, so a failed search closes the screen;
							// only the no-network case keeps it open behind the dialog.
							ShowSearchBookActivity.this.goback();
						}
					} catch (Exception e) {
						Toast.makeText(ShowSearchBookActivity.this, "请求失败。", Toast.LENGTH_LONG).show();
						LogUtil.e("result", result + "____" + e.toString());
						e.printStackTrace();
						ShowSearchBookActivity.this.goback();
					}
				}
			} else {
				Toast.makeText(ShowSearchBookActivity.this, "请求失败，请稍后重试！", Toast.LENGTH_LONG).show();
				ShowSearchBookActivity.this.goback();
			}
			// Runs after every branch, so the loading overlay is hidden whatever the outcome.
			loadLayout.setVisibility(View.GONE);	
		}
		
	}
	
	// 后退
	private void goback() {
		// Sets the slide animation and finishes; used by the back icon and by every failed load
		// except the no-network case.
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		finish();
	}
}
