/*
 * Shows a friend's books under three tabs, built on FragmentActivity even though its name says
 * Fragment. Each tab is a sub-fragment (MyFriendChuShouBook, MyFriendChuJieBook or
 * MyFriendPiaoLiuBook), created once and cached in a field. The first tab is placed with a
 * replace, and later tab taps hide all cached fragments and show the chosen one. An indicator
 * image one third of the screen wide moves under the active tab by setting its left margin. An
 * "adds" intent extra decides whether the add button shows, and a "删除成功" String event closes the
 * activity when Friend_My.State is 1.
 */
package com.miterix.books.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miterix.books.R;
import com.miterix.books.subfragment.Friend_My;
import com.miterix.books.subfragment.MyFriendChuJieBook;
import com.miterix.books.subfragment.MyFriendChuShouBook;
import com.miterix.books.subfragment.MyFriendPiaoLiuBook;
import com.miterix.books.ui.ShowMyFriendAndJiGouActivity;

import de.greenrobot.event.EventBus;

public class FragmentMyFriendBook extends FragmentActivity implements View.OnClickListener{
	
	private ImageView details_imageview_gohome;//返回键
	private TextView add;//添加
	private TextView tv_sub2_myfriendbook,tv_sub3_myfriendbook,tv_sub4_myfriendbook;
	private LinearLayout lin_sub2,lin_sub3,lin_sub4;
	private ImageView mTabline;
	/**
	 * One third of the screen width in pixels, used both as the indicator width and as the step
	 * between tab positions.
	 */
	private int mScreen1_3;
	private Fragment friendChuShouBook,friendChuJieBook,friendpiaoLiuBook;
	/**
	 * This value is overwritten in initData from the intent extra.
	 */
	private int adds=1;//默认为1

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_myfriendbook);
		// The guard avoids registering twice, and registerSticky delivers any pending sticky
		// String event at once.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().registerSticky(this);		
		}
		initView();
		setLinstener();
		initData();
	}
	
	/**
	 * Only String events arrive here. The activity closes only when the text is "删除成功" and the
	 * static Friend_My.State equals 1.
	 */
	public void onEventMainThread(String event) {
		//接受到了分发的事件
		if(event.equals("删除成功"))
		{
				if (Friend_My.State==1)
				{
					this.finish();//关闭activity自动刷新页面
				}	
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}
	
	//---------初始化---------//
	private void initView()
	{
		details_imageview_gohome= (ImageView) findViewById(R.id.details_imageview_gohome);
		tv_sub2_myfriendbook= (TextView) findViewById(R.id.tv_sub2_myfriendbook);
		tv_sub3_myfriendbook= (TextView) findViewById(R.id.tv_sub3_myfriendbook);
		tv_sub4_myfriendbook= (TextView) findViewById(R.id.tv_sub4_myfriendbook);
		lin_sub2= (LinearLayout) findViewById(R.id.lin_sub2_myfriendbook);
		lin_sub3= (LinearLayout) findViewById(R.id.lin_sub3_myfriendbook);
		lin_sub4= (LinearLayout) findViewById(R.id.lin_sub4_myfriendbook);
		mTabline= (ImageView) findViewById(R.id.imv_tabline_myfriendbook);
		add=(TextView) findViewById(R.id.add_myfriendbook);
	    
	}
	
	//------数据初始化------//
	protected void initData() {
		//----计算Tabline宽度----//
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);
		// For example, a display 1080 pixels wide gives 360, so the indicator is 360 pixels wide.
		mScreen1_3=outMetrics.widthPixels/3;
		LinearLayout.LayoutParams lp=(LinearLayout.LayoutParams) mTabline.getLayoutParams();
		lp.width=mScreen1_3;
		
		
		mTabline.setLayoutParams(lp);
		// The first tab is shown at start through a replace, which puts the cached or new
		// MyFriendChuShouBook into the container.
		setSubFragment(0);
		setmTabline(0);
		Bundle bundle=getIntent().getExtras();
		// getInt returns 0 when the key is absent, so a missing extra hides the add button.
		adds=bundle.getInt("adds");
		if(bundle.getInt("adds")==1)
		{
			add.setVisibility(View.VISIBLE);
		}
		else
		{
			add.setVisibility(View.GONE);
		}
			
	}
	
	//------点击事件------//
	protected void setLinstener() {
		lin_sub2.setOnClickListener(this);
		lin_sub3.setOnClickListener(this);
		lin_sub4.setOnClickListener(this);
		add.setOnClickListener(this);
		details_imageview_gohome.setOnClickListener(this);
		
		
	}
	
	//------点击事件------//
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.details_imageview_gohome:
			this.finish();//关闭Activity
			break;
		case R.id.add_myfriendbook:
			Intent intent_add=new Intent(this,ShowMyFriendAndJiGouActivity.class);
			startActivity(intent_add);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			break;
		case R.id.lin_sub2_myfriendbook:
			showSubFragment(0);
			setmTabline(0);
			break;
		case R.id.lin_sub3_myfriendbook:
			showSubFragment(1);
			setmTabline(1);
			break;
		case R.id.lin_sub4_myfriendbook:
			showSubFragment(2);
			setmTabline(2);
			break;
		default:
			break;
		}
	}
	/**
	 * The indicator moves by one third of the screen per tab. With mScreen1_3 = 360, index 2 sets
	 * leftMargin to 720.
	 */
	public void setmTabline(int index){
		LinearLayout.LayoutParams lp=(LinearLayout.LayoutParams) mTabline.getLayoutParams();
		lp.leftMargin=mScreen1_3*index;
		mTabline.setLayoutParams(lp);
	}
	/**
	 * A replace clears whatever is in the container before adding the chosen fragment. An index
	 * outside 0 to 2 begins a transaction but never commits it, so nothing changes.
	 */
	public void setSubFragment(int index){
		FragmentManager fm=getSupportFragmentManager();     
		FragmentTransaction transaction=fm.beginTransaction();

		if (index==0) {
			friendChuShouBook= friendChuShouBook==null? new MyFriendChuShouBook():friendChuShouBook;
			transaction.replace(R.id.id_content_myfriendbook, friendChuShouBook);
			transaction.commit();
		}else if (1==index) {
			friendChuJieBook= friendChuJieBook==null? new MyFriendChuJieBook():friendChuJieBook;
			transaction.replace(R.id.id_content_myfriendbook, friendChuJieBook);
			transaction.commit();
			
		}else if (2==index) {
			friendpiaoLiuBook= friendpiaoLiuBook==null? new MyFriendPiaoLiuBook():friendpiaoLiuBook;
			transaction.replace(R.id.id_content_myfriendbook, friendpiaoLiuBook);
			transaction.commit();
		}
	}
	/**
	 * All cached tabs are hidden first, and then the chosen one is added if it is not attached yet
	 * and shown, all in one commit. For an index outside 0 to 2 the hides are queued but never
	 * committed, so the screen stays as it was.
	 */
	public void showSubFragment(int index){
		FragmentManager fm=getSupportFragmentManager();     
		FragmentTransaction transaction=fm.beginTransaction();
		hideSubFragment(transaction);
		if (index==0) {
			friendChuShouBook= friendChuShouBook==null? new MyFriendChuShouBook():friendChuShouBook;
			if (!friendChuShouBook.isAdded()) {
				transaction.add(R.id.id_content_myfriendbook, friendChuShouBook);
			}
			transaction.show(friendChuShouBook);
			transaction.commit();
		}else if (1==index) {
			friendChuJieBook= friendChuJieBook==null? new MyFriendChuJieBook():friendChuJieBook;
			if (!friendChuJieBook.isAdded()) {
				transaction.add(R.id.id_content_myfriendbook, friendChuJieBook);
			}
			transaction.show(friendChuJieBook);
			transaction.commit();
			
		}else if (2==index) {
			friendpiaoLiuBook= friendpiaoLiuBook==null? new MyFriendPiaoLiuBook():friendpiaoLiuBook;
			if (!friendpiaoLiuBook.isAdded()) {
				transaction.add(R.id.id_content_myfriendbook, friendpiaoLiuBook);
			}
			transaction.show(friendpiaoLiuBook);
			transaction.commit();
		}
	}
	/**
	 * This only queues hide operations on the given transaction. Tabs never created yet are still
	 * null and are skipped, and the caller does the commit.
	 */
	public void hideSubFragment(FragmentTransaction transaction){
		if (friendChuShouBook!=null) {
			transaction.hide(friendChuShouBook);
		}
		if (friendChuJieBook!=null) {
			transaction.hide(friendChuJieBook);
		}
		if (friendpiaoLiuBook!=null) {
			transaction.hide(friendpiaoLiuBook);
		}
	}
}
