/*
 * Shows the books a friend has put up for lending as a pinyin-sorted list with a letter side bar,
 * and opens a book's detail screen on tap. onCreateView builds the views and reads the friend's
 * profile from SharePreferenceUtil. Only when the user is logged in does it start MyTask_search,
 * which posts the friend's id and a type to the server off the main thread. onPostExecute turns
 * the returned JSON into BookModel entries, sorts them and installs a fresh BookAdapter, which the
 * side bar and click listeners reach through the shared adapter field. Without a login, or when
 * the server's result is not "true", the list and side bar are hidden and the letter TextView
 * shows a fixed hint.
 */
package com.miterix.books.subfragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.miterix.books.R;
import com.miterix.books.adapter.BookAdapter;
import com.miterix.books.https.HttpUtils;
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

public class MyFriendChuJieBook extends Fragment {
	/**
	 * Query type; initView sets it to "1", and the same value is sent to the server as "type" and
	 * passed to ShowBookActivity under the "type" key.
	 */
	private String type = "";

	// ListView
	private ListView sortListView_myfriendjie;
	// SideBar
	private SideBar sideBar_myfriendjie;
	// 显示字母
	private TextView dialog_myfriendjie;

	/**
	 * Source of the login state and the friend's profile, and holder of the change flag that
	 * failed requests set to true.
	 */
	private SharePreferenceUtil shareP;

	// 存放 Book 类表单
	private List<BookModel> SourceDateList_myfriendjie;

	/**
	 * Used only to spell each book name so its first letter can become the sort letter.
	 */
	private CharacterParser characterParser_myfriendjie;
	// 根据拼音来排列book
	private BookComparator pinyinComparator_myfriendjie;

	/**
	 * Replaced on each successful load; the listeners read this field when an event fires, so they
	 * use whichever adapter is current.
	 */
	private BookAdapter adapter_myfriendjie;

	/**
	 * Loading overlay: hidden in initView, shown in onPreExecute, and hidden again on every
	 * outcome of onPostExecute.
	 */
	private LinearLayout loadLayout_myfriendjie = null;

