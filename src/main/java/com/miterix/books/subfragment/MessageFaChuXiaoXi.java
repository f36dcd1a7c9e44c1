/*
 * Shows the requests the logged-in user has sent and lets them withdraw one. When the view is
 * created, a logged-in user triggers MyTask_search, which posts the user id with type "1" to the
 * list endpoint, parses the returned "note" array into WoGuanDongTaiModel rows and binds them
 * through WoGuanDongTaiAdapter. Tapping a row's button copies that row's ids into fragment fields
 * and opens a dialog whose text depends on the row's type and changeType. Confirming runs
 * MyTask_qingqiu, which posts the stored flowId to the delete endpoint and, on success, reruns the
 * search. shareP must be created in initData before any task or row binding reads it.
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

import com.miterix.books.R;
import com.miterix.books.https.HttpUtils;
import com.miterix.books.pulltorefresh.XListView;
import com.miterix.books.utils.LogUtil;
import com.miterix.books.utils.SharePreferenceUtil;
import com.miterix.books.utils.WoGuanDongTaiModel;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

//我发出的消息
public  class MessageFaChuXiaoXi extends Fragment implements XListView.IXListViewListener {	
	/**
	 * Captured in onCreate; both tasks pass it to HttpUtils.isNetAvailable from their background
	 * threads.
	 */
	public Activity mActvity;
	/**
	 * Full-screen loading overlay. initView hides it, a logged-in start shows it, and
	 * MyTask_qingqiu shows it in onPreExecute.
	 */
	private LinearLayout loadLayout = null;
	private XListView catergory_listview;
	private TextView dialog_friendadd;
	/**
	 * Shared by initView, getView and the row click listener, so after binding it holds the type
	 * of whichever row was bound or clicked last.
	 */
	private String type = "";
	private List<WoGuanDongTaiModel> SourceDateList;
	private WoGuanDongTaiAdapter adapter;
	private SharePreferenceUtil shareP = null;
	private static int refreshCnt = 0;
	private String bookId = "";
	private String borrowId = "";
	private String flag = "0";
	/**
	 * Written by the row click listener. MyTask_qingqiu reads it through getValue when the request
	 * is built, so it sends the id of the last clicked row.
	 */
	private String flowId = "";
	private String flowcontent = "";
	private String bookUserID = "";
	/**
	 * Backing list for the ArrayAdapter that geneItems installs when there are no rows to show.
	 */
	private ArrayList<String> items = new ArrayList<String>();
	private int start = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getArguments();
		mActvity = this.getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_message_list, null);
		// initView must run before initData, and initData must run before the login check, because
		// getIfLogin on the next step needs shareP.
		initView(view);
		initData();
		// A logged-out user gets only the hint text and no network request.
		if (shareP.getIfLogin()) {
			loadLayout.setVisibility(View.VISIBLE);
			MyTask_search myTask_search = new MyTask_search();
			myTask_search.execute();
		} else {
			dialog_friendadd.setVisibility(View.VISIBLE);
			dialog_friendadd.setText("列示全部您发出的未处理完结信息，可查阅或者撤销，也可据以准备相关书籍。");
		}
		return view;
	}
	
	private void initView(View view) {
		dialog_friendadd = (TextView)view.findViewById(R.id.dialog_friendadd);
		loadLayout = (LinearLayout) view.findViewById(R.id.view_loading_transparent);
		loadLayout.setVisibility(View.GONE);
		catergory_listview = (XListView) view.findViewById(R.id.catergory_listview);
		catergory_listview.setXListViewListener(this);
		// Pull-up loading is turned off, so only pull-to-refresh (onRefresh) reloads the list.
		catergory_listview.setPullLoadEnable(false);
		type = "1";
	}
	
	protected void initData() {
		shareP = new SharePreferenceUtil(getActivity());
	}
	
	/**
	 * Empty-state path: it replaces whatever adapter was set with an ArrayAdapter over items,
	 * which removes any earlier message rows from the list. Any exception from building or setting
	 * it is swallowed.
	 */
	private void geneItems() {
		for (int i = 0; i ==1; ++i) {
			items.add("refresh cnt " + (++start));
		}

		try {
			ArrayAdapter<String> mAdapter = new ArrayAdapter<String>(
					this.getActivity(), R.layout.list_item, items);
			catergory_listview.setAdapter(mAdapter);
		} catch (Exception e) {

		}
	}
	
	/**
	 * Ends both the refresh and the load-more animations and stamps the header time. Each search
	 * outcome calls it so the pull header does not stay spinning.
	 */
	private void onLoad() {
		catergory_listview.stopRefresh();
		catergory_listview.stopLoadMore();
		catergory_listview.setRefreshTime("刚刚");
	}

	@Override
	public void onRefresh() {
		// A new task is made on every pull because an AsyncTask instance can execute only once.
		MyTask_search myTask_search = new MyTask_search();
		myTask_search.execute();
	}

	@Override
	public void onLoadMore() {
	}
	
	/**
	 * Withdraws one sent request. It posts userId, the stored flowId and type "0", then reloads
	 * the list when the server reports success.
	 */
	private class MyTask_qingqiu extends AsyncTask<String, Integer, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadLayout.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(String... params) {
			String result = "";
			if (HttpUtils.isNetAvailable(mActvity)) {
				NameValuePair[] nvp = new NameValuePair[] { new NameValuePair() {
					@Override
					public String getValue() {
						return shareP.getUserID();
					}

					@Override
					public String getName() {
						return "userId";
					}
				}, new NameValuePair() {
					@Override
					public String getValue() {
						return MessageFaChuXiaoXi.this.flowId;
					}

					@Override
					public String getName() {
						return "flowId";
					}
				}, new NameValuePair() {
					@Override
					public String getValue() {
						return "0";
					}

					@Override
					public String getName() {
						return "type";
					}
				} };
				// Blocks the background thread until the server replies. The raw response string
				// goes to onPostExecute.
				result = HttpUtils.postByHttpClient(MessageFaChuXiaoXi.this.getActivity(), "/admin/flow_link_delete.htm", nvp);
				LogUtil.d("提交后台登录", result + "");
			} else {
				// Sentinel value. onPostExecute tests it with endsWith, not with an exact match.
				result = "netfail";
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Once the fragment is detached there is nothing to toast into, so the method returns
			// before hiding the overlay.
			if (getActivity() == null) {
				return;
			}
			if (result != null) {
				if (result.endsWith("netfail")) {
					Toast.makeText(MessageFaChuXiaoXi.this.getActivity(), "网络不可用！请检查网络设置！", Toast.LENGTH_LONG).show();
				} else {
					try {
						JSONObject json_ob = new JSONObject(result);
						// Expected shape: {"result":"true"} means success. Any other value puts
						// the user-facing message under "note".
						if (json_ob.getString("result").equals("true")) {
							Toast.makeText(MessageFaChuXiaoXi.this.getActivity(), "操作成功", Toast.LENGTH_LONG).show();
							// Reloading makes the withdrawn entry drop out of the list.
							MyTask_search mytask_search = new MyTask_search();
							mytask_search.execute();
						} else {
							Toast.makeText(MessageFaChuXiaoXi.this.getActivity(), json_ob.getString("note"), Toast.LENGTH_LONG).show();
						}
					} catch (Exception e) {
						Toast.makeText(MessageFaChuXiaoXi.this.getActivity(), "请求失败。", Toast.LENGTH_LONG).show();
						LogUtil.e("result", result + "____" + e.toString());
						e.printStackTrace();
					}
				}
			} else {
				Toast.makeText(MessageFaChuXiaoXi.this.getActivity(), "请求失败，请稍后重试！", Toast.LENGTH_LONG).show();
			}
			loadLayout.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Loads the sent-request list. It runs on first display, on pull-to-refresh and after a
	 * successful withdrawal.
	 */
	private class MyTask_search extends AsyncTask<String, Integer, String> {
 	   @Override
 		protected void onPreExecute() {
 			super.onPreExecute();
 		}
 		@Override
 		protected String doInBackground(String... params) {
 			String result = "";
 			if (HttpUtils.isNetAvailable(mActvity)) {
 				NameValuePair[] nvp = new NameValuePair[] { new NameValuePair() {
 					@Override public String getValue() {
						return shareP.getUserID();
					}
					@Override public String getName() {
						return "userId";
					}
				},new NameValuePair() {
					@Override
					public String getValue() {
						// The literal "1" is sent regardless of the type field.
						return "1";
					}
					@Override
					public String getName() {
						return "type";
					}
				}};
 				result = HttpUtils.postByHttpClient(getActivity(),
 						"/admin/flow_link_list_find_new.htm",
 						nvp);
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
 			if (result!=null) {
 				if (result.endsWith("netfail")) {
 					onLoad();
 					Toast.makeText(getActivity(), "网络不可用！请检查网络设置！", Toast.LENGTH_LONG).show();
 					loadLayout.setVisibility(View.GONE);
				} else {
					try{
						JSONObject json_ob = new JSONObject(result);
						if (json_ob.getString("result").equals("true")) {
							onLoad();
							// A fresh list is built on every successful load, and a new adapter is
							// made from it below, so earlier rows are never merged in.
							SourceDateList = new ArrayList<WoGuanDongTaiModel>();
							JSONArray json_array = json_ob.getJSONArray("note");
							for(int i=0;i<json_array.length();i++){
								JSONObject js_book = json_array.getJSONObject(i);
								WoGuanDongTaiModel wgdt = new WoGuanDongTaiModel();
								wgdt.setId(js_book.getString("id"));
								wgdt.setName(js_book.getString("bookName"));
								wgdt.setChubanshe(js_book.getString("publishingCompany"));
								// Only "prices", "changetime" and "flowcontent" are optional and
								// become "" when absent. Any other missing key throws to the outer
								// catch, which drops the whole list and shows the hint.
								try {
									wgdt.setJiage(js_book.getString("prices"));
								} catch(Exception e){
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
								wgdt.setAddtime(js_book.getString("addtime"));
								wgdt.setLinkid(js_book.getString("linkid"));
								wgdt.setLinkname(js_book.getString("linkname"));
								wgdt.setLinktrue(js_book.getString("linktrue"));
								try {
								wgdt.setChangetime(js_book.getString("changetime"));
								} catch(Exception e){
									wgdt.setChangetime("");
								}
								try {
								wgdt.setFlowcontent(js_book.getString("flowcontent"));
								} catch (Exception e) {wgdt.setFlowcontent("");	}
								SourceDateList.add(wgdt);
							}
							adapter = new WoGuanDongTaiAdapter(getActivity(), SourceDateList);
							// A successful reply with an empty array, such as
							// {"result":"true","note":[]}, falls through to the empty-state
							// adapter.
							if (SourceDateList.size()>0) {
								catergory_listview.setAdapter(adapter);
							} else {
								geneItems();
							}
						} else {
							// The server refused the request: show the empty list, end the
							// refresh, toast the "note" text and show the hint.
							geneItems();
							onLoad();
							Toast.makeText(getActivity(), json_ob.getString("note"), Toast.LENGTH_LONG).show();
							dialog_friendadd.setVisibility(View.VISIBLE);
							dialog_friendadd.setText("列示全部您发出的未处理完结信息，可查阅或者撤销，也可据以准备相关书籍。");
						}
					} catch (Exception e) {
	                  geneItems();
	                  onLoad();
	                  // The change flag is set on both the parse-failure and the null-result
	                  // paths, but not on the "netfail" path or on a refused request.
	                  shareP.setIfChange(true);
	                  dialog_friendadd.setVisibility(View.VISIBLE);
	                  dialog_friendadd.setText("列示全部您发出的未处理完结信息，可查阅或者撤销，也可据以准备相关书籍。");
				      LogUtil.e( "result",result + "____" + e.toString());
					  e.printStackTrace();
					}
				}
			} else {
				geneItems();
				onLoad();
                shareP.setIfChange(true);
                dialog_friendadd.setVisibility(View.VISIBLE);
                dialog_friendadd.setText("列示全部您发出的未处理完结信息，可查阅或者撤销，也可据以准备相关书籍。");
			}
			// The loading overlay is hidden on every path, including the "netfail" path.
			loadLayout.setVisibility(View.GONE);
 		}
 	}
	
	/**
	 * Binds WoGuanDongTaiModel rows and opens the withdraw dialog from each row's button. It reads
	 * and writes fields of the enclosing fragment.
	 */
	public class WoGuanDongTaiAdapter extends BaseAdapter {
		
		private Context mContext;
		private List<WoGuanDongTaiModel> list = null;
		/**
		 * Holds the holder of the last row bound, not a per-row value; the click listener compares
		 * against it.
		 */
		private ViewHolder viewHolder = null;

		public WoGuanDongTaiAdapter(Context mContext,List<WoGuanDongTaiModel> list) {
			this.mContext = mContext;
			this.list = list;
		}

		public void updateListView(List<WoGuanDongTaiModel> list) {
			this.list = list;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as its id because the models carry no numeric key.
			return position;
		}

		@Override
		public View getView(final int position, View view,ViewGroup arg2) {
			final WoGuanDongTaiModel mContent = list.get(position);

			// Recycled views keep their holder in the tag, so findViewById runs only when a row is
			// first inflated.
			if (view == null) {
				viewHolder = new ViewHolder();
				view = LayoutInflater.from(mContext).inflate(R.layout.activity_woguandongtai_item, null);
				viewHolder.tv_time = (TextView) view.findViewById(R.id.tv_time);
				viewHolder.woguandongtai_item_shuming = (TextView) view.findViewById(R.id.woguandongtai_item_shuming);
				viewHolder.woguandongtai_item_renyuan = (TextView) view.findViewById(R.id.woguandongtai_item_renyuan);
				viewHolder.bt_woguandongtai_item = (Button) view.findViewById(R.id.bt_woguandongtai_item);
				view.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) view.getTag();
			}
		    viewHolder.woguandongtai_item_shuming.setText(mContent.getName());
			type = mContent.getType()+"";
			// Type 12 shows only the time with an empty name, type 13 shows trueName, and every
			// other type shows the " 处理  " button with a recipient.
			if (type.equals("12")) {
				viewHolder.bt_woguandongtai_item.setText("提醒还书 ");
				viewHolder.woguandongtai_item_renyuan.setText("");
				viewHolder.tv_time.setText(mContent.getAddtime());
			} else if (type.equals("13")) {
				viewHolder.bt_woguandongtai_item.setText("申请还书 ");
				viewHolder.woguandongtai_item_renyuan.setText(mContent.getXingming());
				viewHolder.tv_time.setText(mContent.getAddtime());
			} else {
				viewHolder.bt_woguandongtai_item.setText(" 处理  ");
				// A row the current user sent (its userId equals the logged-in id) names the
				// linked person (linktrue). Otherwise it names the row's trueName.
				if (mContent.getPeopleid().equals(shareP.getUserID())) {
					viewHolder.woguandongtai_item_renyuan.setText("发给:" + mContent.getLinktrue() + "|");
					viewHolder.tv_time.setText(mContent.getAddtime());
				} else {
					viewHolder.woguandongtai_item_renyuan.setText("发给:" + mContent.getXingming() + "|");
					viewHolder.tv_time.setText(mContent.getAddtime());
				}
			}
			// A fresh listener per bind captures the current position, so a recycled view always
			// acts on the row it now shows.
			viewHolder.bt_woguandongtai_item.setOnClickListener(new lvButtonListener(position));
			return view;
		}
		
		private class ViewHolder {
			TextView woguandongtai_item_shuming;
			TextView woguandongtai_item_renyuan;
			TextView tv_time;
	        Button bt_woguandongtai_item;
	    }
		
		private class lvButtonListener implements View.OnClickListener {

			private int position;

			lvButtonListener(int pos) {
				position = pos;
			}
			@Override
			public void onClick(View v) {
				int vid = v.getId();
				// Every row inflates the same layout, so this id check matches the button of any
				// row, not just the last one bound.
				if (vid == viewHolder.bt_woguandongtai_item.getId()) {
					WoGuanDongTaiModel mContent = list.get(position);
					// These fields hand the row to MyTask_qingqiu; only flowId is sent in its
					// request.
					bookId = mContent.getBookid();
					borrowId = mContent.getPeopleid();
					flowId = mContent.getId();
					flowcontent = mContent.getFlowcontent();
					type = mContent.getType()+ "";
                    String message = mContent.getAddtime()+"\n";
					// For the sender, the verb depends on changeType. For example, type "7" with
					// changeType "3" gives "同意 ", and any other changeType gives "拒绝 ". Types
					// other than 4, 6, 7, 8 and 14 leave only the time line.
					if (mContent.getPeopleid().equals(shareP.getUserID())) {
						if(type.equals("4")) {
							message+=(mContent.getChangeType().equals("1") ? "同意 ":"拒绝 ")+ mContent.getLinktrue() + "的购买申请"+mContent.getShuming();
						}
						if(type.equals("7")) {
							message+=(mContent.getChangeType().equals("3") ? "同意 ":"拒绝 ")+ mContent.getLinktrue() + "的借阅申请"+mContent.getShuming();
						}
						if(type.equals("6")) {
							message+=(mContent.getChangeType().equals("2") ? "同意 ":"拒绝 ")+ mContent.getLinktrue() + "的归还申请"+mContent.getShuming();
						}
						if(type.equals("8")) {
							message+=(mContent.getChangeType().equals("4") ? "同意 ":"拒绝 ")+ mContent.getLinktrue() + "的漂流申请"+mContent.getShuming();
						}
						if(type.equals("14")) {
							message+="提醒 "+ mContent.getLinktrue() + " 归还 " + mContent.getShuming();
						}
					} else {
						if(type.equals("4")) {
							message+="向 "+mContent.getXingming() + "申请购买" + mContent.getShuming();
						}
						if(type.equals("7")) {
							message+="向 "+ mContent.getXingming() + "申请借阅" + mContent.getShuming();
						}
						if(type.equals("6")) {
							message+="向 "+ mContent.getXingming() + "申请归还" + mContent.getShuming();
						}
						if(type.equals("8")) {
							message+="向 "+ mContent.getXingming() + "申请漂流" + mContent.getShuming();
						}
						if(type.equals("14")) {
							message+="提醒 "+ mContent.getLinktrue() + " 归还 " + mContent.getShuming();
						}
					}
					AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
					dialog.setTitle("系统提示");
					dialog.setMessage(message);
					// The positive button starts the withdraw request for the flowId stored just
					// above.
					dialog.setPositiveButton("撤销",new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,int whichButton) {
							flag = "0";
							MyTask_qingqiu myTask = new MyTask_qingqiu();
							myTask.execute();
						}
					});
					// An empty handler is enough, because the dialog closes itself when a button
					// is pressed.
					dialog.setNegativeButton("取消",new DialogInterface.OnClickListener() {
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
