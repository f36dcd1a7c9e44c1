/*
 * Shows the books a friend has listed for sale, as an alphabetical list with a letter index bar
 * beside it. onCreateView calls initView, then initData, and only then starts MyTask_search when
 * the user is logged in. initView reads the friend's id from shared preferences and sets the
 * request type. The task posts that id and type to the book lookup endpoint and turns the JSON
 * "note" array into BookModel items. It sorts them by the pinyin initial of each book name and
 * binds them to the list, and a tap on an item opens ShowBookActivity with that book's fields.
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
 * 好友计划出售的书目页面
 */
public class MyFriendChuShouBook extends Fragment {

	/**
	 * Set to "2" in initView before any request runs; sent as the "type" parameter and also
	 * forwarded as the "type" extra on item click, in place of each book's own type field.
	 */
	private String type = "";
	
	private LinearLayout loadLayout_myfriendshou = null;
	
	/**
	 * dialog_myfriendshou has two jobs: it is the side bar's letter popup, and it shows the
	 * empty-state text when the list is hidden.
	 */
	private SideBar sideBar_myfriendshou;
	private ListView sortListView_myfriendshou;
	private TextView dialog_myfriendshou;
	private BookAdapter adapter_myfriendshou;
	private CharacterParser characterParser_myfriendshou;
	/**
	 * Replaced by a fresh list on every successful response, so the adapter built in initData
	 * never sees server data.
	 */
	private List<BookModel> SourceDateList_myfriendshou;
	private BookComparator pinyinComparator_myfriendshou;
	
