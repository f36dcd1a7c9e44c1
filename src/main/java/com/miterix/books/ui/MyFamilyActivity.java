/*
 * Shows the signed-in user's family members as a list sorted by the pinyin of their names, with a
 * letter side bar for jumping and a text box for filtering. onCreate looks up the views, attaches
 * listeners, then starts MyTask_update, which posts the stored user id to the family lookup
 * endpoint in the background and parses the JSON reply into PeopleModel entries on the UI thread.
 * Those entries fill SourceDateList and a new PeopleAdapter, which the filter, side bar and
 * row-click listeners all read. Tapping a row passes that person's fields to ShowFriendActivity
 * and closes this screen.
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.miterix.books.R;
import com.miterix.books.adapter.PeopleAdapter;
import com.miterix.books.https.HttpUtils;
import com.miterix.books.ui.base.BaseActivity;
import com.miterix.books.utils.CharacterParser;
import com.miterix.books.utils.LogUtil;
import com.miterix.books.utils.MessageBox;
import com.miterix.books.utils.PeopleModel;
import com.miterix.books.utils.PinyinComparator;
import com.miterix.books.utils.SharePreferenceUtil;
import com.miterix.books.utils.SideBar;
import com.miterix.books.widgets.ClearEditText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class MyFamilyActivity extends BaseActivity  {
	private ListView sortListView;
	private SideBar sideBar;
	private TextView dialog;
	private PeopleAdapter adapter;
	private ClearEditText mClearEditText;
	/**
	 * 汉字转换成拼音的类
	 */
	private CharacterParser characterParser;
	/**
	 * Full, unfiltered list built by onPostExecute; filterData derives its filtered lists from it,
	 * and while it is null no filtering happens.
	 */
	private List<PeopleModel> SourceDateList;
	/**
	 * 根据拼音来排列ListView里面的数据类
	 */
	private PinyinComparator pinyinComparator;
	private ImageView details_imageview_gohome;
	private SharePreferenceUtil shareP;
	private ImageButton search_button;
	/**
	 * Overwritten for every entry parsed in onPostExecute, so after a load they hold only the last
	 * entry's values.
	 */
	private String userid="",userName="",trueName="",email="",telephone="",qq="",ww="";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_listview_family);
		// Must run before initView, which attaches listeners to the views looked up here.
		findViewById();
		initView();
		MyTask_update myTask_update=new MyTask_update();
		// The load starts only after every listener is in place.
		myTask_update.execute();
	}
	private LinearLayout loadLayout = null;
	private LinearLayout layout_result = null;
	private TextView tv_null=null;
	@Override
	protected void findViewById() {
		tv_null=(TextView)findViewById(R.id.tv_null);
		// The empty message and the result area both start hidden; onPostExecute decides which one
		// to show.
		tv_null.setVisibility(View.GONE);
		tv_null.setText("这里面空空如也，请点击右上角添加一个家人吧！");
		layout_result=(LinearLayout)findViewById(R.id.layout_result);
		layout_result.setVisibility(View.GONE);
		
		search_button=(ImageButton)findViewById(R.id.search_button);
		loadLayout = (LinearLayout) this.findViewById(R.id.view_loading_transparent);
		loadLayout.setVisibility(View.GONE);
		
		sideBar = (SideBar) findViewById(R.id.sidrbar);
		dialog = (TextView) findViewById(R.id.dialog);
		sortListView = (ListView) findViewById(R.id.country_lvcountry);
		mClearEditText = (ClearEditText) findViewById(R.id.filter_edit);
		details_imageview_gohome=(ImageView)findViewById(R.id.details_imageview_gohome);
	}
	@Override
	public void initView() {
		shareP=new SharePreferenceUtil(this);
		characterParser=CharacterParser.getInstance();
		pinyinComparator = new PinyinComparator();
		sideBar.setTextView(dialog);
		details_imageview_gohome.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				goback();
			}
		});
		
		search_button.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {			
				openActivity(SearchFamilyActivity.class);
				overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
				// Finishing here means this list is not left on the back stack behind the search
				// screen.
				finish();
			}
		});
		sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {		
			@Override
			public void onTouchingLetterChanged(String s) {
				int position = adapter.getPositionForSection(s.charAt(0));
				// A position of -1 is treated as no entry under that letter, and the list stays
				// where it is.
				if (position != -1) {
					sortListView.setSelection(position);
				}		
			}
		});	
		sortListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent resultIntent=new Intent(MyFamilyActivity.this, ShowFriendActivity.class);
				Bundle bun=new Bundle();
				// Every extra is read from the model the adapter holds at the tapped position;
				// "trueid" carries the model's id, which is empty when the server sent no trueid.
				bun.putString("peopleid", ((PeopleModel)adapter.getItem(position)).getPeopleid());
				bun.putString("yonghuming", ((PeopleModel)adapter.getItem(position)).getYonghuming());
				bun.putString("xingming", ((PeopleModel)adapter.getItem(position)).getXingming());
				bun.putString("qq", ((PeopleModel)adapter.getItem(position)).getQq());
				bun.putString("youxiang", ((PeopleModel)adapter.getItem(position)).getYouxiang());
				bun.putString("shouji", ((PeopleModel)adapter.getItem(position)).getShouji());
				bun.putString("weixin", ((PeopleModel)adapter.getItem(position)).getWeixin());
				
				bun.putString("trueid", ((PeopleModel)adapter.getItem(position)).getId());
				
				resultIntent.putExtras(bun);
				startActivity(resultIntent);
				finish();
				overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}
		});
		/**
		 * 根据输入框输入的值的改变来过滤搜索
		 */
		mClearEditText.addTextChangedListener(new TextWatcher() {		
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				filterData(s.toString());
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}		
			@Override
			public void afterTextChanged(Editable s) {}
		});
	}
	/**
	 * 为ListView填充数据
	 */
	private List<PeopleModel> filledData(String [] date){
		// Each name's sort letter is the first character of its spelling, uppercased: a spelling
		// "zhangsan" gives "Z", while one starting with "1" gives "#".
		List<PeopleModel> mSortList = new ArrayList<PeopleModel>();
		for(int i=0; i<date.length; i++){
			PeopleModel sortModel = new PeopleModel();
			sortModel.setName(date[i]);
			String pinyin = characterParser.getSpelling(date[i]);
			String sortString = pinyin.substring(0, 1).toUpperCase();
			if(sortString.matches("[A-Z]")){
				sortModel.setSortLetters(sortString.toUpperCase());
			}else{
				sortModel.setSortLetters("#");
			}
			sortModel.setPeopleid("0123");
			mSortList.add(sortModel);
		}
		return mSortList;
	}
	/**
	 * 根据输入框中的值来过滤数据并更新ListView
	 */
	private void filterData(String filterStr){
		List<PeopleModel> filterDateList = new ArrayList<PeopleModel>();		
		if(SourceDateList != null){
			if(TextUtils.isEmpty(filterStr)){
				// An empty filter reuses SourceDateList itself rather than a copy, so the sort
				// below reorders the source list in place.
				filterDateList = SourceDateList;
			}else{
				filterDateList.clear();
				for(PeopleModel sortModel : SourceDateList){
					String name = sortModel.getName();
					// A row matches if its name contains the typed text or its spelling starts
					// with it; both tests are case-sensitive.
					if(name.indexOf(filterStr.toString()) != -1 || characterParser.getSpelling(name).startsWith(filterStr.toString())){
						filterDateList.add(sortModel);
					}
				}
			}			
			// The matches are sorted with the same comparator as the full list before the
			// adapter's rows are replaced.
			Collections.sort(filterDateList, pinyinComparator);
			adapter.updateListView(filterDateList);
		}		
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
	 * Takes no parameters; its result is the raw server reply, null, or the "netfail" marker.
	 */
	private class MyTask_update extends AsyncTask<String, Integer,String >{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Every branch of onPostExecute hides this loading overlay again.
			loadLayout.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(String... params) {
			String tempString="";
			if (HttpUtils.isNetAvailable(MyFamilyActivity.this)) {
				// The only request parameter is "userId", read from shared preferences when the
				// request is built.
				NameValuePair[] nvp = {
						new NameValuePair() {
							public String getValue() {
								return shareP.getUserID();
							}
							public String getName() {
								return "userId";
							}
						}
				};
				String url = "/admin/user_family_find.htm";
				tempString = HttpUtils.postByHttpClient(MyFamilyActivity.this, url, nvp);
				LogUtil.d("提交后台查询列表", tempString	+ "");
			}else{
				// This marker makes onPostExecute show the network alert instead of parsing the
				// reply.
				tempString="netfail";
			}	
			return tempString;
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if(result!=null){
				// endsWith rather than equals, so any reply ending in "netfail" is also treated as
				// a network failure.
				if(result.endsWith("netfail")){
					MessageBox.CreateAlertDialog("注意", "网络不可用！请检查网络设置！", MyFamilyActivity.this);
				}else{
					try {
						JSONObject jsonOrder = new JSONObject(result);
						String json_result = jsonOrder.getString("result");
						// The list is replaced before "result" is checked, so a reply whose result
						// is not "true" leaves it empty but non-null.
						SourceDateList=new ArrayList<PeopleModel>();
						// The reply needs a "note" array whose objects carry id, userName,
						// trueName, email, telephone, qq and ww; a missing key or bad JSON throws
						// into the catch below.
						if (json_result.equals("true")) {
							JSONArray jsonarray_result=jsonOrder.getJSONArray("note");
							for(int i=0;i<jsonarray_result.length();i++){
								JSONObject jb_friend=jsonarray_result.getJSONObject(i);
								userid = jb_friend.getString("id");
								userName = jb_friend.getString("userName");
								trueName = jb_friend.getString("trueName");
								email = jb_friend.getString("email");
								telephone = jb_friend.getString("telephone");
								qq = jb_friend.getString("qq");
								ww  = jb_friend.getString("ww");
								
								//下面开始设置adapter的数据
									PeopleModel sortModel = new PeopleModel();
									sortModel.setName(trueName);
									sortModel.setPeopleid(userid);
									sortModel.setQq(qq);
									sortModel.setShouji(telephone);
									sortModel.setWeixin(ww);
									sortModel.setXingming(trueName);
									sortModel.setYonghuming(userName);
									sortModel.setYouxiang(email);
									try{
										// "trueid" is optional per entry; when it is absent the id
										// becomes an empty string and the entry is still kept.
										sortModel.setId(jb_friend.getString("trueid"));
									}catch(Exception e){
										sortModel.setId("");
									}
									
									SourceDateList.add(sortModel);
									
									// An empty spelling would make substring throw, which lands in
									// the outer catch and shows the query error.
									String pinyin = characterParser.getSpelling(trueName);
									String sortString = pinyin.substring(0, 1).toUpperCase();
									if(sortString.matches("[A-Z]")){
										sortModel.setSortLetters(sortString.toUpperCase());
									}else{
										sortModel.setSortLetters("#");
									}
							}
							// Sorting runs once, after all entries have their sort letters set,
							// and a fresh adapter replaces any earlier one.
							Collections.sort(SourceDateList, pinyinComparator);
							adapter = new PeopleAdapter(MyFamilyActivity.this, SourceDateList,0);
							sortListView.setAdapter(adapter);
							loadLayout.setVisibility(View.GONE);
							tv_null.setVisibility(View.GONE);
							layout_result.setVisibility(View.VISIBLE);
						} else {
							// A "result" other than "true" shows the empty-list message instead of
							// the list.
							tv_null.setVisibility(View.VISIBLE);
							layout_result.setVisibility(View.GONE);
							loadLayout.setVisibility(View.GONE);
						}
					} catch (Exception e) {
						// On a parse failure the raw reply and the exception are logged so the bad
						// response can be inspected.
						layout_result.setVisibility(View.GONE);
						loadLayout.setVisibility(View.GONE);
						Toast.makeText(MyFamilyActivity.this, "查询出错。", Toast.LENGTH_LONG).show();
						LogUtil.e("result", result+"____"+e.toString());
						e.printStackTrace();
					}
					loadLayout.setVisibility(View.GONE);
					}
			}else{				
				// A null reply from postByHttpClient ends here with a retry message and no list.
				layout_result.setVisibility(View.GONE);
				loadLayout.setVisibility(View.GONE);
				Toast.makeText(MyFamilyActivity.this, "数据请求失败，请稍后重试！",Toast.LENGTH_LONG).show();
			}
	}
}
}
