/*
 * A fragment that lists the signed-in user's books of type "5". For a logged-in user it runs
 * MyTask_search, which posts the stored user id and the type to /admin/user_book_find.htm off the
 * UI thread. The JSON reply is turned into BookModel rows, sorted by the first pinyin letter of
 * each book name and shown in a pull-to-refresh XListView with a letter side bar. Pulling down
 * reruns the same task. Tapping a row opens ShowMyBookActivity with that book's fields. A fixed
 * empty-shelf text fills the dialog TextView when logged out, when the shelf is empty and when a
 * request fails.
 */
package com.miterix.books.subfragment;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.miterix.books.R;
import com.miterix.books.adapter.BookAdapter;
import com.miterix.books.https.HttpUtils;
import com.miterix.books.pulltorefresh.XListView;
import com.miterix.books.ui.ShowMyBookActivity;
import com.miterix.books.utils.BookComparator;
import com.miterix.books.utils.BookModel;
import com.miterix.books.utils.CharacterParser;
import com.miterix.books.utils.LogUtil;
import com.miterix.books.utils.SharePreferenceUtil;
import com.miterix.books.utils.SideBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * “我的”-“书目”-“漂流”子模块
 *
 */

public class MyPiaoLiuBook extends Fragment implements XListView.IXListViewListener {
    /**
     * Taken in onCreate and passed to HttpUtils.isNetAvailable from the background thread, where
     * getActivity() is not used for that check.
     */
    public Activity mActvity;
    private XListView sortListView_mypiaoliu;
    private TextView dialog_mypiaoliu;
    private BookAdapter adapter_mypiaoliu;
    private SideBar sideBar_mypiaoliu;
    /**
     * Replaced with a new list on each successful parse, so the list created in initData only
     * backs the first adapter.
     */
    private List<BookModel> SourceDateList_mypiaoliu;

    /**
     * 根据拼音来排列ListView里面的数据类
     */
    private BookComparator pinyinComparator_mypiaoliu;
    private CharacterParser characterParser;
    private SharePreferenceUtil shareP;

    private String type = "";
    private LinearLayout loadLayout_mypiaoliu = null;
    /**
     * Backing data for the plain string adapter that geneItems installs in place of the book
     * adapter.
     */
    private ArrayList<String> items = new ArrayList<String>();
    private int start = 0;
    /**
     * Static, so the count is shared by every instance of this fragment in the process; the first
     * refresh sets start to 1.
     */
    private static int refreshCnt = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getArguments();

