/*
 * Shows the current user's pending book-flow items from the server and lets the user approve,
 * reject or cancel each one. onCreate starts MyTask_search, which posts the user id with type "3"
 * to the list endpoint, turns the "note" array into models and binds them to the list through
 * WoGuanDongTaiAdapter. Tapping a row's button copies that row's ids and type into activity fields
 * and opens a dialog. The dialog runs MyTask_shenqing (approving a type 14 row) or MyTask_qingqiu
 * (other approvals and every rejection). Both tasks rerun MyTask_search on success, so the list
 * refreshes. All tasks share the loading overlay and the fields bookId, borrowId, flowId, type and
 * flag, which must be set before a task is executed.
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

public class WoGuanDongTaiListNewActivity_1 extends BaseActivity implements View.OnClickListener {

	/**
	 * Loading overlay: findViewById hides it, each task's onPreExecute shows it, and each
	 * onPostExecute hides it again at the end.
	 */
	private LinearLayout loadLayout = null;
	
	private ListView catergory_listview;
	/**
	 * Every successful search replaces this with a new list, and a new adapter is bound to it.
	 */
	private List<WoGuanDongTaiModel> SourceDateList;
	private ImageView details_imageview_gohome;
	private WoGuanDongTaiAdapter adapter;
	
	/**
	 * Starts as the intent extra. It is later replaced by the clicked row's numeric type as a
	 * string, which the tasks compare to "12", "14", "4", "7", "6" and "8".
	 */
	private String type="";
	private SharePreferenceUtil shareP = null;
	/**
	 * These are request parameters filled from the clicked row. flag is "0" for approve and "1"
	 * for reject, and the dialog buttons set it just before executing a task.
	 */
	private String bookId = "",borrowId = "",flag = "0",flowId = "",flowcontent = "",bookUserID = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_woguandongtai_list);
		 
		// This throws if the intent carries no extras. A row's click replaces the value with that
		// row's type.
		type = getIntent().getExtras().getString("type");
		// initView attaches a listener to the view found here and creates shareP, which the search
		// reads in the background, so this order must hold before the task starts.
		findViewById();
		initView();
		MyTask_search mytask_search = new MyTask_search();
		mytask_search.execute();
	}

	@Override
	protected void findViewById() {
		loadLayout = (LinearLayout) findViewById(R.id.view_loading_transparent);
		loadLayout.setVisibility(View.GONE);
		catergory_listview = (ListView)findViewById(R.id.catergory_listview);
		details_imageview_gohome = (ImageView)findViewById(R.id.details_imageview_gohome);
	}

	@Override
	protected void initView() {
		details_imageview_gohome.setOnClickListener(this);
		shareP = new SharePreferenceUtil(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.details_imageview_gohome:
			goback();
			break;
		default:
			break;
		}
	}

	/**
	 * Used by the home button and by search failures. It opens WoGuanDongTaiNewActivity with a
	 * slide animation and finishes this screen, so going back does not return here.
	 */
	private void goback(){		
		openActivity(WoGuanDongTaiNewActivity.class);
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		finish();
	}
	
	/* 接口方法 */
	private class MyTask_search extends AsyncTask<String, Integer, String> {
		
		protected void onPreExecute() {
			super.onPreExecute();
			loadLayout.setVisibility(View.VISIBLE);
		}

		/**
		 * Returns the raw response body, or the marker "netfail" when there is no network. The
		 * anonymous pairs compute their values only when getValue is called, so the user id is
		 * read on the background thread.
		 */
		protected String doInBackground(String... arg0) {
			String result = null;
			if (HttpUtils.isNetAvailable(WoGuanDongTaiListNewActivity_1.this)) {
				NameValuePair[] nvp = {				
					new NameValuePair() {
						public String getValue() {
							return shareP.getUserID();
						}
						public String getName() {
							return "userId";
						}
					},
					new NameValuePair() {
						public String getValue() {
							return "3";
						}
						public String getName() {
							return "type";
						}
					}
				};
				// The list request always sends type "3" together with the stored user id.
				result = HttpUtils.postByHttpClient(WoGuanDongTaiListNewActivity_1.this, "/admin/flow_link_list_find_new.htm", nvp);
				LogUtil.d("提交后台", "" + result);
			} else {
				result = "netfail";
			}

			return result;
		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// A null result shows a toast and leaves the screen. The "netfail" marker only shows a
			// dialog, and the screen stays open.
			if (result != null) {					
				if (result.endsWith("netfail")) {
					MessageBox.CreateAlertDialog("注意", "网络不可用！请检查网络设置！",
							WoGuanDongTaiListNewActivity_1.this);
				} else {
					try {
						JSONObject json_ob = new JSONObject(result);
						// The server's "result" field is compared as the string "true". Otherwise
						// "note" holds a message, which is shown before leaving.
						if (json_ob.getString("result").equals("true")) {
							SourceDateList = new ArrayList<WoGuanDongTaiModel>();		
							
			 				JSONArray json_array = json_ob.getJSONArray("note");
			 				
			 				// Each element of "note" becomes one model. A missing key makes
			 				// getString throw, and a non-numeric "type" makes parseInt throw;
			 				// either jumps to the catch below, which leaves the screen. Only
			 				// prices, changetime and flowcontent fall back to "".
			 				for (int i = 0; i< json_array.length(); i++){
			 					JSONObject js_book = json_array.getJSONObject(i);
			 					
			 					WoGuanDongTaiModel wgdt = new WoGuanDongTaiModel();
			 					wgdt.setId(js_book.getString("id"));
			 					wgdt.setName(js_book.getString("bookName"));
								wgdt.setChubanshe(js_book.getString("publishingCompany"));	
								try{
									wgdt.setJiage(js_book.getString("prices"));	
								}catch(Exception e){
									wgdt.setJiage("");
								}									
								wgdt.setJianjie(js_book.getString("content"));
			 					wgdt.setPagenum(js_book.getString("pageNum"));
			 					
			 					// bookName is stored twice: as the name shown in the row and as
			 					// shuming, which is used in the dialog message.
			 					wgdt.setShuming(js_book.getString("bookName"));
			 					wgdt.setTiaoma(js_book.getString("ISBN"));		 					
			 					wgdt.setZhubian(js_book.getString("author"));	

			 					wgdt.setPeopleid(js_book.getString("userId"));
			 					wgdt.setYonghuming(js_book.getString("userName"));
			 					wgdt.setXingming(js_book.getString("trueName"));				 					
			 					wgdt.setChangeType(js_book.getString("changeType"));
								wgdt.setBookid(js_book.getString("bookid"));
			 					wgdt.setType(Integer.parseInt(js_book.getString("type")));
			 					wgdt.setAddtime(js_book.getString("addtime"));	
			 					
								wgdt.setLinkid(js_book.getString("linkid"));
								wgdt.setLinkname(js_book.getString("linkname"));
								wgdt.setLinktrue(js_book.getString("linktrue"));

								try{
									wgdt.setChangetime(js_book.getString("changetime"));	
								}catch(Exception e){
									wgdt.setChangetime("");
								}
								
								try{
									wgdt.setFlowcontent(js_book.getString("flowcontent"));	
								}catch(Exception e){
									wgdt.setFlowcontent("");
								}								
								
			 					SourceDateList.add(wgdt);
			 				}			                 			
			 				
			 				// A new adapter replaces the old rows instead of updating the existing
			 				// adapter.
			 				adapter = new WoGuanDongTaiAdapter(WoGuanDongTaiListNewActivity_1.this, SourceDateList);
			                catergory_listview.setAdapter(adapter); 
						} else {
							DisplayToast(json_ob.getString("note"));
							goback();
						}							
					} catch (Exception e) {							
						goback();
						Toast.makeText(WoGuanDongTaiListNewActivity_1.this,
								"请求失败。", Toast.LENGTH_LONG).show();
						LogUtil.e("result", result + "____" + e.toString());
						e.printStackTrace();
					}
				}
			} else {
				goback();
				Toast.makeText(WoGuanDongTaiListNewActivity_1.this,
						"请求失败，请稍后重试！", Toast.LENGTH_LONG).show();
			}
			// Runs on every path, including after goback, so the overlay never stays visible.
			loadLayout.setVisibility(View.GONE);
		}
	}
	

	/* 接口方法 */
	private class MyTask_shenqing extends AsyncTask<String, Integer, String> {
		
		protected void onPreExecute() {
			super.onPreExecute();
			loadLayout.setVisibility(View.VISIBLE);
		}

		/**
		 * Values are read from the fields when the request is sent. For the dialog's only caller,
		 * a type "14" row, this sends userId = the row's peopleid and borrowId = the current user,
		 * with type "6". A type "12" row would swap the two ids and send type "14". code is always
		 * empty.
		 */
		protected String doInBackground(String... arg0) {
			String result = null;
			if (HttpUtils.isNetAvailable(WoGuanDongTaiListNewActivity_1.this)) {
				NameValuePair[] nvp = {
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
							return type.equals("12") ? shareP.getUserID() : borrowId;
						}
						public String getName() {
							return "userId";
						}
					},
					new NameValuePair() {
						public String getValue() {
							return "";
						}
						public String getName() {
							return "code";
						}
					},
					new NameValuePair() {
						public String getValue() {
							return type.equals("12") ? borrowId : shareP.getUserID();
							
						}
						public String getName() {
							return "borrowId";
						}
					},
					new NameValuePair() {
						public String getValue() {
							return type.equals("12") ? "14" : "6" ;
						}
						public String getName() {
							return "type";
						}
					}
				};
				result = HttpUtils.postByHttpClient(WoGuanDongTaiListNewActivity_1.this, "/admin/application_info.htm", nvp);
				LogUtil.d("提交后台", "" + result);
			} else {
				result = "netfail";
			}

			return result;
		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result != null) {					
				if (result.endsWith("netfail")) {
					MessageBox.CreateAlertDialog("注意", "网络不可用！请检查网络设置！",
							WoGuanDongTaiListNewActivity_1.this);
				} else {
					try {
						JSONObject json_ob = new JSONObject(result);
						// On success the list is reloaded. A server refusal only shows its note,
						// and unlike the search it stays on screen.
						if (json_ob.getString("result").equals("true")) {
							DisplayToast("执行成功!");	
							
							MyTask_search mytask_search = new MyTask_search();
							mytask_search.execute();				
							
						} else {
							DisplayToast(json_ob.getString("note"));
						}
					} catch (Exception e) {
						Toast.makeText(WoGuanDongTaiListNewActivity_1.this,
								"请求失败。", Toast.LENGTH_LONG).show();
						LogUtil.e("result", result + "____" + e.toString());
						e.printStackTrace();
					}
				}
			} else {
				Toast.makeText(WoGuanDongTaiListNewActivity_1.this,
						"请求失败，请稍后重试！", Toast.LENGTH_LONG).show();
			}
			
			loadLayout.setVisibility(View.GONE);
		}
	}
	

	/* 接口方法 */
	private class MyTask_qingqiu extends AsyncTask<String, Integer, String> {
		
		protected void onPreExecute() {
			super.onPreExecute();
			loadLayout.setVisibility(View.VISIBLE);
		}

		/**
		 * Posts the decision for one flow item: the current user, the row's book and borrower ids,
		 * a fixed type "0", the computed changeType, and the row id as "id".
		 */
		protected String doInBackground(String... arg0) {
			String result = null;
			if (HttpUtils.isNetAvailable(WoGuanDongTaiListNewActivity_1.this)) {				
				NameValuePair[] nvp = {
					new NameValuePair() {
						public String getValue() {
							return shareP.getUserID();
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
							return "0";
						}
						public String getName() {
							return "type";
						}
					},
					new NameValuePair() {
						// changeType depends on the row type and flag. For example, type "7"
						// approved (flag "0") gives "3", and rejected gives "7". Types "6" and
						// "14" give "2" or "6". Any other type, such as "12", keeps "1" whatever
						// the flag.
						public String getValue() {
							
							String re = "1";
							if(type.equals("4")){ //申请购买
								if(flag.equals("0")){
									re = "1";
								}else{
									re = "5";
								}
							}
							if(type.equals("7")){ //申请借阅
								if(flag.equals("0")){
									re = "3";
								}else{
									re = "7";
								}
							}
							if(type.equals("6") || type.equals("14")){ //申请归还
								if(flag.equals("0")){
									re = "2";
								}else{
									re = "6";
								}
							}
							if(type.equals("8")){ //申请漂流
								if(flag.equals("0")){
									re = "4";
								}else{
									re = "8";
								}
							}
							return re;
						}
						public String getName() {
							return "changeType";
						}
					},
					new NameValuePair() {
						public String getValue() {
							return flowId;
						}
						public String getName() {
							return "id";
						}
					}
				};
				result = HttpUtils.postByHttpClient(WoGuanDongTaiListNewActivity_1.this, "/admin/notarize_info.htm", nvp);
				LogUtil.d("提交后台登录", "" + result);
			} else {
				result = "netfail";
			}

			return result;
		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result != null) {					
				if (result.endsWith("netfail")) {
					MessageBox.CreateAlertDialog("注意", "网络不可用！请检查网络设置！",
							WoGuanDongTaiListNewActivity_1.this);
				} else {
					try {
						JSONObject json_ob = new JSONObject(result);
						// On success the list is refetched, so the handled item is re-read from
						// the server.
						if (json_ob.getString("result").equals("true")) {
							DisplayToast("操作成功!");	
							
							MyTask_search mytask_search = new MyTask_search();
							mytask_search.execute();							
							
						} else {
							DisplayToast(json_ob.getString("note"));
						}
					} catch (Exception e) {
						Toast.makeText(WoGuanDongTaiListNewActivity_1.this,
								"请求失败。", Toast.LENGTH_LONG).show();
						LogUtil.e("result", result + "____" + e.toString());
						e.printStackTrace();
					}
				}
			} else {
				Toast.makeText(WoGuanDongTaiListNewActivity_1.this,
						"请求失败，请稍后重试！", Toast.LENGTH_LONG).show();
			}
			
			loadLayout.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Keeps the list it was given. updateListView swaps in another list and asks the ListView to
	 * redraw.
	 */
	public class WoGuanDongTaiAdapter extends BaseAdapter {
		private List<WoGuanDongTaiModel> list = null;
		private Context mContext = null;
		/**
		 * Holds the holder of the most recently bound row, and each getView overwrites it. The
		 * click check only uses its button's id, which every row shares from the same layout, so
		 * it matches the button of any row.
		 */
		private ViewHolder viewHolder = null;

		public WoGuanDongTaiAdapter(Context mContext,
				List<WoGuanDongTaiModel> list) {
			this.mContext = mContext;
			this.list = list;
		}

		public void updateListView(List<WoGuanDongTaiModel> list) {
			this.list = list;
			notifyDataSetChanged();
		}

		private class ViewHolder {
			TextView woguandongtai_item_shuming,woguandongtai_item_renyuan;			
			Button bt_woguandongtai_item;
		}

		public int getCount() {
			return this.list.size();
		}

		public Object getItem(int position) {
			return this.list.get(position);
		}

		public long getItemId(int position) {
			// The position doubles as the item id.
			return position;
		}

		public View getView(final int position, View convertView, ViewGroup arg2) {
			WoGuanDongTaiModel mContent = this.list.get(position);

			// A new row view is inflated only when there is none to recycle, and its holder is
			// stored in the tag. A reused view gets its holder back from the tag, so every text
			// and listener below must be set again on each call.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(this.mContext).inflate(
						R.layout.activity_woguandongtai_item, null);				

				viewHolder.woguandongtai_item_shuming = (TextView) convertView.findViewById(R.id.woguandongtai_item_shuming);
				viewHolder.woguandongtai_item_renyuan = (TextView) convertView.findViewById(R.id.woguandongtai_item_renyuan);
				
				viewHolder.bt_woguandongtai_item = (Button)convertView.findViewById(R.id.bt_woguandongtai_item);
				
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			viewHolder.woguandongtai_item_shuming.setText(mContent.getName());						
			
			// The row's own type, for its texts only. The activity-wide type field that the request
			// tasks read is set by the click handler from the clicked row.
			String type = mContent.getType() + "";			
			if(type.equals("12")){
				viewHolder.bt_woguandongtai_item.setText("提醒还书 ");
				viewHolder.woguandongtai_item_renyuan.setText("");
			}else if(type.equals("14")){
				viewHolder.bt_woguandongtai_item.setText("处   理");
				viewHolder.woguandongtai_item_renyuan.setText(mContent.getXingming());
			}else{
				viewHolder.bt_woguandongtai_item.setText("处   理");
				viewHolder.woguandongtai_item_renyuan.setText(mContent.getLinktrue());
			}
			// A new listener is created on each bind and captures this position, replacing the one
			// left on a recycled button.
			viewHolder.bt_woguandongtai_item.setOnClickListener(new lvButtonListener(position));
			return convertView;
		}

		private class lvButtonListener implements View.OnClickListener {
			private int position;

			lvButtonListener(int pos) {
				position = pos;
			}

			public void onClick(View v) {
				int vid = v.getId();
				if (vid == viewHolder.bt_woguandongtai_item.getId()) {
					// Reads from the adapter's current list at click time, using the position
					// captured at bind time.
					WoGuanDongTaiModel mContent = list.get(position); 
					
					bookId = mContent.getBookid();
					borrowId = mContent.getPeopleid();
					flowId = mContent.getId();
					flowcontent = mContent.getFlowcontent();
					// MyTask_shenqing and MyTask_qingqiu read type, flag and the ids when their
					// parameters are built in the background, so these must be set before execute.
					type = mContent.getType() + "";	
					
					// The message always starts with the add time on its own line. A type with no
					// matching branch, such as "12", shows only that time.
					String message =  mContent.getAddtime() + "\n";
					if(type.equals("4")){
						message +=  mContent.getLinktrue() + "申请购买" + mContent.getShuming();
					}
					if(type.equals("7")){
						message +=  mContent.getLinktrue() + "申请借阅" + mContent.getShuming();
					}
					if(type.equals("6")){
						message +=  mContent.getLinktrue() + "申请归还" + mContent.getShuming();
					}
					if(type.equals("8")){
						message +=  mContent.getLinktrue() + "申请漂流" + mContent.getShuming();
					}
					if(type.equals("14")){
						message +=  mContent.getXingming() + "提醒您归还" + mContent.getShuming();
					}
										
					AlertDialog.Builder dialog = new AlertDialog.Builder(WoGuanDongTaiListNewActivity_1.this);
					dialog.setTitle("系统提示");
					dialog.setMessage(message);					
					// Approving a type "14" row goes through MyTask_shenqing; approving any other
					// type goes through MyTask_qingqiu with flag "0".
					if(type.equals("14")){
						dialog.setPositiveButton("同意", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {	
								flag = "0";
								MyTask_shenqing myTask = new MyTask_shenqing();
								myTask.execute();
							}
						});
					}else{
						dialog.setPositiveButton("同意", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {	
								flag = "0";								
								MyTask_qingqiu myTask = new MyTask_qingqiu();
								myTask.execute();
							}
						});
					}
					
					// Rejecting always uses MyTask_qingqiu with flag "1", whatever the row type.
					dialog.setNeutralButton("拒绝", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							flag = "1";
							MyTask_qingqiu myTask = new MyTask_qingqiu();
							myTask.execute();
						}
					});
					// Cancel only closes the dialog and sends no request, but the fields set above
					// keep the clicked row's values.
					dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) {
							
						}
					});
					dialog.show();
				}
			}
		}
	}
}
