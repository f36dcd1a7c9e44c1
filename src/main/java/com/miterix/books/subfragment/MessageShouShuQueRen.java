/*
 * Shows a pull-to-refresh list of book-flow notices for the logged-in user and lets the user
 * confirm each one with the server. MyTask_search posts the user id to the list endpoint, turns
 * each entry of the reply's note array into a WoGuanDongTaiModel and hands the list to
 * ShouShuQueRenAdapter. A row's button copies that row's ids into fragment fields and opens a
 * dialog, and its positive button starts MyTask_qingqiu, which posts those fields to the confirm
 * endpoint. On success the handler drops the row and posts sticky EventBus counts. The fragment
 * fields are the state that the listener, the task and the handler share.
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
 * 收书确认
 */
public class MessageShouShuQueRen extends Fragment implements XListView.IXListViewListener {
	/**
	 * Set in onCreate and used by both tasks to check the network before posting.
	 */
	public Activity mActvity;
	private XListView catergory_listview;
	private LinearLayout loadLayout = null;
	/**
	 * Shared type code. getView and the button listener overwrite it with a row's type,
	 * MyTask_qingqiu copies it when built, and MyTask_search sends its current value, which is
	 * empty until a row has been bound.
	 */
	private String type = "";
	private SharePreferenceUtil shareP = null;
	/**
	 * Request values for the confirm call. The button listener fills them from the tapped row, and
	 * MyTask_qingqiu's name-value pairs read them while the request is built.
	 */
	private String bookId = ""; 
	private String borrowId = "";
	private String flowid="";
	private String userid="";
	private String changeType="";
	private String flag = "0";
	private String flowcontent = "";
	/**
	 * Rebuilt as a new list on each successful fetch and given to a new adapter, which holds the
	 * same list, so removals in the handler show after notifyDataSetChanged.
	 */
	private List<WoGuanDongTaiModel> SourceDateList;
	private ShouShuQueRenAdapter adapter;
	/**
	 * Hint text view, shown when the user is not logged in or the list is empty or failed to load,
	 * and hidden on pull-to-refresh.
	 */
	private TextView dialog_friendadd;
	private int shoushu_num=0;
	/**
	 * Runs on the main thread. 200 carries the row whose confirm request just succeeded.
	 */
	Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			try {
				switch (msg.what) {
				case 200:
					// Removes the confirmed row itself, wherever a refresh left it. It does not
					// refetch the list.
					SourceDateList.remove(msg.obj);
	                adapter.notifyDataSetChanged();
	                // Posts sticky events that carry the remaining count. With 3 rows and one
	                // confirmed, it posts 2 under 收书确认1 and then 2 under 收书确认. When none are left
	                // it posts an empty string under 收书确认2 before the 0 count.
	                if(SourceDateList.size()>0){
	                	 EventBus.getDefault().postSticky(new EventBusEntity(SourceDateList.size()+"","收书确认1"));
	                }else{
	                	EventBus.getDefault().postSticky(new EventBusEntity("","收书确认2"));
	                }
	                EventBus.getDefault().postSticky(new EventBusEntity(SourceDateList.size()+"","收书确认"));
					break;
				// Shows a network toast. Any exception thrown in the switch is swallowed by the
				// catch below.
				case 2:
					Toast.makeText(getActivity(), "请检查网络~!", Toast.LENGTH_SHORT).show();
					break;

				default:
					break;
				}
			} catch (Exception e) {
			}
		}
	};

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getArguments();
		mActvity = getActivity();
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// initView must run first so loadLayout and the hint exist, and initData creates shareP,
		// so it must run before shareP.getIfLogin().
		View view = inflater.inflate(R.layout.activity_message_list, null);
		
		initView(view);
		initData();
		// Logged-in users get the loading overlay and a fetch, and MyTask_search hides the overlay
		// when it finishes. Other users only see the hint, and no request is sent.
		if(shareP.getIfLogin()){
			loadLayout.setVisibility(View.VISIBLE);
			MyTask_search myTask_search = new MyTask_search();
			myTask_search.execute();
		}else{
			dialog_friendadd.setVisibility(View.VISIBLE);
			dialog_friendadd.setText("实物书籍接收时须确认是否与线上约定一致，确认后系统会自动更新双方书目信息。");
		}
		return view;
	}
	
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		
	}
	
	/**
	 * Only pull-to-refresh is enabled, with pull-to-load turned off, and the loading overlay
	 * starts hidden.
	 */
	private void initView(View v){
		dialog_friendadd = (TextView) v.findViewById(R.id.dialog_friendadd);
		catergory_listview = (XListView) v.findViewById(R.id.catergory_listview);
		catergory_listview.setXListViewListener(this);
		catergory_listview.setPullLoadEnable(false);
		catergory_listview.setPullRefreshEnable(true);
		loadLayout = (LinearLayout) v.findViewById(R.id.view_loading_transparent);
		loadLayout.setVisibility(View.GONE);
	}
	protected void initData() {
		shareP = new SharePreferenceUtil(getActivity());
	}

	private ArrayList<String> items = new ArrayList<String>();
	/**
	 * Swaps the list's adapter for a string adapter over items, so the rows of an earlier
	 * ShouShuQueRenAdapter leave the screen when a fetch yields nothing or fails. Any exception
	 * from setting the adapter is ignored.
	 */
	private void geneItems() {  
		        for (int i = 0; i == 1; ++i) {  
		            items.add("refresh cnt " + (++start));  
		        }  
          try {
        	  ArrayAdapter<String> mAdapter = new ArrayAdapter<String>(getActivity(), R.layout.list_item, items);  
		      catergory_listview.setAdapter(mAdapter); 
		} catch (Exception e) {
		}
		        
		          
		    }  
	private int start = 0;  
	/**
	 * Static, so the count is shared by every instance of this fragment. onRefresh copies its
	 * incremented value into start.
	 */
	private static int refreshCnt = 0;  

	/**
	 * Ends both the refresh and load-more indicators and stamps the header with 刚刚. Every outcome
	 * of MyTask_search past the activity check calls it, so a pull does not stay spinning.
	 */
	private void onLoad() {
		catergory_listview.stopRefresh();
		catergory_listview.stopLoadMore();
		catergory_listview.setRefreshTime("刚刚");
	}
	@Override
	public void onRefresh() {
		start = ++refreshCnt;  
        MyTask_search myTask_search = new MyTask_search();
		myTask_search.execute();
        dialog_friendadd.setVisibility(View.GONE);
	}

	/**
	 * Left empty, since pull-to-load is turned off in initView.
	 */
	@Override
	public void onLoadMore() {
        
	}
	/**
	 * The row index of the last tapped button, and that row, which the request hands to the
	 * handler's 200 case.
	 */
	private int position ;
	private WoGuanDongTaiModel row;
	/**
	 * Binds each WoGuanDongTaiModel to a row with a title, a counterpart label, a time and one
	 * button. It keeps the list reference it is given, so the fragment and the adapter share one
	 * list.
	 */
	@SuppressWarnings("rawtypes")
	public class ShouShuQueRenAdapter extends BaseAdapter {
		private Context mContext;
		private List<WoGuanDongTaiModel> list = null;
		
		public ShouShuQueRenAdapter(Context mContext, List<WoGuanDongTaiModel> list) {
			this.mContext = mContext;
			this.list = list;
		}

		/**
		 * Points the adapter at another list and redraws. The list is kept by reference, not
		 * copied.
		 */
		public void updateListView(List<WoGuanDongTaiModel> list) {
			this.list = list;
			notifyDataSetChanged();
		}
		@Override
		public int getCount() {
			return this.list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are just row positions, so they shift when a row is removed.
			return position;
		}
		/**
		 * One holder field is shared by all rows and ends up pointing at the last row bound. The
		 * click listener uses it only for the button's id.
		 */
		private ViewHolder viewHolder = null;
		@SuppressWarnings("deprecation")
		@Override
		public View getView(int position, View view, ViewGroup arg2) {
			// Reuses a recycled row's holder from its tag, and inflates and tags a new one only
			// when no view is passed in.
			final WoGuanDongTaiModel mContent = list.get(position);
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
			// Writes the fragment's shared type field, which MyTask_search later sends.
			type = mContent.getType()+"";
			viewHolder.woguandongtai_item_shuming.setText(mContent.getName());
			// The checks run in order: type 6, then changeType 1 to 4, then type 14, then a
			// refusal. A type 6 row shows the return request whatever its changeType, and a type
			// 14 row with changeType 2 gets the agreed label.
			if(type.equals("6")){
				viewHolder.woguandongtai_item_renyuan.setText("来自:" + mContent.getLinktrue()+"申请还书|");
				viewHolder.bt_woguandongtai_item.setText("确认收书 ");
				viewHolder.tv_time.setText(mContent.getAddtime());
			}else if (mContent.getChangeType().equals("1") || mContent.getChangeType().equals("2") || mContent.getChangeType().equals("3") 
					|| mContent.getChangeType().equals("4")){
				viewHolder.woguandongtai_item_renyuan.setText("来自:" + mContent.getXingming()+"同意您的申请|");
				viewHolder.bt_woguandongtai_item.setText("确认收书");
				viewHolder.tv_time.setText(mContent.getAddtime());
			}else if(type.equals("14")){
				viewHolder.woguandongtai_item_renyuan.setText("来自:" + mContent.getLinktrue()+"拒绝归还图书|");
				viewHolder.bt_woguandongtai_item.setText(" 知道了 ");
				viewHolder.tv_time.setText(mContent.getAddtime());
			}else{
				viewHolder.woguandongtai_item_renyuan.setText("来自:" + mContent.getXingming()+"拒绝您的申请|");
				viewHolder.bt_woguandongtai_item.setText(" 知道了 ");
				viewHolder.tv_time.setText(mContent.getAddtime());
			}
			// A new listener on each bind carries this row's position, so a recycled view acts on
			// the row it now shows.
			viewHolder.bt_woguandongtai_item.setOnClickListener(new lvButtonListener(position));
			return view;
		}

		private class ViewHolder {
			TextView tv_time;
			TextView woguandongtai_item_shuming;
			TextView woguandongtai_item_renyuan;
			Button bt_woguandongtai_item;
		}
		
		/**
		 * Captures one row position. On a tap it fills the fragment's request fields from that row
		 * before asking the user to confirm.
		 */
		private class lvButtonListener implements View.OnClickListener {
			private int pos;
			private lvButtonListener(int pos)  
		        {  
				this.pos = pos;  
		        }  
			@Override
			public void onClick(View v) {
				int vid = v.getId();
				// Every row's button comes from the same layout, so its id equals the shared
				// holder's button id whichever row was tapped.
				if (vid == viewHolder.bt_woguandongtai_item.getId()) {
					// Records the row before the request starts. The success handler removes
					// this row, so it must be set first.
					position = pos;
					WoGuanDongTaiModel mContent = list.get(position);
					row = mContent;
					bookId = mContent.getBookid();
					flowid=mContent.getId();
					changeType = mContent.getChangeType();
					flowcontent = mContent.getFlowcontent();
					type=mContent.getType()+"";
					String message = "";
					String but_str = "确认收书";
					// Type 6 builds its text from addtime. Types 7, 8, 14 and all others use
					// changetime and read changeType 1 to 4 as agreement. Any other changeType
					// reads as a refusal and switches the button to 知道了.
					if(type.equals("6")){
						message = mContent.getAddtime()+"\n"+mContent.getLinktrue()+" 申请归还 "+mContent.getName();
						
					}else if(type.equals("7")){
						if (mContent.getChangeType().equals("1") || mContent.getChangeType().equals("2") || mContent.getChangeType().equals("3") 
								|| mContent.getChangeType().equals("4")) {
							message = mContent.getChangetime()+"\n"+mContent.getXingming()+" 同意您借入 "+mContent.getName();
						}else{
							message = mContent.getChangetime()+"\n"+mContent.getXingming()+" 拒绝您借入 "+mContent.getName();
							but_str = "知道了";
						}
					}else if(type.equals("8")){
						if (mContent.getChangeType().equals("1") || mContent.getChangeType().equals("2") || mContent.getChangeType().equals("3") 
								|| mContent.getChangeType().equals("4")) {
							message = mContent.getChangetime()+"\n"+mContent.getXingming()+" 同意向您漂流 "+mContent.getName();
						}else{
							message = mContent.getChangetime()+"\n"+mContent.getXingming()+" 拒绝向您漂流 "+mContent.getName();
							but_str = "知道了";
						}
					}else if(type.equals("14")){
						if (mContent.getChangeType().equals("1") || mContent.getChangeType().equals("2") || mContent.getChangeType().equals("3") 
								|| mContent.getChangeType().equals("4")) {
							message = mContent.getChangetime()+"\n"+mContent.getLinktrue()+" 同意归还 "+mContent.getName();
						}else{
							message = mContent.getChangetime()+"\n"+mContent.getLinktrue()+" 拒绝归还 "+mContent.getName();
							but_str = "知道了";
						}
					}else{
						if (mContent.getChangeType().equals("1") || mContent.getChangeType().equals("2") || mContent.getChangeType().equals("3") 
								|| mContent.getChangeType().equals("4")) {
							message = mContent.getChangetime()+"\n"+mContent.getXingming()+" 同意您购买 "+mContent.getName();
						}else{
							message = mContent.getChangetime()+"\n"+mContent.getXingming()+" 拒绝您购买 "+mContent.getName();
							but_str = "知道了";
						}
					}
					// Sets the two parties. For type 6 the current user is userId and the row's
					// person is borrowId, and for every other type the roles swap.
					if(type.equals("6")){
						userid = shareP.getUserID();
						borrowId = mContent.getPeopleid();
					}else{
						borrowId = shareP.getUserID();
						userid = mContent.getPeopleid();
					}
					AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
					dialog.setTitle("系统提示");
					dialog.setMessage(message);
					// Either button label runs the same request, so a refusal acknowledged with
					// 知道了 is also posted to the confirm endpoint. 取消 does nothing.
					dialog.setPositiveButton(but_str,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									MyTask_qingqiu myTask = new MyTask_qingqiu();
									myTask.execute();
								}
							});
					dialog.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0,
										int arg1) {

								}
							});
					dialog.show();
				}
			}
		}
	}
	/**
	 * 提交后台书籍信息
	 */
	private class MyTask_qingqiu extends AsyncTask<String, Integer, String> {
		/**
		 * type and row are copied when the dialog button builds the task, so a later tap cannot
		 * change which row the handler removes. The other parameters are still read from the
		 * fragment's fields while the request is built in the background.
		 */
		private final String type = MessageShouShuQueRen.this.type;
		private final WoGuanDongTaiModel row = MessageShouShuQueRen.this.row;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadLayout.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(String... params) {
			// Returns netfail without a request when there is no network. Otherwise it posts six
			// pairs, with type fixed at 1.
			String result = "";
			if (HttpUtils.isNetAvailable(mActvity)) {
				NameValuePair[] nvp = new NameValuePair[] {
						new NameValuePair() {
							@Override
							public String getValue() {
								return userid;
							}

							@Override
							public String getName() {
								return "userId";
							}
						},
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
								return "1";
							}

							@Override
							public String getName() {
								return "type";
							}
						},
						new NameValuePair() {
							@Override
							public String getValue() {
								// Type 6 rows always send changeType 2. Other rows send the value
								// copied from the tapped row, for example 3.
								return type.equals("6")?"2":changeType;
							}

							@Override
							public String getName() {
								return "changeType";
							}
						},
						new NameValuePair() {
							@Override
							public String getValue() {
								return flowid;
								
							}

							@Override
							public String getName() {
								return "id";
							}
						} };
				result = HttpUtils.postByHttpClient(getActivity(), "/admin/notarize_info.htm", nvp);
				LogUtil.d("notarize_info.htm", result + "");
				LogUtil.d("提交后台登录", result + "");
			} else {
				result = "netfail";
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Returns early if the fragment is detached, leaving the overlay as it is.
			if (getActivity() == null) {
				return;
			}
			if (result != null) {
				if(result.endsWith("netfail")){
					
					Toast.makeText(getActivity(), "网络不可用！请检查网络设置！", Toast.LENGTH_LONG).show();
				}else{
					JSONObject json_ob;
					try {
						json_ob = new JSONObject(result);
						// Only a JSON reply whose result is the string true counts as success. Any
						// other value shows the reply's note, and unparseable text or a missing
						// key falls into the catch.
						if (json_ob.getString("result").equals("true")) {
							Toast.makeText(getActivity(), "操作成功!", Toast.LENGTH_LONG).show();
							// Passes the row captured at construction, not the current field, to
							// the handler's 200 case on the main thread.
							handler.obtainMessage(200, row).sendToTarget();
						}else{
							Toast.makeText(getActivity(), json_ob.getString("note"), Toast.LENGTH_LONG).show();
						}
					} catch (Exception e) {
						Toast.makeText(getActivity(), "请求失败。", Toast.LENGTH_LONG).show();
						LogUtil.e("result", result + "____" + e.toString());
						e.printStackTrace();
					} 
				}
			} else {
				Toast.makeText(getActivity(), "请求失败，请稍后重试！", Toast.LENGTH_LONG).show();
			}
			// Hides the overlay on every path that got past the activity check.
			loadLayout.setVisibility(View.GONE);
		}
	}
	/*
	 * 获取我关动态 
	 */
	private class MyTask_search extends AsyncTask<String, Integer, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
		}

		@Override
		protected String doInBackground(String... params) {
			String result = "";
			// Sends the user id and the shared type field. With no network it returns netfail,
			// which onPostExecute matches with endsWith.
			if (HttpUtils.isNetAvailable(mActvity)) {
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
								return type;
							}

							@Override
							public String getName() {
								return "type";
							}
						}  
						};
				result = HttpUtils.postByHttpClient(getActivity(), "/admin/flow_user_list_find_new.htm", nvp);
				LogUtil.d("提交后台登录", result + "");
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
			if (result != null) {
				if(result.endsWith("netfail")){
					onLoad();
					Toast.makeText(getActivity(), "网络不可用！请检查网络设置！", Toast.LENGTH_LONG).show();
					loadLayout.setVisibility(View.GONE);
				}else{
					JSONObject json_ob;
					try {
						json_ob = new JSONObject(result);
						if (json_ob.getString("result").equals("true")) {
							onLoad();
							// Builds a new list each time rather than clearing the old one, so the
							// old adapter keeps its own rows until it is replaced.
							SourceDateList = new ArrayList<>();
							JSONObject js_book = null;
							// Every key read with getString outside the inner try blocks is
							// required. A missing one, or a type that is not numeric, sends the
							// whole reply to the catch below. Only prices and the two link fields
							// fall back to empty strings.
							JSONArray json_array = json_ob.getJSONArray("note");
							for (int i = 0; i < json_array.length(); i++) {
								js_book = json_array.getJSONObject(i);
								
								WoGuanDongTaiModel wgdt = new WoGuanDongTaiModel();
								wgdt.setId(js_book.getString("id"));
								wgdt.setName(js_book.getString("bookName"));
								wgdt.setChubanshe(js_book.getString("publishingCompany"));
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
								wgdt.setType(Integer.parseInt(js_book.getString("type")));
								wgdt.setAddtime(js_book.getString("addtime"));
								wgdt.setChangetime(js_book.getString("changetime"));
								// Both link keys share one try, so if linktrue is missing, the
								// linkname already read is also reset to an empty string.
								try {
									wgdt.setLinkname(js_book.getString("linkname"));
									wgdt.setLinktrue(js_book.getString("linktrue"));
								} catch (Exception e) {
									wgdt.setLinkname("");
									wgdt.setLinktrue("");
								}
								SourceDateList.add(wgdt);
							}

							// When rows exist, the new adapter is shown and the count is posted as
							// sticky 收书确认1. When none do, geneItems hides the old rows, the hint
							// shows, and no count event is posted.
							adapter = new ShouShuQueRenAdapter(getActivity(),
									SourceDateList);
							 if(SourceDateList.size()>0){
								 catergory_listview.setAdapter(adapter);
			                	 EventBus.getDefault().postSticky(new EventBusEntity(SourceDateList.size()+"","收书确认1"));
			                }else{
			                	geneItems();
			                	dialog_friendadd.setVisibility(View.VISIBLE);
			                }
							
						}else{
							onLoad();
							geneItems();
							dialog_friendadd.setVisibility(View.VISIBLE);
							dialog_friendadd.setText("实物书籍接收时须确认是否与线上约定一致，确认后系统会自动更新书目信息。");
							Toast.makeText(getActivity(), json_ob.getString("note"), Toast.LENGTH_LONG).show();
						}
					} catch (Exception e) {
						// A parse failure also sets shareP's change flag, as does a null reply
						// below, but a false result does not.
						geneItems();
						onLoad();
						shareP.setIfChange(true);
						dialog_friendadd.setVisibility(View.VISIBLE);
						dialog_friendadd.setText("实物书籍接收时须确认是否与线上约定一致，确认后系统会自动更新书目信息。");
						LogUtil.e("result", result + "____" + e.toString());
						e.printStackTrace();
					} 
				}
			} else {
				geneItems();
				onLoad();
				shareP.setIfChange(true);
				dialog_friendadd.setVisibility(View.VISIBLE);
				dialog_friendadd.setText("实物书籍接收时须确认是否与线上约定一致，确认后系统会自动更新书目信息。");
				Toast.makeText(getActivity(), "请求失败，请稍后重试！", Toast.LENGTH_LONG).show();
			}
			// Hides the overlay that onCreateView showed. After a pull-to-refresh it was never
			// shown, so it stays hidden.
			loadLayout.setVisibility(View.GONE);
		}
	}
}
