/*
 * Fetches the books matching the current user's id and the "type" passed in the launching intent,
 * and shows them in a list sorted by the first pinyin letter of each book name. onCreate reads the
 * type, binds the views, wires the letter side bar, the filter box and row clicks, then starts
 * MyTask_search. That task posts userId and type, parses the JSON reply into BookModel objects,
 * sorts them with BookComparator and installs a fresh BookAdapter. SourceDateList and adapter are
 * shared fields: the task replaces both, and the side bar, filter and row clicks use whichever is
 * current.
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

public class MyBookCircleActivity extends BaseActivity {

	private ListView sortListView;
	private SideBar sideBar;
	private TextView dialog;
	private BookAdapter adapter;
	private ClearEditText mClearEditText;

	private String type = "";

	/**
	 * 汉字转换成拼音的类
	 */
	private CharacterParser characterParser;
	private List<BookModel> SourceDateList;

	/**
	 * 根据拼音来排列ListView里面的数据类
	 */
	private BookComparator pinyinComparator;
	private ImageView details_imageview_gohome;
	private SharePreferenceUtil shareP;
	private LinearLayout loadLayout = null;
	private MyTask_search mytask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_listview_sort_main);

		Bundle bundle = getIntent().getExtras();
		// The type is sent to the server in MyTask_search and passed on unchanged to the detail
		// screen.
		type = bundle.getString("type");
		// Must run before initView, which registers listeners on sideBar, sortListView and
		// mClearEditText.
		findViewById();
		initView();
		mytask = new MyTask_search();
		mytask.execute();
	}

	@Override
	protected void findViewById() {
		loadLayout = (LinearLayout) findViewById(R.id.view_loading_transparent);
		// The loading overlay stays hidden until onPreExecute shows it and is hidden again at the
		// end of onPostExecute.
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
		// 实例化汉字转拼音类
		characterParser = CharacterParser.getInstance();

		pinyinComparator = new BookComparator();
		sideBar.setTextView(dialog);

		// This empty list and adapter are never attached to sortListView, so rows only appear once
		// onPostExecute sets a new adapter; until then the side bar and filter act on this empty
		// adapter.
		SourceDateList = new ArrayList<BookModel>();
		adapter = new BookAdapter(this, SourceDateList);
		// 设置右侧触摸监听
		sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

			@Override
			public void onTouchingLetterChanged(String s) {
				// 该字母首次出现的位置
				int position = adapter.getPositionForSection(s.charAt(0));
				// getPositionForSection gives -1 when no book starts with the touched letter, and
				// the list is then left where it is.
				if (position != -1) {
					sortListView.setSelection(position);
				}

			}
		});

		sortListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// 这里要利用adapter.getItem(position)来获取当前position所对应的对象
				Intent resultIntent = new Intent(MyBookCircleActivity.this, ShowMyBookActivity.class);
				Bundle bundle = new Bundle();
				// Every field comes from the row tapped in the adapter currently attached, so the
				// position matches what the user sees even after filtering.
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
				// This is the activity's own type from the intent, not a field of the tapped book.
				bundle.putString("type", type);
				bundle.putString("flag", ((BookModel) adapter.getItem(position)).getFlag());
				bundle.putString("changeType", ((BookModel) adapter.getItem(position)).getChangeType());
				bundle.putString("flowcontent", ((BookModel) adapter.getItem(position)).getFlowcontent());
				resultIntent.putExtras(bundle);
				startActivity(resultIntent);
				overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}
		});

		// 根据输入框输入值的改变来过滤搜索
		mClearEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// 当输入框里面的值为空，更新为原来的列表，否则为过滤数据列表
				filterData(s.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	/**
	 * 为ListView填充数据
	 */
	private List<BookModel> filledData(String[] date) {
		// Turns plain names into models, giving each a sort letter from the first character of its
		// pinyin spelling, with "#" for anything other than A to Z.
		List<BookModel> mSortList = new ArrayList<BookModel>();

		for (int i = 0; i < date.length; i++) {
			BookModel sortModel = new BookModel();
			sortModel.setName(date[i]);
			// 汉字转换成拼音
			String pinyin = characterParser.getSpelling(date[i]);
			// For example a name whose spelling begins "shu" gets "S".
			String sortString = pinyin.substring(0, 1).toUpperCase();

			// 正则表达式，判断首字母是否是英文字母
			if (sortString.matches("[A-Z]")) {
				sortModel.setSortLetters(sortString.toUpperCase());
			} else {
				sortModel.setSortLetters("#");
			}
			sortModel.setId("");
			mSortList.add(sortModel);
		}
		return mSortList;

	}

	/**
	 * 根据输入框中的值来过滤数据并更新ListView
	 */

	private void filterData(String filterStr) {
		// With an empty filter the whole SourceDateList is used and sorted in place; otherwise a
		// book is kept when its name contains the text or its pinyin spelling starts with it, both
		// case-sensitive.
		List<BookModel> filterDateList = new ArrayList<BookModel>();

		if (TextUtils.isEmpty(filterStr)) {
			// This is the same list object, so the sort below reorders SourceDateList itself; it
			// is already in comparator order, so the order does not change.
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

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling with interruption stops a pending request, and a cancelled AsyncTask skips
		// onPostExecute, so the finished activity is not updated.
		mytask.cancel(true);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * 返回按钮处理函数
	 */
	private void goback() {
		// The transition is set before finish so the closing screen uses the same animation as the
		// detail screen.
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		finish();
	}

	/**
	 * Runs the book search off the main thread, showing the overlay while it works and filling the
	 * list when the reply arrives.
	 */
	private class MyTask_search extends AsyncTask<String, Integer, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadLayout.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(String... params) {
			String result = null;
			// Without a network no request is made and the sentinel "netfail" is returned for
			// onPostExecute to recognise.
			if (HttpUtils.isNetAvailable(MyBookCircleActivity.this)) {
				// Values are read from shareP and type when HttpUtils asks for them, not when the
				// array is built.
				NameValuePair[] nvp = new NameValuePair[] { new NameValuePair() {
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
				// A null result is possible here; onPostExecute treats it as a failed request and
				// closes the screen.
				result = HttpUtils.postByHttpClient(MyBookCircleActivity.this,
						"/admin/user_book_find.htm", nvp);
				LogUtil.d("提交后台登录", result + "");
			} else {
				result = "netfail";
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			if (result != null) {
				if (!result.endsWith("netfail")) {
					try {
						JSONObject json_ob = new JSONObject(result);
						// The reply must carry "result" equal to "true"; then "note" is the book
						// array, otherwise "note" is a message that is shown before the screen
						// closes.
						if (json_ob.getString("result").equals("true")) {
							JSONArray js_array = json_ob.getJSONArray("note");
							// A new list replaces the old one, and a new adapter is built from it
							// below so the filter and side bar work on the fetched books.
							SourceDateList = new ArrayList<BookModel>();
							for (int i = 0; i < js_array.length(); i++) {
								JSONObject json_book = js_array.getJSONObject(i);
								BookModel bm = new BookModel();
								// These required fields use getString, which throws when a key is
								// missing; that jumps to the outer catch, which shows a toast and
								// closes the screen.
								bm.setChubanshe(json_book.getString("publishingCompany")
										.toString().trim());
								bm.setId(json_book.getString("id").toString().trim());
								bm.setBookid(json_book.getString("bookid").toString().trim());
								bm.setJianjie(json_book.getString("content").toString().trim());
								// bookName is stored both as the name, which the filter searches,
								// and as shuming, which is passed to the detail screen as
								// bookName.
								bm.setName(json_book.getString("bookName").toString().trim());
								bm.setPagenum(json_book.getString("pageNum").toString().trim());
								bm.setShuming(json_book.getString("bookName").toString().trim());
								bm.setTiaoma(json_book.getString("ISBN").toString().trim());
								bm.setZhubian(json_book.getString("author").toString().trim());
								bm.setUserId(json_book.getString("userId").toString().trim());
								bm.setUserName(json_book.getString("userName").toString().trim());
								// Optional fields each fall back to an empty string when absent.
								try {
									bm.setJiage(json_book.getString("prices").toString().trim());
								} catch (Exception e) {
									bm.setJiage("");
								}
								// These three share one try block, so if any is missing all three
								// become empty, even ones already set.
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
								// 汉字转换成拼音
								String pinyin = characterParser.getSpelling(
										json_book.getString("bookName").toString().trim());
								// An empty spelling gives "#"; otherwise the first character is
								// uppercased, so a spelling starting "hong" gives "H" and one
								// starting with a digit falls to "#" below.
								pinyin = pinyin.length() > 0 ? pinyin.substring(0, 1).toUpperCase() : "#";
								// 是否是大写字母
								if (pinyin.matches("[A-Z]")) {
									bm.setSortLetters(pinyin.toUpperCase());
								} else {
									bm.setSortLetters("#");
								}
								SourceDateList.add(bm);
							}
							// Sorting here lets the side bar find the first row for each letter.
							Collections.sort(SourceDateList, pinyinComparator);// 根据a-z进行排序
							adapter = new BookAdapter(MyBookCircleActivity.this, SourceDateList);
							sortListView.setAdapter(adapter);
						} else {
							DisplayToast(json_ob.getString("note"));
							goback();
						}

					} catch (Exception e) {
						Toast.makeText(MyBookCircleActivity.this, "请求失败。", Toast.LENGTH_LONG).show();
						LogUtil.e("result", result + "____" + e.toString());
						e.printStackTrace();
						goback();
					}
				} else {
					// On network failure only an alert is shown and the screen stays open, unlike
					// the other failure branches.
					MessageBox.CreateAlertDialog("注意", "网络不可用！请检查网络设置！", MyBookCircleActivity.this);
				}
			} else {
				Toast.makeText(MyBookCircleActivity.this, "请求失败，请稍后重试！", Toast.LENGTH_LONG).show();
				goback();
			}
			// Runs on every branch, including those that have already called goback.
			loadLayout.setVisibility(View.GONE);
		}
	}
}
