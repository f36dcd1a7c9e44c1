/*
 * Shows the logged-in user's lent-out and borrowed books as a pull-to-refresh list, and lets the
 * user start one of two return actions for a row. A search task posts the user ID to the server,
 * turns the returned JSON array into WoGuanDongTaiModel rows and hands them to the inner adapter.
 * Tapping a row's button copies that row's IDs into fragment fields. A confirmation dialog then
 * starts one of two posting tasks, which read those fields on a background thread. After either
 * task succeeds, a new search reloads the list; an empty or failed search falls back to a
 * placeholder list and a hint text.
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

/**
 * Holds the selection fields written by the row listener and read by the posting tasks, so a task
 * sends whatever row was tapped most recently before it ran.
 */
public class MessageZaiJieShuJi extends Fragment implements XListView.IXListViewListener {
	
	/**
	 * Activity captured in onCreate; the tasks pass it to the network check from their background
	 * thread.
	 */
	public Activity mActvity;
	
	private LinearLayout loadLayout = null;
	/**
	 * Static, so the counter is shared by every instance of the fragment in the process; onRefresh
	 * copies it into start.
	 */
	private static int refreshCnt = 0;
	/**
	 * Set to "2" in initView and overwritten by getView and the click listener; the posting tasks
	 * send their own fixed type values instead of reading it.
	 */
	private String type = "";
	
	private XListView catergory_listview;
	
	private SharePreferenceUtil shareP = null;
	
	/**
	 * Filled from the tapped row by lvButtonListener and read by MyTask_huanshu and
	 * MyTask_shenqing when they build their requests.
	 */
	private String bookId = "";
	/**
	 * Holds the row's linkid, or the row's peopleid when the row's flowcontent equals the current
	 * user ID.
	 */
	private String borrowId = "";
	private String flag = "0";
	private String flowId = "";
	private String flowcontent = "";
	private String bookUserID = "";
	private String userid = "";
	
	private List<WoGuanDongTaiModel> SourceDateList;
	private WoGuanDongTaiAdapter adapter;
	private TextView dialog_friendadd;
	
	/**
	 * Backing list for the plain ArrayAdapter that geneItems binds when there are no book rows to
	 * show.
	 */
	private ArrayList<String> items = new ArrayList<String>();
	private int start = 0;

	@Override
	public void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getArguments();
		
