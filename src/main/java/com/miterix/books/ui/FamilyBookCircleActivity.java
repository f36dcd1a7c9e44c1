/*
 * Shows the books of one listing type, named by the intent extra "type", as a list sorted by
 * pinyin initial, with a letter side bar and a text filter. onCreate looks up the views, sets the
 * listeners and starts MyTask_search. That task posts the stored user id and the type to the
 * server in the background. On the UI thread it parses the JSON "note" array into BookModel
 * objects, sorts them and installs a BookAdapter. SourceDateList and adapter are set only there,
 * and the listeners check them for null before use. Tapping a row forwards its fields to
 * ShowBookActivity, and a failed load shows a message and closes the screen.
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

public class FamilyBookCircleActivity extends BaseActivity{

	private ListView sortListView;
	private SideBar sideBar;
	private TextView dialog;
	private BookAdapter adapter;
	private ClearEditText mClearEditText;
	private ImageView details_imageview_gohome;
	
	private SharePreferenceUtil shareP;
	/**
	 * Filled from the intent in onCreate, sent as the "type" request parameter, and passed on to
	 * ShowBookActivity.
	 */
	private String type = "";
	private LinearLayout loadLayout = null;
	/**
	 * 汉字转换成拼音的类
	 */
	private CharacterParser characterParser;
	/**
	 * The full parsed list, kept unfiltered so filterData can always rebuild the view from it;
	 * null until the task succeeds.
	 */
	private List<BookModel> SourceDateList;
	/**
	 * 根据拼音来排列ListView里面的数据类
	 */
	private BookComparator pinyinComparator;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_listview_sort_main);
		// The caller must supply the "type" extra; FamilyBookStoreActivity passes "1", "2" or "5".
		type = getIntent().getExtras().getString("type");
		findViewById();
		initView();
		// The adapter is only created when this task succeeds. Until then, touching the side bar
		// or typing in the filter box does nothing.
		MyTask_search mytask = new MyTask_search();
		mytask.execute();
	}

	protected void findViewById() {
		loadLayout = (LinearLayout) findViewById(R.id.view_loading_transparent);
		// Hidden at first; the task's onPreExecute shows it and onPostExecute hides it again.
		loadLayout.setVisibility(View.GONE);
		sideBar = (SideBar) findViewById(R.id.sidrbar);
		dialog = (TextView) findViewById(R.id.dialog);
		sortListView = (ListView) findViewById(R.id.country_lvcountry);
		mClearEditText = (ClearEditText) findViewById(R.id.filter_edit);
	}

	public void initView() {
		
		details_imageview_gohome = (ImageView) findViewById(R.id.details_imageview_gohome);
		details_imageview_gohome.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goback();
			}
		});
		shareP = new SharePreferenceUtil(this);
		// 实例化汉字转拼音类
		characterParser = CharacterParser.getInstance();
		pinyinComparator = new BookComparator();
		// 设置右侧触摸监听
		sideBar.setTextView(dialog);
		sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
			@Override
			public void onTouchingLetterChanged(String s) {
				// 列表尚未加载
				if (adapter == null) {
					return;
				}
				// 该字母首次出现的位置
				int position = adapter.getPositionForSection(s
						.charAt(0));
				if (position != -1) {
					sortListView.setSelection(position);
				}
			}
		});
		// 设置item点击监听
		sortListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes the adapter's current, possibly filtered, list, so the fields
				// come from the row that was tapped. Most keys match the JSON keys the values were
				// parsed from. flag and changeType may be empty strings when the server omitted
				// them.
				Intent resultIntent = new Intent(FamilyBookCircleActivity.this,ShowBookActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("userid", ((BookModel) adapter.getItem(position)).getUserId());
				bundle.putString("username", ((BookModel) adapter.getItem(position)).getUserName());
				bundle.putString("trueName", ((BookModel) adapter.getItem(position)).getTrueName());
				bundle.putString("id", ((BookModel) adapter.getItem(position)).getId());
				bundle.putString("bookid", ((BookModel) adapter.getItem(position)).getBookid());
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
		mClearEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start,int before, int count) {
				//当输入框里面的值为空，更新为原来的列表，否则为过滤数据列表
				filterData(s.toString());
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}
	/**
	 * 根据输入框中的值来过滤数据并更新ListView
	 * @param filterStr
	 */
	private void filterData(String filterStr) {
		// 列表尚未加载
		if (SourceDateList == null || adapter == null) {
			return;
		}
		List<BookModel> filterDateList = new ArrayList<BookModel>();
		if (TextUtils.isEmpty(filterStr)) {
			// This uses the source list itself, not a copy, so the sort below reorders
			// SourceDateList in place; it is already in comparator order.
			filterDateList = SourceDateList;
		} else {
			filterDateList.clear();
			for (BookModel sortModel : SourceDateList) {
				String name = sortModel.getName();
				if (name.indexOf(filterStr.toString()) != -1 || characterParser.getSpelling(name).startsWith(filterStr.toString())) {
					filterDateList.add(sortModel);
				}
			}
		}
		// 根据a-z进行排序
		Collections.sort(filterDateList, pinyinComparator);
		adapter.updateListView(filterDateList);
	}

	protected void onDestroy() {
		super.onDestroy();
	}
	
	public void onBackPressed(){
		super.onBackPressed();
	}
	/**
	 * Used by the home button and by every failure path of the task.
	 */
	private void goback(){
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		finish();
	}
	/**
	 * Loads the list once per activity start. doInBackground returns the raw response or the
	 * marker "netfail", and onPostExecute turns it into models or a message.
	 */
	private class MyTask_search extends AsyncTask<String, Integer, String> {

		protected void onPreExecute() {
			super.onPreExecute();
			loadLayout.setVisibility(View.VISIBLE);
		}

		protected String doInBackground(String... unused) {
			String returnStr = "";
			// With no network no request is made, and the "netfail" marker is handed to
			// onPostExecute instead.
			if(HttpUtils.isNetAvailable(FamilyBookCircleActivity.this)){
				NameValuePair[] nvp = new NameValuePair[] {
						new NameValuePair() {
							@Override
							public String getValue() {
								return shareP.getUserID();
							}
							public String getName() {
								return "userId";
							}
						},
						new NameValuePair(){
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
				// The returned string is expected to be a JSON object with "result" and "note"
				// keys, which onPostExecute reads.
				returnStr = HttpUtils.postByHttpClient(FamilyBookCircleActivity.this,
						"/admin/user_family_book_find.htm", nvp);

				LogUtil.d("提交后台登录", returnStr+"");
			}else{
				returnStr = "netfail";
			}
			return returnStr;
		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				// A null result from the HTTP call is treated as a failed request and closes the
				// screen.
				if(result != null){
					if(result.endsWith("netfail")){
						MessageBox.CreateAlertDialog("注意", "网络不可用！请检查网络设置！", FamilyBookCircleActivity.this);
					}else{
						JSONObject json_ob = new JSONObject(result);
						// When "result" is not the string "true", "note" is read as a message
						// string instead of an array; it is shown before closing.
						if(json_ob.getString("result").equals("true")){
							
							JSONArray js_array = json_ob.getJSONArray("note");
							SourceDateList = new ArrayList<BookModel>();
							for (int i = 0; i < js_array.length(); i++) {
								JSONObject json_book = js_array.getJSONObject(i);
								BookModel bm = new BookModel();
								// These keys are required; if any one is missing, getString throws
								// to the outer catch and the whole load fails. The optional keys
								// below each have their own try and default to "".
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
								try {
									bm.setJiage(json_book.getString("prices").toString().trim());
								} catch (Exception e) {
									bm.setJiage("");
								}
								// flag, changeType and type share one try block, so if any one is
								// missing all three are reset to "", including those already set.
								try {
									bm.setFlag(json_book.getString("flag").toString().trim());
									bm.setChangeType(json_book.getString("changeType").toString().trim());
									bm.setType(json_book.getString("type").toString().trim());
								} catch (Exception e) {
									bm.setFlag("");bm.setChangeType("");bm.setType("");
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
								// The sort letter comes from the book name's spelling. A spelling
								// starting with "s" gives "S", which matches the regex and is
								// stored. One starting with "3" fails the regex and is stored as
								// "#".
								String pinyin = characterParser.getSpelling(json_book.getString("bookName").toString().trim());
								// An empty pinyin, or a first character outside A–Z, is grouped
								// under "#".
								String sortString = pinyin.length() > 0 ? pinyin.substring(0, 1).toUpperCase() : "#";
								// 正则表达式，判断首字母是否是英文字母
								if (sortString.matches("[A-Z]")) {
									bm.setSortLetters(sortString.toUpperCase());
								} else {
									bm.setSortLetters("#");
								}
								SourceDateList.add(bm);
							}
							// 对数据源进行排列
							Collections.sort(SourceDateList, pinyinComparator);
							// Creating the adapter here is what makes the side bar and the filter
							// box start working.
							adapter = new BookAdapter(FamilyBookCircleActivity.this, SourceDateList);
							sortListView.setAdapter(adapter);
						}else{
							DisplayToast(json_ob.getString("note"));
							goback();
						}
					}
				}else{
					Toast.makeText(FamilyBookCircleActivity.this, "请求失败，请稍后重试！", Toast.LENGTH_LONG).show();
					goback();
				}
			} catch (Exception e) {
				Toast.makeText(FamilyBookCircleActivity.this, "请求失败。", Toast.LENGTH_LONG).show();
				LogUtil.e("result", result + "____" + e.toString());
				e.printStackTrace();
				goback();
			}
			// Runs after every branch, including those that have already called goback.
			loadLayout.setVisibility(View.GONE);
		}
	}
}