        mActvity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.book_listview_mypiao, null);
        // initView must run first because initData attaches listeners to the views it finds, and
        // initData must run before the login check because it creates shareP.
        initView(view);
        initData();

        if (shareP.getIfLogin()) {
            // The loading overlay is shown only for this first load; onRefresh leaves it hidden
            // and the task hides it again when it finishes.
            loadLayout_mypiaoliu.setVisibility(View.VISIBLE);
            MyTask_search myTask_search = new MyTask_search();
            myTask_search.execute();
        } else {
            sideBar_mypiaoliu.setVisibility(View.GONE);
            dialog_mypiaoliu.setVisibility(View.VISIBLE);
            dialog_mypiaoliu.setText("您的漂流书籍书架，收录您计划赠送他人的书籍书目。特别提醒，书籍一旦存入此目录，将不再拥有所有权了。这里目前空无一册，赶紧点击右上角“+”添加书目吧！");
        }

        return view;
    }

    private void initView(View view) {
        loadLayout_mypiaoliu = (LinearLayout) view.findViewById(R.id.view_loading_transparent);
        loadLayout_mypiaoliu.setVisibility(View.GONE);

        sideBar_mypiaoliu = (SideBar) view.findViewById(R.id.sidrbar_mypiao);
        dialog_mypiaoliu = (TextView) view.findViewById(R.id.dialog_mypiao);
        sortListView_mypiaoliu = (XListView) view.findViewById(R.id.list_mypiao);

        sortListView_mypiaoliu.setPullLoadEnable(false);
        sortListView_mypiaoliu.setPullRefreshEnable(true);
        sortListView_mypiaoliu.setXListViewListener(this);

        // This value is both the "type" request parameter and the "type" extra passed to
        // ShowMyBookActivity.
        type = "5";
    }

    /**
     * 显示漂流类书籍列表
     */
    protected void initData() {
        shareP = new SharePreferenceUtil(getActivity());
        characterParser = CharacterParser.getInstance();

        pinyinComparator_mypiaoliu = new BookComparator();

        // The side bar gets the same TextView that shows the empty-shelf text, so both features
        // share one view.
        sideBar_mypiaoliu.setTextView(dialog_mypiaoliu);
        // 设置右侧触摸监听
        SourceDateList_mypiaoliu = new ArrayList<BookModel>();
        adapter_mypiaoliu = new BookAdapter(getActivity(), SourceDateList_mypiaoliu);
        // Reads the adapter_mypiaoliu field on every touch rather than capturing it, so it follows
        // the adapter that onPostExecute installs after each load.
        sideBar_mypiaoliu.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

            @Override
            public void onTouchingLetterChanged(String s) {
                // 该字母首次出现的位置
                int position = adapter_mypiaoliu.getPositionForSection(s.charAt(0));
                // -1 means no row has that letter, and the list is then left where it is.
                if (position != -1) {
                    // Adapter index plus one, matching the minus one in the item click handler,
                    // because list positions are offset by one from adapter indices here.
                    sortListView_mypiaoliu.setSelection(position + 1);
                }

            }
        });

        sortListView_mypiaoliu.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Each extra is read from the adapter item at position - 1; for example, a tap at
                // list position 3 sends the fields of the adapter's item 2.
                Intent resultIntent = new Intent(getActivity(), ShowMyBookActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("userid", ((BookModel) adapter_mypiaoliu.getItem(position - 1)).getUserId());
                bundle.putString("username", ((BookModel) adapter_mypiaoliu.getItem(position - 1)).getUserName());
                bundle.putString("trueName", ((BookModel) adapter_mypiaoliu.getItem(position - 1)).getTrueName());
                bundle.putString("id", ((BookModel) adapter_mypiaoliu.getItem(position - 1)).getId());
                bundle.putString("bookid", ((BookModel) adapter_mypiaoliu.getItem(position - 1)).getBookid());
                bundle.putString("pageNum", ((BookModel) adapter_mypiaoliu.getItem(position - 1)).getPagenum());
                bundle.putString("bookName", ((BookModel) adapter_mypiaoliu.getItem(position - 1)).getShuming());
                bundle.putString("content", ((BookModel) adapter_mypiaoliu.getItem(position - 1)).getJianjie());
                bundle.putString("ISBN", ((BookModel) adapter_mypiaoliu.getItem(position - 1)).getTiaoma());
                bundle.putString("author", ((BookModel) adapter_mypiaoliu.getItem(position - 1)).getZhubian());
                bundle.putString("publishingCompany", ((BookModel) adapter_mypiaoliu.getItem(position - 1)).getChubanshe());
                // Sends the fragment's own type, not the type parsed into the BookModel.
                bundle.putString("type", type);
                bundle.putString("flag", ((BookModel) adapter_mypiaoliu.getItem(position - 1)).getFlag());
                bundle.putString("changeType", ((BookModel) adapter_mypiaoliu.getItem(position - 1)).getChangeType());
                bundle.putString("flowcontent", ((BookModel) adapter_mypiaoliu.getItem(position - 1)).getFlowcontent());

                resultIntent.putExtras(bundle);
                startActivity(resultIntent);

                getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
            }
        });
    }

    /**
     * Replaces the list's book adapter with a string ArrayAdapter over items, so book rows from an
     * earlier load stop showing; any exception while building it is swallowed.
     */
    private void geneItems() {
        for (int i = 0; i == 1; ++i) {
            items.add("refresh cnt " + (++start));
        }

        try {

            ArrayAdapter<String> mAdapter = new ArrayAdapter<String>(getActivity(), R.layout.list_item,
                    items);
            sortListView_mypiaoliu.setAdapter(mAdapter);
        } catch (Exception e) {
        }

    }

    /**
     * Ends both the pull-down and pull-up animations and sets the refresh-time label to "刚刚"
     * ("just now").
     */
    private void onLoad() {
        sortListView_mypiaoliu.stopRefresh();
        sortListView_mypiaoliu.stopLoadMore();
        sortListView_mypiaoliu.setRefreshTime("刚刚");
    }

    @Override
    public void onRefresh() {
        // The new count is stored in start, the counter geneItems uses in its row labels.
        start = ++refreshCnt;
        MyTask_search myTask_search = new MyTask_search();
        myTask_search.execute();
        // Hides the empty-shelf text while a refresh runs; the result handler shows it again on
        // an empty shelf.
        dialog_mypiaoliu.setVisibility(View.GONE);

    }

    /**
     * Left empty; initView turns pull-up loading off.
     */
    @Override
    public void onLoadMore() {
    }

    /**
     * 后台请求漂流类书籍的异步任务
     */
    private class MyTask_search extends AsyncTask<String, Integer, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            // Stays null only if postByHttpClient returns null; onPostExecute treats null as a
            // failed request.
            String result = null;

            if (HttpUtils.isNetAvailable(mActvity)) {
                // 提交的参数
                NameValuePair[] nvp = new NameValuePair[]{new NameValuePair() {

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
                        return type;
                    }

                    @Override
                    public String getName() {
                        return "type";
                    }
                }};

                result = HttpUtils.postByHttpClient(getActivity(), "/admin/user_book_find.htm", nvp);
                LogUtil.d("提交后台登录", "" + result);

            } else {
                // This marker takes the place of a server reply so that onPostExecute can tell "no
                // network" apart from a failed request.
                result = "netfail";
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // After the fragment is detached there is no Activity for Toasts or new adapters, so
            // the result is dropped; this path also leaves the overlay as it is.
            if (getActivity() == null) {
                return;
            }
            if (result != null) {
                // "netfail" is the marker doInBackground returns when there is no network; for
                // that result nothing is parsed: the refresh header stops and the offline message
                // is shown.
                if (!result.endsWith("netfail")) {
                    try {
                        JSONObject json_ob = new JSONObject(result);
                        // The reply must carry a "result" string; a missing key throws and lands
                        // in the catch below, like any reply that is not JSON.
                        if (json_ob.getString("result").equals("true")) {

                            onLoad();
                            sideBar_mypiaoliu.setVisibility(View.VISIBLE);

                            // On success "note" holds the book array; on failure the else branch
                            // shows "note" as a string message.
                            JSONArray js_array = json_ob.getJSONArray("note");
                            SourceDateList_mypiaoliu = new ArrayList<BookModel>();
                            // 遍历 jsonArray
                            for (int i = 0; i < js_array.length(); i++) {

                                // 每一个item,即book
                                JSONObject json_book = js_array.getJSONObject(i);
                                BookModel bm = new BookModel();

                                // These fields are required: getString throws on a missing key,
                                // which aborts the whole parse and leads to the "请求失败。" path with
                                // no rows kept.
                                bm.setChubanshe(json_book.getString("publishingCompany").toString().trim());
                                bm.setId(json_book.getString("id").toString().trim());
                                bm.setBookid(json_book.getString("bookid").toString().trim());
                                bm.setJianjie(json_book.getString("content").toString().trim());
                                // bookName fills both name and shuming, and the pinyin sort key
                                // below is taken from it too.
                                bm.setName(json_book.getString("bookName").toString().trim());
                                bm.setPagenum(json_book.getString("pageNum").toString().trim());
                                bm.setShuming(json_book.getString("bookName").toString().trim());
                                bm.setTiaoma(json_book.getString("ISBN").toString().trim());
                                bm.setZhubian(json_book.getString("author").toString().trim());
                                bm.setUserId(json_book.getString("userId").toString().trim());
                                bm.setUserName(json_book.getString("userName").toString().trim());

                                // Price is optional; a book without "prices" gets an empty string.
                                try {
                                    bm.setJiage(json_book.getString("prices").toString().trim());
                                } catch (Exception e) {
                                    bm.setJiage("");
                                }

                                // These three fall back together: if flag is present but
                                // changeType is missing, the flag already set is reset to "" along
                                // with the other two.
                                try {
                                    bm.setFlag(json_book.getString("flag").toString().trim());
                                    bm.setChangeType(json_book.getString("changeType").toString().trim());
                                    bm.setType(json_book.getString("type").toString().trim());
                                } catch (Exception e) {
                                    bm.setFlag("");
                                    bm.setChangeType("");
                                    bm.setType("");
                                }

                                try {
                                    bm.setFlowcontent(json_book.getString("flowcontent").toString().trim());
                                } catch (Exception e) {
                                    bm.setFlowcontent("");
                                }

                                try {
                                    bm.setTrueName(json_book.getString("trueName").toString().trim());
                                } catch (Exception e) {
                                    bm.setTrueName("");
                                }

                                // The pinyin is read again from the raw bookName, then trimmed, so
                                // the sort key matches the trimmed name set above.
                                String pinyin = characterParser.getSpelling(json_book.getString("bookName")
                                        .toString().trim());
                                // An empty pinyin string sorts under "#".
                                String sortString = pinyin.length() > 0 ? pinyin.substring(0, 1).toUpperCase() : "#";

                                // 正则表达式，判断首字母是否是英文字母
                                if (sortString.matches("[A-Z]")) {
                                    bm.setSortLetters(sortString.toUpperCase());
                                } else {
                                    bm.setSortLetters("#");
                                }

                                // 添加数据
                                SourceDateList_mypiaoliu.add(bm);

                            }

                            // 根据a-z进行排序源数据
                            Collections.sort(SourceDateList_mypiaoliu, pinyinComparator_mypiaoliu);
                            // A new adapter is made even for an empty list, so the listeners'
                            // field always points at the latest data.
                            adapter_mypiaoliu = new BookAdapter(getActivity(), SourceDateList_mypiaoliu);

                            if (SourceDateList_mypiaoliu.size() > 0) {
                                sortListView_mypiaoliu.setAdapter(adapter_mypiaoliu);
                            } else {
                                // An empty shelf replaces the book adapter so rows from an earlier
                                // load are cleared before the empty-shelf text is shown.
                                geneItems();
                                dialog_mypiaoliu.setVisibility(View.VISIBLE);
                                dialog_mypiaoliu.setText("您的漂流书籍书架，收录您计划赠送他人的书籍书目。特别提醒，书籍一旦存入此目录，将不再拥有所有权了。这里目前空无一册，赶紧点击右上角“+”添加书目吧！");
                            }

                        } else {
                            // When the server answers false, old rows are cleared, the refresh
                            // animation stops and the side bar is hidden, since there is nothing
                            // to index.
                            geneItems();
                            onLoad();

                            Toast.makeText(getActivity(), json_ob.getString("note"), Toast.LENGTH_LONG).show();

                            sideBar_mypiaoliu.setVisibility(View.GONE);
                            dialog_mypiaoliu.setVisibility(View.VISIBLE);
                            dialog_mypiaoliu
                                    .setText("您的漂流书籍书架，收录您计划赠送他人的书籍书目。特别提醒，书籍一旦存入此目录，将不再拥有所有权了。这里目前空无一册，赶紧点击右上角“+”添加书目吧！");
                        }
                    } catch (Exception e) {
                        geneItems();
                        onLoad();

                        // A parse error sets SharePreferenceUtil's change flag, like the
                        // null-result path below.
                        shareP.setIfChange(true);

                        dialog_mypiaoliu.setVisibility(View.VISIBLE);
                        dialog_mypiaoliu
                                .setText("您的漂流书籍书架，收录您计划赠送他人的书籍书目。特别提醒，书籍一旦存入此目录，将不再拥有所有权了。这里目前空无一册，赶紧点击右上角“+”添加书目吧！");

                        Toast.makeText(getActivity(), "请求失败。", Toast.LENGTH_LONG).show();
                        LogUtil.e("result", result + "____" + e.toString());
                        e.printStackTrace();
                    }

                } else {
                    onLoad();
                    Toast.makeText(getActivity(), "网络不可用！请检查网络设置！", Toast.LENGTH_LONG).show();
                    // An empty shelf keeps its empty-shelf text.
                    if (SourceDateList_mypiaoliu.isEmpty()) {
                        dialog_mypiaoliu.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                // A null reply is handled like a parse error, except that there is no log entry
                // and the Toast text differs.
                geneItems();
                onLoad();

                shareP.setIfChange(true);

                dialog_mypiaoliu.setVisibility(View.VISIBLE);
                dialog_mypiaoliu.setText("您的漂流书籍书架，收录您计划赠送他人的书籍书目。特别提醒，书籍一旦存入此目录，将不再拥有所有权了。这里目前空无一册，赶紧点击右上角“+”添加书目吧！");

                Toast.makeText(getActivity(), "请求失败，请稍后重试！", Toast.LENGTH_LONG).show();
            }

            // The loading overlay is hidden on every path while the fragment is attached,
            // including the no-network one.
            loadLayout_mypiaoliu.setVisibility(View.GONE);

        }
    }

}