		mActvity = getActivity();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_message_list, null);
		initView(view);
		// initData must run before the login check below, because shareP is only created there.
		initData();
		if(shareP.getIfLogin()){
			// The overlay shown here is hidden again at the end of MyTask_search.onPostExecute.
			loadLayout.setVisibility(View.VISIBLE);
			MyTask_search task_search = new MyTask_search();
			task_search.execute();
		}else{
			// Logged-out users get only the hint text; no request is sent.
			dialog_friendadd.setVisibility(View.VISIBLE);
			dialog_friendadd.setText("列示全部的借出与借入的在读书籍信息，可在此处启动申请还书与提醒还书流程。");
		}
		return view;
	}
	private void initView(View view) {
		dialog_friendadd = (TextView) view.findViewById(R.id.dialog_friendadd);
		loadLayout = (LinearLayout) view.findViewById(R.id.view_loading_transparent);
		loadLayout.setVisibility(View.GONE);
		
		catergory_listview = (XListView) view.findViewById(R.id.catergory_listview);
		catergory_listview.setXListViewListener(this);
		// Only pull-down refresh is offered, so onLoadMore is left empty.
		catergory_listview.setPullLoadEnable(false);
		catergory_listview.setPullRefreshEnable(true);
		
		type = "2";
	}

	protected void initData() {
		shareP = new SharePreferenceUtil(getActivity());
	}

	// Shows the plain placeholder list instead of the book adapter
	private void geneItems() {
		for (int i = 0; i == 1; ++i) {
			items.add("refresh cnt " + (++start));
		}
		// Whatever items holds is bound through a plain ArrayAdapter, replacing any
		// WoGuanDongTaiAdapter; an exception while binding is swallowed.
		try {
			ArrayAdapter<String> mAdapter = new ArrayAdapter<String>(getActivity(), R.layout.list_item, items);
			catergory_listview.setAdapter(mAdapter);
		} catch (Exception e) {
			
		}
	}

	/**
	 * Ends both the header and footer animations and labels the last refresh time; every branch of
	 * the search callback calls it so the pull header always closes.
	 */
	private void onLoad() {
		catergory_listview.stopRefresh();
		catergory_listview.stopLoadMore();
		catergory_listview.setRefreshTime("刚刚");
	}

	@Override
	public void onRefresh() {
		// Pre-increment: the first refresh makes refreshCnt 1 and start 1, the second makes both
		// 2.
		start = ++refreshCnt;
		// No loading overlay here; the pull header shows progress instead.
		MyTask_search task_search = new MyTask_search();
		task_search.execute();
		dialog_friendadd.setVisibility(View.GONE);
	}
	@Override
	public void onLoadMore() {
	}

	/**
	 * Posts to application_info.htm with type "6": bookId under "bookId", the borrowId field under
	 * "userId", the current user's ID under "borrowId" and an empty "code". Started from the
	 * dialog's positive button when the row's flowcontent equals the user ID.
	 */
	private class MyTask_huanshu extends AsyncTask<String, Integer, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadLayout.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(String... params) {
			// Without network the task returns the marker "netfail", which onPostExecute detects
			// with endsWith.
			if (HttpUtils.isNetAvailable(mActvity)) {
				NameValuePair nvp[] = { new NameValuePair() {
					@Override
					public String getValue() {
						return bookId;
					}
					@Override
					public String getName() {
						return "bookId";
					}
				}, new NameValuePair() {
					@Override
					public String getValue() {
						return borrowId;
					}
					@Override
					public String getName() {
						return "userId";
					}
				}, new NameValuePair() {
					@Override
					public String getValue() {
						return "";
					}
					@Override
					public String getName() {
						return "code";
					}
				} , new NameValuePair() {
					@Override
					public String getValue() {
						return shareP.getUserID();
					}
					@Override
					public String getName() {
						return "borrowId";
					}
				} , new NameValuePair() {
					@Override
					public String getValue() {
						return "6";
					}
					@Override
					public String getName() {
						return "type";
					}
				}};

				// The result may be null; onPostExecute handles that case separately from the
				// network marker.
				String result = HttpUtils.postByHttpClient(getActivity(), "/admin/application_info.htm", nvp);
				LogUtil.d("提交后台", result+"");
				return result;
			}
			return "netfail";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The fragment may be detached by the time the request ends; then nothing is touched,
			// including the overlay.
			if (getActivity() == null) {
				return;
			}
			if (result != null) {
				if (result.endsWith("netfail")) {
					Toast.makeText(getActivity(), "网络不可用！请检查网络设置！", Toast.LENGTH_LONG).show();
				} else {
					try {
						JSONObject json_ob = new JSONObject(result);
						// Success means the "result" key equals the string "true"; then a new
						// search reloads the rows. Otherwise the server's "note" text is shown,
						// and invalid JSON or a missing key falls to the catch.
						if (json_ob.getString("result").equals("true")) {
							Toast.makeText(getActivity(), "执行成功!", Toast.LENGTH_LONG).show();
							MyTask_search mytask_search = new MyTask_search();
							mytask_search.execute();
						} else {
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
			// Reached on every path except the detached one, so the overlay is hidden after any
			// outcome.
			loadLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Same endpoint as MyTask_huanshu but with type "14", the current user's ID under "userId" and
	 * the borrowId field under "borrowId". Started from the dialog's positive button in the other
	 * branch.
	 */
	private class MyTask_shenqing extends AsyncTask<String, Integer, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadLayout.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(String... params) {
			if (HttpUtils.isNetAvailable(mActvity)) {
				NameValuePair nvp[] = { new NameValuePair() {
					@Override
					public String getValue() {
						return bookId;
					}
					@Override
					public String getName() {
						return "bookId";
					}
				}, new NameValuePair() {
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
						return "";
					}
					@Override
					public String getName() {
						return "code";
					}
				} , new NameValuePair() {
					@Override
					public String getValue() {
						return borrowId;
					}
					@Override
					public String getName() {
						return "borrowId";
					}
				} , new NameValuePair() {
					@Override
					public String getValue() {
						return "14";
					}
					@Override
					public String getName() {
						return "type";
					}
				}};

				String result = HttpUtils.postByHttpClient(getActivity(), "/admin/application_info.htm", nvp);
				LogUtil.d("提交后台", result+"");
				return result;
			}
			return "netfail";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (getActivity() == null) {
				return;
			}
			if (result != null) {
				if (result.endsWith("netfail")) {
					Toast.makeText(getActivity(), "网络不可用！请检查网络设置！", Toast.LENGTH_LONG).show();
				} else {
					try {
						JSONObject json_ob = new JSONObject(result);
						if (json_ob.getString("result").equals("true")) {
							Toast.makeText(getActivity(), "执行成功!", Toast.LENGTH_LONG).show();
							MyTask_search mytask_search = new MyTask_search();
							mytask_search.execute();
						} else {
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
			loadLayout.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Shows no overlay itself; onCreateView shows it before the first run and a pull refresh
	 * relies on the header.
	 */
	private class MyTask_search extends AsyncTask<String, Integer, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			if (HttpUtils.isNetAvailable(mActvity)) {
				NameValuePair nvp[] = { new NameValuePair() {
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
						return "2";
					}
					@Override
					public String getName() {
						return "type";
					}
				} 
				};

				// Asks for the user's rows with type "2".
				String result = HttpUtils.postByHttpClient(getActivity(), "/admin/flow_link_list_find_new.htm", nvp);
				LogUtil.d("提交后台", result+"");
				return result;
			}
			return "netfail";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (getActivity() == null) {
				return;
			}
			if (result != null) {
				// With no network the search stops the pull-to-refresh header and says so, keeping
				// the list as it is.
				if (result.endsWith("netfail")) {
					onLoad();
					Toast.makeText(getActivity(), "网络不可用！请检查网络设置！", Toast.LENGTH_LONG).show();
					loadLayout.setVisibility(View.GONE);
				} else {
					try {
						JSONObject json_ob = new JSONObject(result);
						if (json_ob.getString("result").equals("true")) {
							onLoad();
							// A new list on each success, so rows from an earlier search are not
							// kept.
							SourceDateList = new ArrayList<WoGuanDongTaiModel>();
							JSONArray json_array = json_ob.getJSONArray("note");
							for (int i = 0; i < json_array.length(); i++) {
								JSONObject js_book = json_array.getJSONObject(i);
								WoGuanDongTaiModel wgdt = new WoGuanDongTaiModel();
								wgdt.setId(js_book.getString("id"));
								wgdt.setName(js_book.getString("bookName"));
								wgdt.setChubanshe(js_book.getString("publishingCompany"));
								// Only prices, changetime and flowcontent are optional and default
								// to an empty string; any other missing key throws, abandons the
								// whole list and lands in the outer catch.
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
								// A non-numeric type throws NumberFormatException, which is also
								// caught by the outer catch.
								wgdt.setType(Integer.parseInt(js_book.getString("type")));
								wgdt.setAddtime(js_book.getString("addtime"));
								wgdt.setLinkid(js_book.getString("linkid"));
								wgdt.setLinkname(js_book.getString("linkname"));
								wgdt.setLinktrue(js_book.getString("linktrue"));
								try {
									wgdt.setChangetime(js_book.getString("changetime"));
								} catch (Exception e) {
									wgdt.setChangetime("");
								}
								try {
									wgdt.setFlowcontent(js_book.getString("flowcontent"));
								} catch (Exception e) {
									wgdt.setFlowcontent("");
								}
								SourceDateList.add(wgdt);
							}
							adapter = new WoGuanDongTaiAdapter(getActivity(), SourceDateList);
							// Only a non-empty list replaces the adapter; an empty array shows the
							// placeholder list and the hint view without resetting its text.
							if(SourceDateList.size() > 0){
								catergory_listview.setAdapter(adapter);
							}else{
								geneItems();
								dialog_friendadd.setVisibility(View.VISIBLE);
							}
						} else {
							geneItems();
							onLoad();
							dialog_friendadd.setVisibility(View.VISIBLE);
							dialog_friendadd.setText("列示全部的借出与借入的在读书籍信息，可在此处启动申请还书与提醒还书流程。");
							Toast.makeText(getActivity(), json_ob.getString("note"), Toast.LENGTH_LONG).show();
						}
					} catch (Exception e) {
						// Parse failures show the placeholder and hint and set the change flag in
						// shared preferences.
						geneItems();
						onLoad();
						shareP.setIfChange(true);
						dialog_friendadd.setVisibility(View.VISIBLE);
						dialog_friendadd.setText("列示全部的借出与借入的在读书籍信息，可在此处启动申请还书与提醒还书流程。");
						LogUtil.e("result", result + "____" + e.toString());
						e.printStackTrace();
					}
				}
			} else {
				geneItems();
				onLoad();
				shareP.setIfChange(true);
				dialog_friendadd.setVisibility(View.VISIBLE);
				dialog_friendadd.setText("列示全部的借出与借入的在读书籍信息，可在此处启动申请还书与提醒还书流程。");
			}
			// Hides the overlay on every non-detached path, including the network-failure branch
			// that already hid it.
			loadLayout.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Inner class, so its listener writes straight into the fragment's selection fields and starts
	 * the fragment's tasks.
	 */
	public class WoGuanDongTaiAdapter extends BaseAdapter{

		private List<WoGuanDongTaiModel> list = null;

		/**
		 * One listener per bound row, holding the position it indexes into list when clicked.
		 */
		private class lvButtonListener implements View.OnClickListener{
			private int position;
			lvButtonListener(int pos){
				position=pos;
			}
			@Override
			public void onClick(View v) {
				int vid=v.getId();
				// Every row inflates the same layout, so all row buttons share one id and any
				// row's button passes this check.
				if(vid==viewHolder.bt_woguandongtai_item.getId()){
					WoGuanDongTaiModel mContent = list.get(position);
					bookId = mContent.getBookid();
					borrowId = mContent.getLinkid();
					flowId = mContent.getId();
					flowcontent = mContent.getFlowcontent();
					type = mContent.getType()+"";
					String zijik = mContent.getChangetime()+"\n"+mContent.getLinktrue()+" 借入 "+mContent.getShuming();
					String message = mContent.getChangetime()+"\n"+mContent.getLinktrue()+" 借入 "+mContent.getShuming();
					// When the row's flowcontent equals the current user's ID, borrowId becomes
					// the row's peopleid and the dialog offers MyTask_huanshu; otherwise borrowId
					// stays the linkid and the dialog offers MyTask_shenqing.
					if(mContent.getFlowcontent().equals(shareP.getUserID())){
						borrowId = mContent.getPeopleid();
						message = mContent.getChangetime()+"\n"+"借入 "+mContent.getXingming()+" 的书籍： "+mContent.getShuming();
					}else{
						message = mContent.getChangetime()+"\n"+mContent.getLinktrue()+" 借入 "+mContent.getShuming();
					}
					// The dialog only starts a task from its positive button, so the fields set
					// above are read once that button is pressed.
					AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
			        dialog.setTitle("系统提示");
			        dialog.setMessage(message);
			        if(mContent.getFlowcontent().equals(shareP.getUserID())){
			        	dialog.setPositiveButton("申请",
					        		new DialogInterface.OnClickListener() {
					        			public void onClick(DialogInterface dialog, int whichButton) {
					        				MyTask_huanshu task_huanshu = new MyTask_huanshu();
					        				task_huanshu.execute();
					        			}
					        		});
			        }else{
			        	dialog.setPositiveButton("提醒",
						        		new DialogInterface.OnClickListener() {
						        			public void onClick(DialogInterface dialog, int whichButton) {
						        				MyTask_shenqing task_shenqing = new MyTask_shenqing();
						        				task_shenqing.execute();
						        			}
						        		});
			        }
			        // The cancel button has no action of its own; AlertDialog buttons dismiss the
			        // dialog.
			        dialog.setNegativeButton("取消",
					        		new DialogInterface.OnClickListener() {
					        			public void onClick(DialogInterface arg0, int arg1) {
					        			}
					        		});
			        dialog.show();
				}
			}
		}

		private Context mContext;

		public WoGuanDongTaiAdapter(Context mContext, List<WoGuanDongTaiModel> list){
			this.mContext = mContext;
			this.list = list;
		}

		/**
		 * Swaps in a new list and asks the list view to rebind its rows.
		 */
		public void updateListView(List<WoGuanDongTaiModel> list){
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
			// The position doubles as the id, since the models carry no numeric key here.
			return position;
		}

		@Override
		public View getView(final int position, View view, ViewGroup arg2) {
			WoGuanDongTaiModel mContent = list.get(position);
			// Recycled rows keep their holder in the view tag, so findViewById runs only when a
			// row is first inflated.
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
			// Overwritten for each row as it is drawn; the click listener sets it again from the
			// tapped row before use.
			type = mContent.getType()+"";
			// Same test as in the click listener, so the button text and colour match the task the
			// dialog will offer.
			if(mContent.getFlowcontent().equals(shareP.getUserID())){
				viewHolder.bt_woguandongtai_item.setText("申请还书 ");
				viewHolder.woguandongtai_item_renyuan.setText("借出者:"+mContent.getXingming()+"|");
				viewHolder.bt_woguandongtai_item.setBackgroundResource(R.color.darkorange);
				viewHolder.tv_time.setText(mContent.getAddtime());
			}else{
				viewHolder.bt_woguandongtai_item.setText("提醒还书 ");
				viewHolder.woguandongtai_item_renyuan.setText("借入者:"+mContent.getLinktrue()+"|");
				viewHolder.bt_woguandongtai_item.setBackgroundResource(R.color.bluee);
				viewHolder.tv_time.setText(mContent.getAddtime());
			}
			// A new listener on each bind, so a recycled button gets the position of the row it
			// now shows.
			viewHolder.bt_woguandongtai_item.setOnClickListener(new lvButtonListener(position));

			return view;
		}

		/**
		 * Shared by all rows and holding whichever holder was bound last; the click listener reads
		 * only its button id, which every row shares.
		 */
		private ViewHolder viewHolder = null;

		private class ViewHolder {
			TextView tv_time;
			TextView woguandongtai_item_shuming;
			TextView woguandongtai_item_renyuan;
			Button bt_woguandongtai_item;
		}
	}
}
