/*
 * Lists pending book-handover confirmations fetched from the server and lets the user confirm one
 * row at a time. onCreate reads the "type" extra, wires the views, then starts MyTask_search,
 * which posts the user id and type, turns the "note" array of the reply into WoGuanDongTaiModel
 * rows and hands them to ShouShuQueRenAdapter. A row's button copies that row's ids into the
 * activity fields, choosing which side is the borrower by type, and starts MyTask_qingqiu to post
 * them; on success it returns to ShouShuQueRenActivity. Both tasks show the loading overlay in
 * onPreExecute and hide it at the end of onPostExecute.
 */
package com.miterix.books.ui;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.miterix.books.R;
import com.miterix.books.https.HttpUtils;
import com.miterix.books.ui.base.BaseActivity;
import com.miterix.books.utils.LogUtil;
import com.miterix.books.utils.MessageBox;
import com.miterix.books.utils.SharePreferenceUtil;
import com.miterix.books.utils.WoGuanDongTaiModel;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class ShouShuQueRenListActivity extends BaseActivity implements View.OnClickListener
{
	private ListView catergory_listview;
	private ShouShuQueRenAdapter adapter;
	private ImageView details_imageview_gohome;
	/**
	 * Replaced by a fresh list on each successful search; the adapter reads rows from it by
	 * position.
	 */
	private List<WoGuanDongTaiModel> SourceDateList;
	private LinearLayout loadLayout = null;
	private String type = "";// "6" 为还书确认
	
	private SharePreferenceUtil shareP = null;
	/**
	 * Per-row request values, written by the row button listener just before a submit task is
	 * created.
	 */
	private String bookId ="";
	private String borrowId ="";
	private String flowid ="";
	private String userid ="";
	private String changeType ="";
	private String flag = "0";
	private String flowcontent ="";
	
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_woguandongtai_list);
		// The starting intent must carry a "type" extra, because later code calls type.equals and
		// would fail on null.
		type = getIntent().getExtras().getString("type");
        findViewById();
        // Runs after findViewById because it attaches the listener to the home image found there;
        // it also creates shareP, which the search task reads.
        initView();
        
        // The list loads once per creation. After a submit, goback finishes this screen rather
        // than reloading it.
        MyTask_search mytask = new MyTask_search();
        mytask.execute();
    }
    protected void findViewById()
    {
		catergory_listview = (ListView) findViewById(R.id.catergory_listview);
		details_imageview_gohome = (ImageView) findViewById(R.id.details_imageview_gohome);
		
		loadLayout = (LinearLayout) findViewById(R.id.view_loading_transparent);
		// Hidden until a task's onPreExecute shows it over the list.
		loadLayout.setVisibility(LinearLayout.GONE);
    }
    protected void initView()
    {
    	details_imageview_gohome.setOnClickListener(this);

		shareP = new SharePreferenceUtil(this);
    }
    public void onClick(View v)
    {
    	switch (v.getId())
		{
		case R.id.details_imageview_gohome:
			goback();
			break;
		default:
			break;
		}
    }

    /**
     * Shared exit used by the home button, after a successful submit and after a failed search. It
     * opens the parent screen before finishing this one.
     */
    private void goback(){
    	openActivity(ShouShuQueRenActivity.class);
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		finish();
    }
    
    // 提交确认
    private class MyTask_qingqiu extends AsyncTask<String, Integer, String> {
		// The tapped row's values, fixed when the task is made: a tap on another row meanwhile
		// sets the activity's fields anew.
		private final String userid = ShouShuQueRenListActivity.this.userid;
		private final String bookId = ShouShuQueRenListActivity.this.bookId;
		private final String borrowId = ShouShuQueRenListActivity.this.borrowId;
		private final String changeType = ShouShuQueRenListActivity.this.changeType;
		private final String flowid = ShouShuQueRenListActivity.this.flowid;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Shows the overlay while the request runs; onPostExecute hides it on every branch.
			loadLayout.setVisibility(View.VISIBLE);

		}

		@Override
		protected String doInBackground(String... arg0) {
			String result = null;
			if (HttpUtils.isNetAvailable(ShouShuQueRenListActivity.this)) {// 先判断网络是否可用
				// These anonymous pairs read the task's copies of the fields when getValue is
				// called during the post. The row click listener sets the fields before this task
				// is made.
				NameValuePair[] nvp = {
						new NameValuePair() {
							public String getValue() {
								return userid;
							}

							public String getName() {
								return "userId";
							}
						},
						new NameValuePair() {
							public String getValue() {
								return bookId;
							}

							public String getName() {
								return "bookId";
							}
						},
						new NameValuePair() {
							public String getValue() {
								return borrowId;
							}

							public String getName() {
								return "borrowId";
							}
						},
						new NameValuePair() {
							public String getValue() {
								// The submit always sends the fixed value "1" for "type", whatever
								// the screen's type is.
								return "1";
							}

							public String getName() {
								return "type";
							}
						},
						new NameValuePair() {
							public String getValue() {
								// Reads the activity's type, not a copy. For example, with type
								// "6" a row with changeType "3" still sends "2"; on any other type
								// it sends "3".
								return type.equals("6")?"2":changeType;
							}

							public String getName() {
								return "changeType";
							}
						},
						new NameValuePair() {
							public String getValue() {
								return flowid;
							}

							public String getName() {
								return "id";
							}
						}
						};
				
				result = HttpUtils.postByHttpClient(ShouShuQueRenListActivity.this, "/admin/notarize_info.htm",nvp);

				LogUtil.d("提交后台登录", result + "");

			}
			else {
				// Sentinel value that onPostExecute recognises as no network.
				result = "netfail";
			}

			return result;
		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result != null) {
				// Matches the sentinel set in doInBackground and shows an alert instead of parsing
				// the text.
				if (result.endsWith("netfail")) {
					MessageBox.CreateAlertDialog("注意","网络不可用！请检查网络设置！",ShouShuQueRenListActivity.this);
				} else {
					try {
						JSONObject json_ob = new JSONObject(result);
						// The reply must be JSON whose "result" string is "true" for success;
						// otherwise "note" holds the message shown. A missing key throws and lands
						// in the catch below.
						if (json_ob.getString("result").equals("true")) {
							DisplayToast("操作成功!");
							goback();
						}else {
							DisplayToast(json_ob.getString("note"));
						}
					} catch (Exception e) {
						// Any parse failure gives a generic toast and logs the raw reply with the
						// exception.
						Toast.makeText(ShouShuQueRenListActivity.this, "请求失败。", Toast.LENGTH_LONG).show();
						LogUtil.e("result", result + "____" + e.toString());
						e.printStackTrace();
					}
				}
			} else {
				Toast.makeText(ShouShuQueRenListActivity.this, "请求失败，请稍后重试！", Toast.LENGTH_LONG).show();
			}
			// Placed after every branch, so the overlay hides whether the request succeeded,
			// failed or had no network.
			loadLayout.setVisibility(View.GONE);
		}
	}
    

    // 查询待确认列表
    private class MyTask_search extends AsyncTask<String, Integer, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadLayout.setVisibility(View.VISIBLE);

		}

		@Override
		protected String doInBackground(String... arg0) {
			String result = null;
			if (HttpUtils.isNetAvailable(ShouShuQueRenListActivity.this)) {// 先判断网络是否可用
				NameValuePair[] nvp = {
						new NameValuePair() {
							public String getValue() {
								// Read from shared preferences when the post builds its body, on
								// the background thread.
								return shareP.getUserID();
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
				
				// Type "6" queries flow_link_list_find; every other type queries
				// flow_user_list_find. Both receive the same two pairs.
				if(type.equals("6")){
					result = HttpUtils.postByHttpClient(ShouShuQueRenListActivity.this, "/admin/flow_link_list_find.htm",nvp);
				}else{
					result = HttpUtils.postByHttpClient(ShouShuQueRenListActivity.this, "/admin/flow_user_list_find.htm",nvp);
				}

				LogUtil.d("提交后台登录", result + "");

			}
			else {
				result = "netfail";
			}

			return result;
		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result != null) {
				if (result.endsWith("netfail")) {
					MessageBox.CreateAlertDialog("注意","网络不可用！请检查网络设置！",ShouShuQueRenListActivity.this);
				} else {
					try {
						JSONObject json_ob = new JSONObject(result);
						if (json_ob.getString("result").equals("true")) {
							// On success "note" is an array of row objects, while on failure it is
							// the message string shown in the else branch.
							SourceDateList = new ArrayList<WoGuanDongTaiModel>();
							JSONArray json_array = json_ob.getJSONArray("note");
							for (int i=0;i<json_array.length();i++){
								JSONObject js_book = json_array.getJSONObject(i);
								WoGuanDongTaiModel wgdt = new WoGuanDongTaiModel();
								wgdt.setId(js_book.getString("id"));
								wgdt.setName(js_book.getString("bookName"));
								wgdt.setChubanshe(js_book.getString("publishingCompany"));
								// "prices" is the only optional field and becomes "" when absent.
								// Every other getString throws on a missing key, so one incomplete
								// row drops the whole list into the outer catch.
								try {
									wgdt.setJiage(js_book.getString("prices"));
								} catch (Exception e) {
									wgdt.setJiage("");
								}
								
								wgdt.setJianjie(js_book.getString("content"));
								wgdt.setPagenum(js_book.getString("pageNum"));
								wgdt.setShuming(js_book.getString("bookName"));
								wgdt.setTiaoma(js_book.getString("ISBN"));
								wgdt.setZhubian(js_book.getString("author"));
								wgdt.setPeopleid(js_book.getString("userId"));
								wgdt.setYonghuming(js_book.getString("userName"));
								wgdt.setXingming(js_book.getString("trueName"));
								wgdt.setChangeType(js_book.getString("changeType"));
								wgdt.setBookid(js_book.getString("bookid"));
								// A non-numeric "type" throws NumberFormatException, which the
								// outer catch also handles.
								wgdt.setType(Integer.parseInt(js_book.getString("type")));
				                
								SourceDateList.add(wgdt);
							}
							// Each load builds a new adapter instead of calling updateListView on
							// the old one.
							adapter = new ShouShuQueRenAdapter(ShouShuQueRenListActivity.this, SourceDateList);
							catergory_listview.setAdapter(adapter);
							
						}else {
							DisplayToast(json_ob.getString("note"));
							// A refused search shows the server's note and leaves for the parent
							// screen.
							goback();
						}
					} catch (Exception e) {
						Toast.makeText(ShouShuQueRenListActivity.this, "请求失败。", Toast.LENGTH_LONG).show();
						LogUtil.e("result", result + "____" + e.toString());
						e.printStackTrace();
					}
				}
			} else {
				Toast.makeText(ShouShuQueRenListActivity.this, "请求失败，请稍后重试！", Toast.LENGTH_LONG).show();
			}
			loadLayout.setVisibility(View.GONE);
		}
	}
    
    public class ShouShuQueRenAdapter extends BaseAdapter 
    {
    	private List<WoGuanDongTaiModel> list = null;
		private Context mContext;
		/**
		 * One holder field for the whole adapter; it points at the holder of whichever row getView
		 * bound last.
		 */
		private ViewHolder viewHolder = null;
		
		public ShouShuQueRenAdapter(Context mContext, List<WoGuanDongTaiModel> list) 
		{
			this.mContext = mContext;
			this.list = list;
		}
		
		/**
		 * Swaps the backing list and asks the ListView to redraw from it.
		 */
		public void updateListView(List<WoGuanDongTaiModel> list) 
		{
			this.list = list;
			notifyDataSetChanged();
		}
		
		public int getCount() 
		{
			// The list must be non-null; the search task always passes the list it just built,
			// even when empty.
			return this.list.size();
		}

		public Object getItem(int position) 
		{
			return list.get(position);
		}

		public long getItemId(int position) 
		{
			// Row ids are just positions, so they change when the list is replaced.
			return position;
		}

		public View getView(final int position, View view, final ViewGroup parent) 
		{
			final WoGuanDongTaiModel mContent = list.get(position);
			
			// A recycled row already carries its holder in the tag, so only new rows are inflated
			// and looked up.
			if (view == null) 
			{
				viewHolder = new ViewHolder();
				view = LayoutInflater.from(mContext).inflate(R.layout.activity_woguandongtai_item, null);
				viewHolder.woguandongtai_item_shuming = (TextView)view.findViewById(R.id.woguandongtai_item_shuming);
				viewHolder.woguandongtai_item_renyuan = (TextView)view.findViewById(R.id.woguandongtai_item_renyuan);
				viewHolder.bt_woguandongtai_item = (Button) view.findViewById(R.id.bt_woguandongtai_item);
				view.setTag(viewHolder);
			} 
			else 
			{
				viewHolder = (ViewHolder) view.getTag();
			}
			
			viewHolder.woguandongtai_item_shuming.setText(mContent.getName()); // 书名
			
			// Type "6" rows show the requester's name with a return-request label and a confirm
			// button. Other types pick the label by changeType: "1" to "4" give the agreement
			// label and a confirm button, and any other value, such as "5", gives the refusal
			// label and an acknowledge button.
			if(type.equals("6")){
				viewHolder.woguandongtai_item_renyuan.setText(// 申请人
						new StringBuffer().append(mContent.getXingming())
								.append("--申请还书").toString());
				viewHolder.bt_woguandongtai_item.setText("确认收书 ");
			}else{
				if(mContent.getChangeType().equals("1")||mContent.getChangeType().equals("2")||mContent.getChangeType().equals("3")||mContent.getChangeType().equals("4")){
					viewHolder.woguandongtai_item_renyuan.setText(// 申请人
							new StringBuffer().append(mContent.getXingming())
									.append("--同意您的申请").toString());
					
					viewHolder.bt_woguandongtai_item.setText("确认收书");
				}else{
					viewHolder.woguandongtai_item_renyuan.setText(// 申请人
							new StringBuffer().append(mContent.getXingming())
									.append("--拒绝您的申请").toString());
					viewHolder.bt_woguandongtai_item.setText(" 知道了  ");
				}
			}
			
			// A new listener on each bind ties a recycled button to its current position, not the
			// one it had before.
			viewHolder.bt_woguandongtai_item.setOnClickListener(new lvButtonListener(position));
	        return view;
		}
		

		private class ViewHolder
		{
			TextView woguandongtai_item_shuming; // 书名
			TextView woguandongtai_item_renyuan; // 申请人
			Button bt_woguandongtai_item; // 操作按钮
		}
		
		private class lvButtonListener implements View.OnClickListener 
		{
			/**
			 * Row index captured at bind time and used to fetch the row from the adapter's list on
			 * click.
			 */
			private int position;

			lvButtonListener(int pos) 
			{
				position = pos;
			}
			
			public void onClick(View v) 
			{
				int vid = v.getId();
				
				// Every row button is inflated from the same layout id, so this check matches a
				// tap on any row's button, whichever row viewHolder last pointed to.
				if (vid == viewHolder.bt_woguandongtai_item.getId())
				{
					final WoGuanDongTaiModel mContent = list.get(position);
					bookId = mContent.getBookid();
					flowid = mContent.getId();
					changeType = mContent.getChangeType();
					flowcontent = mContent.getFlowcontent();
					// The parties swap by type. With type "6" the logged-in user is sent as userId
					// and the row's person as borrowId; otherwise the logged-in user is the
					// borrowId and the row's person is the userId.
					if(type.equals("6")){
						userid = shareP.getUserID();
						borrowId = mContent.getPeopleid();
					}else{
						borrowId =shareP.getUserID();
						userid = mContent.getPeopleid();
					}
			
					// Each click starts a new task, which keeps this row's values.
					MyTask_qingqiu mytask = new MyTask_qingqiu();
					mytask.execute();
				}
			}
		}
    }
}
