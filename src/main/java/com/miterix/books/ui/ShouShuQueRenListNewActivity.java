/*
 * Shows a list of book flow records for the current user and lets the user confirm or acknowledge
 * each one. On create, MyTask_search posts the user id and a type, parses the JSON "note" array
 * into WoGuanDongTaiModel rows and hands them to the inner adapter. Each row's button opens a
 * dialog whose text depends on the row's type and changeType, and confirming it starts
 * MyTask_qingqiu. The row data reaches that second post through activity fields that the button
 * handler fills first. On success the screen returns to MainTab.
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

import com.miterix.books.MainTab;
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

public class ShouShuQueRenListNewActivity extends BaseActivity implements
		View.OnClickListener {
	private ImageView details_imageview_gohome;// 返回
	private ListView catergory_listview;
	/**
	 * Rebuilt from scratch by each successful list search, then wrapped in a new adapter.
	 */
	private List<WoGuanDongTaiModel> SourceDateList;// 列表数组
	private ShouShuQueRenAdapter adapter;// 适配器
	private LinearLayout loadLayout = null;
	/**
	 * Shared row type. getView rewrites it for every bound row and the button handler resets it.
	 * MyTask_search reads it, and MyTask_qingqiu copies it when constructed. At onCreate no row is
	 * bound yet, so the list search sends the initial value.
	 */
	private String type = "";
	private SharePreferenceUtil shareP = null;
	/**
	 * Written by the button handler from the tapped row, and read by MyTask_qingqiu's pairs when
	 * the request body is built.
	 */
	private String bookId = "", borrowId = "", flowid = "", userid = "",changeType="";
	private String flag = "0",flowcontent="";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// findViewById must run before initView, which puts a listener on the back image. The
		// search starts last because its background work calls shareP, which initView creates.
		setContentView(R.layout.activity_woguandongtai_list);
		findViewById();
		initView();
		MyTask_search mytask = new MyTask_search();
		mytask.execute();
	}

	@Override
	protected void findViewById() {
		this.catergory_listview = (ListView) findViewById(R.id.catergory_listview);
		this.details_imageview_gohome = (ImageView) findViewById(R.id.details_imageview_gohome);
		loadLayout = (LinearLayout) findViewById(R.id.view_loading_transparent);
		// Hidden at start; each task shows it in onPreExecute and hides it at the end of
		// onPostExecute.
		loadLayout.setVisibility(View.GONE);
	}

	@Override
	protected void initView() {
		this.details_imageview_gohome.setOnClickListener(this);
		this.shareP = new SharePreferenceUtil(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.details_imageview_gohome: // 返回
			goback();
			break;
		default:
			break;
		}
	}

	// 返回事件
	private void goback() {
		// Opens MainTab and then finishes this one, so this list is not kept on the back
		// stack.
		openActivity(MainTab.class);
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		this.finish();
	}

	/**
	 * 请求网络
	 */
	private class MyTask_qingqiu extends AsyncTask<String, Integer, String> {
		// The tapped row's type, fixed when the task is made: binding rows rewrites the field.
		private final String type = ShouShuQueRenListNewActivity.this.type;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadLayout.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(String... params) {
			String result = "";
			// Without a network, no request is made and the "netfail" marker is returned for
			// onPostExecute to detect.
			if (HttpUtils
					.isNetAvailable(ShouShuQueRenListNewActivity.this)) {
				// Each pair reads its field only when getValue() is called, so the request carries
				// whatever bookId, borrowId, userid, flowid and changeType hold when the post
				// builds its body, and the type this task kept. The click handler fills them just
				// before this task starts.
				NameValuePair[] nvp = {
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
								// The request type is fixed at "1"; the row's own type only steers
								// the changeType value below.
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
								// Rows of type "6" always send "2", whatever their changeType. Any
								// other row sends its own changeType: for example, a type "7" row
								// with changeType "3" sends "3".
								return (type.equals("6")) ? "2"
										: changeType;
							}

							@Override
							public String getName() {
								return "changeType";
							}
						},
						new NameValuePair() {
							@Override
							public String getValue() {
								// The row's id goes out under the name "id".
								return flowid;
							}

							@Override
							public String getName() {
								return "id";
							}
						} };
				result = HttpUtils
						.postByHttpClient(ShouShuQueRenListNewActivity.this,
								"/admin/notarize_info.htm", nvp);
				LogUtil.d("提交后台登录", result + "");
			} else {
				result = "netfail";
			}

			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result != null) {
				// endsWith matches the marker set in doInBackground when no network was found.
				if (result.endsWith("netfail")) {
					MessageBox.CreateAlertDialog("注意", "网络不可用！请检查网络设置！",
							ShouShuQueRenListNewActivity.this);
				} else {
					try {
						JSONObject json_ob = new JSONObject(result);
						// On success goback finishes this screen, so the list is not refreshed in
						// place. Otherwise the server's "note" text is shown and the user stays
						// here.
						if (json_ob.getString("result").equals("true")) {
							DisplayToast("操作成功!");
							goback();
						} else {
							DisplayToast(json_ob.getString("note"));
						}
					} catch (Exception e) {
						Toast.makeText(ShouShuQueRenListNewActivity.this,
								"请求失败。", Toast.LENGTH_LONG).show();
						LogUtil.e("result", result + "____" + e.toString());
						e.printStackTrace();
					}
				}
			} else {
				Toast.makeText(ShouShuQueRenListNewActivity.this,
						"请求失败，请稍后重试！", Toast.LENGTH_LONG).show();
			}
			// Reached on every path, so the overlay never stays up after the task ends.
			loadLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * 请求网络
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
			if (HttpUtils
					.isNetAvailable(ShouShuQueRenListNewActivity.this)) {
				NameValuePair[] nvp = {
						new NameValuePair() {
							@Override
							public String getValue() {
								// Read in the background thread from the preference helper made in
								// initView.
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
						} };
				result = HttpUtils
						.postByHttpClient(ShouShuQueRenListNewActivity.this,
								"/admin/flow_user_list_find_new.htm", nvp);
				LogUtil.d("提交后台登录", result + "");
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
							ShouShuQueRenListNewActivity.this);
				} else {
					try {
						JSONObject json_ob = new JSONObject(result);
						// On success the previous list is dropped and a new one is built from the
						// "note" array.
						if (json_ob.getString("result").equals("true")) {
							SourceDateList = new ArrayList<WoGuanDongTaiModel>();
							JSONArray json_array = json_ob
									.getJSONArray("note");
							for (int i = 0; i < json_array.length(); i++) {
								JSONObject js_book = json_array
										.getJSONObject(i);
								WoGuanDongTaiModel wgdt = new WoGuanDongTaiModel();
								wgdt.setId(js_book.getString("id"));
								wgdt.setName(js_book.getString("bookName"));
								wgdt.setChubanshe(js_book
										.getString("publishingCompany"));
								// Only "prices" and the link fields are optional. Any other
								// missing key throws to the outer catch, and then no adapter is
								// set for the whole response.
								try {
									wgdt.setJiage(js_book.getString("prices"));
								} catch (Exception e) {
									wgdt.setJiage("");
								}
								wgdt.setJianjie(js_book.getString("content"));
								wgdt.setPagenum(js_book.getString("pageNum"));
								// bookName fills both the name and the shuming field.
								wgdt.setShuming(js_book.getString("bookName"));
								wgdt.setTiaoma(js_book.getString("ISBN"));
								wgdt.setZhubian(js_book.getString("author"));
								wgdt.setPeopleid(js_book.getString("userId"));
								wgdt.setYonghuming(js_book
										.getString("userName"));
								wgdt.setXingming(js_book
										.getString("trueName"));
								wgdt.setChangeType(js_book
										.getString("changeType"));
								wgdt.setBookid(js_book.getString("bookid"));
								// A type that is not an integer string throws
								// NumberFormatException, which also aborts the whole list.
								wgdt.setType(Integer.parseInt(js_book
										.getString("type")));
								wgdt.setAddtime(js_book.getString("addtime"));
								wgdt.setChangetime(js_book
										.getString("changetime"));
								// Both link fields share one try block. If "linkname" is present
								// but "linktrue" is missing, the catch resets both to "".
								try {
									wgdt.setLinkname(js_book
											.getString("linkname"));
									wgdt.setLinktrue(js_book
											.getString("linktrue"));
								} catch (Exception e) {
									wgdt.setLinkname("");
									wgdt.setLinktrue("");
								}
								SourceDateList.add(wgdt);
							}
							// A fresh adapter is attached on each successful search instead of
							// calling updateListView.
							adapter = new ShouShuQueRenAdapter(
									ShouShuQueRenListNewActivity.this, SourceDateList);
							catergory_listview.setAdapter(adapter);
						} else {
							// A failed search shows the server message and leaves the screen at
							// once.
							DisplayToast(json_ob.getString("note"));
							goback();
						}
					} catch (Exception e) {
						Toast.makeText(ShouShuQueRenListNewActivity.this,
								"请求失败。", Toast.LENGTH_LONG).show();
						LogUtil.e("result", result + "____" + e.toString());
						e.printStackTrace();
					}
				}
			} else {
				Toast.makeText(ShouShuQueRenListNewActivity.this,
						"请求失败，请稍后重试！", Toast.LENGTH_LONG).show();
			}
			loadLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * 书籍适配器
	 *
	 */
	public class ShouShuQueRenAdapter extends BaseAdapter {
		private Context mContext;
		private List<WoGuanDongTaiModel> list = null;
		/**
		 * Holds the holder of the most recently created or recycled row view; the button listener
		 * compares against it.
		 */
		private ViewHolder viewHolder = null;

		/**
		 * 构造方法
		 * 
		 * @param mContext
		 * @param list
		 */
		public ShouShuQueRenAdapter(Context mContext, List<WoGuanDongTaiModel> list) {
			this.mContext = mContext;
			this.list = list;
		}

		/**
		 * 当ListView数据发生变化时,调用此方法来更新ListView
		 * 
		 * @param list
		 */
		public void updateListView(List<WoGuanDongTaiModel> list) {
			// Swaps in the given list and makes the ListView redraw from it.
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
			// The position itself serves as the item id.
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup arg2) {
			final WoGuanDongTaiModel mContent = list.get(position);
			// A recycled row already carries its holder in its tag, so inflation and lookups run
			// only for new views.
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
			// This write to the activity field happens for each row drawn, so the field ends up
			// holding the last drawn row's type.
			type = mContent.getType() + "";
			viewHolder.woguandongtai_item_shuming.setText(mContent.getName());
			// The branches are checked in order: type "6", then a changeType of "1" to "4" for any
			// type, then type "14". So a type "14" row with changeType "2" gets the agreement
			// label, not the refusal label.
			if (type.equals("6")) {
				viewHolder.woguandongtai_item_renyuan.setText(mContent
						.getLinktrue() + "--申请还书");
				viewHolder.bt_woguandongtai_item.setText("确认收书 ");
			} else if (mContent.getChangeType().equals("1")
					|| mContent.getChangeType().equals("2")
					|| mContent.getChangeType().equals("3")
					|| mContent.getChangeType().equals("4")) {
				viewHolder.woguandongtai_item_renyuan.setText(mContent
						.getXingming() + "--同意您的申请");
				viewHolder.bt_woguandongtai_item.setText("确认收书");
			} else if (type.equals("14")) {
				viewHolder.woguandongtai_item_renyuan.setText(mContent
						.getLinktrue() + "--拒绝归还图书");
				viewHolder.bt_woguandongtai_item.setText(" 知道了  ");
			} else {
				viewHolder.woguandongtai_item_renyuan.setText(mContent
						.getXingming() + "--拒绝您的申请");
				viewHolder.bt_woguandongtai_item.setText(" 知道了  ");
			}

			// A new listener is set on each bind, so a recycled button always carries the position
			// it now shows.
			viewHolder.bt_woguandongtai_item.setOnClickListener(new lvButtonListener(
					position));

			return view;
		}

		/**
		 * ListView Item设置
		 */
		private class ViewHolder {
			/**
			 * 书名
			 */
			public TextView woguandongtai_item_shuming;
			/**
			 * 人员姓名
			 */
			public TextView woguandongtai_item_renyuan;
			/**
			 * 按钮
			 */
			public Button bt_woguandongtai_item;
		}

		/**
		 * Per-row click handler that copies the tapped row into the activity fields and asks for
		 * confirmation before the second request.
		 */
		private class lvButtonListener implements View.OnClickListener {
			private int position;

			lvButtonListener(int pos) {
				position = pos;
			}

			@Override
			public void onClick(View v) {
				int vid = v.getId();
				// All row buttons come from the same layout and share one id. This check therefore
				// matches a button from any row, not only the one held in viewHolder.
				if (vid == viewHolder.bt_woguandongtai_item.getId()) {
					String message = "";
					// Uses the position captured at bind time, not the shared holder, to find the
					// row.
					WoGuanDongTaiModel mContent = list.get(position);
					bookId = mContent.getBookid();
					flowid = mContent.getId();
					changeType = mContent.getChangeType();
					flowcontent = mContent.getFlowcontent();
					// The type is reset from the tapped row here. Binding other rows may have
					// overwritten it since this row was drawn, and MyTask_qingqiu keeps it when made.
					type = mContent.getType() + "";
					String but_str = "确认收书";
					// Type "6" builds its text from addtime and linktrue; every other type uses
					// changetime. In the other branches, a changeType of "1" to "4" gives
					// agreement wording. Any other value gives refusal wording and the button text
					// "知道了". For example, type "8" with changeType "5" shows a refusal and "知道了".
					if (type.equals("6")) {// 提醒还书
						message = (mContent.getAddtime()) + "\n"
								+ mContent.getLinktrue() + " 申请归还 "
								+ mContent.getName();
					} else if (type.equals("7")) {// 提醒借书
						if (mContent.getChangeType().equals("1")
								|| mContent.getChangeType().equals("2")
								|| mContent.getChangeType().equals("3")
								|| mContent.getChangeType().equals("4")) {
							message = (mContent.getChangetime()) + "\n"
									+ mContent.getXingming() + " 同意您借入 "
									+ mContent.getName();
						} else {
							message = (mContent.getChangetime()) + "\n"
									+ mContent.getXingming() + " 拒绝您借入 "
									+ mContent.getName();
							but_str = "知道了";
						}
					} else if (type.equals("8")) {
						if (mContent.getChangeType().equals("1")
								|| mContent.getChangeType().equals("2")
								|| mContent.getChangeType().equals("3")
								|| mContent.getChangeType().equals("4")) {
							message = (mContent.getChangetime()) + "\n"
									+ mContent.getXingming() + " 同意向您漂流 "
									+ mContent.getName();
						} else {
							message = (mContent.getChangetime()) + "\n"
									+ mContent.getXingming() + " 拒绝向您漂流 "
									+ mContent.getName();
							but_str = "知道了";
						}
					} else if (type.equals("14")) {
						if (mContent.getChangeType().equals("1")
								|| mContent.getChangeType().equals("2")
								|| mContent.getChangeType().equals("3")
								|| mContent.getChangeType().equals("4")) {
							message = (mContent.getChangetime()) + "\n"
									+ mContent.getLinktrue() + " 同意归还 "
									+ mContent.getName();
						} else {
							message = (mContent.getChangetime()) + "\n"
									+ mContent.getLinktrue() + " 拒绝归还 "
									+ mContent.getName();
							but_str = "知道了";
						}
					} else {
						if (mContent.getChangeType().equals("1")
								|| mContent.getChangeType().equals("2")
								|| mContent.getChangeType().equals("3")
								|| mContent.getChangeType().equals("4")) {
							message = (mContent.getChangetime()) + "\n"
									+ mContent.getXingming() + " 同意您购买 "
									+ mContent.getName();
						} else {
							message = (mContent.getChangetime()) + "\n"
									+ mContent.getXingming() + " 拒绝您购买 "
									+ mContent.getName();
							but_str = "知道了";
						}
					}

					// For type "6" the current user is sent as userId and the row's person as
					// borrowId. For every other type the two roles are swapped.
					if (type.equals("6")) {
						userid = shareP.getUserID();
						borrowId = mContent.getPeopleid();
					} else {
						borrowId = shareP.getUserID();
						userid = mContent.getPeopleid();
					}
					AlertDialog.Builder dialog = new AlertDialog.Builder(
							ShouShuQueRenListNewActivity.this);
					dialog.setTitle("系统提示");
					dialog.setMessage(message);
					// Only the positive button sends the request, so the shared fields set above
					// hold this row's values when MyTask_qingqiu is created.
					dialog.setPositiveButton(but_str,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									MyTask_qingqiu myTask = new MyTask_qingqiu();
									myTask.execute();

								}
							});
					// The cancel handler does nothing, so the dialog just closes and no request is
					// sent.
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
