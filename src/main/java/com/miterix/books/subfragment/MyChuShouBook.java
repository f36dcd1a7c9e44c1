/*
 * Shows the logged-in user's shelf of books for sale as a pull-to-refresh list sorted by the
 * pinyin of each title, with a letter sidebar for jumping through it. When the view is created,
 * initView and initData wire up the widgets, adapter and listeners, and a logged-in user's shelf
 * is then fetched by a MyTask_search that posts the user id and type "2" to the book-find
 * endpoint; onRefresh starts the same task. The task's onPostExecute parses the JSON reply into
 * BookModel objects, sorts them and installs a fresh BookAdapter, or shows the empty-shelf text
 * when the reply is empty, refused, unparsable or missing. Tapping a row copies that book's fields
 * into a Bundle and opens ShowMyBookActivity.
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

public class MyChuShouBook extends Fragment implements XListView.IXListViewListener{
	/**
	 * Set to "2" in initView; sent as the request's type parameter and passed on as the opened
	 * book's type.
	 */
	private String type = "";
	private LinearLayout loadLayout_mychushou = null;
	
	/**
	 * 汉字转换成拼音的类
	 */
	private CharacterParser characterParser_mychushou;
	
	/**
	 * Replaced by a new list on each successful reply, so after the first load the adapter built
	 * in initData no longer refers to it.
	 */
	private List<BookModel> SourceDateList_mychushou;
	
	/**
	 * 根据拼音来排列ListView里面的数据类
	 */
	private BookComparator pinyinComparator;
	
	private SideBar sideBar_mychushou;
	private TextView dialog_mychushou;
	private BookAdapter adapter_mychushou;
	private XListView sortListView_mychushou;
	private SharePreferenceUtil shareP;
	
	/**
	 * items and start feed geneItems; refreshCnt is static, so every instance of this fragment
	 * shares one count.
	 */
	private ArrayList<String> items = new ArrayList<String>();  
    private int start = 0;  
    private static int refreshCnt = 0;
    
    
    /**
     * Captured in onCreate and used by the background task's network check.
     */
    public Activity mActvity;

    @Override  
	public void onCreate(Bundle savedInstanceState) {  
		super.onCreate(savedInstanceState);  
		Bundle args = getArguments();
		this.mActvity=this.getActivity();
	}  
	@Override  
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {  
		View view = inflater.inflate(R.layout.book_listview_myshou, null);  
		// initView must run first because initData uses the sidebar, text view and list it finds;
		// initData in turn creates shareP, which the login check below reads.
		initView(view);  
		initData();
		// Only a logged-in user triggers a request; the loading overlay shown here stays up until
		// onPostExecute hides it.
		if (shareP.getIfLogin()) {
			loadLayout_mychushou.setVisibility(View.VISIBLE);
			MyTask_search task_search=new MyTask_search();
			task_search.execute();
		}else{
			// Logged out: no request is made, the sidebar is hidden and the empty-shelf message is
			// shown instead.
			sideBar_mychushou.setVisibility(View.GONE);
			dialog_mychushou.setVisibility(View.VISIBLE);
			dialog_mychushou.setText("您的出售书籍书架，收录您准备出售的书籍书目。这里目前空无一册，赶紧点击右上角“+”添加书目吧！");
		}
		return view;  
	}  
	  
	private void initView(View view){  
		loadLayout_mychushou=(LinearLayout)view.findViewById(R.id.view_loading_transparent);
		loadLayout_mychushou.setVisibility(View.GONE);
		sideBar_mychushou = (SideBar)view.findViewById(R.id.sidrbar_myshou);
		dialog_mychushou = (TextView) view.findViewById(R.id.dialog_myshou);
		sortListView_mychushou = (XListView)view.findViewById(R.id.list_myshou);
		
		sortListView_mychushou.setXListViewListener(this);  
		// Load-more is off and pull-down refresh is on, matching the empty onLoadMore and the
		// onRefresh that reloads the shelf.
		sortListView_mychushou.setPullLoadEnable(false);
		sortListView_mychushou.setPullRefreshEnable(true);
		type = "2";
	}  
	protected void initData(){  
		shareP=new SharePreferenceUtil(getActivity());
		characterParser_mychushou = CharacterParser.getInstance();
		pinyinComparator = new BookComparator();
		// The sidebar is given the same TextView that also shows the empty-shelf message.
		sideBar_mychushou.setTextView(dialog_mychushou);
		SourceDateList_mychushou = new ArrayList<BookModel>();
		
		//  创建Adapter
		adapter_mychushou = new BookAdapter(getActivity(), SourceDateList_mychushou);
		
		//  设置右侧工具条的移动监听器  
		sideBar_mychushou.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
			@Override
			public void onTouchingLetterChanged(String s){
				// The adapter returns -1 when no book sits under the touched letter, and then the
				// list does not move; otherwise the code adds 1 because it treats list positions
				// as one ahead of adapter positions.
				int position = adapter_mychushou.getPositionForSection(s.charAt(0));
				if(position != -1){
					sortListView_mychushou.setSelection(position + 1);
				}
			}
		});
		
		sortListView_mychushou.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				//这里要利用adapter.getItem(position)来获取当前position所对应的对象
				//  启动ShowMyBookActivity
				Intent resultIntent = new Intent(getActivity(), ShowMyBookActivity.class);
				Bundle bundle = new Bundle();
				int pos = position;
				// The same one-row offset in reverse: list position 1 reads adapter item 0.
				String userId = ((BookModel) adapter_mychushou.getItem(pos-1)).getUserId();
				String userName = ((BookModel) adapter_mychushou.getItem(pos-1)).getUserName();
				String trueName = ((BookModel) adapter_mychushou.getItem(pos-1)).getTrueName();
				String bookRecordId = ((BookModel)adapter_mychushou.getItem(pos-1)).getId();
				String bookId = ((BookModel) adapter_mychushou.getItem(pos-1)).getBookid();
				String pageNum =((BookModel) adapter_mychushou.getItem(pos-1)).getPagenum();
				String bookName = ((BookModel) adapter_mychushou.getItem(pos-1)).getShuming();
				String bookContent = ((BookModel) adapter_mychushou.getItem(pos-1)).getJianjie();
				String ISBN =((BookModel) adapter_mychushou.getItem(pos-1)).getTiaoma();
				String author = ((BookModel) adapter_mychushou.getItem(pos-1)).getZhubian();
				String publishingCompany = ((BookModel) adapter_mychushou.getItem(pos-1)).getChubanshe();
				// Taken from the fragment's type, not from the type field parsed into each
				// BookModel.
				String bookType = type;
				String flag = ((BookModel) adapter_mychushou.getItem(pos-1)).getFlag();
				String changeType =((BookModel) adapter_mychushou.getItem(pos-1)).getChangeType();
				String flowcontent =((BookModel) adapter_mychushou.getItem(pos-1)).getFlowcontent();
				bundle.putString("userid", userId);
				bundle.putString("username", userName);
				bundle.putString("trueName", trueName);
				bundle.putString("id", bookRecordId);
				bundle.putString("bookid", bookId);
				bundle.putString("pageNum", pageNum);
				bundle.putString("bookName", bookName);
				bundle.putString("content", bookContent);
				bundle.putString("ISBN", ISBN);
				bundle.putString("author", author);
				bundle.putString("publishingCompany", publishingCompany);
				bundle.putString("type", bookType);
				bundle.putString("flag", flag);
				bundle.putString("changeType", changeType);
				bundle.putString("flowcontent", flowcontent);
				resultIntent.putExtras(bundle);
				startActivity(resultIntent);
				
				// Called after startActivity so the slide-in animation applies to the activity
				// just started.
				getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}
		});
	}
	
	private void geneItems() {  
		for (int i = 0; i == 1; ++i) {  
			items.add("refresh cnt " + (++start));  
		}  
		try{
			ArrayAdapter<String> mAdapter =new ArrayAdapter<String>(getActivity(),R.layout.list_item,items);  
			sortListView_mychushou.setAdapter(mAdapter);  
		}catch(Exception e){
		}
		
	}  
	  
	/**
	 * Ends both the refresh and load-more states and stamps the refresh time with the text for
	 * "just now"; every reply path in onPostExecute except the null-Activity return reaches it.
	 */
	private void onLoad() {  
		sortListView_mychushou.stopRefresh();  
		sortListView_mychushou.stopLoadMore();  
		sortListView_mychushou.setRefreshTime("刚刚");  
	}  
	    
	@Override  
	public void onRefresh() {  
		// Each pull bumps the shared static counter; the empty-shelf text is hidden while the
		// request runs and onPostExecute shows it again if the shelf is still empty.
		start = ++refreshCnt;
		MyTask_search task_search=new MyTask_search();
		task_search.execute();
		dialog_mychushou.setVisibility(View.GONE);
	}  
	    
	@Override  
	public void onLoadMore() {  
	}  
	
	/**
	 * Fetches the shelf off the UI thread and rebuilds the list on it; a new instance is created
	 * for each run.
	 */
	private class MyTask_search extends AsyncTask<String, Integer, String>{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		@Override
		protected String doInBackground(String... params) {
			String result="";
			// Without a network no request is sent and the sentinel "netfail" is returned, which
			// onPostExecute checks with endsWith.
			if (HttpUtils.isNetAvailable(mActvity)) {
				// The anonymous pairs read the user id and type at the moment getValue is called.
				NameValuePair[] nvp={
						new NameValuePair(){
							@Override
							public String getValue() {
								return shareP.getUserID();
							}
							@Override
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
				result = HttpUtils.postByHttpClient(getActivity(), "/admin/user_book_find.htm", nvp);
				LogUtil.d("提交后台登录", result+"");
			}else{
				result="netfail";
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// A detached fragment has no Activity for the toasts and adapters below, so the reply
			// is dropped and the overlay is left as it is.
			if (getActivity() == null) {
				return;
			}
			if (result!=null) {
				// 无网络时停止刷新并提示
				if (!result.endsWith("netfail")) {
					String note = "";
					String trueName = "";
					String userId = "";
					String userName = "";
					String id = "";
					String bookid = "";
					String bookName = "";
					String pageNum = "";
					String author = "";
					String publishingCompany = "";
					String ISBN = "";
					String content = "";
					String flag = "";
					String changeType = "";
					String jiage = "";
					String flowcontent = "";
					String typee = "";
					try {
						JSONObject json_ob = new JSONObject(result);
						// Only a "result" equal to the string "true" counts as success; any other
						// value shows the server's "note" as a toast.
						if (json_ob.getString("result").equals("true")) {
							onLoad();
							sideBar_mychushou.setVisibility(View.VISIBLE);
							JSONArray js_array = json_ob.getJSONArray("note");
							SourceDateList_mychushou = new ArrayList<BookModel>();
							for (int i = 0; i < js_array.length(); i++) {
								JSONObject json_book = js_array.getJSONObject(i);
								BookModel bm = new BookModel();
								// These ten fields use getString outside any inner try, so one
								// missing field aborts the whole parse into the outer catch.
								publishingCompany = json_book.getString("publishingCompany").toString().trim();
								id = json_book.getString("id").toString().trim();
								bookid = json_book.getString("bookid").toString().trim();
								content = json_book.getString("content").toString().trim();
								bookName = json_book.getString("bookName").toString().trim();
								pageNum = json_book.getString("pageNum").toString().trim();
								bookName = json_book.getString("bookName").toString().trim();
								ISBN = json_book.getString("ISBN").toString().trim();
								author = json_book.getString("author").toString().trim();
								userId = json_book.getString("userId").toString().trim();
								userName = json_book.getString("userName").toString().trim();
								try{
									jiage = json_book.getString("prices").toString().trim();
								}catch(Exception e){
									jiage = "";
								}
								
								// flag, changeType and type fall back together: if any one of them
								// is missing, all three become empty even when the others were
								// present.
								try{
									flag = json_book.getString("flag").toString().trim();
									changeType = json_book.getString("changeType").toString().trim();
									typee = json_book.getString("type").toString().trim();
								}catch(Exception e){
									flag = "";
									changeType = "";
									typee = "";
								}
								
								try{
									flowcontent = json_book.getString("flowcontent").toString().trim();
								}catch(Exception e){
									flowcontent = "";
								}
								
								try{
									trueName = json_book.getString("trueName").toString().trim();
								}catch(Exception e){
									trueName = "";
								}
								bm.setChubanshe(publishingCompany);
								bm.setId(id);
								bm.setBookid(bookid);
								bm.setJianjie(content);
								bm.setName(bookName);
								bm.setPagenum(pageNum);
								bm.setShuming(bookName);
								bm.setTiaoma(ISBN);
								bm.setZhubian(author);
								bm.setUserId(userId);
								bm.setUserName(userName);
								bm.setJiage(jiage);
								bm.setFlag(flag);
								bm.setChangeType(changeType);
								bm.setType(typee);
								bm.setFlowcontent(flowcontent);
								bm.setTrueName(trueName);
								
								// The sort letter is the upper-cased first letter of the title's
								// pinyin, e.g. "shuxue" gives "S"; anything outside A–Z is grouped
								// under "#", as is an empty title.
								String pinyin = characterParser_mychushou.getSpelling(json_book.getString("bookName").toString().trim());
								String sortString = pinyin.length() > 0 ? pinyin.substring(0, 1).toUpperCase() : "#";
								if(sortString.matches("[A-Z]")){
									bm.setSortLetters(sortString.toUpperCase());
								}else{
									bm.setSortLetters("#");
								}
								SourceDateList_mychushou.add(bm);
							}
							// Sorted before the adapter is built, so the sidebar's letter lookups
							// work on the ordered list.
							Collections.sort(SourceDateList_mychushou, pinyinComparator);//排序
							adapter_mychushou = new BookAdapter(getActivity(), SourceDateList_mychushou);
							// An empty "note" array takes the else branch: a plain list adapter
							// replaces the book adapter and the empty-shelf text is shown.
							if (SourceDateList_mychushou != null && SourceDateList_mychushou.size()>0) {
								sortListView_mychushou.setAdapter(adapter_mychushou);
							}else{
								geneItems();
								dialog_mychushou.setVisibility(View.VISIBLE);
								dialog_mychushou.setText("您的出售书籍书架，收录您准备出售的书籍书目。这里目前空无一册，赶紧点击右上角“+”添加书目吧！");
							}
						}
						else {
							// A refused request clears the book list the same way and hides the
							// sidebar.
							geneItems();
							onLoad();
							note = json_ob.getString("note");
							Toast.makeText(getActivity(), note, Toast.LENGTH_LONG).show();
							sideBar_mychushou.setVisibility(View.GONE);
							dialog_mychushou.setVisibility(View.VISIBLE);
							dialog_mychushou.setText("您的出售书籍书架，收录您准备出售的书籍书目。这里目前空无一册，赶紧点击右上角“+”添加书目吧！");
						}
					} catch (Exception e) {
						// Any JSON error, such as a missing required field or a missing "result"
						// key, lands here and also sets the change flag in shareP.
						geneItems();
						onLoad();
						shareP.setIfChange(true);
						dialog_mychushou.setVisibility(View.VISIBLE);
						dialog_mychushou.setText("您的出售书籍书架，收录您准备出售的书籍书目。这里目前空无一册，赶紧点击右上角“+”添加书目吧！");
						LogUtil.e("result", result+"____"+e.toString());
						e.printStackTrace();
					}
				}else{
					// Unlike the other failure paths, this one does not replace the adapter, so
					// books already shown stay on screen.
					onLoad();
					Toast.makeText(getActivity(), "网络不可用！请检查网络设置！", Toast.LENGTH_LONG).show();
					// An empty shelf keeps its empty-shelf text.
					if (SourceDateList_mychushou.isEmpty()) {
						dialog_mychushou.setVisibility(View.VISIBLE);
					}
				}
			}else{
				// A null reply is handled like a parse failure, including setting the change flag.
				geneItems();
				onLoad();
				shareP.setIfChange(true);
				dialog_mychushou.setVisibility(View.VISIBLE);
				dialog_mychushou.setText("您的出售书籍书架，收录您准备出售的书籍书目。这里目前空无一册，赶紧点击右上角“+”添加书目吧！");
			}
			// The loading overlay is hidden on every path while the fragment is attached, including
			// the no-network one.
			loadLayout_mychushou.setVisibility(View.GONE);
		}
	}
}
