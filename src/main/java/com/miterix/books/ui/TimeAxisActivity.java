/*
 * Builds a read-only timeline of a book's lending steps in an ExpandableListView. onCreate calls
 * initData to turn three parallel string arrays into oneList, hands that list to
 * StatusExpandAdapter, then expands every group and swallows group clicks so the timeline stays
 * fully open.
 */
package com.miterix.books.ui;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ExpandableListView;

import com.miterix.books.R;
import com.miterix.books.adapter.StatusExpandAdapter;
import com.miterix.books.entity.OneStatusEntity;
import com.miterix.books.entity.TwoStatusEntity;
import com.miterix.books.ui.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 借阅详情：时间轴
 */
public class TimeAxisActivity extends BaseActivity implements View.OnClickListener {
	private ExpandableListView expandlistView;
	private List<OneStatusEntity> oneList;
	private StatusExpandAdapter statusAdapter;
	private Context context;
	/**一级状态*/
	String[] statusNames=new String[]{"录入","借出","归还","状态修改"};
	/**二级状态*/
	String[] detailNames=new String[]{"图书录入","借出给李四","李四归还图书","图书状态修改为漂流瓶"};
	/**二级状态对应的完成时间：若是空白则为未完成*/
	String[] completeTimes=new String[]{"2014-11-02 13:16:22","2015-01-02 13:16:22","2014-11-02 13:16:22","2014-11-02 13:16:22"};

	private static final String TAG = "TimeAxisActivity";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_timeaxis);
		context = TimeAxisActivity.this;
		expandlistView = (ExpandableListView) findViewById(R.id.expandlist);
		// initData must run before the adapter is built, because oneList is null until it does.
		initData();
		statusAdapter = new StatusExpandAdapter(context, oneList);
		expandlistView.setAdapter(statusAdapter);
		//去掉分组指示图标，并展开所有groupView
		expandlistView.setGroupIndicator(null);
		// Taken before any group is expanded, so the count is just the number of groups (four with
		// the current arrays).
		int groupCount = expandlistView.getCount();
		for(int i = 0; i < groupCount; i++){
			expandlistView.expandGroup(i);
		}
		//拦截groupView点击，使其不能折叠
		expandlistView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener(){
		
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				// Returning true consumes the click, so the list's default collapse/expand toggle
				// never runs.
				return true;
			}

		});
	}

	/**
	 * 测试数据：数据类型为 OneStatusEntity   Two List  TwoStatusEntity  
	 */
	private void initData() {
		// Each status becomes one group with exactly one child, built from the same index in
		// detailNames and completeTimes. Both arrays therefore need at least as many entries as
		// statusNames; four statuses give four groups of one child each.
		oneList=new ArrayList<OneStatusEntity>();
	    String[] order=detailNames;
	    String[] time=completeTimes;
	    for(int i=0;i<statusNames.length;i++){
	    	OneStatusEntity one=new OneStatusEntity();
	    	one.setStatusName(statusNames[i]);
	    	List<TwoStatusEntity> twoList=new ArrayList<TwoStatusEntity>();
	    	TwoStatusEntity two=new TwoStatusEntity();
	    	two.setStatusName(order[i]);
	    	// A blank time shows the "暂无" placeholder and marks the child unfinished; any other
	    	// value is shown as-is and marks it finished.
	    	if(time[i].equals("")){
	    		two.setCompleteTime("暂无");
	    		 two.setIsfinished(false);
	    	}else{
	    		two.setCompleteTime(time[i]);
	    		 two.setIsfinished(true);
	    	}
	    	twoList.add(two);
	    	one.setTwoList(twoList);
	    	oneList.add(one);
	    }
	    // Reads the first group's first child, so it would throw if statusNames were empty.
	    Log.i(TAG, "二级状态："+oneList.get(0).getTwoList().get(0).getStatusName());
	}

	@Override
	protected void findViewById() {

	}

	@Override
	protected void initView() {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		default:
			break;
		}

	}

	/**
	 * 返回上一页面
	 */
	private void goback() {
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		finish();
	}
}
