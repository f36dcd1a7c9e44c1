/*
 * Shows a friend's book list, fetched from the server and sorted into pinyin letter groups, with a
 * side letter bar to jump between groups. onCreateView first calls initView, which builds the
 * SharePreferenceUtil and binds the views, then initData, which sets up the comparator, the
 * side-bar listener and the click listener. If the user is logged in, it starts MyTask_search,
 * which posts the friend id and type "5", parses the JSON "note" array into BookModel objects,
 * sorts them and installs a new BookAdapter. Tapping a row opens ShowBookActivity with that book's
 * fields in a Bundle.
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

/**
 * @Description: 主页我的好友书目界面漂流瓶中所有书目的Fragment
 */
public class MyFriendPiaoLiuBook extends Fragment {
	/**
	 * Turns book names into pinyin spelling so each book can get a sort letter.
	 */
	private CharacterParser characterParser_myfriendpiao;
	/**
	 * Replaced by a new list on each successful response rather than cleared and refilled, so the
	 * adapter created in initData never sees the fetched books.
	 */
	private List<BookModel> SourceDateList_myfriendpiao;
	private BookComparator pinyinComparator_myfriendpiao;
	private SideBar sideBar_myfriendpiao;
	private TextView dialog_myfriendpiao;
	private BookAdapter adapter_myfriendpiao;
	private ListView sortListView_myfriendpiao;
	private SharePreferenceUtil shareP;
	private String type = "";// 传递给书籍界面的参数，区分点击的位置
	private LinearLayout loadLayout_myfriendpiao = null;
	/**
	 * Sent as the "userId" request parameter; filled from preferences in initView.
	 */
	private String peopleid = "";
	private String xingming = "";
	private String yonghuming = "";
	private String qq = "";
	private String weixin = "";
	private String shouji = "";
	private String youxiang = "";
	private String trueid = "";
	private String address = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getArguments();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with no parent, so the layout's root layout params are not resolved against the
		// container.
		View view = inflater.inflate(R.layout.book_listview_myfriendpiao, null);
		initView(view);
		initData();
		// shareP is only non-null here because initView ran first; when logged out, no request is
		// made and the dialog TextView (also the side bar's letter overlay) shows a static message
		// instead.
		if (shareP.getIfLogin()) {
			MyTask_search mytask_search = new MyTask_search();
			mytask_search.execute();
		} else {
			sortListView_myfriendpiao.setVisibility(View.GONE);
			sideBar_myfriendpiao.setVisibility(View.GONE);
			dialog_myfriendpiao.setVisibility(View.VISIBLE);
			dialog_myfriendpiao.setText("显示您好友漂流瓶中的书籍书目。这里目前空无一册，赶紧通知好友录入书籍吧！");
		}
		return view;
	}

	/**
	 * @Description: 控件初始化
	 * @MethodName: initView
	 * @param view
	 */
	private void initView(View view) {
		// Created here and read later by onCreateView and by the task's error paths, so initView
		// must run before either.
		shareP = new SharePreferenceUtil(getActivity());
		peopleid = shareP.getFriend_peopleid();
		xingming = shareP.getFriend_xingming();
		yonghuming = shareP.getFriend_yonghuming();
		qq = shareP.getFriend_qq();
		weixin = shareP.getFriend_weixin();
		youxiang = shareP.getFriend_youxiang();
		shouji = shareP.getFriend_shouji();
		trueid = shareP.getFriend_trueid();
		address = shareP.getFriend_address();

		loadLayout_myfriendpiao = (LinearLayout) view.findViewById(R.id.view_loading_transparent);
		// The loading overlay stays hidden until onPreExecute shows it.
		loadLayout_myfriendpiao.setVisibility(View.GONE);
		// 绑定右侧英文与黑色遮盖
		sideBar_myfriendpiao = (SideBar) view.findViewById(R.id.sidrbar_myfriendpiao);
		dialog_myfriendpiao = (TextView) view.findViewById(R.id.dialog_myfriendpiao);
		// ListView
		sortListView_myfriendpiao = (ListView) view.findViewById(R.id.list_myfriendpiao);

		// The same value goes to the server as the "type" parameter and to ShowBookActivity as the
		// "type" extra.
		type = "5";
	}

	/**
	 * ListView数据初始化与界面控件设置
	 * 
	 * @Title: initData
	 */
	protected void initData() {
		// 实例化汉字转拼音类
		characterParser_myfriendpiao = CharacterParser.getInstance();
		pinyinComparator_myfriendpiao = new BookComparator();

		// While a letter is touched, the side bar displays it in this TextView.
		sideBar_myfriendpiao.setTextView(dialog_myfriendpiao);
		// 设置右侧触摸监听
		sideBar_myfriendpiao.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
			@Override
			public void onTouchingLetterChanged(String s) {
				// 该字母首次出现的位置
				int position = adapter_myfriendpiao.getPositionForSection(s.charAt(0));
				if (position != -1) {
					sortListView_myfriendpiao.setSelection(position);
				}
			}
		});
		SourceDateList_myfriendpiao = new ArrayList<BookModel>();

		// This adapter is not attached to the ListView; the list gets its adapter only in
		// onPostExecute after a successful fetch.
		adapter_myfriendpiao = new BookAdapter(getActivity(), SourceDateList_myfriendpiao);

		sortListView_myfriendpiao.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// 在主页活动调用Fragment中，Activity.在fragment内部要表示成getActivity
				Intent intent = new Intent(getActivity(), ShowBookActivity.class);

				Bundle bundle = new Bundle();
				// The click position indexes the adapter's sorted list, so it selects the same
				// BookModel that was rendered in that row.
				bundle.putString("userid", ((BookModel) adapter_myfriendpiao.getItem(position)).getUserId());
				bundle.putString("username", ((BookModel) adapter_myfriendpiao.getItem(position)).getUserName());
				bundle.putString("trueName", ((BookModel) adapter_myfriendpiao.getItem(position)).getTrueName());
				bundle.putString("id", ((BookModel) adapter_myfriendpiao.getItem(position)).getId());
				bundle.putString("bookid", ((BookModel) adapter_myfriendpiao.getItem(position)).getBookid());
				bundle.putString("pageNum", ((BookModel) adapter_myfriendpiao.getItem(position)).getPagenum());
				bundle.putString("bookName", ((BookModel) adapter_myfriendpiao.getItem(position)).getShuming());
				bundle.putString("content", ((BookModel) adapter_myfriendpiao.getItem(position)).getJianjie());
				bundle.putString("ISBN", ((BookModel) adapter_myfriendpiao.getItem(position)).getTiaoma());
				bundle.putString("author", ((BookModel) adapter_myfriendpiao.getItem(position)).getZhubian());
				bundle.putString("publishingCompany", ((BookModel) adapter_myfriendpiao.getItem(position)).getChubanshe());
				bundle.putString("type", type);
				bundle.putString("flag", ((BookModel) adapter_myfriendpiao.getItem(position)).getFlag());
				bundle.putString("changeType", ((BookModel) adapter_myfriendpiao.getItem(position)).getChangeType());

				intent.putExtras(bundle);// 用putExtras方法

				startActivity(intent);
				// 设置切换动画，从右边进入，左边退出
				getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);// 第一个参数为进入的activity的动画，第二个参数为退出的activity的动画

			}
		});
	}

	/**
	 * @ClassName: MyTask_search
	 * @Description: 异步任务，执行查询好友漂流瓶中所有书籍的操作
	 * 
	 */
	private class MyTask_search extends AsyncTask<String, Integer, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadLayout_myfriendpiao.setVisibility(View.VISIBLE);

		}

		@Override
		protected String doInBackground(String... params) {

			// Ends up as the server response, "netfail" when the network check fails, or whatever
			// postByHttpClient returns, which onPostExecute also checks for null.
			String result;

			if (HttpUtils.isNetAvailable(getActivity())) {
				// The anonymous pairs read peopleid and type when the HTTP helper asks for them,
				// not when they are built.
				NameValuePair[] nvp = { new NameValuePair() {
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
				} };
				result = HttpUtils.postByHttpClient(getActivity(), "/admin/user_book_find.htm", nvp);
				LogUtil.d("提交后台登录", result + "");
			} else {
				result = "netfail";// 网络无法连接
			}

			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The task can finish after the fragment is detached; getActivity() is then null and
			// no view or Toast is touched.
			if (getActivity() == null) {
				return;
			}
			if (result != null) {
				// With no network, only the loading overlay is hidden; no message is shown.
				if (result.endsWith("netfail")) {// 网络请求无法连接
					loadLayout_myfriendpiao.setVisibility(View.GONE);
				} else {
					try {
						JSONObject json_ob = new JSONObject(result);
						// The body must be a JSON object whose "result" is the string "true"; a
						// non-JSON body or a missing key throws and lands in the outer catch.
						if (json_ob.getString("result").equals("true")) {
							// 1.得到Json对象数组
							JSONArray js_array = json_ob.getJSONArray("note");

							// 新建记录的ArrayList
							JSONObject json_book;
							SourceDateList_myfriendpiao = new ArrayList<BookModel>();
							for (int i = 0; i < js_array.length(); i++) {
								json_book = js_array.getJSONObject(i);

								BookModel bookModel = new BookModel();
								// These fields are required: if any is missing, getString throws,
								// the loop stops and the outer catch runs, so no partial list is
								// shown.
								bookModel.setChubanshe(json_book.getString("publishingCompany").toString().trim());
								bookModel.setId(json_book.getString("id").toString().trim());
								bookModel.setBookid(json_book.getString("bookid").toString().trim());
								bookModel.setJianjie(json_book.getString("content").toString().trim());
								bookModel.setName(json_book.getString("bookName").toString().trim());
								bookModel.setPagenum(json_book.getString("pageNum").toString().trim());
								bookModel.setShuming(json_book.getString("bookName").toString().trim());
								bookModel.setTiaoma(json_book.getString("ISBN").toString().trim());
								bookModel.setZhubian(json_book.getString("author").toString().trim());
								bookModel.setUserId(json_book.getString("userId").toString().trim());
								bookModel.setUserName(json_book.getString("userName").toString().trim());

								// Optional fields fall back to an empty string when the key is
								// missing.
								try {
									bookModel.setJiage(json_book.getString("prices").toString().trim());
								} catch (Exception e) {
									bookModel.setJiage("");
								}
								try {
									bookModel.setFlag(json_book.getString("flag").toString().trim());
								} catch (Exception e) {
									bookModel.setFlag("");
								}
								try {
									bookModel.setType(json_book.getString("type").toString().trim());
								} catch (Exception e) {
									bookModel.setType("");
								}
								try {
									bookModel.setChangeType(json_book.getString("changeType").toString().trim());
								} catch (Exception e) {
									bookModel.setChangeType("");
								}
								try {
									bookModel.setFlowcontent(json_book.getString("flowcontent").toString().trim());
								} catch (Exception e) {
									bookModel.setFlowcontent("");
								}
								try {
									bookModel.setTrueName(json_book.getString("trueName").toString().trim());
								} catch (Exception e) {
									bookModel.setTrueName("");
								}

								// 汉字转换成拼音
								String pinyin = characterParser_myfriendpiao.getSpelling(json_book.getString("bookName").toString().trim());

								// The sort letter is the first character of the book name's
								// pinyin, upper-cased; anything outside A-Z, and an empty book
								// name, is grouped under "#".
								String sortString = pinyin.length() > 0 ? pinyin.substring(0, 1).toUpperCase() : "#";
								// 正则表达式，判断首字母是否是英文字母
								if (sortString.matches("[A-Z]")) {
									bookModel.setSortLetters(sortString.toUpperCase());
								} else {
									bookModel.setSortLetters("#");
								}

								SourceDateList_myfriendpiao.add(bookModel);
							}
							// 根据a-z进行排序源数据
							Collections.sort(SourceDateList_myfriendpiao, pinyinComparator_myfriendpiao);
							// A fresh adapter replaces the old one, so the side-bar and click
							// listeners, which read the field, now use the fetched books.
							adapter_myfriendpiao = new BookAdapter(getActivity(), SourceDateList_myfriendpiao);
							sortListView_myfriendpiao.setAdapter(adapter_myfriendpiao);

							loadLayout_myfriendpiao.setVisibility(View.GONE);

						} else {
							// A well-formed response whose "result" is not "true" hides the list
							// and side bar and shows the empty-shelf text in their place.
							Toast.makeText(getActivity(), "请求失败。", Toast.LENGTH_LONG).show();
							sortListView_myfriendpiao.setVisibility(View.GONE);
							sideBar_myfriendpiao.setVisibility(View.GONE);
							dialog_myfriendpiao.setVisibility(View.VISIBLE);
							dialog_myfriendpiao.setText("显示您好友漂流瓶中的书籍书目。这里目前空无一册，赶紧通知好友添加书籍吧！");
						}
					} catch (Exception e) {
						// On a parse failure, the shared preference flag is set and the list is
						// left as it was.
						shareP.setIfChange(true);
						Toast.makeText(getActivity(), "请求失败。", Toast.LENGTH_LONG).show();
						LogUtil.e("result", result + "____" + e.toString());
						e.printStackTrace();
					}

				}
			} else {
				// A null response is treated like a parse failure: the flag is set and a retry
				// message is shown.
				shareP.setIfChange(true);
				Toast.makeText(getActivity(), "请求失败，请稍后重试！", Toast.LENGTH_LONG).show();
			}
			// This runs on every path while the fragment is attached, so the loading view shown in
			// onPreExecute is hidden at the end.
			loadLayout_myfriendpiao.setVisibility(View.GONE);
		}

	};

}
