/*
 * Shows the current user's book-lending records as a list and lets the user act on each one. On
 * creation it runs a search task that posts the stored user ID with type 2. That task parses the
 * returned JSON array into models and binds them through the nested adapter. Tapping a row's
 * button copies that row's book and link IDs into activity fields and opens a confirm dialog.
 * Confirming starts one of two request tasks that post those fields with type 6 or 14, and on
 * success they rerun the search to refresh the list. A search that fails for any reason other than
 * a missing network sends the user to WoGuanDongTaiNewActivity.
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

public class WoGuanDongTaiListNewActivity_2 extends BaseActivity implements View.OnClickListener {

	private ImageView details_imageview_gohome;
	private ListView catergory_listview;
	private LinearLayout loadLayout = null;

	private WoGuanDongTaiAdapter adapter;
	private List<WoGuanDongTaiModel> SourceDateList;
	/**
	 * Filled from the launching intent's "type" extra, then overwritten with each bound or clicked
	 * row's type. The request tasks send fixed type values rather than this field.
	 */
	private String type = "";
	private SharePreferenceUtil shareP = null;
	/**
	 * Set by the row click listener just before the confirm dialog opens. The request tasks read
	 * it and borrowId when their background work runs, so a later click changes what a
	 * still-pending task sends.
	 */
	private String bookId = ""; // 书籍的ID
	private String borrowId = "";
	private String flag = "0";
	private String flowId = "";
	private String flowcontent = "";
	private String bookUserID = "";

	private String userid = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_woguandongtai_list);

		// getExtras() must return a bundle; an intent started without extras makes this line
		// throw.
		type = getIntent().getExtras().getString("type");
		// Views are bound before initView attaches the back listener. shareP must exist before the
		// search task below reads the user ID on its worker thread.
		findViewById();
		initView();

		MyTask_search mytask_search = new MyTask_search();
		mytask_search.execute();

	}

	@Override
	protected void findViewById() {
		loadLayout = (LinearLayout) findViewById(R.id.view_loading_transparent);
		// The overlay starts hidden. Each task shows it in onPreExecute and hides it at the end of
		// onPostExecute, so when two tasks overlap, the first to finish hides it.
		loadLayout.setVisibility(View.GONE);

		catergory_listview = (ListView) findViewById(R.id.catergory_listview);
		details_imageview_gohome = (ImageView) findViewById(R.id.details_imageview_gohome);

	}

	@Override
	protected void initView() {

		details_imageview_gohome.setOnClickListener(this);

		shareP = new SharePreferenceUtil(this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.details_imageview_gohome: // 返回
			goback();

			break;
		}
	}

	/**
	 * Leaves by starting WoGuanDongTaiNewActivity and finishing this one. The slide animation is
	 * set right after the start call so that it applies to that transition.
	 */
	private void goback() {
		openActivity(WoGuanDongTaiNewActivity.class);
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		WoGuanDongTaiListNewActivity_2.this.finish();
	}

	// 申请还书
	private class MyTask_huanshu extends AsyncTask<String, Integer, String> {

		/**
		 * Posts a type 6 request to application_info.htm, built from the bookId and borrowId
		 * fields and the stored user ID. It is started only from the dialog's positive button on
		 * rows whose flowcontent equals the current user ID.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadLayout.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(String... params) {
			String result = "";
			// With no network, the literal "netfail" is returned instead of calling the server,
			// and onPostExecute tests for it by suffix.
			if (HttpUtils.isNetAvailable(WoGuanDongTaiListNewActivity_2.this)) {

				// Each pair is an anonymous NameValuePair whose getValue reads the outer field
				// when called, so the values sent are those present when the request is built on
				// the worker thread.
				NameValuePair[] nvp = {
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
								return "userId";
							}
						},
						new NameValuePair() {

							@Override
							public String getValue() {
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
								return shareP.getUserID();
							}

							@Override
							public String getName() {
								return "borrowId";
							}
						},
						new NameValuePair() {

							@Override
							public String getValue() {
								return "6";
							}

							@Override
							public String getName() {
								return "type";
							}
						} };

				result = HttpUtils.postByHttpClient(WoGuanDongTaiListNewActivity_2.this,
						"/admin/application_info.htm", nvp);

				LogUtil.d("提交后台", result + "");
			} else {
				result = "netfail";
			}

			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			if (result != null) {
				// Because endsWith is used rather than equals, any server reply ending in
				// "netfail" is also handled as offline.
				if (result.endsWith("netfail")) {
					MessageBox.CreateAlertDialog("注意", "网络不可用！请检查网络设置！", WoGuanDongTaiListNewActivity_2.this);
				} else {
					try {
						JSONObject json_ob = new JSONObject(result);
						// Only the string "true" in result counts as success; otherwise note
						// carries the message to show. A reply that is not JSON or lacks these
						// keys lands in the catch below.
						if (json_ob.getString("result").equals("true")) {

							DisplayToast("执行成功!");

							// A new task is needed because an AsyncTask instance runs only once.
							// The search rebuilds the adapter so the list reflects the change.
							MyTask_search mytask_search = new MyTask_search();
							mytask_search.execute();

						} else {
							DisplayToast(json_ob.getString("note"));
						}
					} catch (Exception e) {
						Toast.makeText(WoGuanDongTaiListNewActivity_2.this, "请求失败。", Toast.LENGTH_LONG).show();
						LogUtil.e("result", result + "____" + e.toString());
						e.printStackTrace();
					}
				}
			} else {
				Toast.makeText(WoGuanDongTaiListNewActivity_2.this, "请求失败，请稍后重试！", Toast.LENGTH_LONG).show();
			}

			// Reached on every path, including after the catch, so the overlay is hidden however
			// the request ended.
			loadLayout.setVisibility(View.GONE);
		}
	}

	// 搜索
	private class MyTask_search extends AsyncTask<String, Integer, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadLayout.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(String... params) {
			String result = "";
			if (HttpUtils.isNetAvailable(WoGuanDongTaiListNewActivity_2.this)) {

				// Type 2 with the user ID asks flow_link_list_find_new.htm for this user's
				// records.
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
						new NameValuePair() {

							@Override
							public String getValue() {
								return "2";
							}

							@Override
							public String getName() {
								return "type";
							}
						} };

				result = HttpUtils.postByHttpClient(WoGuanDongTaiListNewActivity_2.this,
						"/admin/flow_link_list_find_new.htm", nvp);

				LogUtil.d("提交后台", result + "");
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
					MessageBox.CreateAlertDialog("注意", "网络不可用！请检查网络设置！", WoGuanDongTaiListNewActivity_2.this);
				} else {
					try {
						JSONObject json_ob = new JSONObject(result);
						if (json_ob.getString("result").equals("true")) {

							// A fresh list is built each time, so rerunning the search replaces
							// the rows rather than appending to them.
							SourceDateList = new ArrayList<WoGuanDongTaiModel>();

							// On success, note holds an array of records. An array of length 0
							// yields an empty list and an empty ListView.
							JSONArray json_array = json_ob.getJSONArray("note");
							for (int i = 0; i < json_array.length(); i++) {
								JSONObject js_book = json_array.getJSONObject(i);

								WoGuanDongTaiModel wgdt = new WoGuanDongTaiModel();
								wgdt.setId(js_book.getString("id"));

								wgdt.setName(js_book.getString("bookName")); // 书籍名称
								wgdt.setChubanshe(js_book.getString("publishingCompany")); // 出版社
								// prices, changetime and flowcontent are optional: getString
								// throws JSONException for a missing key, and these wrappers store
								// an empty string instead. Every other key is required, and one
								// missing key sends the whole response to the outer catch.
								try {
									wgdt.setJiage(js_book.getString("prices")); // 价格
								} catch (Exception e) {
									wgdt.setJiage("");
								}
								wgdt.setJianjie(js_book.getString("content")); // 内容简介
								wgdt.setPagenum(js_book.getString("pageNum")); // 页数
								wgdt.setShuming(js_book.getString("bookName")); // 书名
								wgdt.setTiaoma(js_book.getString("ISBN")); // ISBN号
								wgdt.setZhubian(js_book.getString("author")); // 作者

								wgdt.setPeopleid(js_book.getString("userId")); // 用户的ID
								wgdt.setYonghuming(js_book.getString("userName")); // 用户名
								wgdt.setXingming(js_book.getString("trueName")); // 真实姓名

								wgdt.setChangeType(js_book.getString("changeType")); // 转借情况
								wgdt.setBookid(js_book.getString("bookid")); // 书的ID
								// type arrives as a string. A non-numeric value throws
								// NumberFormatException, which the outer catch also handles by
								// leaving the screen.
								wgdt.setType(Integer.parseInt(js_book.getString("type")));

								wgdt.setAddtime(js_book.getString("addtime")); // 申请的时间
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

							// A new adapter is created and set on each successful search rather
							// than reusing the old one through updateListView.
							adapter = new WoGuanDongTaiAdapter(WoGuanDongTaiListNewActivity_2.this, SourceDateList);
							catergory_listview.setAdapter(adapter);

						} else {
							DisplayToast(json_ob.getString("note"));

							// A false result, a parse failure or a null reply all leave the
							// screen. Only a missing network keeps it open, showing a dialog.
							goback();
						}
					} catch (Exception e) {
						goback();
						Toast.makeText(WoGuanDongTaiListNewActivity_2.this, "请求失败。", Toast.LENGTH_LONG).show();
						LogUtil.e("result", result + "____" + e.toString());
						e.printStackTrace();
					}
				}
			} else {
				goback();
				Toast.makeText(WoGuanDongTaiListNewActivity_2.this, "请求失败，请稍后重试！", Toast.LENGTH_LONG).show();
			}

			loadLayout.setVisibility(View.GONE);
		}
	}

	// 提醒还书
	private class MyTask_shenqing extends AsyncTask<String, Integer, String> {

		/**
		 * Same endpoint as the return application, but with type 14, sending bookId, the stored
		 * user ID and borrowId. It is started from the positive button on rows whose flowcontent
		 * is not the current user ID.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadLayout.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(String... params) {
			String result = "";
			if (HttpUtils.isNetAvailable(WoGuanDongTaiListNewActivity_2.this)) {

				NameValuePair[] nvp = {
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
								return "14";
							}

							@Override
							public String getName() {
								return "type";
							}
						} };

				result = HttpUtils.postByHttpClient(WoGuanDongTaiListNewActivity_2.this,
						"/admin/application_info.htm", nvp);

				LogUtil.d("提交后台", result + "");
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
					MessageBox.CreateAlertDialog("注意", "网络不可用！请检查网络设置！", WoGuanDongTaiListNewActivity_2.this);
				} else {
					try {
						JSONObject json_ob = new JSONObject(result);
						if (json_ob.getString("result").equals("true")) {

							DisplayToast("执行成功!");

							MyTask_search mytask_search = new MyTask_search();
							mytask_search.execute();

						} else {
							DisplayToast(json_ob.getString("note"));
						}
					} catch (Exception e) {
						Toast.makeText(WoGuanDongTaiListNewActivity_2.this, "请求失败。", Toast.LENGTH_LONG).show();
						LogUtil.e("result", result + "____" + e.toString());
						e.printStackTrace();
					}
				}
			} else {
				Toast.makeText(WoGuanDongTaiListNewActivity_2.this, "请求失败，请稍后重试！", Toast.LENGTH_LONG).show();
			}

			loadLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Binds WoGuanDongTaiModel rows to a title, a person name and one action button. Inflated rows
	 * are reused through a ViewHolder kept in each view's tag.
	 */
	public class WoGuanDongTaiAdapter extends BaseAdapter {
		private Context mContext;

		private List<WoGuanDongTaiModel> list = null;

		public WoGuanDongTaiAdapter(Context mContext, List<WoGuanDongTaiModel> list) {
			this.mContext = mContext;
			this.list = list;// 数据来源
		}

		/**
		 * Swaps in a new list and tells the ListView to redraw. The list must be non-null because
		 * getCount calls size on it.
		 */
		public void updateListView(List<WoGuanDongTaiModel> list) {
			this.list = list;
			this.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return list.size();// 返回数据的多少
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Positions double as IDs, so an ID stays stable only until the list is replaced.
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup arg2) {

			final WoGuanDongTaiModel mContent = list.get(position);

			// New rows inflate the item layout and cache their three child views in the tag.
			// Recycled rows take the cached holder and skip the findViewById lookups.
			if (convertView == null) {
				// The holder is kept in a single adapter field, so it refers to the last row
				// bound, not necessarily the row later clicked.
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(R.layout.activity_woguandongtai_item, null);
				viewHolder.woguandongtai_item_shuming = (TextView) convertView
						.findViewById(R.id.woguandongtai_item_shuming);
				viewHolder.woguandongtai_item_renyuan = (TextView) convertView
						.findViewById(R.id.woguandongtai_item_renyuan);
				viewHolder.bt_woguandongtai_item = (Button) convertView.findViewById(R.id.bt_woguandongtai_item);

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			viewHolder.woguandongtai_item_shuming.setText(mContent.getName());

			type = mContent.getType() + "";

			// Rows whose flowcontent equals the current user ID get the return-application label
			// and the xingming name. All other rows get the reminder label and the linktrue name.
			// The click listener uses the same test to pick the dialog's action.
			if (mContent.getFlowcontent().equals(shareP.getUserID())) {
				viewHolder.bt_woguandongtai_item.setText("申请还书 ");
				viewHolder.woguandongtai_item_renyuan.setText(mContent.getXingming());
			} else {
				viewHolder.bt_woguandongtai_item.setText("提醒还书 ");
				viewHolder.woguandongtai_item_renyuan.setText(mContent.getLinktrue());
			}

			// A new listener is attached on every bind, so a recycled view always carries the
			// position of the row it now shows.
			viewHolder.bt_woguandongtai_item.setOnClickListener(new lvButtonListener(position));

			return convertView;
		}

		private class lvButtonListener implements View.OnClickListener {
			private int position;

			lvButtonListener(int pos) {
				position = pos;
			}

			@Override
			public void onClick(View v) {
				int vid = v.getId();

				// Every row inflates the same layout, so every button shares this ID, and the
				// check passes for any row's button once a holder exists.
				if (vid == viewHolder.bt_woguandongtai_item.getId()) {
					final WoGuanDongTaiModel mContent = list.get(position);

					// These fields are what the request tasks will send. Example: a row with
					// bookid "b1", linkid "L1" and a flowcontent different from the user leaves
					// bookId "b1" and borrowId "L1". If flowcontent equals the user ID, borrowId
					// becomes the row's peopleid instead.
					bookId = mContent.getBookid(); // 书籍的ID
					borrowId = mContent.getLinkid();
					flowId = mContent.getId();
					flowcontent = mContent.getFlowcontent();

					type = mContent.getType() + "";

					// Example message for someone else's record: the changetime, a line break,
					// then linktrue, " 借入 " and the book name.
					String message = mContent.getChangetime() + "\n" + mContent.getLinktrue() + " 借入 "
							+ mContent.getShuming();

					if (mContent.getFlowcontent().equals(shareP.getUserID())) {
						borrowId = mContent.getPeopleid();
						message = mContent.getChangetime() + "\n" + "借入 " + mContent.getXingming() + " 的书籍： "
								+ mContent.getShuming();
					} else {
						message = mContent.getChangetime() + "\n" + mContent.getLinktrue() + " 借入 "
								+ mContent.getShuming();
					}

					AlertDialog.Builder dialog = new AlertDialog.Builder(WoGuanDongTaiListNewActivity_2.this);
					dialog.setTitle("系统提示");
					dialog.setMessage(message);

					if (mContent.getFlowcontent().equals(shareP.getUserID())) {
						dialog.setPositiveButton("申请", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								// 申请还书

								MyTask_huanshu mytask = new MyTask_huanshu();
								mytask.execute();
							}
						});
					} else {
						dialog.setPositiveButton("提醒", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								// 提醒还书

								MyTask_shenqing mytask = new MyTask_shenqing();
								mytask.execute();
							}
						});
					}
					// Cancel only closes the dialog. The fields set above keep their values until
					// the next row click.
					dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) {
						}
					});
					dialog.show();
				}
			}// click

		}// inner class

		private class ViewHolder {

			TextView woguandongtai_item_shuming;
			TextView woguandongtai_item_renyuan;

			Button bt_woguandongtai_item;
		}

		/**
		 * A single holder reference shared by all rows. It is assigned during getView and read by
		 * the click listener for its ID check.
		 */
		private ViewHolder viewHolder = null;
	}

}
