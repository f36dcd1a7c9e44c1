/*
 * Shows the signed-in user's received notices in a pull-to-refresh list and lets the user agree
 * to, reject or dismiss each one. MyTask_search loads rows into SourceDateList and an adapter
 * whose row buttons open a dialog. The dialog starts MyTask_qingqiu or MyTask_shenqing, which post
 * the choice and, on success, send message 200 to handler. The handler then drops the row and
 * posts the remaining count as sticky EventBus events. The clicked row's ids, type and flag live
 * in fragment fields, which onClick and the dialog buttons set before a task is built and read.
 */
package com.miterix.books.subfragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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

/**
 * 收到的消息(消息中心)
 * 
 */
public class MessageShouDaoXiaoXi extends Fragment implements XListView.IXListViewListener {

	/**
	 * Backs the plain ArrayAdapter that geneItems shows when the server returns no rows or the
	 * request fails.
	 */
	private ArrayList<String> items = new ArrayList<String>();
	private XListView catergory_listview;
	private TextView dialog_friendadd;
	/**
	 * Static, so the count of pull refreshes is shared by every instance of this fragment in the
	 * process; onRefresh increments it and copies it into start.
	 */
	private static int refreshCnt = 0;
	private int start = 0;
	private LinearLayout loadLayout = null;
	/**
	 * Holds the type of the row last bound or clicked, as a string. getView overwrites it while
	 * binding, so onClick reads it again from the clicked row before the dialog and tasks use it.
	 */
	private String type = "";
	/**
	 * Captured in onCreate so doInBackground can pass a context to the network check off the main
	 * thread.
	 */
	public Activity mActvity;
	private SharePreferenceUtil shareP = null;
	/** 所属书籍ID */
	private String bookId = "";
	/** 借阅人ID */
	private String borrowId = "";
	/** 是否同意标识：0、同意<br/>
	 * 1、拒绝	*/
	private String flag = "0";
	/**
	 * Server id of the clicked notice, sent as "id" by MyTask_qingqiu.
	 */
	private String flowId = "";
	private String flowcontent = "";
	private String bookUserID = "";
	/**
	 * Rows of the latest successful search. Each success replaces it with a new list, and handler
	 * case 200 removes rows from it.
	 */
	private List<WoGuanDongTaiModel> SourceDateList;
	private WoGuanDongTaiAdapter adapter;
	private int shoudaoxinxi = 0;
	/**
	 * Index and object of the row whose dialog was opened last; each task copies row when it is
	 * constructed and hands it back in message 200.
	 */
	private int position;
	private WoGuanDongTaiModel row;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getArguments();
		mActvity = getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_message_list, null);
		// initView must run before the branch below, which uses loadLayout and dialog_friendadd.
		// initData must also run before it because it creates shareP.
		initView(view);
		initData();
		// Only a logged-in user gets a request; otherwise the list stays empty and the hint
		// explains what would appear here.
		if (shareP.getIfLogin()) {
			loadLayout.setVisibility(View.VISIBLE);
			MyTask_search myTask_search = new MyTask_search();
			myTask_search.execute();
		} else {
			dialog_friendadd.setVisibility(View.VISIBLE);
			dialog_friendadd.setText("列示全部您收到的未处理完结信息，可查阅或据以准备相关书籍。");
		}
		return view;
	}

	private void initView(View view) {
		dialog_friendadd = (TextView) view.findViewById(R.id.dialog_friendadd);
		loadLayout = (LinearLayout) view.findViewById(R.id.view_loading_transparent);
		// Hidden until a request starts; onCreateView shows it for the first search and each task
		// hides it when done.
		loadLayout.setVisibility(View.GONE);
		catergory_listview = (XListView) view.findViewById(R.id.catergory_listview);
		catergory_listview.setXListViewListener(this);
		// Only pull-to-refresh is offered; each refresh reloads the whole list, so onLoadMore has
		// nothing to do.
		catergory_listview.setPullLoadEnable(false);
		catergory_listview.setPullRefreshEnable(true);
		// Matches the "type" value "3" that MyTask_search sends for received notices.
		type = "3";
	}

	/**
	 * Creates shareP, which the login check, the search parameters and both action tasks read.
	 */
	protected void initData() {
		shareP = new SharePreferenceUtil(getActivity());
	}

	private void geneItems() {
		for (int i = 0; i == 1; ++i) {
			items.add("refresh cnt " + (++start));
		}
		try {
			// Swaps the list to the plain string adapter over items, replacing any message adapter
			// shown before; any exception here is ignored.
			ArrayAdapter<String> mAdapter = new ArrayAdapter<String>(getActivity(), R.layout.list_item,
					items);
			catergory_listview.setAdapter(mAdapter);

		} catch (Exception e) {
		}
	}

	private void onLoad() {
		// Ends both the refresh header and the load-more footer animations, then labels the last
		// refresh time as just now.
		catergory_listview.stopRefresh();
		catergory_listview.stopLoadMore();
		catergory_listview.setRefreshTime("刚刚");
	}

	@Override
	public void onRefresh() {
		// Example: the third pull in the process sets refreshCnt and start to 3.
		start = ++refreshCnt;
		MyTask_search myTask_search = new MyTask_search();
		myTask_search.execute();
		// Hidden now; the result handling shows it again if the search returns no rows or fails.
		dialog_friendadd.setVisibility(View.GONE);
	}

	@Override
	public void onLoadMore() {

	}

	/**
	 * Receives message 200 from both action tasks, with the handled row as obj; case 2 only shows
	 * a network toast.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				switch (msg.what) {
				case 2:
					Toast.makeText(getActivity(), "请检查网络~!",
							Toast.LENGTH_SHORT).show();
					break;
				case 200:
					// Removes the row whose request succeeded, wherever a refresh left it, then
					// refreshes the list.
					SourceDateList.remove(msg.obj);
					adapter.notifyDataSetChanged();
					// Example: with three rows, handling one leaves two, so this posts ("2",
					// 收到消息1) and then ("2", 收到消息). With one row it posts ("", 收到消息2) and then
					// ("0", 收到消息).
					if(SourceDateList.size() > 0){
						EventBus.getDefault().postSticky(new EventBusEntity(""+SourceDateList.size(),"收到消息1"));
					}else{
						EventBus.getDefault().postSticky(new EventBusEntity("","收到消息2"));
					}
					EventBus.getDefault().postSticky(new EventBusEntity(""+SourceDateList.size(),"收到消息"));
					break;
				default:
					break;
				}
			} catch (Exception e) {
			}
		}
	};

	/**
	 * 查询我收到的提醒信息
	 */
	private class MyTask_search extends AsyncTask<String, Integer, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			// Returns the raw response body, or "netfail" when no network is available, for
			// onPostExecute to sort out.
			String result = "";
			if (HttpUtils
					.isNetAvailable(mActvity)) {
				// The anonymous pairs read shareP when their value is asked for, so the user id
				// sent is the one stored at send time.
				NameValuePair[] nvp = {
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
						new NameValuePair(){
							@Override
							public String getValue() {
								return "3";	//3 我收到的提醒信息
							}

							@Override
							public String getName() {
								return "type";
							}
						}
					};
				// Posts userId and type to the notice-list endpoint; onPostExecute treats a null
				// result as a failed request.
				result = HttpUtils.postByHttpClient(getActivity(),
						"/admin/flow_link_list_find_new.htm", nvp);
				LogUtil.d("提交后台",
						result + "");
			} else {
				result = "netfail";
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The fragment may have left its activity while the request ran; in that case nothing
			// is touched, including the loading overlay.
			if (getActivity() == null) {
				return;
			}
			if (result != null) {
				// "netfail" is the marker doInBackground returns when no network is available.
				// That case stops the refresh header and says so, leaving the list as it is.
				if (result.endsWith("netfail")) {
					onLoad();
					Toast.makeText(getActivity(), "网络不可用！请检查网络设置！", Toast.LENGTH_LONG).show();
					loadLayout.setVisibility(View.GONE);
				} else {
					try {
						JSONObject json_ob = new JSONObject(
								result);
						// Any other "result" value is a server-side refusal, and its "note" text
						// is shown as a toast.
						if (json_ob.getString("result").equals(
								"true")) {
							onLoad();
							// A fresh list on each success, so a refresh replaces rows rather than
							// adding to them.
							SourceDateList = new ArrayList<WoGuanDongTaiModel>();
							WoGuanDongTaiModel wgdt;
							JSONArray json_array = json_ob.getJSONArray("note");
							for (int i = 0; i < json_array.length(); i++) {
								JSONObject js_book = json_array.getJSONObject(i);
								wgdt = new WoGuanDongTaiModel();
								// Keys read with getString must be present, or JSONException sends
								// the whole response to the catch block. Only prices, changetime
								// and flowcontent are optional and default to empty.
								wgdt.setId( js_book.getString("id"));
								wgdt.setName( js_book.getString("bookName"));
								wgdt.setChubanshe( js_book.getString("publishingCompany"));
								try {
									wgdt.setJiage( js_book.getString("prices"));
								} catch (Exception e) {
									wgdt.setJiage( "");
								}
								wgdt.setJianjie( js_book.getString("content"));
								wgdt.setPagenum( js_book.getString("pageNum"));
								wgdt.setShuming( js_book.getString("bookName"));
								wgdt.setTiaoma( js_book.getString("ISBN"));
								wgdt.setZhubian( js_book.getString("author"));
								wgdt.setPeopleid( js_book.getString("userId"));
								wgdt.setYonghuming( js_book.getString("userName"));
								wgdt.setXingming( js_book.getString("trueName"));
								wgdt.setChangeType( js_book.getString("changeType"));
								wgdt.setBookid( js_book.getString("bookid"));
								// A non-numeric type throws NumberFormatException, which the outer
								// catch also handles.
								wgdt.setType( Integer.parseInt(js_book.getString("type")));
								wgdt.setAddtime( js_book.getString("addtime"));
								wgdt.setLinkid( js_book.getString("linkid"));
								wgdt.setLinkname( js_book.getString("linkname"));
								wgdt.setLinktrue( js_book.getString("linktrue"));
								try {
									wgdt.setChangetime( js_book.getString("changetime"));
								} catch (Exception e) {
									wgdt.setChangetime("");
								}
								
								try {
									wgdt.setFlowcontent( js_book.getString("flowcontent"));
								} catch (Exception e) {
									wgdt.setFlowcontent("");
								}
								SourceDateList.add(wgdt);
							}
							// A new adapter on every success, holding the same list object as
							// SourceDateList, so handler case 200 removals show after
							// notifyDataSetChanged.
							adapter = new WoGuanDongTaiAdapter(getActivity(),SourceDateList);
							// Only a non-empty result posts the count as a sticky event; an empty
							// one falls back to the plain list and shows the hint.
							if(SourceDateList.size()>0){
								catergory_listview.setAdapter(adapter);
								EventBus.getDefault().postSticky(new EventBusEntity(""+SourceDateList.size(),"收到消息1"));
							}else{
								geneItems();
								dialog_friendadd.setVisibility(View.VISIBLE);
							}
						} else {
							// The server said no: this falls back to the plain list, stops the
							// header, and shows the hint and the server's note.
							geneItems();
							onLoad();
							dialog_friendadd.setVisibility(View.VISIBLE);
							dialog_friendadd.setText("列示全部您收到的未处理完结信息，可查阅或据以准备相关书籍。");
							Toast.makeText(
									getActivity(),
									json_ob.getString("note"),
									Toast.LENGTH_LONG).show();
						}
					} catch (Exception e) {
						geneItems();
						onLoad();
						// Sets the preference change flag when the response can't be parsed or
						// lacks a required key, as the null branch below does too.
						shareP.setIfChange(true);
						dialog_friendadd.setVisibility(View.VISIBLE);
						dialog_friendadd.setText("列示全部您收到的未处理完结信息，可查阅或据以准备相关书籍。");
						LogUtil.e("result",
								result + "____" + e.toString());
						e.printStackTrace();
					}
				}
			} else {
				// A null response gets the same fallback as a parse failure, but with a generic
				// retry toast.
				geneItems();
				onLoad();
				shareP.setIfChange(true);
				dialog_friendadd.setVisibility(View.VISIBLE);
				dialog_friendadd.setText("列示全部您收到的未处理完结信息，可查阅或据以准备相关书籍。");
				Toast.makeText(getActivity(),
						"请求失败，请稍后重试！", Toast.LENGTH_LONG)
						.show();
			}
			// Reached on every path that passes the detach check, so the overlay comes down after
			// each handled search.
			loadLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Binds notice rows to a layout with a time, title, sender and action button. Each button
	 * opens the decision dialog for its row.
	 */
	public class WoGuanDongTaiAdapter extends BaseAdapter {
		private Context mContext;
		private List<WoGuanDongTaiModel> list = null;
		/**
		 * Holds the holder of the view bound last, not one per row; onClick compares button ids
		 * through it.
		 */
		private ViewHolder viewHolder = null;

		public WoGuanDongTaiAdapter(Context mContext, List<WoGuanDongTaiModel> list) {
			this.mContext = mContext;
			this.list = list;
		}

		/**
		 * Replaces only the adapter's list reference and redraws; the fragment's SourceDateList is
		 * left as it is.
		 */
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
			// Row ids are just positions, so they shift when a row is removed.
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			WoGuanDongTaiModel mContent = list.get(position);
			// Inflates and caches child views only for a new row; recycled views reuse the holder
			// stored in their tag.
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
			// Writes the fragment-level type field, not a local.
			type = String.valueOf(mContent.getType());
			// Type "12" shows no sender; "14" names the sender by getXingming, and every other
			// type by getLinktrue.
			if(type.equals("12")){
				viewHolder.bt_woguandongtai_item.setText("提醒还书 ");
				viewHolder.woguandongtai_item_renyuan.setText("");
				viewHolder.tv_time.setText(mContent.getAddtime());
			}else if (type.equals("14")) {
				viewHolder.bt_woguandongtai_item.setText("处   理");
				viewHolder.woguandongtai_item_renyuan.setText("来自:" + mContent.getXingming() + "|");
				viewHolder.tv_time.setText(mContent.getAddtime());
			} else {
				viewHolder.bt_woguandongtai_item.setText("处   理");
				viewHolder.woguandongtai_item_renyuan.setText("来自:" + mContent.getLinktrue() + "|");
				viewHolder.tv_time.setText(mContent.getAddtime());
			}

			// 给Button添加单击事件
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
			private int pos;

			lvButtonListener(int pos) {
				this.pos = pos;
			}

			// 监听器的onClick方法
			@Override
			public void onClick(View v) {
				// Stores the clicked row in the fragment-level fields. Handler case 200
				// removes that row after the server confirms, so it must be set before either
				// task starts.
				position = pos;
				int vid = v.getId();
				// Every row's button has the same resource id, so this matches any row's button,
				// whichever holder viewHolder refers to.
				if (vid == viewHolder.bt_woguandongtai_item.getId()) {
					WoGuanDongTaiModel mContent = list.get(position);
					row = mContent;
					bookId = mContent.getBookid();
					borrowId = mContent.getPeopleid();
					flowId = mContent.getId();
					flowcontent = mContent.getFlowcontent();
					type = String.valueOf(mContent.getType());
					// Example: a type "7" row gives its addtime, a newline, then linktrue + 申请借阅 +
					// shuming. Type "12" and types not listed get only the time line.
					String message = mContent.getAddtime() + "\n";
					if (type.equals("4")) {
						message += mContent.getLinktrue() + "申请购买"+mContent.getShuming();
					} 
					if (type.equals("7")) {
						message += mContent.getLinktrue() + "申请借阅"+mContent.getShuming();
					}
					if (type.equals("6")) {
						message += mContent.getLinktrue() + "申请归还"+mContent.getShuming();
					}
					if (type.equals("8")) {
						message += mContent.getLinktrue() + "申请漂流"+mContent.getShuming();
					}
					if (type.equals("14")) {
						message += mContent.getXingming() + "提醒您归还"+mContent.getShuming();
					}
					
					AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
					dialog.setTitle("系统提示");
					dialog.setMessage(message);
					// A type "14" or "12" agree goes through MyTask_shenqing. Reject and every other
					// agree go through MyTask_qingqiu, which maps "14" to changeType "2" or "6".
					if (type.equals("14") || type.equals("12")) {
						dialog.setPositiveButton("同意",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton)
								{
									// flag is set before the task is built; the task reads it when
									// the request body is assembled.
									flag = "0";
									MyTask_shenqing myTask = new MyTask_shenqing();
									myTask.execute();
								}
							});
					} else {
						dialog.setPositiveButton("同意",
							new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton)
								{
									flag = "0";
									MyTask_qingqiu myTask = new MyTask_qingqiu();
									myTask.execute();
								}
							});
					}
					// Reject always uses MyTask_qingqiu with flag "1", whatever the type.
					dialog.setNeutralButton("拒绝",
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which) {
								flag = "1";
								MyTask_qingqiu myTask = new MyTask_qingqiu();
								myTask.execute();
							}
						});
					// Cancel closes the dialog and leaves the row and the fields as they are.
					dialog.setNegativeButton("取消",
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
							}
						});
					dialog.show();
				}

			}
		}
	}
	
	/**
	 * 同意或拒绝购买、借阅、归还、漂流请求
	 */
	private class MyTask_qingqiu extends
			AsyncTask<String, Integer, String>
	{
		/**
		 * Copies type and row when the task is built, so a later bind or click can't change what
		 * this request maps or removes. bookId, borrowId, flowId and flag are still read from the
		 * fragment when the body is built.
		 */
		private final String type = MessageShouDaoXiaoXi.this.type;
		private final WoGuanDongTaiModel row = MessageShouDaoXiaoXi.this.row;

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			// Shown while the request runs; onPostExecute hides it unless the fragment has left
			// its activity.
			loadLayout.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(String... params)
		{
			String result = "";
			if (HttpUtils
					.isNetAvailable(mActvity))
			{
				NameValuePair[] nvp = {
						new NameValuePair()
						{
							@Override
							public String getValue()
							{
								return shareP.getUserID();
							}

							@Override
							public String getName()
							{
								return "userId";
							}
						},
						new NameValuePair()
						{
							@Override
							public String getValue()
							{
								return bookId;
							}

							@Override
							public String getName()
							{
								return "bookId";
							}
						},
						new NameValuePair()
						{
							@Override
							public String getValue()
							{
								return borrowId;
							}

							@Override
							public String getName()
							{
								return "borrowId";
							}
						},
						new NameValuePair()
						{
							@Override
							public String getValue()
							{
								// A constant "0" for type; the row's own type goes through
								// changeType instead.
								return "0";
							}

							@Override
							public String getName()
							{
								return "type";
							}
						},
						new NameValuePair()
						{
							@Override
							public String getValue()
							{
								// Any type not matched below keeps "1". Example: type "8" with
								// flag "1" gives "8", and type "4" with flag "0" gives "1".
								String re = "1";
								if (type.equals("4"))
								{
									if (flag.equals("0"))
									{
										re = "1";
									}
									else
									{
										re = "5";
									}
								}
								if (type.equals("7"))
								{
									if (flag.equals("0"))
									{
										re = "3";
									}
									else
									{
										re = "7";
									}
								}
								// Type "6" (return) and "14" (return reminder) share one code
								// pair. In practice only a "14" reject reaches here, because a
								// "14" agree goes to MyTask_shenqing instead, as does a "12" agree.
								if (type.equals("6")||type.equals("14"))
								{
									if (flag.equals("0"))
									{
										re = "2";
									}
									else
									{
										re = "6";
									}
								}
								if (type.equals("8"))
								{
									if (flag.equals("0"))
									{
										re = "4";
									}
									else
									{
										re = "8";
									}
								}
								return re;
							}

							@Override
							public String getName()
							{
								return "changeType";
							}
						},
						new NameValuePair()
						{
							@Override
							public String getValue()
							{
								// The clicked row's id, which ties the decision to one notice.
								return flowId;
							}

							@Override
							public String getName()
							{
								return "id";
							}
						},
					};
				// Posts the decision to the confirm endpoint with the six pairs above.
				result = HttpUtils.postByHttpClient(
						getActivity(), "/admin/notarize_info.htm",
						nvp);
				LogUtil.d("提交后台登录",
						result + "");
			}
			else
			{
				result = "netfail";
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			if (getActivity() == null)
			{
				return;
			}
			if (result != null)
			{
				// Unlike the search, a network failure here leaves the list and the header
				// untouched.
				if (result.endsWith("netfail"))
				{
					Toast.makeText(getActivity(),
							"网络不可用！请检查网络设置！",
							Toast.LENGTH_LONG).show();
				}
				else
				{
					try
					{
						JSONObject json_ob = new JSONObject(
								result);
						if (json_ob.getString("result").equals(
								"true"))
						{
							Toast.makeText(getActivity(),
									"操作成功!",
									Toast.LENGTH_SHORT)
									.show();
							// Hands back the row captured at construction, so case 200 removes the
							// notice that was acted on, even if another row was clicked since.
							handler.obtainMessage(200, row).sendToTarget();
						}
						else
						{
							Toast.makeText(
									getActivity(),
									json_ob.getString("note"),
									Toast.LENGTH_LONG)
									.show();
						}
					}
					catch (Exception e)
					{
						Toast.makeText(getActivity(),
								"请求失败。",
								Toast.LENGTH_LONG)
								.show();
						LogUtil.e("result",
								result + "____" + e.toString());
						e.printStackTrace();
					}
				}
			}
			else
			{
				Toast.makeText(getActivity(),
						"请求失败，请稍后重试！",
						Toast.LENGTH_LONG).show();
			}
			loadLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * 提交还书申请
	 */
	private class MyTask_shenqing extends
			AsyncTask<String, Integer, String>
	{
		/**
		 * Copied at construction as in MyTask_qingqiu; here type picks both the id order and the
		 * request type below.
		 */
		private final String type = MessageShouDaoXiaoXi.this.type;
		private final WoGuanDongTaiModel row = MessageShouDaoXiaoXi.this.row;

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			loadLayout.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(String... params)
		{
			String result = "";
			if (HttpUtils
					.isNetAvailable(mActvity))
			{
				NameValuePair[] nvp = {
						new NameValuePair()
						{
							@Override
							public String getValue()
							{
								return bookId;
							}

							@Override
							public String getName()
							{
								return "bookId";
							}
						},
						new NameValuePair()
						{
							@Override
							public String getValue()
							{
								return type.equals("12") ? shareP
										.getUserID()
										: borrowId;
							}

							@Override
							public String getName()
							{
								return "userId";
							}
						},
						new NameValuePair()
						{
							@Override
							public String getValue()
							{
								return "";
							}

							@Override
							public String getName()
							{
								return "code";
							}
						},
						new NameValuePair()
						{
							@Override
							public String getValue()
							{
								return type.equals("12") ? borrowId
										: shareP.getUserID();
							}

							@Override
							public String getName()
							{
								return "borrowId";
							}
						},
						new NameValuePair()
						{
							@Override
							public String getValue()
							{
								// For a type "14" row this sends "6", with userId set to borrowId
								// and borrowId set to the current user. A type "12" row swaps both
								// ids and sends "14".
								return type.equals("12") ? "14" : "6";
							}

							@Override
							public String getName()
							{
								return "type";
							}
						},
					};
				// flag is not sent, since this task is only started from the agree button.
				result = HttpUtils.postByHttpClient(
						getActivity(), "/admin/application_info.htm",
						nvp);
				LogUtil.d("提交后台",
						result + "");
			}
			else
			{
				result = "netfail";
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			if (getActivity() == null)
			{
				return;
			}
			if (result != null)
			{
				// A "netfail" result shows no toast here; only the overlay is hidden below.
				if (!result.endsWith("netfail"))
				{
					try
					{
						JSONObject json_ob = new JSONObject(
								result);
						if (json_ob.getString("result").equals(
								"true"))
						{
							Toast.makeText(getActivity(),
									"执行成功!",
									Toast.LENGTH_LONG)
									.show();
							// Same removal path as MyTask_qingqiu, using the row captured at
							// construction.
							handler.obtainMessage(200, row).sendToTarget();
						}
						else
						{
							Toast.makeText(
									getActivity(),
									json_ob.getString("note"),
									Toast.LENGTH_LONG)
									.show();
						}
					}
					catch (Exception e)
					{
						Toast.makeText(getActivity(),
								"请求失败。",
								Toast.LENGTH_LONG)
								.show();
						LogUtil.e("result",
								result + "____" + e.toString());
						e.printStackTrace();
					}
				}
			}
			else
			{
				Toast.makeText(getActivity(),
						"请求失败，请稍后重试！",
						Toast.LENGTH_LONG).show();
			}
			loadLayout.setVisibility(View.GONE);
		}
	}
}
