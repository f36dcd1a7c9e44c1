/*
 * Loads and lists the books returned by the server for the user id and type passed in the
 * launching intent. The list can be filtered by typed text, scrolled by a letter side bar, and
 * tapped to open a book's detail screen. onCreate reads the extras, binds the views, wires the
 * listeners, then starts MyTask_search. That task posts the query in the background; on the UI
 * thread it builds SourceDateList, sorts it and creates the adapter. The listeners may fire before
 * the task finishes, so they check for a missing adapter, and the failure paths tell the user and
 * close the screen.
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
import com.miterix.books.utils.SideBar;
import com.miterix.books.widgets.ClearEditText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class OtherBookCircleActivity extends BaseActivity {
    private SideBar sideBar;
    private TextView dialog;
    private BookAdapter adapter;
    private ClearEditText mClearEditText;

    private ListView sortListView;
    /**
     * 根据拼音来排列ListView里面的数据类
     */
    private BookComparator pinyinComparator;
    /**
     * Read from the "type" extra in onCreate, sent as the "type" POST parameter, and forwarded
     * unchanged to the detail screen.
     */
    private String type = "";
    /**
     * Read from the "userid" extra in onCreate and sent as the "userId" POST parameter.
     */
    private String peopleid = "";
    /**
     * Hidden when bound, shown in onPreExecute and hidden again at the end of onPostExecute.
     */
    private LinearLayout loadLayout = null;

    /**
     * 汉字转拼音类
     */
    private CharacterParser characterParser;
    /**
     * Stays null until a successful response arrives; after that it holds the full sorted list
     * that filterData searches, while the adapter may show a filtered subset.
     */
    private List<BookModel> SourceDateList;

    private ImageView details_imageview_gohome;// 回页面按钮

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_listview_sort_main);
        // The launching intent must carry extras, because both keys are read from the bundle
        // without a check.
        type = this.getIntent().getExtras().getString("type");
        peopleid = this.getIntent().getExtras().getString("userid");
        // Must run before initView, which attaches listeners to the views bound here.
        findViewById();

        initView();
        // Started only after the listeners exist; until its onPostExecute sets the adapter, the
        // side bar and filter handlers return early.
        MyTask_search mytask=new MyTask_search();
		mytask.execute();
    }

    @Override
    protected void findViewById() {
        loadLayout = (LinearLayout) this.findViewById(R.id.view_loading_transparent);
        loadLayout.setVisibility(View.GONE);
        sideBar = (SideBar) this.findViewById(R.id.sidrbar);
        dialog = (TextView) this.findViewById(R.id.dialog);
        sortListView = (ListView) this.findViewById(R.id.country_lvcountry);
        mClearEditText = (ClearEditText) this.findViewById(R.id.filter_edit);
    }

    @Override
    public void initView() {
        details_imageview_gohome = (ImageView) OtherBookCircleActivity.this.findViewById(R.id.details_imageview_gohome);
        details_imageview_gohome.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                goback();

            }
        });
        // 实例化汉字转拼音类
        characterParser = CharacterParser.getInstance();
        pinyinComparator = new BookComparator();
        sideBar.setTextView(dialog);
        // 设置右侧触摸监听
        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

            @Override
            public void onTouchingLetterChanged(String s) {
                // 列表尚未加载
                if (adapter == null) {
                    return;
                }
                // 该字母首次出现的位置
                int position = adapter.getPositionForSection(s.charAt(0));
                if (position != -1) {
                    sortListView.setSelection(position);
                }

            }
        });
        sortListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Copies the tapped row's fields into string extras; "type" takes this activity's
                // own value, not the book's parsed type.
                Intent resultIntent = new Intent(OtherBookCircleActivity.this, ShowBookActivity.class);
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
                bundle.putString("flowcontent", ((BookModel) adapter.getItem(position)).getFlowcontent());
                resultIntent.putExtras(bundle);
                OtherBookCircleActivity.this.startActivity(resultIntent);
                // Called after startActivity so the slide animation applies to this transition.
                OtherBookCircleActivity.this.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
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
        List<BookModel> mSortList = new ArrayList<BookModel>();

        for (int i = 0; i < date.length; i++) {
            BookModel sortModel = new BookModel();
            sortModel.setName(date[i]);
            // 汉字转换成拼音
            String pinyin = characterParser.getSpelling(date[i]);
            // Takes the first character of the spelling and uppercases it, so only A–Z passes the
            // regex check below.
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
        // 列表尚未加载
        if (SourceDateList == null || adapter == null) {
            return;
        }
        List<BookModel> filterDateList = new ArrayList<BookModel>();

        // Empty text restores the whole source list; otherwise a new list is built from the
        // matches.
        if (TextUtils.isEmpty(filterStr)) {
            filterDateList = SourceDateList;
        } else {
            filterDateList.clear();
            for (BookModel sortModel : SourceDateList) {
                String name = sortModel.getName();
                // A row matches when its name contains the text anywhere or its spelling starts
                // with it, and both tests are case-sensitive; for example, "ab" matches the name
                // "xabc" through the contains test.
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
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * 返回操作。
     */
    private void goback() {
        // Used by the home button and by the null-result, rejected-response and exception paths of
        // the search task.
        OtherBookCircleActivity.this.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        this.finish();
    }
    /**
     * 向服务器发送查询请求
     */
    private class MyTask_search extends AsyncTask<String, Integer , String>{
    	@Override
    	protected void onPreExecute() {
    		super.onPreExecute();
    		loadLayout.setVisibility(View.VISIBLE);
    	}
		@Override
		protected String doInBackground(String... params) {
			String result = "";
			// With no network, the task returns the marker "netfail" instead of posting, and
			// onPostExecute tests for that marker.
			if(HttpUtils.isNetAvailable(OtherBookCircleActivity.this)){
				// Two anonymous pairs form the form body: userId from peopleid and type from type.
				NameValuePair[] nvp =  new NameValuePair[] {
						new NameValuePair() {
							public String getValue() {
								return peopleid;
							}
							public String getName() {
								return "userId";
							}
						},
						new NameValuePair() {
							public String getValue() {
								return type;
							}
							public String getName() {
								return "type";
							}
						}
						};
				// The path is relative; HttpUtils resolves it and returns the body as a string.
				result=HttpUtils.postByHttpClient(OtherBookCircleActivity.this, "/admin/user_book_find.htm", nvp);
				LogUtil.d("提交后台登录", result + "");
			}else{
				result = "netfail";
			}
			return  result;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// A null result shows a toast and closes the screen.
			if(result!=null){
				// The no-network case shows an alert but keeps the screen open, unlike the other
				// failure paths.
				if (result.endsWith("netfail")) {
					MessageBox.CreateAlertDialog("注意", "网络不可用！请检查网络设置！",OtherBookCircleActivity.this);
				}else{
					try {
						JSONObject json_ob=new JSONObject(result);
						// A reply with "result" equal to "true" carries the book array in "note";
						// any other value means "note" holds a message, which is shown before the
						// screen closes.
						if (json_ob.getString("result").equals("true")) {
							JSONArray js_array = json_ob.getJSONArray("note");
							// A new list replaces any earlier one, so the filter always searches
							// the latest response.
							SourceDateList = new ArrayList<>();
				            for (int i = 0; i < js_array.length(); i++) {
				                JSONObject json_book = js_array.getJSONObject(i);
				                BookModel bm=new BookModel();
				                // These fields are read with getString, which throws if a key is
				                // missing; the outer catch then aborts the whole load instead of
				                // skipping one book.
				                bm.setChubanshe(json_book.getString("publishingCompany").toString().trim());
				                bm.setId(json_book.getString("id").toString().trim());
				                bm.setBookid(json_book.getString("bookid").toString().trim());
				                bm.setJianjie(json_book.getString("content").toString().trim());
				                bm.setName(json_book.getString("bookName").toString().trim());
				                bm.setPagenum(json_book.getString("pageNum").toString().trim());
				                // The book name is stored twice: as the name, which the filter
				                // searches, and as shuming, which is passed on as "bookName".
				                bm.setShuming(json_book.getString("bookName").toString().trim());
				                bm.setTiaoma(json_book.getString("ISBN").toString().trim());
				                bm.setZhubian(json_book.getString("author").toString().trim());
				                bm.setUserId(json_book.getString("userId").toString().trim());
				                bm.setUserName(json_book.getString("userName").toString().trim());
				                // Optional fields are read in separate try blocks, so a missing
				                // key becomes an empty string for that book only.
				                try {
				                	bm.setJiage(json_book.getString("prices").toString().trim()); 
				                } catch (Exception e) {
				                	bm.setJiage("");
				                }
				                try{
				                    bm.setFlag(json_book.getString("flag").toString().trim());
								} catch(Exception e){
									bm.setFlag("");
								}
				                try{
				                	bm.setType(json_book.getString("type").toString().trim());
				                } catch(Exception e){
				                	bm.setType("");
				                }
				                try{
				                	bm.setChangeType(json_book.getString("changeType").toString().trim());
				                }catch(Exception e){
				                	bm.setChangeType("");
				                }
				                try{
				                	bm.setFlowcontent(json_book.getString("flowcontent").toString().trim());
				                }catch(Exception e){
				                	bm.setFlowcontent("");
				                }
				                try {
				                	bm.setTrueName(json_book.getString("trueName").toString().trim());
								} catch (Exception e) {
									bm.setTrueName("");
								}
				                // Gives the sort letter from the book name's spelling, with non
				                // A–Z first letters grouped under "#".
				                String pinyin = characterParser.getSpelling(json_book.getString("bookName").toString().trim());
				                String sortString = pinyin.substring(0, 1).toUpperCase();
				                //正则表达式，判断首字母是否是英文字母
				                if(sortString.matches("[A-Z]")){
				                    bm.setSortLetters(sortString.toUpperCase());
				                }else{
				                    bm.setSortLetters("#");
				                }
				                SourceDateList.add(bm);
				            }
				            // 根据a-z进行排序源数据
					        Collections.sort(SourceDateList, pinyinComparator);
					        //加载ListView
						    adapter = new BookAdapter(OtherBookCircleActivity.this, SourceDateList);
						    // Setting the adapter here turns on the side bar and filter handlers
						    // that were waiting for it.
						    sortListView.setAdapter(adapter);
						}else{
							OtherBookCircleActivity.this.DisplayToast(json_ob.getString("note"));
							OtherBookCircleActivity.this.goback();
						}
					} catch (Exception e) {
						// A parse failure or any other exception shows a toast, logs the raw reply
						// with the error, and closes the screen.
						Toast.makeText(OtherBookCircleActivity.this, "请求失败。", Toast.LENGTH_LONG).show();
						LogUtil.e("result", result+"____"+e.toString()+"");
						e.printStackTrace();
						OtherBookCircleActivity.this.goback();
					}
					
				}
			}else{
				Toast.makeText(OtherBookCircleActivity.this, "请求失败，请稍后重试！", Toast.LENGTH_LONG).show();
				OtherBookCircleActivity.this.goback();
			}
			// Reached on every branch, since exceptions are caught above, so the loading layer is
			// always hidden once a reply has been handled.
			loadLayout.setVisibility(View.GONE);
		}
	}

}
