/*
 * Shows a list of rows fetched from the server for the one "type" passed in the launching intent,
 * and lets the user act on each row. onCreate starts MyTask_search, which posts userId and type,
 * parses the "note" array into WoGuanDongTaiModel rows and binds them through
 * WoGuanDongTaiAdapter. Tapping a row's button copies that row's ids into activity fields, then
 * either starts MyTask_shenqing directly (types "12" and "13") or shows a dialog whose choices set
 * flag and start MyTask_qingqiu. When either action task gets result "true" it starts a new
 * search, so the list is rebuilt after every successful action. All three tasks share loadLayout
 * as a busy overlay, shown before the request and hidden after the response.
 */
package com.miterix.books.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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

public class WoGuanDongTaiListActivity extends BaseActivity implements View.OnClickListener {
	private ImageView details_imageview_gohome;
	private LinearLayout loadLayout = null;
	private ListView catergory_listview;
	/**
	 * Read once in onCreate from the intent extras; requests, row labels and the button action all
	 * branch on it, and the tasks read it live rather than copying it.
	 */
	private String type = "";
	private SharePreferenceUtil shareP = null;
	/**
	 * Written from the tapped row by the row button listener (flag by the dialog buttons, starting
	 * at "0") and copied by the action tasks when they are constructed.
	 */
	private String bookId = "",borrowId="",flag="0",flowId="",flowcontent="";
	private String bookUserID = "";
	/**
	 * Replaced by a new list on each successful search and handed to a new adapter.
	 */
	private List<WoGuanDongTaiModel> SourceDateList;
	private WoGuanDongTaiAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_woguandongtai_list);

		// getExtras() returns null when the intent has no extras, so the caller must supply a
		// "type" string extra or this line throws.
		type = this.getIntent().getExtras().getString("type");
		// Must run before initView, which sets a listener on a view looked up here, and before the
		// search task, whose onPreExecute shows loadLayout.
		findViewById();
		initView();

		MyTask_search mytask_search = new MyTask_search();
		mytask_search.execute();
	}

	@Override
	protected void findViewById() {
		loadLayout = (LinearLayout) findViewById(R.id.view_loading_transparent);
		// The overlay stays hidden until a task's onPreExecute shows it.
		loadLayout.setVisibility(View.GONE);
		catergory_listview=(ListView)findViewById(R.id.catergory_listview);
		details_imageview_gohome = (ImageView) findViewById(R.id.details_imageview_gohome);

	}

	@Override
	protected void initView() {
		details_imageview_gohome.setOnClickListener(this);
		// Created before the first task runs, because the background getValue calls read the user
		// id from it.
		shareP=new SharePreferenceUtil(this);


	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.details_imageview_gohome:
			goback(); 
			break;
		}
	}
	
	/**
	 * Opens WoGuanDongTaiActivity with a slide animation and finishes this screen; the search task
	 * also calls it on any failure, so the user never stays on an empty list.
	 */
	private void goback(){
		this.openActivity(WoGuanDongTaiActivity.class);
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		this.finish();
	}
	private class MyTask_qingqiu extends AsyncTask<String, Integer, String> {
		/**
		 * Taken at construction on the UI thread, so a later tap that overwrites the activity
		 * fields does not alter a request already created.
		 */
		private final String bookId = WoGuanDongTaiListActivity.this.bookId, borrowId = WoGuanDongTaiListActivity.this.borrowId,
				flag = WoGuanDongTaiListActivity.this.flag, flowId = WoGuanDongTaiListActivity.this.flowId;

		protected void onPreExecute() {
			super.onPreExecute();
			loadLayout.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(String... params) {
			String result = "";
			// When offline the task returns "netfail", which onPostExecute recognises with
			// endsWith.
			if (HttpUtils.isNetAvailable(WoGuanDongTaiListActivity.this)) {
				NameValuePair[] nvp = new NameValuePair[] { 
						new NameValuePair() {
							@Override
							public String getValue() {
								// bookId, borrowId, flag and flowId are the task's copies, taken
								// from the clicked row when the task is made.
								return shareP.getUserID();
							}

							@Override
							public String getName() {
								return "userId";
							}
						},new NameValuePair() {
							@Override
							public String getValue() {
								return bookId;
							}

							@Override
							public String getName() {
								return "bookId";
							}
						}, 
						new NameValuePair() {
							@Override
							public String getValue() {
								return borrowId;
							}

							@Override
							public String getName() {
								return "borrowId";
							}
						}, 
						new NameValuePair() {
							@Override
							public String getValue() {
								// Fixed at "0", unlike the search request, which sends the
								// activity's type.
								return "0";
							}

							@Override
							public String getName() {
								return "type";
							}
						},
						
						
						new NameValuePair() {
							@Override
							public String getValue() {
								// Derived from type and flag: flag "0" picks the first value, any
								// other flag the second; type "4" gives 1/5, "6" gives 2/6, "7"
								// gives 3/7, "8" gives 4/8, and any other type keeps "1". For
								// example type "6" with flag "1" sends "6".
								String re="1";
							     if(type.equals("4")){
							    	 
							    	 if(flag.equals("0")){
							    		 re="1";
							    	 }
							    	 else{
							    		 re="5"; 
							    	 }
							     }
							    
								if(type.equals("7")){
									 if(flag.equals("0")){
							    		 re="3";
							    	 }
									 else{
										 re="7";
									 }
								    }
								
								if(type.equals("6")){
									 if(flag.equals("0")){
							    		 re="2";
							    	 }
									 else{
										 re="6";
									 }
								    }
								
								if(type.equals("8")){
									 if(flag.equals("0")){
								    		 re="4";
								    	 }
									 else{
										 re="8";
									 }
								    }
								return re;
							}

							@Override
							public String getName() {
								return "changeType";
							}
						},
						new NameValuePair() {
							@Override
							public String getValue() {
								// flowId holds the row's "id" field and is sent back under the
								// same name.
								return flowId;
							}

							@Override
							public String getName() {
								return "id";
							}
						}
			};

					result = HttpUtils
						.postByHttpClient(WoGuanDongTaiListActivity.this,"/admin/notarize_info.htm", nvp);
				LogUtil.d("提交后台登录", result+"");
			} else {
				result = "netfail";
			}

			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// A null result gets the retry toast; only a non-null string is checked for "netfail"
			// or parsed.
			if (result != null) {
				if (result.endsWith("netfail")) {
					MessageBox.CreateAlertDialog("注意", "网络不可用！请检查网络设置！",
							WoGuanDongTaiListActivity.this);
				} else {
					try {
							JSONObject json_ob = new JSONObject(result);
							// getString throws when "result" is missing, and the catch below turns
							// that into the failure toast.
							if (json_ob.getString("result").equals("true")) {
								DisplayToast("操作成功!");
								// An AsyncTask instance runs only once, so each reload needs a new
								// MyTask_search.
								MyTask_search mytask_search = new MyTask_search();
								mytask_search.execute();
							
							} else {
								DisplayToast(json_ob.getString("note"));
							}
					} catch (Exception e) {
						Toast.makeText(WoGuanDongTaiListActivity.this, "请求失败。",
								Toast.LENGTH_LONG).show();
						LogUtil.e("result", result+"____"+e.toString());
						e.printStackTrace();
					}
				}
			} else {
				Toast.makeText(WoGuanDongTaiListActivity.this,
						"请求失败，请稍后重试！", Toast.LENGTH_LONG).show();

			}
			// Runs on every path, including the caught exceptions, so the overlay never stays up.
			loadLayout.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Loads the rows for the current type; unlike the action tasks it leaves the screen on any
	 * failure.
	 */
	private class MyTask_search extends AsyncTask<String, Integer, String> {

		protected void onPreExecute() {
			super.onPreExecute();
			loadLayout.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(String... params) {
			String result = "";
			if (HttpUtils.isNetAvailable(WoGuanDongTaiListActivity.this)) {
				NameValuePair[] nvp = new NameValuePair[] { 
						new NameValuePair() {
							@Override
							public String getValue() {
								return shareP.getUserID();
							}

							@Override
							public String getName() {
								return "userId";
							}
						},new NameValuePair() {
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

					result = HttpUtils
						.postByHttpClient(WoGuanDongTaiListActivity.this,"/admin/flow_link_list_find.htm", nvp);
				LogUtil.d("提交后台", result+"");
			} else {
				result = "netfail";
			}

			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result != null) {
				if (result.endsWith("netfail")) {
					MessageBox.CreateAlertDialog("注意", "网络不可用！请检查网络设置！",
							WoGuanDongTaiListActivity.this);
				} else {
					try {
							JSONObject json_ob = new JSONObject(result);
							if (json_ob.getString("result").equals("true")) {
								// A new list per response; an empty "note" array gives an empty
								// adapter and an empty list.
								SourceDateList = new ArrayList<WoGuanDongTaiModel>();
								JSONArray json_array = json_ob.getJSONArray("note");
								for (int i = 0; i < json_array.length(); i++) {
									JSONObject js_book = json_array
											.getJSONObject(i);
									WoGuanDongTaiModel wgdt = new WoGuanDongTaiModel();
									wgdt.setId(js_book.getString("id"));
									wgdt.setName(js_book.getString("bookName"));
									wgdt.setChubanshe(js_book.getString("publishingCompany"));
									// Only "prices" and "flowcontent" are optional and fall back
									// to ""; every other key is required, and one missing key
									// throws to the outer catch, which drops the whole response
									// and leaves the screen.
									try{
										wgdt.setJiage(js_book.getString("prices"));
									}catch(Exception e){
										wgdt.setJiage("");
									}
									
									wgdt.setJianjie(js_book.getString("content"));
									wgdt.setPagenum(js_book.getString("pageNum"));
									// Both name and shuming come from bookName.
									wgdt.setShuming(js_book.getString("bookName"));
									wgdt.setTiaoma(js_book.getString("ISBN"));
									wgdt.setZhubian(js_book.getString("author"));
									wgdt.setPeopleid(js_book.getString("userId"));
									wgdt.setYonghuming(js_book.getString("userName"));
									wgdt.setXingming(js_book.getString("trueName"));
									wgdt.setChangeType(js_book.getString("changeType"));
									wgdt.setBookid(js_book.getString("bookid"));
									// A non-numeric "type" makes parseInt throw, handled the same
									// way as a missing key.
									wgdt.setType(Integer.parseInt(js_book.getString("type")));
									try{
										wgdt.setFlowcontent(js_book.getString("flowcontent"));
									}catch(Exception e){
										wgdt.setFlowcontent("");
									}
									SourceDateList.add(wgdt);
							    }
								adapter = new WoGuanDongTaiAdapter(WoGuanDongTaiListActivity.this, SourceDateList);
								// Setting a fresh adapter redraws the whole list from the new
								// rows.
								catergory_listview.setAdapter(adapter);
							
							} else {
								DisplayToast(json_ob.getString("note"));
								// A server refusal shows its "note" text, then leaves the screen.
								goback();
							}
					} catch (Exception e) {
						goback();
						Toast.makeText(WoGuanDongTaiListActivity.this, "请求失败。",
								Toast.LENGTH_LONG).show();
						LogUtil.e("result", result+"____"+e.toString());
						e.printStackTrace();
					}
				}
			} else {
				goback();
				Toast.makeText(WoGuanDongTaiListActivity.this,
						"请求失败，请稍后重试！", Toast.LENGTH_LONG).show();

			}
			loadLayout.setVisibility(View.GONE);
		}
	}
	
	private class MyTask_shenqing extends AsyncTask<String, Integer, String> {
		/**
		 * Copies only bookId and borrowId; flag and flowId are not sent by this request.
		 */
		private final String bookId = WoGuanDongTaiListActivity.this.bookId, borrowId = WoGuanDongTaiListActivity.this.borrowId;

		protected void onPreExecute() {
			super.onPreExecute();
			loadLayout.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(String... params) {
			String result = "";
			if (HttpUtils.isNetAvailable(WoGuanDongTaiListActivity.this)) {
				NameValuePair[] nvp = new NameValuePair[] { 
						new NameValuePair() {
							@Override
							public String getValue() {
								return bookId;
							}

							@Override
							public String getName() {
								return "bookId";
							}
						},
						new NameValuePair() {
							@Override
							public String getValue() {
								// This task is started only for types "12" and "13": for "12"
								// userId is the logged-in user and borrowId the row's userId, and
								// for "13" the two are swapped.
								return type.equals("12")?shareP.getUserID():borrowId;
							}

							@Override
							public String getName() {
								return "userId";
							}
						},
						new NameValuePair() {
							@Override
							public String getValue() {
								// The "code" parameter is always sent empty.
								return "";
							}

							@Override
							public String getName() {
								return "code";
							}
						}, 
						new NameValuePair() {
							@Override
							public String getValue() {
								return type.equals("12")?borrowId:shareP.getUserID();
							}

							@Override
							public String getName() {
								return "borrowId";
							}
						}, 
						new NameValuePair() {
							@Override
							public String getValue() {
								// Sends "14" for type "12" and "6" for type "13".
								return type.equals("12")?"14":"6";
							}

							@Override
							public String getName() {
								return "type";
							}
						}
			};

					result = HttpUtils
						.postByHttpClient(WoGuanDongTaiListActivity.this,"/admin/application_info.htm", nvp);
				LogUtil.d("提交后台", result+"");
			} else {
				result = "netfail";
			}

			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result != null) {
				if (result.endsWith("netfail")) {
					MessageBox.CreateAlertDialog("注意", "网络不可用！请检查网络设置！",
							WoGuanDongTaiListActivity.this);
				} else {
					try {
							JSONObject json_ob = new JSONObject(result);
							if (json_ob.getString("result").equals("true")) {
								// Success reloads the list so the acted-on row reflects the
								// server's new state.
								DisplayToast("执行成功!");
								MyTask_search mytask_search = new MyTask_search();
								mytask_search.execute();
							
							} else {
								DisplayToast(json_ob.getString("note"));
							}
					} catch (Exception e) {
						Toast.makeText(WoGuanDongTaiListActivity.this, "请求失败。",
								Toast.LENGTH_LONG).show();
						LogUtil.e("result", result+"____"+e.toString());
						e.printStackTrace();
					}
				}
			} else {
				Toast.makeText(WoGuanDongTaiListActivity.this,
						"请求失败，请稍后重试！", Toast.LENGTH_LONG).show();

			}
			loadLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Binds model rows to activity_woguandongtai_item views, reusing recycled views through a
	 * ViewHolder kept in the view's tag; label texts depend on the activity's type.
	 */
	public class WoGuanDongTaiAdapter extends BaseAdapter {

		private Context mContext;
		private List<WoGuanDongTaiModel> list = null;

		public WoGuanDongTaiAdapter(Context mContext,
				List<WoGuanDongTaiModel> list) {
			this.mContext = mContext;
			this.list = list;
		}

		public void updateListView(List<WoGuanDongTaiModel> list) {
			this.list = list;
			notifyDataSetChanged();
		}

		public int getCount() {
			return list.size();
		}

		public Object getItem(int position) {
			return list.get(position);
		}

		public long getItemId(int position) {
			// Rows have no stable id, so the position serves as one.
			return position;
		}

		public View getView(int position, View view, ViewGroup arg2) {
			WoGuanDongTaiModel mContent = list.get(position);
			// Inflates and looks up child views only when no recycled view is passed in; otherwise
			// the holder stored in the tag is reused.
			if (view == null) {
				viewHolder = new ViewHolder();
				view = LayoutInflater.from(mContext).inflate(
						R.layout.activity_woguandongtai_item, null);
				viewHolder.woguandongtai_item_shuming = (TextView) view
						.findViewById(R.id.woguandongtai_item_shuming);
				viewHolder.woguandongtai_item_renyuan = (TextView) view
						.findViewById(R.id.woguandongtai_item_renyuan);
				viewHolder.bt_woguandongtai_item = (Button) view
						.findViewById(R.id.bt_woguandongtai_item);
				view.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) view.getTag();
			}

			viewHolder.woguandongtai_item_shuming.setText(mContent.getName());
			
			// Type "12" shows no person name; "13" and every other type show the row's trueName,
			// with only the button label differing.
			if (type.equals("12")) {
				viewHolder.bt_woguandongtai_item.setText("提醒还书 ");
				viewHolder.woguandongtai_item_renyuan.setText("");
			}
			else{
				if (type.equals("13")) {
					viewHolder.bt_woguandongtai_item.setText("申请还书 ");
					viewHolder.woguandongtai_item_renyuan.setText(mContent.getXingming());
				}
				else
				{
					viewHolder.bt_woguandongtai_item.setText(" 处理  ");
					viewHolder.woguandongtai_item_renyuan.setText(mContent.getXingming());
				}
			}
		
			
			// A new listener per bind captures the current position, so a recycled row's button
			// acts on the row now shown in it.
			viewHolder.bt_woguandongtai_item
					.setOnClickListener(new lvButtonListener(position));

			return view;
		}

		
		/**
		 * One holder field for the whole adapter, reassigned by each getView call.
		 */
		private ViewHolder viewHolder = null;

		private class ViewHolder {
			TextView woguandongtai_item_shuming;
			TextView woguandongtai_item_renyuan;
			Button bt_woguandongtai_item;
		}

		/**
		 * Handles a row button tap for the captured position, filling the shared activity fields
		 * before any task is created.
		 */
		private class lvButtonListener implements View.OnClickListener {
			private int position;

			lvButtonListener(int pos) {
				position = pos;
			}

			public void onClick(View v) {
				int vid = v.getId();
				// Every row inflates the same layout, so any row's button has this id and passes
				// the check.
				if (vid == viewHolder.bt_woguandongtai_item.getId()) {
					
					// This listener writes the shared activity fields that a request task copies
					// when it is made.
					WoGuanDongTaiModel mContent = list.get(position);
					bookId=mContent.getBookid();
					borrowId=mContent.getPeopleid();
					flowId=mContent.getId();
					flowcontent=mContent.getFlowcontent();
					
					// Types "12" and "13" send the request at once with no confirmation dialog.
					if(type.equals("12")||type.equals("13"))
					{
						MyTask_shenqing mytask = new MyTask_shenqing();
						mytask.execute();
					}
					else
					{
						// Built from the row's trueName; for example type "7" adds the borrow verb
						// and the book title, while a type not listed here keeps only the name and
						// the first suffix.
						String message=mContent.getXingming() + "申请";
						if(type.equals("4"))
						{
							message+="购买"+mContent.getShuming();
						}
						
						if(type.equals("7"))
					    {
							message+="借阅"+mContent.getShuming();
					    }
						
						if(type.equals("6"))
					    {
							message+="归还"+mContent.getShuming();
					    }
						
						if(type.equals("8"))
					    {
							message+="漂流瓶";
					    }
						AlertDialog.Builder dialog = new AlertDialog.Builder(WoGuanDongTaiListActivity.this);
						dialog.setTitle("系统提示");
						dialog.setMessage(message);
						dialog.setPositiveButton("同意", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// flag must be set before the task is made, because the task copies
								// it for its changeType value.
								flag="0";
								MyTask_qingqiu myTask = new MyTask_qingqiu();
								myTask.execute();
							}
						});
						dialog.setNeutralButton("拒绝", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int which) {
								flag="1";
								MyTask_qingqiu myTask = new MyTask_qingqiu();
								myTask.execute();
							}
						});
						// Cancelling sends nothing, though the row's ids already written to the
						// activity fields stay until the next tap.
						dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface arg0,int arg1) {
							}
						});
						dialog.show();
					}
				}

			}

		};

	}

}
