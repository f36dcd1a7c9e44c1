/*
 * Searches for people by up to seven fields and shows the matches in a pinyin-sorted list that can
 * be filtered, jumped through by letter, and tapped to open AddFriendActivity. Pressing the search
 * button copies the trimmed inputs into String fields, and a background task posts them together
 * with a fixed type of "USER" to a relative server path. The JSON reply is turned into PeopleModel
 * rows, sorted, placed in a new adapter, and the form is swapped for the results panel. The filter
 * box and the letter sidebar work only after that, since SourceDateList and adapter are assigned
 * only on a successful search.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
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
import com.miterix.books.utils.SideBar;
import com.miterix.books.widgets.ClearEditText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class SearchPeopleActivity extends BaseActivity {
	private ImageView details_imageview_gohome;
	/**
	 * Loading overlay: hidden at start, shown in onPreExecute, and hidden again at the end of
	 * onPostExecute on every path.
	 */
	private LinearLayout loadLayout = null; 					// 读取数据的图标。
	
	private EditText et_search_userName,et_search_trueName,et_search_qq,et_search_ww,
		et_search_email,et_search_shouji,et_search_userID;
	private Button search_btn;
	
	private ScrollView sv_sousuo;
	private LinearLayout layout_result;
	
	/**
	 * Trimmed copies of the inputs, filled by getInput on the UI thread before the task starts;
	 * the request's name-value pairs read them later from the background thread.
	 */
	private String userId , userName ,trueName ,qq ,ww,email ,shouji;
	
	private PeopleAdapter adapter;
	
	private ClearEditText mClearEditText;
	private SideBar sideBar;
	private TextView dialog;
	private ListView sortListView;
	// 根据拼音来排列ListView里面的数据类
	private PinyinComparator pinyinComparator;
	private CharacterParser characterParser;
	/**
	 * Stays null until the first successful search, and filterData does nothing while it is null.
	 */
	private List<PeopleModel> SourceDateList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_people);
		
		// Must run before initView, which attaches listeners to and changes visibility of the
		// views looked up here.
		findViewById();
		
		initView();
	}
	
	@Override
	protected void findViewById() {
		details_imageview_gohome = (ImageView)findViewById(R.id.details_imageview_gohome);
		
		loadLayout = (LinearLayout)findViewById(R.id.view_loading_transparent);
		loadLayout.setVisibility(View.GONE);
		
		et_search_userName = (EditText)findViewById(R.id.et_search_userName);
		et_search_trueName = (EditText)findViewById(R.id.et_search_trueName);
		et_search_qq = (EditText)findViewById(R.id.et_search_qq);
		et_search_ww = (EditText)findViewById(R.id.et_search_ww);
		et_search_email = (EditText)findViewById(R.id.et_search_email);
		et_search_shouji = (EditText)findViewById(R.id.et_search_shouji);
		et_search_userID = (EditText)findViewById(R.id.et_search_userID);
		
		sideBar = (SideBar) findViewById(R.id.sidrbar);
		dialog = (TextView) findViewById(R.id.dialog);
		sortListView = (ListView) findViewById(R.id.country_lvcountry);
		mClearEditText = (ClearEditText) findViewById(R.id.filter_edit);
		search_btn = (Button)findViewById(R.id.search_btn);
		
		sv_sousuo = (ScrollView)findViewById(R.id.sv_sousuo);
		layout_result = (LinearLayout)findViewById(R.id.layout_result);
		
	}

	@Override
	protected void initView() {
		// The search form starts visible, and the results panel stays hidden until a search
		// succeeds.
		sv_sousuo.setVisibility(View.VISIBLE);
		layout_result.setVisibility(View.GONE);
		
		// 实例化汉字转拼音类
		characterParser = CharacterParser.getInstance();
		pinyinComparator = new PinyinComparator();
		sideBar.setTextView(dialog);
		details_imageview_gohome.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goback();
			}
		});
		
		search_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				getInput();
				// The request is sent only if at least one field is non-empty; for example, only
				// qq "12345" filled passes, while all blanks shows a toast.
				if(userId.equals("")&&userName.equals("")&&trueName.equals("")&&qq.equals("")&&
						ww.equals("")&&email.equals("")&&shouji.equals("")){
					DisplayToast("请至少填写一项查询信息。");
				}else{
					MyTask mytask = new MyTask();
					mytask.execute();
				}
			}
		});
		
		
		// 设置右侧触摸监听
		sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

			@Override
			public void onTouchingLetterChanged(String s) {
				// 该字母首次出现的位置
				int position = adapter.getPositionForSection(s.charAt(0));
				if (position != -1) {
					sortListView.setSelection(position);
				}
			}
		});
		// ListView item点击事件
		sortListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent i_item = new Intent(SearchPeopleActivity.this, AddFriendActivity.class);
				Bundle bundle = new Bundle();
				// Each value is read from adapter.getItem(position), so after filtering the tapped
				// position refers to the filtered list.
				bundle.putString("peopleid", ((PeopleModel) adapter.getItem(position))
						.getPeopleid());
				bundle.putString("yonghuming", ((PeopleModel) adapter.getItem(position))
						.getYonghuming());
				bundle.putString("xingming", ((PeopleModel) adapter.getItem(position))
						.getXingming());

				bundle.putString("qq", ((PeopleModel) adapter.getItem(position))
						.getQq());
				bundle.putString("youxiang", ((PeopleModel) adapter.getItem(position))
						.getYouxiang());

				bundle.putString("shouji", ((PeopleModel) adapter.getItem(position))
						.getShouji());
				bundle.putString("weixin", ((PeopleModel) adapter.getItem(position))
						.getWeixin());
				i_item.putExtras(bundle);
				startActivity(i_item);
				SearchPeopleActivity.this.overridePendingTransition(R.anim.push_left_in,
						R.anim.push_left_out);
				
				
			}
		});
		// 根据输入框输入值的改变来过滤搜索
		mClearEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged( CharSequence s, int start, int before,
					int count) {
				// Filtering reruns on every text change, including when the box is cleared.
				filterData(s.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
	}
	/*
	 * 获取输入值。
	 */
	private void getInput(){
		// Trimming makes a whitespace-only field count as empty in the button's all-empty check.
		this.userId = et_search_userID.getText().toString().trim();
		this.userName = et_search_userName.getText().toString().trim();
		this.trueName = et_search_trueName.getText().toString().trim();
		this.qq = et_search_qq.getText().toString().trim();
		this.ww = et_search_ww.getText().toString().trim();
		this.email = et_search_email.getText().toString().trim();
		this.shouji = et_search_shouji.getText().toString().trim();
		
	}
	/*
	 * 根据输入框中的值来过滤数据并更新ListView
	 * 
	 * @param filterStr
	 */
	private void filterData(String filterStr) {
		List<PeopleModel> filterDateList = new ArrayList<PeopleModel>();

		if (SourceDateList != null) {
			if (TextUtils.isEmpty(filterStr)) {
				// An empty filter reuses the source list itself, so the sort below reorders
				// SourceDateList in place.
				filterDateList = SourceDateList;
			} else {
				filterDateList.clear();
				for (PeopleModel sortModel : SourceDateList) {
					String name = sortModel.getName();
					// A row matches if its name contains the filter or its spelling starts with
					// it; filter "zh" keeps a name whose spelling is "zhangsan". Both checks are
					// case-sensitive String comparisons.
					if ((name.indexOf(filterStr.toString()) != -1)
							|| characterParser.getSpelling(name).startsWith(
									filterStr.toString())) {
						filterDateList.add(sortModel);
					}
				}
			}

			// 根据a-z进行排序
			Collections.sort(filterDateList, pinyinComparator);
			adapter.updateListView(filterDateList);
		}

	}
	private void goback(){
		
		// The transition is requested before finish so it applies to this activity's exit.
		SearchPeopleActivity.this.overridePendingTransition(R.anim.push_left_in,
				R.anim.push_left_out);
		this.finish();
	}
	
	// 查询用户。Post方式。
	 private class MyTask extends AsyncTask<String, Integer, String>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadLayout.setVisibility(View.VISIBLE);
		}

		/**
		 * Returns either the server's raw reply or the marker "netfail" when no network is
		 * available, and onPostExecute tells these apart.
		 */
		@Override
		protected String doInBackground(String... params) {
			// 提交后台。
			String result;
			String url;
			if(HttpUtils.isNetAvailable(SearchPeopleActivity.this)){
				// Eight pairs are built; each getValue reads the outer field when the HTTP code
				// asks for it. Empty fields are still sent as empty strings, the user id goes
				// under "friendid", and "type" is always "USER".
				org.apache.http.NameValuePair[] nvp = {
	  					new org.apache.http.NameValuePair() {
	  						public String getValue() {
								return userName;
							}		
							@Override
							public String getName() {
								return "username";
							}
						},
	  					new org.apache.http.NameValuePair() {
	  						public String getValue() {
								return trueName;
							}		
							@Override
							public String getName() {
								return "truename";
							}
						},
	  					new org.apache.http.NameValuePair() {
	  						public String getValue() {
								return qq;
							}		
							@Override
							public String getName() {
								return "qq";
							}
						},
	  					new org.apache.http.NameValuePair() {
	  						public String getValue() {
								return ww;
							}		
							@Override
							public String getName() {
								return "ww";
							}
						},
	  					new org.apache.http.NameValuePair() {
	  						public String getValue() {
								return shouji;
							}		
							@Override
							public String getName() {
								return "shouji";
							}
						},
	  					new org.apache.http.NameValuePair() {
	  						public String getValue() {
								return email;
							}		
							@Override
							public String getName() {
								return "email";
							}
						},
	  					new org.apache.http.NameValuePair() {
	  						public String getValue() {
								return "USER";
							}		
							@Override
							public String getName() {
								return "type";
							}
						},
	  					new org.apache.http.NameValuePair() {
	  						public String getValue() {
								return userId;
							}		
							@Override
							public String getName() {
								return "friendid";
							}
						},
	  			};
	  			url = "/admin/user_find_new.htm";
	  			// The reply may be null, which onPostExecute reports with its own retry message.
	  			result =HttpUtils.postByHttpClient(SearchPeopleActivity.this, url, nvp);
	  			LogUtil.d("提交后台searchPeople", result+"");
			}else{
				result = "netfail";
			}
			return result;
		}
		 
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if(result!=null){
				// Matches the marker set above when the network check fails.
				if(result.endsWith("netfail")){
					MessageBox.CreateAlertDialog("注意", "网络不可用！请检查网络设置！", SearchPeopleActivity.this);
				}else{
					try {
						JSONObject json_ob = new JSONObject(result);
						// The reply must have a "result" string; "true" means "note" holds an
						// array of people, otherwise "note" holds a message that is shown as a
						// toast.
						if(json_ob.getString("result").equals("true")){
							SourceDateList = new ArrayList<PeopleModel>();
							JSONArray json_array = json_ob.getJSONArray("note");
							for(int k=0;k<json_array.length();k++){
								JSONObject p_re = json_array.getJSONObject(k);
								PeopleModel pm = new PeopleModel();
								pm.setId(p_re.getString("id"));
								pm.setName(p_re.getString("trueName"));
								pm.setPeopleid(p_re.getString("id"));
								// qq, ww, telephone and email are optional and default to "". A
								// missing id, trueName or userName throws, and the catch below
								// drops the whole result.
								try {
									pm.setQq(p_re.getString("qq"));
								} catch (Exception e) {
									pm.setQq("");
								}
								try {
									pm.setWeixin(p_re.getString("ww"));
								} catch (Exception e) {
									pm.setWeixin("");
								}
								try {
									pm.setShouji(p_re.getString("telephone"));
								} catch (Exception e) {
									pm.setShouji("");
								}
								try {
									pm.setYouxiang(p_re.getString("email"));
								} catch (Exception e) {
									pm.setYouxiang("");
								}
								
								pm.setXingming(p_re.getString("trueName"));
								pm.setYonghuming(p_re.getString("userName"));
								String pinyin = characterParser.getSpelling(p_re
										.getString("trueName"));
								// The sort letter is the upper-cased first letter of the spelling:
								// "zhangsan" gives "Z". An empty spelling, or one starting with a
								// non-letter, gives "#".
								String sortString = pinyin.length() > 0 ? pinyin.substring(0, 1).toUpperCase() : "#";

								// 正则表达式，判断首字母是否是英文字母
								if (sortString.matches("[A-Z]")) {
									pm.setSortLetters(sortString.toUpperCase());
								} else {
									pm.setSortLetters("#");
								}
								SourceDateList.add(pm);
							}
							// 根据a-z进行排序源数据
							Collections.sort(SourceDateList, pinyinComparator);
							// A new adapter replaces any earlier results, and the form is then
							// hidden in favour of the results panel.
							adapter = new PeopleAdapter(SearchPeopleActivity.this,
									SourceDateList,0);
							sortListView.setAdapter(adapter);
							
							sv_sousuo.setVisibility(View.GONE);
							layout_result.setVisibility(View.VISIBLE);
						}else{
							DisplayToast(json_ob.getString("note"));
						}
					} catch (Exception e) {
						Toast.makeText(SearchPeopleActivity.this, "请求失败。", Toast.LENGTH_LONG).show();
						LogUtil.e("result", result+"____"+e.toString());
						e.printStackTrace();
					}
				}
			}else{
				Toast.makeText(SearchPeopleActivity.this, "请求失败，请稍后重试！", Toast.LENGTH_LONG).show();
			}
			// Runs after every branch, so the overlay never stays visible after the task finishes.
			loadLayout.setVisibility(View.GONE);
		}
	}
}