	/**
	 * The friend's user id copied from preferences in initView; it is the only friend field the
	 * request sends, as "userId".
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
	
	/**
	 * Created in initView, which onCreateView calls before reading getIfLogin, so initView must
	 * run first.
	 */
	private SharePreferenceUtil shareP;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getArguments();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.book_listview_myfriendshou, null);
		
		// initView must come before initData, because initData uses the side bar and dialog views
		// that initView looks up.
		initView(view);
		
		initData();	
		
        // When not logged in, no request is made and the list and side bar are swapped for the
        // explanatory message.
        if (shareP.getIfLogin()) {
        	MyTask_search mTask_search = new MyTask_search();
    		mTask_search.execute();
        }
        else
        {
        	sortListView_myfriendshou.setVisibility(View.GONE);
    		sideBar_myfriendshou.setVisibility(View.GONE);
    		dialog_myfriendshou.setVisibility(View.VISIBLE);
    		dialog_myfriendshou.setText("显示您好友计划出售的书籍书目。这里目前空无一册，赶紧通知好友录入书籍吧！");
        } 
         
		return view;
	}

	/**
	 * Runs the book lookup off the main thread, with the result handled in onPostExecute on the
	 * main thread. The loading overlay is shown before the request and hidden again at the end of
	 * onPostExecute on every path while the fragment is attached.
	 */
	private class MyTask_search extends AsyncTask<String, Integer, String>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadLayout_myfriendshou.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected String doInBackground(String... params) {
			// Without a network the request is skipped and the marker "netfail" is returned, so
			// onPostExecute can tell it apart from a server reply.
			String result = "";
			if (HttpUtils.isNetAvailable(getActivity())) {
				NameValuePair[] nvp = new NameValuePair[] {
					new NameValuePair() {
						@Override
						public String getValue() {
							// The anonymous pairs read the fields when HttpUtils calls getValue,
							// so they carry whatever peopleid and type hold at that moment.
							return peopleid;
						}
						@Override
						public String getName() {
							return "userId";
						}
					},
					new NameValuePair() {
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
				
				result = HttpUtils.postByHttpClient(getActivity(), "/admin/user_book_find.htm", nvp);
				LogUtil.d("提交后台登录", result+"");
			}
			else
			{
				result = "netfail";
			}
			return result;
		}		
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Once the fragment is detached there is no context for Toasts or views, so this
			// returns early and leaves the overlay as it is.
			if (getActivity() == null) {
				return;
			}
			
			if (result != null) {
				// A network failure only hides the overlay: no Toast, and the previous list stays.
				if (result.endsWith("netfail")) {
					loadLayout_myfriendshou.setVisibility(View.GONE);
				}
				else {					
					try { 
						JSONObject json_ob = new JSONObject(result);
						// getString throws if "result" is absent, and that jumps to the catch
						// below, as does any other malformed reply.
						if (json_ob.getString("result").equals("true")) {							
							
							JSONArray js_array = json_ob.getJSONArray("note");	
							
							SourceDateList_myfriendshou = new ArrayList<BookModel>();
							
							// The fields read without their own try block (publishingCompany, id,
							// bookid, content, bookName, pageNum, ISBN, author, userId, userName)
							// are required. One missing key in any book aborts the whole parse.
							// The six fields read inside their own try block default to ""
							// instead.
							for (int i = 0; i < js_array.length(); i++) {				
								JSONObject json_book = js_array.getJSONObject(i);
								BookModel bm = new BookModel();
								bm.setChubanshe(json_book.getString("publishingCompany").toString().trim());
								bm.setId(json_book.getString("id").toString().trim());
								bm.setBookid(json_book.getString("bookid").toString().trim());
								bm.setJianjie(json_book.getString("content").toString().trim());
								bm.setName(json_book.getString("bookName").toString().trim());
								bm.setPagenum(json_book.getString("pageNum").toString().trim());
								// The same bookName value fills both name and shuming; the click
								// handler reads shuming.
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
									
								//汉字转换成拼音
								String pinyin = characterParser_myfriendshou.getSpelling(json_book.getString("bookName").toString().trim());
								// This takes the first pinyin letter as the index key; for
								// example, a name whose pinyin starts with "shu" sorts under "S".
								// An empty book name sorts under "#".
								String sortString = pinyin.length() > 0 ? pinyin.substring(0, 1).toUpperCase() : "#";
							
								// 正则表达式，判断首字母是否是英文字母
								if(sortString.matches("[A-Z]")){
									// Only plain A to Z initials keep their letter. For example, a
									// name starting with a digit gives "1", which fails the match
									// and falls to "#".
									bm.setSortLetters(sortString.toUpperCase());
								}else{
									bm.setSortLetters("#");
								}
								SourceDateList_myfriendshou.add(bm);
							}
							//根据a-z进行排序源数据
							Collections.sort(SourceDateList_myfriendshou, pinyinComparator_myfriendshou);
							
							// A new adapter is set on every success, and the click and index
							// handlers read this field, so they always use the latest list.
							adapter_myfriendshou = new BookAdapter(getActivity(), SourceDateList_myfriendshou);
							sortListView_myfriendshou.setAdapter(adapter_myfriendshou);
							
							loadLayout_myfriendshou.setVisibility(View.GONE);
							
						}else{	
							Toast.makeText(getActivity(), "请求失败。", Toast.LENGTH_LONG).show();
							sortListView_myfriendshou.setVisibility(View.GONE);
				    		sideBar_myfriendshou.setVisibility(View.GONE);
				    		dialog_myfriendshou.setVisibility(View.VISIBLE);
				    		dialog_myfriendshou.setText("显示您好友计划出售的书籍书目。这里目前空无一册，赶紧通知好友添加书籍吧！");
						}					
					} catch (Exception e) {					
						// On a parse error the preference change flag is set and the list is left
						// as it was.
						shareP.setIfChange(true);
						
						Toast.makeText(getActivity(), "请求失败。", Toast.LENGTH_LONG).show();		
						LogUtil.e("result", result+"____"+e.toString());
						
						e.printStackTrace();
					}
				}
			}else{
				// A null result is handled like a parse failure, with a retry hint in the Toast.
				shareP.setIfChange(true);
				
				Toast.makeText(getActivity(), "请求失败，请稍后重试！", Toast.LENGTH_LONG).show();	
			}

			loadLayout_myfriendshou.setVisibility(View.GONE);
		}
		
	}
	
	private void initView(View view) {
				
		// The friend's details come from preferences, not from fragment arguments.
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
		
		loadLayout_myfriendshou = (LinearLayout)view.findViewById(R.id.view_loading_transparent);
		// Hidden until MyTask_search shows it in onPreExecute.
		loadLayout_myfriendshou.setVisibility(View.GONE);
		
        sideBar_myfriendshou = (SideBar) view.findViewById(R.id.sidrbar_myfriendshou);
    	dialog_myfriendshou = (TextView) view.findViewById(R.id.dialog_myfriendshou);
    	sortListView_myfriendshou = (ListView) view.findViewById(R.id.list_myfriendshou);
    	type = "2";
	}
	
	protected void initData() {
				
		// CharacterParser.getInstance returns the shared converter that MyTask_search uses to get
		// each book name's pinyin.
		characterParser_myfriendshou = CharacterParser.getInstance();

		pinyinComparator_myfriendshou = new BookComparator();		
		
		sideBar_myfriendshou.setTextView(dialog_myfriendshou);
		
		// 使用数据填充适配器
		SourceDateList_myfriendshou = new ArrayList<BookModel>();		
		
		// Placeholder adapter over an empty list; it is not attached to the ListView, and
		// onPostExecute replaces it.
		adapter_myfriendshou = new BookAdapter(getActivity(), SourceDateList_myfriendshou);
		
		//设置右侧触摸监听
		sideBar_myfriendshou.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
		
			@Override
			public void onTouchingLetterChanged(String s) {
				//该字母首次出现的位置
				int position = adapter_myfriendshou.getPositionForSection(s.charAt(0));
				if(position != -1){
					sortListView_myfriendshou.setSelection(position);
				}
				
			}
		});
		
		sortListView_myfriendshou.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Each extra is read from the adapter's item at the tapped position, using the
				// keys ShowBookActivity reads from the Bundle; price, flowcontent and the book's
				// own type are not passed.
				Intent resultIntent = new Intent(getActivity(), ShowBookActivity.class);
				Bundle b = new Bundle();
				b.putString("userid", ((BookModel)adapter_myfriendshou.getItem(position)).getUserId());
				b.putString("username", ((BookModel)adapter_myfriendshou.getItem(position)).getUserName());
				b.putString("trueName", ((BookModel)adapter_myfriendshou.getItem(position)).getTrueName());
				b.putString("id", ((BookModel)adapter_myfriendshou.getItem(position)).getId());
				b.putString("bookid", ((BookModel)adapter_myfriendshou.getItem(position)).getBookid());
				b.putString("pageNum", ((BookModel)adapter_myfriendshou.getItem(position)).getPagenum());
				b.putString("bookName", ((BookModel)adapter_myfriendshou.getItem(position)).getShuming());
				b.putString("content", ((BookModel)adapter_myfriendshou.getItem(position)).getJianjie());
				b.putString("ISBN", ((BookModel)adapter_myfriendshou.getItem(position)).getTiaoma());
				b.putString("author", ((BookModel)adapter_myfriendshou.getItem(position)).getZhubian());
				b.putString("publishingCompany", ((BookModel)adapter_myfriendshou.getItem(position)).getChubanshe());
				b.putString("type", type);
				b.putString("flag", ((BookModel)adapter_myfriendshou.getItem(position)).getFlag());
				b.putString("changeType", ((BookModel)adapter_myfriendshou.getItem(position)).getChangeType());
				resultIntent.putExtras(b);
				 
				startActivity(resultIntent);
				// The transition override must follow startActivity so it applies to this launch,
				// sliding the new screen in from the right.
				getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}
			
		});
		
	}

}
