/*
 * Shows the signed-in user's flow records as a list, lets them revoke one, and then reloads the
 * list. MyTask_search posts the user id to the list endpoint, turns the JSON "note" array into
 * models and installs a new WoGuanDongTaiAdapter. Tapping a row's button builds a message from
 * that record in a dialog. The dialog's "撤销" button runs MyTask_qingqiu, which reads the shared
 * flowId field set by that row listener. Both tasks show the loading overlay before the request
 * and hide it when it finishes.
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

public class WoGuanDongTaiListNewActivity_3 extends BaseActivity implements
		View.OnClickListener {

	/**
	 * Transparent loading overlay; hidden at creation, shown in each task's onPreExecute and
	 * hidden again at the end of each onPostExecute.
	 */
	private LinearLayout loadLayout = null;
	private ListView catergory_listview;
	private WoGuanDongTaiAdapter adapter;
	private List<WoGuanDongTaiModel> SourceDateList;
	/**
	 * Read from the launching intent, then overwritten with each record's numeric type as text by
	 * getView and the row listener; the list request sends the literal "1" instead of this field.
	 */
	private String type = "";
	private ImageView details_imageview_gohome;
	private SharePreferenceUtil shareP = null;
	private String bookId = "";
	private String borrowId = "";
	private String flag = "0";
	/**
	 * Id of the record picked in the row dialog; the row listener must set it before
	 * MyTask_qingqiu runs, because the request's value is read from this field only when HttpUtils
	 * reads the pair.
	 */
	private String flowId = "";
	private String flowcontent = "";
	private String bookUserID = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_woguandongtai_list);
		// getExtras() returns null when the launching intent carries no extras, so callers must
		// always supply one.
		type = getIntent().getExtras().getString("type");

		// findViewById must run first because initView attaches a listener to a view it looks up,
		// and initView must create shareP before the task reads the user id.
		findViewById();
		initView();
		MyTask_search myTask = new MyTask_search();
		myTask.execute();
	}

	@Override
	protected void findViewById() {
		loadLayout = (LinearLayout) findViewById(R.id.view_loading_transparent);
		loadLayout.setVisibility(View.GONE);
		catergory_listview = (ListView) findViewById(R.id.catergory_listview);
		details_imageview_gohome = (ImageView) findViewById(R.id.details_imageview_gohome);
	}

	@Override
	protected void initView() {
		details_imageview_gohome.setOnClickListener(this);
		shareP = new SharePreferenceUtil(WoGuanDongTaiListNewActivity_3.this);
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
	 * Opens the parent screen with a slide transition and finishes this one; the list task's
	 * failure paths also call it, so those errors leave this screen.
	 */
	private void goback() {
		openActivity(WoGuanDongTaiNewActivity.class);
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		finish();
	}

	/**
	 * Loads the list by posting userId and type "1"; any parse error or a non-"true" result sends
	 * the user back to the parent screen.
	 */
	private class MyTask_search extends AsyncTask<String, Integer, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadLayout.setVisibility(View.VISIBLE);

		}

		@Override
		protected String doInBackground(String... params) {
			String result = "";
			// Without a network the request is skipped and the "netfail" marker is returned for
			// onPostExecute to recognise.
			if (HttpUtils.isNetAvailable(WoGuanDongTaiListNewActivity_3.this)) {
				// Anonymous pairs return their values lazily, so shareP.getUserID() runs on the
				// background thread when the request is built.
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
						}, new NameValuePair() {

							@Override
							public String getValue() {
								return "1";
							}

							@Override
							public String getName() {
								return "type";
							}
						} };

				result = HttpUtils
						.postByHttpClient(
								WoGuanDongTaiListNewActivity_3.this,
								"/admin/flow_link_list_find_new.htm", nvp);
				LogUtil.d("提交后台", result + "");

			} else {

				result = "netfail";
			}
			return result;

		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			if (result != null) {
				// Detected by suffix, so a server body that happens to end with the same text
				// takes this path too.
				if (result.endsWith("netfail")) {
					MessageBox
							.CreateAlertDialog("注意", "网络不可用！请检查网络设置！",
									WoGuanDongTaiListNewActivity_3.this);
				} else {
					try {
						JSONObject json_ob = new JSONObject(result);
						// "result" is compared as text; any value other than "true" shows the
						// server's "note" as a toast and leaves the screen.
						if (json_ob.getString("result").equals("true")) {

							// A fresh list and adapter are built on every load, so a reload after
							// a revoke replaces the adapter instead of updating it.
							SourceDateList = new ArrayList<WoGuanDongTaiModel>();

							JSONArray json_array = json_ob.getJSONArray("note");
							for (int i = 0; i < json_array.length(); i++) {
								JSONObject js_book = json_array.getJSONObject(i);
								WoGuanDongTaiModel wgdt = new WoGuanDongTaiModel();
								wgdt.setId(js_book.getString("id"));
								wgdt.setName(js_book.getString("bookName"));
								wgdt.setChubanshe(js_book
										.getString("publishingCompany"));
								// "prices", "changetime" and "flowcontent" may be absent and
								// default to ""; a missing key among the others throws into the
								// outer catch, which drops the whole list.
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
								// A non-numeric "type" throws NumberFormatException, which is
								// handled like any other parse failure.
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
							adapter = new WoGuanDongTaiAdapter(
									WoGuanDongTaiListNewActivity_3.this,
									SourceDateList);
							catergory_listview.setAdapter(adapter);
						} else {
							DisplayToast(json_ob.getString("note"));
							goback();
						}
					} catch (Exception e) {
						goback();
						Toast.makeText(WoGuanDongTaiListNewActivity_3.this,
								"请求失败。", Toast.LENGTH_LONG).show();
						LogUtil.e("result", result + "____" + e.toString());
						e.printStackTrace();
					}
				}
			} else {
				goback();
				Toast.makeText(WoGuanDongTaiListNewActivity_3.this,
						"请求失败，请稍后重试！", Toast.LENGTH_LONG).show();
			}
			// Runs after every branch, including the exception and null cases.
			loadLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Revokes the chosen record by posting userId, flowId and type "0" to the delete endpoint;
	 * unlike the list task, failures here keep the user on this screen.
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
			if (HttpUtils.isNetAvailable(WoGuanDongTaiListNewActivity_3.this)) {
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
						}, new NameValuePair() {

							@Override
							public String getValue() {
								return flowId;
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

				result = HttpUtils.postByHttpClient(
						WoGuanDongTaiListNewActivity_3.this,
						"/admin/flow_link_delete.htm", nvp);
				LogUtil.d("提交后台登录", result + "");

			} else {

				result = "netfail";
			}
			return result;

		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			if (result != null) {
				if (result.endsWith("netfail")) {
					MessageBox
							.CreateAlertDialog("注意", "网络不可用！请检查网络设置！",
									WoGuanDongTaiListNewActivity_3.this);
				} else {
					try {
						JSONObject json_ob = new JSONObject(result);
						if (json_ob.getString("result").equals("true")) {
							DisplayToast("操作成功!");
							// A new task instance is needed because an AsyncTask can be executed
							// only once; this reload rebuilds the whole list.
							MyTask_search myTask = new MyTask_search();
							myTask.execute();
						} else {
							DisplayToast(json_ob.getString("note"));
						}
					} catch (Exception e) {
						Toast.makeText(WoGuanDongTaiListNewActivity_3.this, "请求失败。",
								Toast.LENGTH_LONG).show();
						LogUtil.e("result", result + "____" + e.toString());
						e.printStackTrace();
					}
				}
			} else {
				Toast.makeText(WoGuanDongTaiListNewActivity_3.this,
						"请求失败，请稍后重试！", Toast.LENGTH_LONG).show();
			}
			loadLayout.setVisibility(View.GONE);
		}
	}

	public class WoGuanDongTaiAdapter extends BaseAdapter {

		private List<WoGuanDongTaiModel> list = null;
		private Context mContext;
		/**
		 * Holds whichever holder getView bound last; the row listener uses it only to read the
		 * button id.
		 */
		private ViewHolder viewHolder = null;

		public WoGuanDongTaiAdapter(Context mContext,
				List<WoGuanDongTaiModel> list) {
			this.mContext = mContext;
			this.list = list;
		}

		/**
		 * 当ListView数据发生变化时,调用此方法来更新ListView
		 * 
		 * @param list
		 */
		public void updateListView(List<WoGuanDongTaiModel> list) {
			this.list = list;
			notifyDataSetChanged();
		}

		public int getCount() {
			return this.list.size();
		}

		public Object getItem(int position) {

			return list.get(position);
		}

		public long getItemId(int position) {

			// The row position doubles as the item id, so ids shift when the list changes.
			return position;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {
			final WoGuanDongTaiModel mContent = list.get(position);
			// Rows are inflated once and then reused through the tag, so each field below is reset
			// on every bind so that no value from a previous row is left behind.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.activity_woguandongtai_item, null);
				viewHolder.woguandongtai_item_shuming = (TextView) convertView
						.findViewById(R.id.woguandongtai_item_shuming);
				viewHolder.woguandongtai_item_renyuan = (TextView) convertView
						.findViewById(R.id.woguandongtai_item_renyuan);
				viewHolder.bt_woguandongtai_item = (Button) convertView
						.findViewById(R.id.bt_woguandongtai_item);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			viewHolder.woguandongtai_item_shuming.setText(mContent.getName());
			// Writes the activity-wide type field as a side effect of drawing each row.
			type = mContent.getType() + "";
			// Example: type 12 shows "提醒还书" with a blank name, and type 13 shows trueName; for any
			// other type, a record owned by the current user shows linktrue, otherwise trueName.
			if (type.equals("12")) {
				viewHolder.bt_woguandongtai_item.setText("提醒还书 ");
				viewHolder.woguandongtai_item_renyuan.setText("");
			} else if (type.equals("13")) {
				viewHolder.bt_woguandongtai_item.setText("申请还书 ");
				viewHolder.woguandongtai_item_renyuan.setText(mContent.getXingming());
			} else {
				viewHolder.bt_woguandongtai_item.setText(" 处理  ");
				if (mContent.getPeopleid().equals(shareP.getUserID())) {
					viewHolder.woguandongtai_item_renyuan.setText(mContent.getLinktrue());
				} else {
					viewHolder.woguandongtai_item_renyuan.setText(mContent.getXingming());
				}
			}
			viewHolder.bt_woguandongtai_item
					.setOnClickListener(new lvButtonListener(position));
			return convertView;
		}

		private class ViewHolder {
			TextView woguandongtai_item_shuming;
			TextView woguandongtai_item_renyuan;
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
				// Every row's button comes from the same layout id, so this matches any row's
				// button whichever holder was bound last.
				if (vid == viewHolder.bt_woguandongtai_item.getId()) {
					// Copies the record's ids into activity fields; flowId is the one the revoke
					// request later sends.
					WoGuanDongTaiModel mContent = list.get(position);
					bookId = mContent.getBookid();
					borrowId = mContent.getPeopleid();
					flowId = mContent.getId();
					flowcontent = mContent.getFlowcontent();
					type = mContent.getType() + "";
					String message = mContent.getAddtime() + "\n";
					// The wording depends on whether the record belongs to the current user.
					// Example: an owned record with type 7 and changeType "3" gives "同意 " +
					// linktrue + "的借阅申请" + book name. Types other than 4, 6, 7, 8 and 14 show only
					// the add time.
					if (mContent.getPeopleid().equals(
							shareP.getUserID())) {
						if (type.equals("4")) {
							message = message
									+ (mContent.getChangeType().equals("1") ? "同意 "
											: "拒绝 ")
									+ mContent.getLinktrue()
									+ "的购买申请" + mContent.getShuming();

						}
						if (type.equals("7")) {
							message = message
									+ (mContent.getChangeType().equals("3") ? "同意 "
											: "拒绝 ")
									+ mContent.getLinktrue()
									+ "的借阅申请"
									+ mContent.getShuming();
						}
						if (type.equals("6")) {
							message = message
									+ (mContent.getChangeType().equals("2") ? "同意 "
											: "拒绝 ")
									+ mContent.getLinktrue()
									+ "的归还申请"
									+ mContent.getShuming();
						}
						if (type.equals("8")) {
							message = message
									+ (mContent.getChangeType().equals("4") ? "同意 "
											: "拒绝 ")
									+ mContent.getLinktrue()
									+ "的漂流申请"
									+ mContent.getShuming();
						}
						if (type.equals("14")) {
							message = message + "提醒 " + mContent.getLinktrue()
									+ " 归还 " + mContent.getShuming();
						}
					} else {
						if (type.equals("4")) {
							message = message + "向 " + mContent.getXingming()
									+ "申请购买" + mContent.getShuming();
						}
						if (type.equals("7")) {
							message = message + "向 " + mContent.getXingming()
									+ "申请借阅" + mContent.getShuming();
						}
						if (type.equals("6")) {
							message = message + "向 " + mContent.getXingming()
									+ "申请归还" + mContent.getShuming();
						}
						if (type.equals("8")) {
							message = message + "向 " + mContent.getXingming()
									+ "申请漂流" + mContent.getShuming();
						}
						if (type.equals("14")) {
							message = message + "提醒 " + mContent.getLinktrue()
									+ " 归还 " + mContent.getShuming();
						}
					}
					AlertDialog.Builder dialog = new AlertDialog.Builder(
							WoGuanDongTaiListNewActivity_3.this);
					dialog.setTitle("系统提示");
					dialog.setMessage(message);
					// Confirming starts the revoke request for the flowId set above, and the list
					// reloads on success.
					dialog.setPositiveButton("撤销",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									flag = "0";
									MyTask_qingqiu myTask = new MyTask_qingqiu();
									myTask.execute();
								}
							});
					// The negative button only closes the dialog, and nothing is sent.
					dialog.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {

								}
							});
					dialog.show();
				}

			}
		}
	}
}
