/*
 * Collects up to six search fields, posts them in the background to a server user-search endpoint,
 * and turns the JSON reply into a pinyin-sorted list of people with an A–Z side index and a live
 * filter box. The search button calls getInput, which fills the six string fields, and then starts
 * MyTask_search. That task's name/value pairs read those fields on the background thread, and its
 * onPostExecute builds SourceDateList and a new adapter, then swaps the form for the result
 * layout. Filtering, the side bar and row taps all work on that adapter and list. Tapping a row
 * opens AddFamilyActivity with that person's details.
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

/**
 * 搜索家人
 */
public class SearchFamilyActivity extends BaseActivity{
	
	private ListView sortListView;
	private SideBar sideBar;
	private TextView dialog;
	private PeopleAdapter adapter;
	private ClearEditText mClearEditText;
	private LinearLayout loadLayout;
	
	private EditText et_search_userName,et_search_trueName,et_search_qq,et_search_ww,
							et_search_email,et_search_shouji;
	
	private Button search_btn;

	private String userName,trueName,qq,ww,email,shouji;
	private ImageView details_imageview_gohome;

	private ScrollView sv_sousuo;
	private LinearLayout layout_result;
	
	
	/**
	 * 汉字转换成拼音的类
	 */
	private CharacterParser characterParser;
	/**
	 * Full, unfiltered result of the last successful search. It stays null until then, and
	 * filterData does nothing while it is null; each successful search replaces it.
	 */
	private List<PeopleModel> SourceDateList;
	/**
	 * 根据拼音来排列ListView里面的数据类
	 */
	private PinyinComparator pinyinComparator;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_people);
		// The layout must be set before the views are looked up, and the lookups must come before
		// initView, which uses every view.
		findViewById();
		initView();
	}

	@Override
	protected void findViewById() {
		details_imageview_gohome=(ImageView) findViewById(R.id.details_imageview_gohome);
		loadLayout=(LinearLayout) findViewById(R.id.view_loading_transparent);
		// The loading overlay stays hidden until a search runs; onPreExecute shows it and the end
		// of onPostExecute hides it again.
		loadLayout.setVisibility(View.GONE);
		et_search_userName=(EditText) findViewById(R.id.et_search_userName);
		et_search_trueName=(EditText) findViewById(R.id.et_search_trueName);
		et_search_qq=(EditText) findViewById(R.id.et_search_qq);
		et_search_ww=(EditText) findViewById(R.id.et_search_ww);
		et_search_email=(EditText) findViewById(R.id.et_search_email);
		et_search_shouji=(EditText) findViewById(R.id.et_search_shouji);
		sideBar = (SideBar) findViewById(R.id.sidrbar);
		dialog = (TextView) findViewById(R.id.dialog);
		sortListView = (ListView) findViewById(R.id.country_lvcountry);
		mClearEditText = (ClearEditText) findViewById(R.id.filter_edit);
		search_btn=(Button) findViewById(R.id.search_btn);
		
		sv_sousuo=(ScrollView) findViewById(R.id.sv_sousuo);
		layout_result=(LinearLayout) findViewById(R.id.layout_result);
	}

	@Override
	protected void initView() {
		
		// The form is shown first; the result list only replaces it after a successful search.
		sv_sousuo.setVisibility(View.VISIBLE);
		layout_result.setVisibility(View.GONE);
		
		/**
		 * 汉字转换成拼音的类
		 */
		characterParser = CharacterParser.getInstance();
		pinyinComparator = new PinyinComparator();
		sideBar.setTextView(dialog);
		details_imageview_gohome.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goback();
			}
		});
		
		//搜索按钮
		search_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getInput();
				// The inputs were trimmed in getInput, so a field holding only spaces counts as
				// empty; if all six are empty, no request is sent.
				if (userName.equals("")&&trueName.equals("")&&qq.equals("")&&ww.equals("")&&
										email.equals("")&&shouji.equals("")) {
					
					//都为空时提醒
					DisplayToast("请至少填写一项查询信息。");
				}else {
					// A fresh task is created on every click because an AsyncTask instance can be
					// executed only once.
					MyTask_search mytask=new MyTask_search();
					mytask.execute();
				}
				
			}
		});

		// 设置右侧触摸监听
		sideBar.setOnTouchingLetterChangedListener(new LetterListViewListener());

		// 设置ListView触摸事件
		sortListView.setOnItemClickListener(new SortListViewOnItemClick());

		// 根据输入框输入值的改变来过滤搜索
		mClearEditText.addTextChangedListener(new FilterEditTextListener());

	}
	
	/**
	 * The trimmed values are kept in fields because the background task's name/value pairs read
	 * them later, so this must run before the task starts.
	 */
	private void getInput() {
		userName=et_search_userName.getText().toString().trim();
		trueName=et_search_trueName.getText().toString().trim();
		qq=et_search_qq.getText().toString().trim();
		ww=et_search_ww.getText().toString().trim();
		email=et_search_email.getText().toString().trim();
		shouji=et_search_shouji.getText().toString().trim();
	}

	//listView的item监听
	private class SortListViewOnItemClick implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The adapter holds the list currently shown, which may be filtered, so the clicked
			// position indexes the filtered list rather than SourceDateList.
			Intent resultIntent = new Intent(SearchFamilyActivity.this,
					AddFamilyActivity.class);
			
            Bundle bundle = new Bundle();  
      
            // 放入bundle
            bundle.putString("peopleid",((PeopleModel)adapter.getItem(position)).getPeopleid());
            bundle.putString("yonghuming", ((PeopleModel)adapter.getItem(position)).getYonghuming());
            bundle.putString("xingming", ((PeopleModel)adapter.getItem(position)).getXingming());
            bundle.putString("qq", ((PeopleModel)adapter.getItem(position)).getQq());
            bundle.putString("youxiang", ((PeopleModel)adapter.getItem(position)).getYouxiang());
            bundle.putString("shouji", ((PeopleModel)adapter.getItem(position)).getShouji());
            bundle.putString("weixin", ((PeopleModel)adapter.getItem(position)).getWeixin());
            // 傳值
            resultIntent.putExtras(bundle);
			
			startActivity(resultIntent);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		}

	}

	/**
	 * 根据输入框中的值来过滤数据并更新ListView
	 * 
	 * @param filterStr
	 */
	private void filterData(String filterStr) {
		// An empty filter shows the whole source list. Otherwise an entry is kept when its name
		// contains the text or its pinyin spelling starts with it; both checks are case-sensitive.
		// For example, typing "zh" keeps a name whose spelling begins with "zh".
		List<PeopleModel> filterDateList = new ArrayList<PeopleModel>();

		if (SourceDateList != null) {
			if (TextUtils.isEmpty(filterStr)) {
				// This reuses the source list object itself, so the sort below reorders
				// SourceDateList in place.
				filterDateList = SourceDateList;
			} else {
				filterDateList.clear();
				for (PeopleModel sortModel : SourceDateList) {
					String name = sortModel.getName();
					if (name.indexOf(filterStr.toString()) != -1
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

	private class FilterEditTextListener implements TextWatcher {

		/**
		 * This fires on every edit, so the list is re-filtered on each keystroke and is restored
		 * in full when the box is cleared.
		 */
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// 当输入框里面的值为空，更新为原来的列表，否则为过滤数据列表
			filterData(s.toString());
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
		}

	}

	private class LetterListViewListener implements SideBar.OnTouchingLetterChangedListener {
		@Override
		public void onTouchingLetterChanged(String s) {
			// 该字母首次出现的位置
			int position = adapter.getPositionForSection(s.charAt(0));
			if (position != -1) {
				sortListView.setSelection(position);
			}

		}
	}

	//我滴返回
	private void goback(){
		// The exit animation is set before finish is called.
		this.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		finish();
	}

	private class MyTask_search extends AsyncTask<String, Integer, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadLayout.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(String... params) {
			// An empty string is the default result; "netfail" marks a missing network and is
			// checked in onPostExecute.
			String result = "";
			if (HttpUtils.isNetAvailable(SearchFamilyActivity.this)) {
				// Each pair reads its field when getValue is called, so the values are the ones
				// getInput stored. Empty fields are still sent, as empty strings.
				NameValuePair usernameValue = new NameValuePair() {
					@Override
					public String getValue() {
						return userName;
					}

					@Override
					public String getName() {
						return "username";
					}
				};
				NameValuePair truenameValue = new NameValuePair() {
					@Override
					public String getValue() {
						return trueName;
					}
					@Override
					public String getName() {
						return "truename";
					}
				};
				NameValuePair qqValue = new NameValuePair() {
					@Override
					public String getValue() {
						return qq;
					}
					@Override
					public String getName() {
						return "qq";
					}
				};
				NameValuePair wwValue = new NameValuePair() {
					@Override
					public String getValue() {
						return ww;
					}
					@Override
					public String getName() {
						return "ww";
					}
				};
				NameValuePair shoujiValue = new NameValuePair() {
					@Override
					public String getValue() {
						return shouji;
					}
					@Override
					public String getName() {
						return "shouji";
					}
				};
				NameValuePair emailValue = new NameValuePair() {
					@Override
					public String getValue() {
						return email;
					}
					@Override
					public String getName() {
						return "email";
					}
				};
				// The search type is always sent as "USER".
				NameValuePair typeValue = new NameValuePair() {
					@Override
					public String getValue() {
						return "USER";
					}
					@Override
					public String getName() {
						return "type";
					}
				};
				
				NameValuePair[] nvp = { usernameValue, truenameValue, qqValue,wwValue,shoujiValue,emailValue,typeValue };
				String url = "/admin/user_find.htm";
				result = HttpUtils.postByHttpClient(
						SearchFamilyActivity.this, url, nvp);
				
				LogUtil.d("提交后台searchPeople", result+"");
			} else {
				result = "netfail";
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result != null) {
				// "netfail" is matched with endsWith, so only the network-failure marker produces
				// the alert.
				if (result.endsWith("netfail")) {
					MessageBox.CreateAlertDialog("注意", "网络不可用！请检查网络设置！",
							SearchFamilyActivity.this);
				} else {
					try {
						JSONObject json = new JSONObject(result);
						// A "result" of "true" means "note" holds the array of found users. Any
						// other value means "note" holds a message, which is shown as a toast.
						if (json.getString("result").equals("true")) {
							SourceDateList=new ArrayList<PeopleModel>();
							
							JSONArray jsonArray = json.getJSONArray("note");
							for (int i = 0; i < jsonArray.length(); i++) {
								JSONObject object = jsonArray.getJSONObject(i);
								
								PeopleModel people = new PeopleModel();
								// The id fills both id and peopleid. The fields trueName, userName
								// and id are required: if one is missing, a JSONException reaches
								// the outer catch and the whole result is dropped. The four
								// optional fields fall back to "".
								people.setId(object.getString("id"));
								people.setName(object.getString("trueName"));
								people.setPeopleid(object.getString("id"));
								try{
									people.setQq(object.getString("qq"));
								}catch (Exception e) {
									people.setQq("");
								}
								try{
									people.setWeixin(object.getString("ww"));
								}catch (Exception e) {
									people.setWeixin("");
								}
								try{
									people.setShouji(object.getString("telephone"));
								}catch (Exception e) {
									people.setShouji("");
								}
								try{
									people.setYouxiang(object.getString("email"));
								}catch (Exception e) {
									people.setYouxiang("");
								}
								people.setXingming(object.getString("trueName"));
								people.setYonghuming(object.getString("userName"));
								
								// 汉字转换成拼音
								String pinyin = characterParser.getSpelling(object.getString("trueName"));
								// The first letter of the uppercased pinyin becomes the section
								// letter. For example, a spelling starting with "wang" gives "W",
								// while a non-letter gives "#". An empty spelling makes substring
								// throw, and the outer catch then reports a failed request.
								String sortString = pinyin.substring(0, 1).toUpperCase();

								// 正则表达式，判断首字母是否是英文字母
								if (sortString.matches("[A-Z]")) {
									people.setSortLetters(sortString.toUpperCase());
								} else {
									people.setSortLetters("#");
								}
								
								SourceDateList.add(people);
							}
							
							// 根据a-z进行排序源数据  
						    Collections.sort(SourceDateList, pinyinComparator);
							adapter = new PeopleAdapter(SearchFamilyActivity.this,SourceDateList,0);
							sortListView.setAdapter(adapter);
							// On success the search form is hidden and the result list is shown.
							sv_sousuo.setVisibility(View.GONE);
							layout_result.setVisibility(View.VISIBLE);
							
						} else {
							DisplayToast(json.getString("note"));
						}

					} catch (Exception e) {
						// Any parse or field error lands here, so the user sees a generic failure
						// and the raw reply is logged.
						Toast.makeText(SearchFamilyActivity.this, "请求失败。", Toast.LENGTH_LONG).show();
						LogUtil.e("result",result + "____" + e.toString());
						e.printStackTrace();
					}
				}
			} else {
				Toast.makeText(SearchFamilyActivity.this, "请求失败，请稍后重试！",
						Toast.LENGTH_LONG).show();
			}
			// The overlay is hidden on every path, including failures.
			loadLayout.setVisibility(View.GONE);
		}

	}
}
