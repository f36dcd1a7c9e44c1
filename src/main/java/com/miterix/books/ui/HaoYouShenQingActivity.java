/*
 * Shows the logged-in user's pending requests from the server and lets the user answer each one.
 * On creation MyTask_search posts the user id, and the returned array fills the ListView through
 * WoGuanDongTaiAdapter. Tapping a row's button stores that row's parentid in parent_id and opens a
 * dialog. The dialog's positive or neutral button sets update_type before MyTask_qingqiu posts
 * user id, type and parent id. A successful update starts a fresh search so the list reloads. Both
 * tasks show loadLayout while they run, and a failed search leaves through goback.
 */
package com.miterix.books.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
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

public class HaoYouShenQingActivity extends BaseActivity implements OnClickListener {
    private ImageView details_imageview_gohome;
    /**
     * Rows of the current list, rebuilt from scratch on every successful search; null until the
     * first one succeeds.
     */
    private List<WoGuanDongTaiModel> SourceDateList;
    private ListView catergory_listview;
    private WoGuanDongTaiAdapter adapter;
    private LinearLayout loadLayout = null;
    private SharePreferenceUtil shareP = null;
    /**
     * Posted as "type" by MyTask_qingqiu: the dialog's positive button sets "0" and its neutral
     * button sets "1", each just before the task starts.
     */
    private String update_type = "0";
    /**
     * parentid of the row whose button was pressed most recently; it stays empty until a button is
     * pressed.
     */
    private String parent_id = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friendadd_list);
        findViewById();
        initView();
        // Started only after findViewById and initView, because onPreExecute needs loadLayout and
        // doInBackground needs shareP, and both are assigned there.
        MyTask_search mytask_search = new MyTask_search();
        mytask_search.execute();
    }

    @Override
    protected void findViewById() {
        loadLayout = (LinearLayout) findViewById(R.id.view_loading_transparent);
        // Starts hidden; each task shows it in onPreExecute and hides it again at the end of
        // onPostExecute.
        loadLayout.setVisibility(View.GONE);
        catergory_listview = (ListView) findViewById(R.id.catergory_listview);
        details_imageview_gohome = (ImageView) findViewById(R.id.details_imageview_gohome);
    }

    @Override
    protected void initView() {
        details_imageview_gohome.setOnClickListener(this);
        // Both tasks read the user id through shareP on their background thread, so it must exist
        // before any task executes.
        shareP = new SharePreferenceUtil(this);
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
     * Sends the answer to one request and, on success, starts a new search so the answered row
     * disappears from the reloaded list.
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
            if (HttpUtils.isNetAvailable(HaoYouShenQingActivity.this)) {
                // Each anonymous getValue reads its field when it is called, not when the array is
                // built, so the values are whatever update_type and parent_id hold at that moment.
                NameValuePair[] nvp = {
                        new NameValuePair() {
                            public String getName() {
                                return "userId";
                            }

                            public String getValue() {
                                return shareP.getUserID();
                            }
                        },
                        new NameValuePair() {
                            public String getName() {
                                return "type";
                            }

                            public String getValue() {
                                return update_type;
                            }
                        },
                        new NameValuePair() {
                            public String getName() {
                                return "parentid";
                            }

                            public String getValue() {
                                return parent_id;
                            }
                        }
                };
                result = HttpUtils.postByHttpClient(HaoYouShenQingActivity.this, "/admin/user_friend_update.htm", nvp);
                LogUtil.d("提交后台登录", result + "");
            } else {
                // Sentinel that onPostExecute checks for instead of a server reply when no network
                // is available.
                result = "netfail";
            }
            return result;

        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result != null) {
                // Any result ending in this text takes the no-network branch, including a server
                // reply that happens to end with it.
                if (result.endsWith("netfail")) {
                    MessageBox.CreateAlertDialog("注意", "网络不可用！请检查网络设置！", HaoYouShenQingActivity.this);
                } else {
                    try {
                        JSONObject json_ob = new JSONObject(result);
                        // getString throws when "result" is missing, and JSONObject throws on
                        // non-JSON such as an empty string, so both cases fall into the catch
                        // below.
                        if (json_ob.getString("result").equals("true")) {
                            DisplayToast("操作成功!");
                            // Reload the list so it matches the server after the update.
                            MyTask_search mytask_search = new MyTask_search();
                            mytask_search.execute();
                        } else {
                            DisplayToast(json_ob.getString("note"));
                        }
                    } catch (Exception e) {
                        Toast.makeText(HaoYouShenQingActivity.this, "请求失败。", Toast.LENGTH_LONG).show();
                        LogUtil.e("result", result + "____" + e.toString());
                        e.printStackTrace();
                    }
                }
            } else {
                Toast.makeText(HaoYouShenQingActivity.this, "请求失败，请稍后重试！", Toast.LENGTH_LONG).show();
            }
            // Reached on every branch, so the loading overlay never stays up after a reply.
            loadLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Fetches the pending requests for the user and binds them to the list; any failure other than
     * no network closes the screen.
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
            if (HttpUtils.isNetAvailable(HaoYouShenQingActivity.this)) {
                NameValuePair[] nvp = {
                        new NameValuePair() {
                            public String getName() {
                                return "userId";
                            }

                            public String getValue() {
                                return shareP.getUserID();
                            }
                        }
                };
                result = HttpUtils.postByHttpClient(HaoYouShenQingActivity.this, "/admin/user_friend_send.htm", nvp);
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
                    MessageBox.CreateAlertDialog("注意", "网络不可用！请检查网络设置！", HaoYouShenQingActivity.this);
                } else {
                    try {
                        JSONObject json_ob = new JSONObject(result);
                        if (json_ob.getString("result").equals("true")) {
                            // A new list per reply, so rows from an earlier search are dropped
                            // rather than merged.
                            SourceDateList = new ArrayList<WoGuanDongTaiModel>();
                            JSONArray json_array = json_ob.getJSONArray("note");
                            // With two objects in "note", two models are added; each needs "id",
                            // "parentid" and "trueName", or getString throws and the whole reply
                            // goes to the catch.
                            for (int i = 0; i < json_array.length(); i++) {
                                JSONObject js_book = json_array.getJSONObject(i);
                                WoGuanDongTaiModel wgdt = new WoGuanDongTaiModel();
                                wgdt.setId(js_book.getString("id"));
                                wgdt.setPeopleid(js_book.getString("parentid"));
                                wgdt.setName(js_book.getString("trueName"));
                                SourceDateList.add(wgdt);
                            }
                            // A new adapter is set on every success instead of calling
                            // updateListView on the old one.
                            adapter = new WoGuanDongTaiAdapter(HaoYouShenQingActivity.this, SourceDateList);
                            catergory_listview.setAdapter(adapter);
                        } else {
                            DisplayToast(json_ob.getString("note"));
                            // A "false" result shows the server's note and then leaves the screen.
                            goback();
                        }
                    } catch (Exception e) {
                        // goback finishes the activity first, but the toast still appears because
                        // it is shown with the activity as its context.
                        goback();
                        Toast.makeText(HaoYouShenQingActivity.this, "请求失败。", Toast.LENGTH_LONG).show();
                        LogUtil.e("result", result + "____" + e.toString());
                        e.printStackTrace();
                    }
                }
            } else {
                goback();
                Toast.makeText(HaoYouShenQingActivity.this, "请求失败，请稍后重试！", Toast.LENGTH_LONG).show();
            }
            loadLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Opens WoGuanDongTaiNewActivity, applies the slide animation, then finishes this screen so it
     * is not kept on the back stack.
     */
    private void goback() {
        openActivity(WoGuanDongTaiNewActivity.class);
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        HaoYouShenQingActivity.this.finish();
    }

    /**
     * Binds each model's name and a label chosen from its id to a row, and gives every row button
     * a listener that opens the answer dialog.
     */
    public class WoGuanDongTaiAdapter extends BaseAdapter {
        private Context mContext;
        private List<WoGuanDongTaiModel> list = null;
        /**
         * One holder field shared by all rows; after each getView it points at the holder of the
         * row bound last.
         */
        private ViewHolder viewHolder = null;

        public WoGuanDongTaiAdapter(Context mContext, List<WoGuanDongTaiModel> list) {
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
            // The position itself serves as the row id.
            return position;
        }

        @Override
        public View getView(final int position, View view, ViewGroup arg2) {
            final WoGuanDongTaiModel mContent = list.get(position);
            // A recycled row keeps its holder in its tag, so findViewById runs only when a row is
            // first inflated.
            if (view == null) {
                viewHolder = new ViewHolder();
                view = LayoutInflater.from(mContext).inflate(R.layout.activity_woguandongtai_item, null);
                viewHolder.woguandongtai_item_shuming = (TextView) view.findViewById(R.id.woguandongtai_item_shuming);
                viewHolder.woguandongtai_item_renyuan = (TextView) view.findViewById(R.id.woguandongtai_item_renyuan);
                viewHolder.bt_woguandongtai_item = (Button) view.findViewById(R.id.bt_woguandongtai_item);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }
            viewHolder.woguandongtai_item_shuming.setText(mContent.getName());
            viewHolder.bt_woguandongtai_item.setText("处理 ");
            // Only an id of exactly "0" gets the first label; every other id, including an empty
            // one, gets the second.
            if (mContent.getId().equals("0")) {
                viewHolder.woguandongtai_item_renyuan.setText("请求加您为好友");
            } else {
                viewHolder.woguandongtai_item_renyuan.setText("请求加您为家人");
            }
            // A new listener is attached on each bind so a recycled row's button answers for the
            // position it shows now.
            viewHolder.bt_woguandongtai_item.setOnClickListener(new lvButtonListener(position));
            return view;
        }

        private class ViewHolder {
            TextView woguandongtai_item_shuming;
            TextView woguandongtai_item_renyuan;
            Button bt_woguandongtai_item;
        }

        private class lvButtonListener implements OnClickListener {
            private int position;

            lvButtonListener(int pos) {
                position = pos;
            }

            @Override
            public void onClick(View v) {
                int vid = v.getId();
                // All row buttons share one view id, so this check matches any row's button,
                // whichever row viewHolder last held.
                if (vid == viewHolder.bt_woguandongtai_item.getId()) {
                    WoGuanDongTaiModel mContent = list.get(position);
                    // Stored before the dialog so MyTask_qingqiu posts this row's parentid once
                    // the user chooses.
                    parent_id = mContent.getPeopleid();

                    AlertDialog.Builder dialog = new AlertDialog.Builder(HaoYouShenQingActivity.this);
                    dialog.setTitle("系统提示");
                    dialog.setMessage("处理请求。");
                    dialog.setPositiveButton("同意", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            update_type = "0";
                            MyTask_qingqiu myTask = new MyTask_qingqiu();
                            myTask.execute();
                        }
                    });
                    dialog.setNeutralButton("拒绝", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            update_type = "1";
                            MyTask_qingqiu myTask = new MyTask_qingqiu();
                            myTask.execute();
                        }
                    });

                    // Cancelling sends nothing, but parent_id keeps this row's value until another
                    // button is pressed.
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
