/*
 * Shows the signed-in user's pending friend and family requests in a pull-to-refresh list, and
 * lets the user accept or reject the incoming ones. MyTask_search posts the user ID to the
 * request-list endpoint, turns the JSON "note" array into WoGuanDongTaiModel rows, binds them
 * through WoGuanDongTaiAdapter and posts a sticky EventBus count of rows whose type is "0".
 * Tapping a row's button opens a dialog that sets the shared fields update_type and parent_id.
 * MyTask_qingqiu then sends those fields and, on success, reruns the search so the list reflects
 * the change.
 */
package com.miterix.books.subfragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.miterix.books.MainTab;
import com.miterix.books.R;
import com.miterix.books.entity.EventBusEntity;
import com.miterix.books.https.HttpUtils;
import com.miterix.books.pulltorefresh.XListView;
import com.miterix.books.utils.LogUtil;
import com.miterix.books.utils.SharePreferenceUtil;
import com.miterix.books.utils.WoGuanDongTaiModel;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class Friend_AddListNew extends Fragment implements XListView.IXListViewListener{

	/**
	 * Rebuilt from scratch on each successful search and null until the first one succeeds.
	 */
	private List<WoGuanDongTaiModel> SourceDateList_friendadd;
	private  WoGuanDongTaiAdapter adapter_friendadd;
	/**
	 * Loading overlay, shown before a handle request and hidden at the end of both tasks'
	 * onPostExecute.
	 */
	private LinearLayout loadLayout_friendadd=null;

	private XListView friendadd_listview;
	private TextView dialog_friendadd;
	private SharePreferenceUtil shareP=null;

	/**
	 * Number of type "0" rows in the last non-empty result; it is also appended to the success
	 * toast in MyTask_qingqiu.
	 */
	private int count;
	
	public Activity mActvity;

	/**
	 * "0" for accept and "1" for reject, set by the dialog buttons just before MyTask_qingqiu
	 * starts.
	 */
	String update_type="0";
	/**
	 * Peopleid of the row whose button was tapped last, sent as "parentid" in the handle request.
	 */
	private String parent_id="";
	
	/**
	 * Backing list for the plain ArrayAdapter that geneItems installs when there are no request
	 * rows to show.
	 */
	private ArrayList<String> items = new ArrayList<String>();
	private int start = 0;
	/**
	 * Static, so the count carries over to new fragment instances; each pull-to-refresh increments
	 * it and copies it into start.
	 */
	private static int refreshCnt = 0;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getArguments();
		// Kept for the network check that both tasks run in doInBackground.
		mActvity = getActivity();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view=inflater.inflate(R.layout.activity_message_list, null);
		this.initView(view);
		// Must run before the login check below, because initData is what creates shareP.
		this.initData();
		// Only logged-in users start a request; other users see the empty-state hint and no
		// overlay.
		if(shareP.getIfLogin()){
			loadLayout_friendadd.setVisibility(View.VISIBLE);
			MyTask_search myTask_search=new MyTask_search();
			myTask_search.execute();
			
		}else{
			dialog_friendadd.setVisibility(View.VISIBLE);
			dialog_friendadd.setText("显示您发出与收到的未处理完结好友申请信息，这里目前空空如也，赶紧点击右上角“+”添加好友吧!");
		}
		return view;
	}

	private void initView(View view) {
		loadLayout_friendadd=(LinearLayout) view.findViewById(R.id.view_loading_transparent);
		loadLayout_friendadd.setVisibility(View.GONE);
		dialog_friendadd=(TextView) view.findViewById(R.id.dialog_friendadd);


		friendadd_listview=(XListView) view.findViewById(R.id.catergory_listview);
		friendadd_listview.setXListViewListener(this);
		// Load-more is switched off, which matches the empty onLoadMore.
		friendadd_listview.setPullLoadEnable(false);
		friendadd_listview.setPullRefreshEnable(true);


	}

	protected void initData() {
		shareP=new SharePreferenceUtil(getActivity());

	}

	/**

	 * 描述:注销

	 */

	@Override

	public void onDestroyView() {

		EventBus.getDefault().unregister(this);

		super.onDestroyView();

	}

	/**
	 * 描述:动态产生数据
	 */
	private void geneItems() {
		for (int i = 0; i == 1; ++i) {
		      items.add("refresh cnt " + (++start));
		    }
		try {
			// Replacing the adapter drops any request rows shown before; any exception while
			// building it is swallowed.
			ArrayAdapter<String> mAdapter = new ArrayAdapter<String>(getActivity(), R.layout.list_item , items);
			friendadd_listview.setAdapter(mAdapter);
		} catch (Exception e) {
			
		}


	}
	
	
	/**
	 * 描述:停止刷新，停止加载，设置listView显示更新时间
	 */
	private void onLoad() {
		
		// Called on every search outcome so the pull-to-refresh header stops spinning.
		friendadd_listview.stopRefresh();
		friendadd_listview.stopLoadMore();
		friendadd_listview.setRefreshTime("刚刚"); 
		
	}
	
   /**
    * 描述:点击刷新监听
    */
	@Override
	public void onRefresh() {
		// On the third refresh, for example, refreshCnt becomes 3 and start is set to 3.
		start = ++refreshCnt;
		MyTask_search myTask_search=new MyTask_search();
		myTask_search.execute();
		// The empty-state text is hidden while the new search runs.
		dialog_friendadd.setVisibility(View.GONE);
	}

	/**
	 * 描述:点击加载更多监听
	 */
	@Override
	public void onLoadMore() {
		
		
	}

	/**
	 * 
	 * 描述:异步网络加载数据
	 */
	
	/**好友请求数据处理*/
	@SuppressWarnings("unused")
	private class MyTask_qingqiu extends AsyncTask<String, Integer, String> {

		protected void onPreExecute() {
			super.onPreExecute();
			// Only this task shows the overlay; MyTask_search relies on the caller or the refresh
			// header.
			loadLayout_friendadd.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(String... params) {

			String result=null;
			// With no network the request is skipped and the "netfail" marker is returned for
			// onPostExecute to report.
			if(HttpUtils.isNetAvailable(mActvity)){
				// Each pair reads its field when getValue is called, not when the pair is built.
				NameValuePair[] nvp =new NameValuePair[]{
						new NameValuePair(){
							public String getValue() {
								return shareP.getUserID();
							}
							public String getName() {
								return "userId";
							}
						},
						new NameValuePair(){
							public String getValue() {
								return update_type;
							}
							public String getName() {
								return "type";
							}
						},
						new NameValuePair(){
							public String getValue() {
								return parent_id;
							}
							public String getName() {
								return "parentid";
							}
						},
				};
				result=HttpUtils.postByHttpClient(getActivity(), "/admin/user_friend_update.htm", nvp);
				LogUtil.d("提交后台登录",result+"");
			}else {
				result="netfail";
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The fragment may be detached when the reply arrives, and the toasts below need a
			// non-null activity.
			if (getActivity() == null) {
				return;
			}

			if(result!=null){
				if(!result.endsWith("netfail")){
					try {

						JSONObject json_ob=new JSONObject(result);
						// On "true" the list is reloaded; otherwise the server's "note" text is
						// shown as the message.
						if(json_ob.getString("result").equals("true")){
							Toast.makeText(getActivity(), "操作成功！"+count, Toast.LENGTH_LONG).show();
							MyTask_search mytask_search=new MyTask_search();
							mytask_search.execute();


						}else{
							Toast.makeText(getActivity(), json_ob.getString("note"), Toast.LENGTH_LONG).show();

						}

					} catch (Exception e) {
						// Invalid JSON or a missing "result" or "note" key ends up here.
						Toast.makeText(getActivity(), "请求失败。", Toast.LENGTH_LONG).show();
						LogUtil.e("result", result+"____"+e.toString());
						e.printStackTrace();
					}
				}else{
					Toast.makeText(getActivity(), "网络不可用！请检查网络设置！", Toast.LENGTH_LONG).show();
				}

			}else{

				Toast.makeText(getActivity(), "请求失败，请稍后重试！", Toast.LENGTH_LONG).show();
			}
			// The overlay is hidden on every outcome except the early return for a detached
			// fragment.
			loadLayout_friendadd.setVisibility(View.GONE);


		}

	}



	/**数据展示*/
	private class MyTask_search extends AsyncTask<String, Integer, String> {

		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {

			String result=null;
			if(HttpUtils.isNetAvailable(mActvity)){
				NameValuePair[] nvp =new NameValuePair[]{
						new NameValuePair(){
							public String getValue() {
								return shareP.getUserID();
							}
							public String getName() {
								return "userId";
							}
						}
				};
				result=HttpUtils.postByHttpClient(getActivity(), "/admin/user_friend_shenqing.htm", nvp);
				LogUtil.d("提交后台",result+"");
			}else {
				result="netfail";
			}
			return result;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (getActivity() == null) {
				return;
			}

			if(result!=null){
				// Checks for the same marker that doInBackground returns when there is no network.
				if(!result.endsWith("netfail")){
					try {

						JSONObject json_ob=new JSONObject(result);
						if(json_ob.getString("result").equals("true")){
							onLoad();
							SourceDateList_friendadd = new ArrayList<WoGuanDongTaiModel>();

							// Each element must have id, parentid, trueName, type and time; a
							// missing key throws into the catch, which shows the empty state.
							JSONArray json_array=json_ob.getJSONArray("note");
							for (int i = 0; i < json_array.length(); i++) {

								JSONObject js_book=json_array.getJSONObject(i);
								WoGuanDongTaiModel wgdt=new WoGuanDongTaiModel();
								wgdt.setId(js_book.getString("id"));
								wgdt.setPeopleid(js_book.getString("parentid"));
								wgdt.setName(js_book.getString("trueName"));
								wgdt.setFlag(js_book.getString("type"));
								wgdt.setAddtime(js_book.getString("time"));

								SourceDateList_friendadd.add(wgdt);
							}

							adapter_friendadd=new WoGuanDongTaiAdapter(getActivity(), SourceDateList_friendadd);
							// The adapter is attached only when there are rows; an empty array
							// goes to geneItems instead, which clears the old rows.
							if(SourceDateList_friendadd.size()>0){
								friendadd_listview.setAdapter(adapter_friendadd);

								MainTab.isRedNumber = true;
								// Reset before recounting, so flags "0", "1", "0" give 2, posted
								// as the string "2".
								count=0;
								for (WoGuanDongTaiModel wdm: SourceDateList_friendadd) {
									if (wdm.getFlag().equals("0")) {
										count++;
									}
								}
								// Sticky, so a subscriber that registers later still gets the
								// latest count.
								EventBus.getDefault().postSticky(new EventBusEntity(count+"", "发送成功"));
								
							}else{
								geneItems();
							}

						}else{
							geneItems();
							onLoad();
							// A non-"true" result posts a zero count, so any shown number drops to
							// 0.
							EventBus.getDefault().postSticky(new EventBusEntity("0", "消息处理成功"));

							Toast.makeText(getActivity(), json_ob.getString("note"), Toast.LENGTH_LONG).show();
							dialog_friendadd.setVisibility(View.VISIBLE);
							dialog_friendadd.setText("显示您发出与收到的未处理完结好友申请信息，这里目前空空如也，赶紧点击右上角“+”添加好友吧!");
							
						}

					} catch (Exception e) {
						geneItems();
						onLoad();
						// The change flag is set on parse failure and on a null result, but not on
						// the other outcomes.
						shareP.setIfChange(true);
						dialog_friendadd.setVisibility(View.VISIBLE);
						dialog_friendadd.setText("显示您发出与收到的未处理完结好友申请信息，这里目前空空如也，赶紧点击右上角“+”添加好友吧!");
						Toast.makeText(getActivity(), "请求失败。", Toast.LENGTH_LONG).show();
						LogUtil.e("result", result+"____"+e.toString());
						e.printStackTrace();
					}
				}else{
					// Without network only the refresh header is stopped; earlier rows and the
					// hint stay as they were.
					onLoad();
					Toast.makeText(getActivity(), "网络不可用！请检查网络设置！", Toast.LENGTH_LONG).show();
				}

			}else{
				geneItems();
				onLoad();
				dialog_friendadd.setVisibility(View.VISIBLE);
				dialog_friendadd.setText("显示您发出与收到的未处理完结好友申请信息，这里目前空空如也，赶紧点击右上角“+”添加好友吧!");
				shareP.setIfChange(true);
				Toast.makeText(getActivity(), "请求失败，请稍后重试！", Toast.LENGTH_LONG).show();
			}
			loadLayout_friendadd.setVisibility(View.GONE);
		}

	}



	/**
	 * A row with flag "1" is a request the user sent, so its button is hidden. Any other flag
	 * marks an incoming request that gets a handle button. An id of "0" picks the friend wording,
	 * and any other id picks the family wording.
	 */
	public class WoGuanDongTaiAdapter extends BaseAdapter {
		private Context mContext;
		private List<WoGuanDongTaiModel> list=null;
		/**
		 * Holds the holder of whichever row getView bound last; the click listener reads its
		 * button id from here.
		 */
		private ViewHolder viewHolder=null;

		public WoGuanDongTaiAdapter(Context mContext,List<WoGuanDongTaiModel> list) {
			super();
			this.mContext = mContext;
			this.list=list;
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
			// The position doubles as the id, so ids follow list order, not the model's own id.
			return position;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {

			final WoGuanDongTaiModel mContent = list.get(position);

			// Each new row view is inflated once and its holder is cached in the tag, so recycled
			// views skip findViewById.
			if (convertView == null) {
				viewHolder=new  ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(R.layout.activity_woguandongtai_item, null);


				viewHolder.woguandongtai_item_shuming=(TextView) convertView.findViewById(R.id.woguandongtai_item_shuming);
				viewHolder.woguandongtai_item_renyuan=(TextView) convertView.findViewById(R.id.woguandongtai_item_renyuan);
				viewHolder.bt_woguandongtai_item=(Button) convertView.findViewById(R.id.bt_woguandongtai_item);
				
				
				convertView.setTag(viewHolder);

			} else {
				viewHolder = (ViewHolder)convertView.getTag();
			}

			viewHolder.woguandongtai_item_shuming.setText(mContent.getName());

			viewHolder.bt_woguandongtai_item.setText("处理 ");
			if(mContent.getFlag().equals("1")){
				
				if(mContent.getId().equals("0")){
					viewHolder.woguandongtai_item_renyuan.setText(mContent.getAddtime()+"向"+mContent.getName()+"发出了好友添加请求");  
				}else{
					viewHolder.woguandongtai_item_renyuan.setText(mContent.getAddtime()+"向"+mContent.getName()+"发出了家人添加请求");
				}
				viewHolder.bt_woguandongtai_item.setVisibility(View.INVISIBLE);
			}else{
				if(mContent.getId().equals("0")){
					viewHolder.woguandongtai_item_renyuan.setText(mContent.getAddtime()+"  请求加您为好友");
				}else{
					viewHolder.woguandongtai_item_renyuan.setText(mContent.getAddtime()+"  请求加您为家人");
				}

				// recycled rows may have had the button hidden
				viewHolder.bt_woguandongtai_item.setVisibility(View.VISIBLE);
				// The listener keeps the position so the click reads that row's model from list.
				viewHolder.bt_woguandongtai_item.setOnClickListener(new lvButtonListener(position));

			}
			return convertView;
		}

		private class ViewHolder {

			TextView woguandongtai_item_shuming;
			TextView woguandongtai_item_renyuan;
			Button bt_woguandongtai_item;

		}

		/**按钮响应事件*/
		private class lvButtonListener implements View.OnClickListener {

			private int position;
			lvButtonListener( int pos) {
				position = pos;
			}
			@Override
			public void onClick(View v) {

				int vid=v.getId();
				// Every row's button shares one resource id, so this matches a click on any row's
				// button.
				if (vid == viewHolder.bt_woguandongtai_item.getId()){
					WoGuanDongTaiModel mContent = list.get(position);
					// Set before the dialog opens so that both accept and reject send this row's
					// parentid.
					parent_id=mContent.getPeopleid();
					
					AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
					dialog.setTitle("系统提示");
					dialog.setMessage("处理请求。");
					dialog.setPositiveButton("同意",new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int whichButton) {
							// Accept sends type "0".
							update_type="0";
							MyTask_qingqiu myTask=new MyTask_qingqiu();
							myTask.execute();
						}
					});
					dialog.setNeutralButton("拒绝",new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int whichButton) {
							// Reject sends type "1".
							update_type="1";
							MyTask_qingqiu myTask=new MyTask_qingqiu();
							myTask.execute();
						}
					});
					// Cancel sends nothing, and parent_id keeps the tapped row's value until the
					// next tap.
					dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialogInterface,int whichButton) {
						}
					});
					dialog.show();
				}
			}
		}
	}


}
