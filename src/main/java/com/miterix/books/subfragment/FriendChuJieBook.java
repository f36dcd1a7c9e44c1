/*
 * Shows a logged-in user a list of books fetched from the server with type "1". Each book is filed
 * under the upper-case first letter of its title's pinyin, so a side letter bar can jump to that
 * section. Creating the view runs a background search task, and pull-to-refresh runs it again. On
 * success the task rebuilds the book list and adapter; on any failure it swaps in a plain string
 * adapter and shows a hint text. Tapping a row copies that book's fields into a bundle and opens
 * ShowBookActivity. A user who is not logged in sees the hint, and the letter bar is hidden.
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
import com.miterix.books.ui.ShowBookActivity;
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

public class FriendChuJieBook extends Fragment implements XListView.IXListViewListener {
    /**
     * Captured in onCreate; the background task checks the network with it.
     */
    public Activity mActvity;
    private XListView sortListView_friendjie;
    private SideBar sideBar_friendjie;
    private TextView dialog_friendjie;
    private BookAdapter adapter_friendjie;
    private LinearLayout loadLayout_friendjie = null;
    private List<BookModel> SourceDateList_friendjie;
    private SharePreferenceUtil shareP;
    private CharacterParser characterParser_friendjie;
    private BookComparator pinyinComparator_friendjie;
    private String type = "";
    /**
     * This counter is static, so every instance of this fragment shares it; each refresh
     * increments it and copies it into start.
     */
    private static int refreshCnt = 0;
    private ArrayList<String> items = new ArrayList<String>();
    private int start = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
        mActvity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.book_listview_friendjie, null);
        // initView must run first because initData wires listeners onto the views it finds and
        // creates shareP, which the login check below reads.
        initView(view);
        initData();
        if (shareP.getIfLogin()) {
            loadLayout_friendjie.setVisibility(View.VISIBLE);
            MyTask_search myTask_search = new MyTask_search();
            // The task fills the list later on the main thread, and the loading overlay stays
            // visible until it finishes.
            myTask_search.execute();
        } else {
            sideBar_friendjie.setVisibility(View.GONE);
            dialog_friendjie.setVisibility(View.VISIBLE);
            dialog_friendjie.setText("显示您全部好友计划出借的书籍书目。这里目前空无一册，赶紧点击右上角“+”添加好友吧！");
        }
        return view;
    }

    private void initView(View view) {
        loadLayout_friendjie = (LinearLayout) view.findViewById(R.id.view_loading_transparent);
        loadLayout_friendjie.setVisibility(View.GONE);
        sideBar_friendjie = (SideBar) view.findViewById(R.id.sidrbar_friendjie);
        dialog_friendjie = (TextView) view.findViewById(R.id.dialog_friendjie);
        sortListView_friendjie = (XListView) view.findViewById(R.id.list_friendjie);
        // This fragment receives onRefresh and onLoadMore. Load-more is disabled, so only the
        // pull-down refresh starts a new search.
        sortListView_friendjie.setXListViewListener(this);
        sortListView_friendjie.setPullLoadEnable(false);// 设置是否可以上拉
        sortListView_friendjie.setPullRefreshEnable(true);// 设置是否可以下拉
        // Sent to the server as the type parameter and passed to the detail screen under the same
        // key.
        type = "1";
    }

    protected void initData() {
        shareP = new SharePreferenceUtil(getActivity());
        // 实例化汉字转拼音类
        characterParser_friendjie = CharacterParser.getInstance();

        pinyinComparator_friendjie = new BookComparator();

        sideBar_friendjie.setTextView(dialog_friendjie);
        SourceDateList_friendjie = new ArrayList<BookModel>();
        // The listeners below read adapter_friendjie when an event fires, so they use whichever
        // adapter the task assigned last. This first adapter is never attached to the list.
        adapter_friendjie = new BookAdapter(getActivity(), SourceDateList_friendjie);
        // 设置右侧触摸监听
        sideBar_friendjie
                .setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

                    @Override
                    public void onTouchingLetterChanged(String s) {
                        // A result of -1 means no book is filed under that letter, so the list
                        // does not move. The +1 turns an adapter index into a list position, the
                        // reverse of the click handler's position - 1; for example, a section
                        // starting at adapter index 3 selects list row 4.
                        int position = adapter_friendjie.getPositionForSection(s.charAt(0));
                        if (position != -1) {
                            sortListView_friendjie.setSelection(position + 1);
                        }

                    }
                });


        sortListView_friendjie.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent resultIntent = new Intent(getActivity(), ShowBookActivity.class);
                Bundle bundle = new Bundle();
                // List positions run one ahead of adapter indexes, so tapping list row 1 reads
                // book 0, and every field below is read from that same book.
                bundle.putString("userid", ((BookModel) adapter_friendjie.getItem(position - 1)).getUserId());// 用户id
                bundle.putString("username", ((BookModel) adapter_friendjie.getItem(position - 1)).getUserName());// 用户姓名
                bundle.putString("trueName", ((BookModel) adapter_friendjie.getItem(position - 1)).getTrueName());// 用户真实姓名

                bundle.putString("id", ((BookModel) adapter_friendjie.getItem(position - 1)).getId());// 书本id
                bundle.putString("bookid", ((BookModel) adapter_friendjie.getItem(position - 1)).getBookid());// 书号id
                bundle.putString("pageNum", ((BookModel) adapter_friendjie.getItem(position - 1)).getPagenum());// 页数
                bundle.putString("bookName", ((BookModel) adapter_friendjie.getItem(position - 1)).getShuming());// 书名
                bundle.putString("content", ((BookModel) adapter_friendjie.getItem(position - 1)).getJianjie());// 简介
                bundle.putString("ISBN", ((BookModel) adapter_friendjie.getItem(position - 1)).getTiaoma());// 条码
                bundle.putString("author", ((BookModel) adapter_friendjie.getItem(position - 1)).getZhubian());// 作者
                bundle.putString("publishingCompany", ((BookModel) adapter_friendjie.getItem(position - 1)).getChubanshe());// 出版社
                bundle.putString("type", type);// 判断是本人还是别人
                bundle.putString("flag", ((BookModel) adapter_friendjie.getItem(position - 1)).getFlag());// flag
                bundle.putString("changeType", ((BookModel) adapter_friendjie.getItem(position - 1)).getChangeType());
                resultIntent.putExtras(bundle);
                startActivity(resultIntent);
                // Applies the slide animation to the move into the activity just started.
                getActivity().overridePendingTransition(R.anim.push_left_in,
                        R.anim.push_left_out);
            }
        });
    }

    /**
     * Attaches a plain ArrayAdapter over items in place of the book adapter, so earlier book rows
     * leave the list; it runs after every empty or failed search.
     */
    private void geneItems() {
        for (int i = 0; i == 1; ++i) {
            items.add("refresh cnt " + (++start));
        }
        try {
            // Exceptions while creating or setting this adapter are swallowed, and the list is
            // left as it was.
            ArrayAdapter<String> mAdapter = new ArrayAdapter<String>(getActivity(), R.layout.list_item, items);
            sortListView_friendjie.setAdapter(mAdapter);
        } catch (Exception e) {

        }
    }

    private void onLoad() {
        // Ends both the pull-down and the load-more indicators. Every task outcome past the
        // detached check calls this, so a pull gesture does not keep spinning.
        sortListView_friendjie.stopRefresh();
        sortListView_friendjie.stopLoadMore();
        sortListView_friendjie.setRefreshTime("刚刚");
    }

    @Override
    public void onRefresh() {
        // This is a pre-increment, so the first refresh makes both refreshCnt and start equal to
        // 1.
        start = ++refreshCnt;
        MyTask_search myTask_search = new MyTask_search();
        myTask_search.execute();
        // The hint stays hidden while the new search runs; the failure paths show it again.
        dialog_friendjie.setVisibility(View.GONE);
    }

    @Override
    public void onLoadMore() {
    }

    /**
     * 提交后台查询数据
     */
    private class MyTask_search extends AsyncTask<String, Integer, String> {
        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected String doInBackground(String... params) {
            String result;
            // Without network no request is made and "netfail" is returned, which onPostExecute
            // handles like a failed request.
            if (HttpUtils.isNetAvailable(mActvity))// 检测网络状态
            {
                NameValuePair[] nvp = new NameValuePair[]{
                        new NameValuePair() {
                            @Override
                            public String getValue() {
                                // getValue runs whenever the pair is read and returns the user ID
                                // stored at that moment.
                                return shareP.getUserID();
                            }//从缓存中读出登入者用户ID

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
                        },
                };

                result = HttpUtils.postByHttpClient(getActivity(), "/admin/user_friend_book_find.htm", nvp);
                LogUtil.d("提交后台登录", result + "");
            } else {
                result = "netfail";
            }
            return result;
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Returns early when the fragment is no longer attached to an activity, because the
            // Toasts and adapters below need one; the loading overlay is then left as it is.
            if (getActivity() == null) {
                return;
            }
            // The failure case covers null, the local "netfail" marker and any reply that ends
            // with it.
            if (result != null && !result.endsWith("netfail")) {
                try {
                    JSONObject json_ob = new JSONObject(result);
                    // A reply without a result field throws and is handled by the catch below, the
                    // same as malformed JSON.
                    String json_result = json_ob.getString("result");
                    // 如果访问成功
                    if (json_result.equals("true")) {
                        onLoad();
                        // 返回图书列表
                        JSONArray js_array = json_ob.getJSONArray("note");
                        // A fresh list replaces the old one each time, so a refresh never merges
                        // with earlier results.
                        SourceDateList_friendjie = new ArrayList<BookModel>();
                        for (int i = 0; i < js_array.length(); i++) {
                            JSONObject json_book = js_array.getJSONObject(i);
                            BookModel bm = new BookModel();
                            // These fields are required: a missing key throws and sends the whole
                            // response to the catch below, which discards books already parsed.
                            // The optional fields after them default to an empty string.
                            bm.setChubanshe(json_book.getString("publishingCompany").toString().trim());// 出版社
                            bm.setId(json_book.getString("id").toString().trim());// id
                            bm.setBookid(json_book.getString("bookid").toString().trim());// bookid（bookid为书号）
                            bm.setJianjie(json_book.getString("content").toString().trim());// 简介
                            bm.setName(json_book.getString("bookName").toString().trim());// 名字

                            bm.setPagenum(json_book.getString("pageNum").toString().trim());// 页数
                            bm.setShuming(json_book.getString("bookName").toString().trim());// 书名
                            bm.setTiaoma(json_book.getString("ISBN").toString().trim());// 条码ISBN
                            bm.setZhubian(json_book.getString("author").toString().trim());// 作者
                            bm.setUserId(json_book.getString("userid").toString().trim());// 用户ID
                            bm.setUserName(json_book.getString("userName").toString().trim());
                            try {
                                bm.setJiage(json_book.getString("prices").toString().trim());// 价格
                            } catch (Exception e) {
                                bm.setJiage("");
                            }
                            try {
                                bm.setFlag(json_book.getString("flag").toString().trim());
                            } catch (Exception e) {
                                bm.setFlag("");
                            }
                            try {
                                bm.setType(json_book.getString("type").toString().trim());
                            } catch (Exception e) {
                                bm.setType("");
                            }
                            try {
                                bm.setChangeType(json_book.getString("changeType").toString().trim());
                            } catch (Exception e) {
                                bm.setChangeType("");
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
                            // The sort letter is the first letter of the title's pinyin, made
                            // upper case. For example, pinyin starting with "s" gives "S". Any
                            // first character outside A–Z, or an empty title, goes under "#".
                            String pinyin = characterParser_friendjie.getSpelling(json_book.getString("bookName").toString().trim());
                            String sortString = pinyin.length() > 0 ? pinyin.substring(0, 1).toUpperCase() : "#";
                            // 正则表达式，判断首字母是否是英文字母
                            if (sortString.matches("[A-Z]")) {
                                bm.setSortLetters(sortString.toUpperCase());
                            } else {
                                bm.setSortLetters("#");
                            }

                            SourceDateList_friendjie.add(bm);
                        }
                        // 根据a-z进行排序源数据
                        Collections.sort(SourceDateList_friendjie, pinyinComparator_friendjie);

                        // Builds a new adapter over the new list; the side bar and the click
                        // handler pick it up through the field.
                        adapter_friendjie = new BookAdapter(getActivity(), SourceDateList_friendjie);
                        // An empty list gets the plain string adapter instead, so the side bar
                        // keeps its current visibility and no hint text is set here.
                        if (SourceDateList_friendjie.size() > 0) {
                            sortListView_friendjie.setAdapter(adapter_friendjie);
                            sideBar_friendjie.setVisibility(View.VISIBLE);
                            loadLayout_friendjie.setVisibility(View.GONE);
                        } else {
                            geneItems();
                        }
                    } else {
                        // A result other than "true" clears the list, shows a Toast and the hint,
                        // and hides the side bar.
                        geneItems();
                        onLoad();
                        Toast.makeText(getActivity(), "请求失败。", Toast.LENGTH_LONG).show();
                        sideBar_friendjie.setVisibility(View.GONE);
                        dialog_friendjie.setVisibility(View.VISIBLE);
                        dialog_friendjie.setText("显示您全部好友计划出借的书籍书目。这里目前空无一册，赶紧点击右上角“+”添加好友吧！");
                    }
                } catch (Exception e) {
                    geneItems();
                    onLoad();
                    // Sets the change flag to true on a parse error, as the network-failure branch
                    // below also does; the success and result-not-true branches leave it
                    // unchanged.
                    shareP.setIfChange(true);
                    dialog_friendjie.setVisibility(View.VISIBLE);
                    dialog_friendjie.setText("显示您全部好友计划出借的书籍书目。这里目前空无一册，赶紧点击右上角“+”添加好友吧！");
                    LogUtil.e("result", result + "____" + e.toString());
                    e.printStackTrace();

                }
            } else {
                geneItems();
                onLoad();
                shareP.setIfChange(true);
                dialog_friendjie.setVisibility(View.VISIBLE);
                dialog_friendjie.setText("显示您全部好友计划出借的书籍书目。这里目前空无一册，赶紧点击右上角“+”添加好友吧！");
                Toast.makeText(getActivity(), "请求失败，请稍后重试！", Toast.LENGTH_LONG).show();
            }
            // Hides the loading overlay after every outcome that gets past the detached check.
            loadLayout_friendjie.setVisibility(View.GONE);
        }
    }
}