	/**
	 * Friend profile read from preferences in initView; of these, only peopleid goes into the
	 * request, as userId.
	 */
	private String peopleid = "", xingming = "", yonghuming = "", qq = "",
			weixin = "", shouji = "", youxiang = "", trueid = "", address = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The returned arguments Bundle is not kept; the fragment takes its data from preferences
		// instead.
		getArguments();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.book_listview_myfriendjie, null);
		// initView must run before initData, since initData wires listeners onto the side bar and
		// list that initView looks up.
		initView(view);
		initData();
		// Without a login no request is made, and the side bar's letter TextView doubles as the
		// empty-state message.
		if (shareP.getIfLogin() == true) {
			MyTask_search task_search = new MyTask_search();
			task_search.execute();
		} else {
			sortListView_myfriendjie.setVisibility(View.GONE);
			sideBar_myfriendjie.setVisibility(View.GONE);
			dialog_myfriendjie.setVisibility(View.VISIBLE);
			dialog_myfriendjie
					.setText("显示您好友计划出借的书籍书目。这里目前空无一册，赶紧通知好友录入书籍吧！");
		}
		return view;
	}

	private void initView(View view) {
		// shareP is created here, so it is null until onCreateView runs; the login check right
		// after initView depends on this order.
		shareP = new SharePreferenceUtil(getActivity());
		peopleid = shareP.getFriend_peopleid();// id
		xingming = shareP.getFriend_xingming();
		yonghuming = shareP.getFriend_yonghuming();
		qq = shareP.getFriend_qq();
		weixin = shareP.getFriend_weixin();
		youxiang = shareP.getFriend_youxiang();
		shouji = shareP.getFriend_shouji();
		trueid = shareP.getFriend_trueid();
		address = shareP.getFriend_address();
		loadLayout_myfriendjie = (LinearLayout) view
				.findViewById(R.id.view_loading_transparent);
		loadLayout_myfriendjie.setVisibility(View.GONE);
		sideBar_myfriendjie = (SideBar) view
				.findViewById(R.id.sidrbar_myfriendjie);
		dialog_myfriendjie = (TextView) view
				.findViewById(R.id.dialog_myfriendjie);
		sortListView_myfriendjie = (ListView) view
				.findViewById(R.id.list_myfriendjie);
		type = "1";
	}

	protected void initData() {

		characterParser_myfriendjie = CharacterParser.getInstance();

		pinyinComparator_myfriendjie = new BookComparator();

		// The side bar shows the touched letter in this TextView, the same view used for the empty
		// message.
		sideBar_myfriendjie.setTextView(dialog_myfriendjie);

		// 根据拼音排列ListView
		SourceDateList_myfriendjie = new ArrayList<BookModel>();
		// This adapter wraps an empty list and is not set on the ListView here; the list shows
		// nothing until onPostExecute sets its own adapter.
		adapter_myfriendjie = new BookAdapter(getActivity(),
				SourceDateList_myfriendjie);
		// 设置右侧触摸监听
		sideBar_myfriendjie
				.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

					@Override
					public void onTouchingLetterChanged(String s) {
						// 该字母首次出现的位置
						int position = adapter_myfriendjie
								.getPositionForSection(s.charAt(0));
						// getPositionForSection gives -1 when no book has that sort letter, for
						// example touching Q with no Q titles, and then the list is not moved.
						if (position != -1) {
							sortListView_myfriendjie.setSelection(position);
						}

					}
				});

		sortListView_myfriendjie
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// 这里要利用adapter.getItem(position)来获取当前position所对应的对象
						Intent resultIntent = new Intent(getActivity(),
								ShowBookActivity.class);
						// Each field of the tapped BookModel goes into the Bundle under a fixed
						// key; "type" carries the fragment's own "1", not the book's type field.
						Bundle b = new Bundle();
						b.putString("userid", ((BookModel) adapter_myfriendjie
								.getItem(position)).getUserId());
						b.putString("username",
								((BookModel) adapter_myfriendjie
										.getItem(position)).getUserName());
						b.putString("trueName",
								((BookModel) adapter_myfriendjie
										.getItem(position)).getTrueName());
						b.putString("id", ((BookModel) adapter_myfriendjie
								.getItem(position)).getId());
						b.putString("bookid", ((BookModel) adapter_myfriendjie
								.getItem(position)).getBookid());
						b.putString("pageNum", ((BookModel) adapter_myfriendjie
								.getItem(position)).getPagenum());
						b.putString("bookName",
								((BookModel) adapter_myfriendjie
										.getItem(position)).getShuming());
						b.putString("content",
								((BookModel) adapter_myfriendjie
										.getItem(position)).getJianjie());
						b.putString("ISBN", ((BookModel) adapter_myfriendjie
								.getItem(position)).getTiaoma());
						b.putString("author",
								((BookModel) adapter_myfriendjie
										.getItem(position)).getZhubian());
						b.putString("publishingCompany",
								((BookModel) adapter_myfriendjie
										.getItem(position)).getChubanshe());
						b.putString("type", type);
						b.putString("flag", ((BookModel) adapter_myfriendjie
								.getItem(position)).getFlag());
						b.putString("changeType",
								((BookModel) adapter_myfriendjie
										.getItem(position)).getChangeType());
						resultIntent.putExtras(b);
						startActivity(resultIntent);
						// Slide animation applied right after the detail screen is started.
						getActivity().overridePendingTransition(
								R.anim.push_left_in, R.anim.push_left_out);

					}
				});
	}

	/**
	 * 搜索后台
	 */
	private class MyTask_search extends AsyncTask<String, Integer, String> {
		protected void onPreExecute() {
			super.onPreExecute();
			// Runs on the main thread before doInBackground, so the overlay is visible during the
			// request.
			loadLayout_myfriendjie.setVisibility(View.VISIBLE);
		}

		// 后台运行
		protected String doInBackground(String... params) {
			String result;
			// With no network the task skips the post and returns the marker "netfail".
			if (HttpUtils.isNetAvailable(getActivity())) {
				// Two form fields: userId carries the friend's peopleid and type carries the
				// fragment's type, both read when the client asks for their values.
				NameValuePair[] nvp = new NameValuePair[] {
						new NameValuePair() {

							@Override
							public String getValue() {
								return peopleid;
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
						}

				};
				result = HttpUtils.postByHttpClient(getActivity(),
						"/admin/user_book_find.htm", nvp);
				LogUtil.d("提交后台登录", result + "");
			} else {
				result = "netfail";
			}

			return result;
		}

		// UI界面更新显示
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result != null) {
				// endsWith rather than equals, so any result ending in "netfail" counts as a
				// network failure: only the overlay is hidden, with no toast.
				if (!result.endsWith("netfail")) {
					try {
						JSONObject json_ob = new JSONObject(result);
						// Only the string "true" under "result" counts as success; any other value
						// shows the empty-state hint instead.
						if (json_ob.getString("result").equals("true")) {
							JSONArray js_array = json_ob.getJSONArray("note");
							// A new list replaces the field, so repeated loads never append to
							// earlier results.
							SourceDateList_myfriendjie = new ArrayList<BookModel>();
							for (int i = 0; i < js_array.length(); i++) {
								JSONObject json_book = js_array.getJSONObject(i);
								BookModel bm = new BookModel();
								// Required keys: getString throws if publishingCompany, id,
								// bookid, content, bookName, pageNum, ISBN, author, userId or
								// userName is missing, and the outer catch then drops the whole
								// list, not just this book.
								bm.setChubanshe(json_book
										.getString("publishingCompany")
										.toString().trim());
								bm.setId(json_book.getString("id").toString()
										.trim());
								bm.setBookid(json_book.getString("bookid")
										.toString().trim());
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
								bm.setUserId(json_book.getString("userId")
										.toString().trim());
								bm.setUserName(json_book.getString("userName")
										.toString().trim());
								// Optional keys: each is read in its own try, so a missing value
								// becomes an empty string and the book is still added.
								try {
									bm.setJiage(json_book.getString("prices")
											.toString().trim());
								} catch (Exception e) {
									bm.setJiage("");
								}
								try {
									bm.setFlag(json_book.getString("flag")
											.toString().trim());
								} catch (Exception e) {
									bm.setFlag("");
								}
								try {
									bm.setType(json_book.getString("type")
											.toString().trim());
								} catch (Exception e) {
									bm.setType("");
								}
								try {
									bm.setChangeType(json_book.getString(
											"changeType").toString().trim());
								} catch (Exception e) {
									bm.setChangeType("");
								}

								try {
									bm.setFlowcontent(json_book.getString(
											"flowcontent").toString().trim());
								} catch (Exception e) {
									bm.setFlowcontent("");
								}
								try {
									bm.setTrueName(json_book
											.getString("trueName").toString()
											.trim());
								} catch (Exception e) {
									bm.setTrueName("");
								}
								// 汉字转换成拼音
								String pinyin = characterParser_myfriendjie
										.getSpelling(
												json_book.getString("bookName")
														.toString().trim())
										.substring(0, 1).toUpperCase();

								// 正则表达式，判断首字母是否是英文字母
								if (pinyin.matches("[A-Z]")) {
									bm.setSortLetters(pinyin.toUpperCase());
								} else {
									bm.setSortLetters("#");
								}

								SourceDateList_myfriendjie.add(bm);
							}
							// Sorted before the adapter is built, so the side bar's first-position
							// lookup sees the final order.
							Collections.sort(SourceDateList_myfriendjie,
									pinyinComparator_myfriendjie);
							// The adapter is rebuilt because the list was replaced above.
							// The previous adapter still points at the old empty list, and the
							// click and side-bar listeners read from adapter_myfriendjie, so they
							// follow this new one.
							adapter_myfriendjie = new BookAdapter(
									getActivity(), SourceDateList_myfriendjie);
							sortListView_myfriendjie
									.setAdapter(adapter_myfriendjie);
							loadLayout_myfriendjie.setVisibility(View.GONE);

						} else {
							Toast.makeText(getActivity(), "请求失败。",
									Toast.LENGTH_LONG).show();
							sortListView_myfriendjie.setVisibility(View.GONE);
							sideBar_myfriendjie.setVisibility(View.GONE);
							dialog_myfriendjie.setVisibility(View.VISIBLE);
							dialog_myfriendjie
									.setText("显示您好友计划出借的书籍书目。这里目前空无一册，赶紧通知好友添加书籍吧！");
							loadLayout_myfriendjie.setVisibility(View.GONE);
						}
					} catch (Exception e) {
						// Parse failure: the change flag is set, the raw body is logged and the
						// overlay hidden, while the list keeps whatever it showed before.
						shareP.setIfChange(true);
						Toast.makeText(getActivity(), "请求失败。",
								Toast.LENGTH_LONG).show();
						LogUtil.e("result", result + "____" + e.toString());
						loadLayout_myfriendjie.setVisibility(View.GONE); // json格式错误
						e.printStackTrace();
					}
				} else {
					loadLayout_myfriendjie.setVisibility(View.GONE); // 网络错误
				}
			} else {
				// A null result gets the same flag and overlay handling as a parse failure, but
				// with a retry-later message.
				shareP.setIfChange(true);
				loadLayout_myfriendjie.setVisibility(View.GONE); // 数据对接错误
				Toast.makeText(getActivity(), "请求失败，请稍后重试！",
						Toast.LENGTH_LONG).show();
			}
		}
	}
}
