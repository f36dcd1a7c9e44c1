/*
 * Shows the friend requests the logged-in user has received and lets them accept or reject each
 * one. If the user is not logged in, it shows only a fixed empty-state message. Otherwise
 * MyTask_search posts the user id, turns the JSON reply into a list of models, and binds them
 * through WoGuanDongTaiAdapter. Tapping a row's button opens a dialog that writes parent_id and
 * update_type into fragment fields. MyTask_qingqiu then reads those fields to post the update, and
 * on success it runs MyTask_search again to refresh the list.
 */
package com.miterix.books.subfragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.miterix.books.R;
import com.miterix.books.https.HttpUtils;
import com.miterix.books.utils.LogUtil;
import com.miterix.books.utils.SharePreferenceUtil;
import com.miterix.books.utils.WoGuanDongTaiModel;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class Friend_AddList extends Fragment {

	 /**
	  * Rebuilt from scratch on each successful search; each model carries the JSON "id" as id,
	  * "parentid" as peopleid and "trueName" as name.
	  */
	 private List<WoGuanDongTaiModel> SourceDateList_friendadd;
	 private ListView friendadd_listview;
	 private TextView dialog_friendadd;
	 private WoGuanDongTaiAdapter adapter_friendadd;
	 private LinearLayout loadLayout_friendadd = null;
	 private SharePreferenceUtil shareP = null;
	 // "0" accepts the request, "1" rejects it
	 private String update_type="0";
	 /**
	  * Set by the row button listener from the clicked row's peopleid, then sent as "parentid" by
	  * MyTask_qingqiu.
	  */
	 private String parent_id="";
	 

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getArguments();
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.activity_message_list, null);
		
		// initData must run before the login check below, because it creates shareP, which that
		// check reads.
		initView(view);
		initData();
		
      // A logged-out user gets the static empty-state text and no request is sent; a logged-in
      // user hides that text and starts the load.
      if (shareP.getIfLogin()){
		dialog_friendadd.setVisibility(View.GONE);
		MyTask_search myTask_search = new MyTask_search();
		myTask_search.execute();
      } else 
      {
    	  
		  friendadd_listview.setVisibility(View.GONE);
	      dialog_friendadd.setVisibility(View.VISIBLE);
          dialog_friendadd.setText("显示您接收到的好友申请信息，这里目前空无一人，赶紧点击右上角“+”添加好友吧！");	    
    	  
      }
		return view;
	}
	private void initView(View view) {
		loadLayout_friendadd = (LinearLayout) view.findViewById(R.id.view_loading_transparent);
		loadLayout_friendadd.setVisibility(View.GONE);
        dialog_friendadd=(TextView) view.findViewById(R.id.dialog_friendadd);
  		friendadd_listview = (ListView) view.findViewById(R.id.catergory_listview);
  		

	}
	
	protected void initData() {
		shareP = new SharePreferenceUtil(getActivity());
	}

	
	/**
	 * Posts userId, type and parentid to the update endpoint. The field values are read on the
	 * background thread when the request is built, so they hold whatever the latest dialog click
	 * set.
	 */
	private class MyTask_qingqiu extends AsyncTask<String, Integer, String> {
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadLayout_friendadd.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected String doInBackground(String... params) {
			String result = null;
			// When offline, the result is the sentinel "netfail", which onPostExecute tests with
			// endsWith rather than parsing it as JSON.
			if (HttpUtils.isNetAvailable(getActivity())) { 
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
						},
						new NameValuePair() {
							@Override
							public String getValue() {
								return update_type;
							}

							@Override
							public String getName() {
								return "type";
							}
						},
						new NameValuePair() {
							@Override
							public String getValue() {
								return parent_id;
							}
							@Override
							public String getName() {
								return "parentid";
							}
						}
				};

				result = HttpUtils.postByHttpClient(getActivity(),
                                   "/admin/user_friend_update.htm", nvp);
				LogUtil.d("提交后台登录", result + "");
			} else {
				result = "netfail";
			}
			return result;
		}
		
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// A detached fragment has no Activity for the Toast context, so nothing is shown or
			// changed.
			if (getActivity() == null) {
				return;
			}
			JSONObject json_ob;
			if (result != null) {
				if (!result.endsWith("netfail")) {
					try {
						json_ob = new JSONObject(result);
						// The reply is expected to be a JSON object with a string "result". "true"
						// shows a toast and reloads the list; any other value shows the server's
						// "note" text. Bad JSON or missing keys fall into the catch below.
						if (json_ob.getString("result").equals("true")) {
							
						    Toast.makeText(getActivity(),"操作成功！",Toast.LENGTH_LONG).show();		
						    MyTask_search search = new MyTask_search();
			    			search.execute();

							
						} else 
						{
							Toast.makeText(getActivity(),json_ob.getString("note"),Toast.LENGTH_LONG).show();
						}
					} 
					catch (Exception e) 
					{
						Toast.makeText(getActivity(), "请求失败。",
								Toast.LENGTH_LONG).show();
						LogUtil.e("result",
								result + "____" + e.toString());
						e.printStackTrace();
					}
				
				} else {
					Toast.makeText(getActivity(), "网络不可用！请检查网络设置！", Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(getActivity(), "请求失败，请稍后重试！",
						Toast.LENGTH_LONG).show();
			}
				// Every branch below the detach check reaches this line, so the loading overlay is
				// hidden after each finished update.
				loadLayout_friendadd.setVisibility(View.GONE);
			}
		
	}
	
	
	/**
	 * Posts only userId to the send endpoint. On "result" equal to "true", the reply's "note" is
	 * an array of request objects rather than a message string.
	 */
	private class MyTask_search extends AsyncTask<String, Integer, String> {
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadLayout_friendadd.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected String doInBackground(String... params) {
			String result = null;
			if (HttpUtils.isNetAvailable(getActivity())) { 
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
						}
				};

				result = HttpUtils.postByHttpClient(getActivity(),
						"/admin/user_friend_send.htm", nvp);
				LogUtil.d("提交后台", result + "");
			} else {
				result = "netfail";
			}
			return result;
		}
		
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (getActivity() == null) {
				return;
			}
			JSONObject json_ob;
			if (result != null) {
				if (!result.endsWith("netfail")) {
					try {
						json_ob = new JSONObject(result);
						if (json_ob.getString("result").equals("true")) {
							
							// A fresh list and adapter replace the old ones on each load, instead
							// of going through updateListView. For example, a "note" array of two
							// objects yields two rows. An empty array leaves the list visible but
							// with no rows, because the empty-state text is set only in the else
							// branch.
							SourceDateList_friendadd = new ArrayList<WoGuanDongTaiModel>();
							JSONArray json_array = json_ob.getJSONArray("note");
							
								   for (int i = 0; i < json_array.length(); i++) {	
									JSONObject js_book = json_array.getJSONObject(i);
									WoGuanDongTaiModel wgdt = new WoGuanDongTaiModel();
									wgdt.setId(js_book.getString("id"));							
									wgdt.setPeopleid(js_book.getString("parentid"));
									wgdt.setName(js_book.getString("trueName"));
									SourceDateList_friendadd.add(wgdt);
								}
									
		 		           adapter_friendadd = new WoGuanDongTaiAdapter(getActivity(), SourceDateList_friendadd);		            
		 		              friendadd_listview.setAdapter(adapter_friendadd);
		 		            		 		            
							
						} else 
						{
							
							// When the server does not return "true", its message is shown and the
							// list is swapped for the empty-state text.
							Toast.makeText(getActivity(),json_ob.getString("note"),Toast.LENGTH_LONG).show();
							friendadd_listview.setVisibility(View.GONE);
						    dialog_friendadd.setVisibility(View.VISIBLE);
					        dialog_friendadd.setText("显示您接收到的好友申请信息，这里目前空无一人，赶紧点击右上角“+”添加好友吧！");	
					        
							
						}
					} 
					catch (Exception e) 
					{
						// A parse failure and a null result both raise the preference's change
						// flag and show the retry message. The offline branch does neither.
						shareP.setIfChange(true);
						friendadd_listview.setVisibility(View.GONE);
						dialog_friendadd.setVisibility(View.VISIBLE);
						dialog_friendadd.setText("请求失败，请稍后重试！");
						
						
						Toast.makeText(getActivity(), "请求失败。",
								Toast.LENGTH_LONG).show();
						LogUtil.e("result",
								result + "____" + e.toString());
						e.printStackTrace();
					}
				
				} else {
					Toast.makeText(getActivity(), "网络不可用！请检查网络设置！", Toast.LENGTH_LONG).show();
				}
			} else {
				friendadd_listview.setVisibility(View.GONE);
				dialog_friendadd.setVisibility(View.VISIBLE);
				dialog_friendadd.setText("请求失败，请稍后重试！");				
				shareP.setIfChange(true);
				Toast.makeText(getActivity(), "请求失败，请稍后重试！",Toast.LENGTH_LONG).show();
				
			}
				loadLayout_friendadd.setVisibility(View.GONE);
			}
		
	}
	
	
	/**
	 * Binds request models to rows that show the requester's name, the kind of request and a
	 * handling button.
	 */
	public class WoGuanDongTaiAdapter extends BaseAdapter {
		private List<WoGuanDongTaiModel> list = null;
		/**
		 * Holds the holder of the row bound most recently; lvButtonListener compares the clicked
		 * view against it.
		 */
		private ViewHolder viewHolder=null;
		private Context mContext;
		
		public WoGuanDongTaiAdapter(Context mContext, List<WoGuanDongTaiModel> list) {
			this.mContext = mContext;
			this.list = list;
		}
		public void updateListView(List<WoGuanDongTaiModel> list) {
			this.list = list;
			notifyDataSetChanged();
		}
		
		public int getCount() {
			return this.list.size();
		}
		
		
		private class ViewHolder {
	         TextView woguandongtai_item_shuming;
	         TextView woguandongtai_item_renyuan;
	         Button bt_woguandongtai_item;
	    }
		
		
		public Object getItem(int position) {
			return list.get(position);
		}
		
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Recycled rows reuse the holder stored in the view tag, so findViewById runs only when a
		 * row is first inflated.
		 */
		public View getView(int position, View view, ViewGroup arg2) {
			WoGuanDongTaiModel mContent =list.get(position);
			if(view==null){
				viewHolder=new ViewHolder();
				view=LayoutInflater.from(mContext).inflate(R.layout.activity_woguandongtai_item, null);
				
				viewHolder.woguandongtai_item_shuming = (TextView)view.findViewById(R.id.woguandongtai_item_shuming);
				viewHolder.woguandongtai_item_renyuan = (TextView)view.findViewById(R.id.woguandongtai_item_renyuan);
				viewHolder.bt_woguandongtai_item = (Button)view.findViewById(R.id.bt_woguandongtai_item);
				view.setTag(viewHolder);
				
			}else{
				viewHolder = (ViewHolder)view.getTag();
			}				
			
			viewHolder.woguandongtai_item_shuming.setText(mContent.getName());
			viewHolder.bt_woguandongtai_item.setText("处理 ");
		    // An id of "0" shows the friend-request text; any other id shows the family-request
		    // text.
		    if (mContent.getId().equals("0"))
		    {
		    	  viewHolder.woguandongtai_item_renyuan.setText("请求加您为好友");
		    }  else {
		    	  viewHolder.woguandongtai_item_renyuan.setText("请求加您为家人");
		    } 
		    // A new listener is attached on every bind, so a recycled row's button always carries
		    // its current position.
		    viewHolder.bt_woguandongtai_item.setOnClickListener(new lvButtonListener(position));
			return view;
		}
		
		private class lvButtonListener implements View.OnClickListener{
		    private int position;
		    lvButtonListener(int pos){
		        position = pos;
		    }
		    @Override
		    public void onClick(View v) {
		        int vid=v.getId();
		        // Every row inflates the same layout, so all buttons share this id and any row's
		        // button matches.
		        if (vid == viewHolder.bt_woguandongtai_item.getId()){
		        	
		        	WoGuanDongTaiModel mContent =list.get(position);
		        	// parent_id is written before the dialog opens, so the accept and reject
		        	// buttons both send the clicked row's peopleid.
		        	parent_id = mContent.getPeopleid();
					AlertDialog.Builder dialog=new AlertDialog.Builder(getActivity());
					dialog.setTitle("系统提示");
					dialog.setMessage("处理请求。");
					dialog.setPositiveButton("同意",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int whichButton) {
									
									 // update_type must be set before execute, because the task
									 // reads the field when it builds its request.
									 update_type = "0";
									 MyTask_qingqiu myTask= new MyTask_qingqiu();
									 myTask.execute();
									
									
								}
					});
					
					dialog.setNeutralButton("拒绝", new  DialogInterface.OnClickListener(){  

						@Override
						public void onClick(DialogInterface dialog, int whichButton) 
						{
							    update_type = "1";
							    MyTask_qingqiu myTask= new MyTask_qingqiu();
							    myTask.execute();
							  
						}
						});
					
					// Cancel only closes the dialog; no request is sent and both fields keep their
					// values.
					dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface arg0, int arg1) {
						}
					});

					dialog.show();
		        }
		    }
		    
		   
		}	
	}
}
