/*
 * Hosts three friend sub-pages in one container, which the user switches by tapping three tab
 * layouts; a bar under the tabs is sized to one third of the screen width and moved to the chosen
 * slot. The getIfChange flag picks between two switch paths: setSubFragment replaces the container
 * content, while showSubFragment hides and shows pages. Both paths work on the same three lazily
 * created, reused page instances. While its view exists, the fragment stays registered with
 * EventBus, so EventBusEntity events toggle a badge on the third tab. The add icon opens
 * SearchPeopleActivity for a logged-in user, or a login prompt otherwise.
 */
package com.miterix.books.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.miterix.books.R;
import com.miterix.books.TabFragmentHost;
import com.miterix.books.entity.EventBusEntity;
import com.miterix.books.subfragment.Friend_AddListNew;
import com.miterix.books.subfragment.Friend_JiGou;
import com.miterix.books.subfragment.Friend_My;
import com.miterix.books.ui.LoginActivity;
import com.miterix.books.ui.SearchPeopleActivity;
import com.miterix.books.utils.SharePreferenceUtil;

import de.greenrobot.event.EventBus;

public class FragmentFriend extends Fragment implements View.OnClickListener {

	/**
	 * Width in pixels of one of three tab slots; it is 0 until initData runs.
	 */
	private int mScreen1_3;//屏幕宽度的1/3
	private ImageView mTabline,add_friend;//切换标签的slideBar
	private TextView tv_sub1_friend,tv_sub2_friend,tv_sub3_friend,tv_sub4_friend;
	private LinearLayout lin_sub1,lin_sub2;
	private RelativeLayout lin_sub3;
	/**
	 * Page instances for indices 0, 1 and 2 in this order, each null until first needed and then
	 * kept.
	 */
	private Fragment subFragment1_my,subFragment2_JiGou,subFragment3_friendadd;
	private SharePreferenceUtil shareP;
	/**
	 * Badge on the third tab; this class only changes its visibility, never its text.
	 */
	private TextView tv_sub3rednum;
	private int friendadd = 0;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getArguments();
	
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view=inflater.inflate(R.layout.fragment_friend, null);
		initView(view);
		setLinstener();
		initData();
		// The guard skips registering again if this object is still registered. registerSticky
		// also delivers the latest sticky EventBusEntity at once, so the badge can reflect an
		// event posted before this view existed. Registration comes after initView so that
		// tv_sub3rednum is already set when that event arrives.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().registerSticky(this);	
		}

		return view;
	}
	
	  @Override
		public void onDestroyView() {
			// Unregistering here stops events from reaching tv_sub3rednum once the view is gone;
			// the next onCreateView registers again.
			EventBus.getDefault().unregister(this);
			super.onDestroyView();
		}
	/**
	 * EventBus calls this on the main thread, so views can be changed directly. getMessage and
	 * getName must not return null, because equals and isEmpty are called on them.
	 */
	public void onEventMainThread(EventBusEntity entity) {
		// For message "发送成功", an empty name or "0" hides the badge and any other name shows it, so
		// name "3" makes it visible. Message "消息处理成功" hides it, and any other message leaves it
		// unchanged.
		if (entity.getMessage().equals("发送成功")) {
			if (!entity.getName().isEmpty()) {
				if (entity.getName().equals("0")) {
					tv_sub3rednum.setVisibility(View.GONE);
				}else{
					tv_sub3rednum.setVisibility(View.VISIBLE);
				}
			}else{
				tv_sub3rednum.setVisibility(View.GONE);
			}
			
		}else if(entity.getMessage().equals("消息处理成功")){
			tv_sub3rednum.setVisibility(View.GONE);
		}
		
	}

	private void initView(View view) {
		// Assigned before any view lookup, so shareP is ready once onClick can fire.
		this.shareP =new SharePreferenceUtil(getActivity());

		tv_sub1_friend=(TextView) view.findViewById(R.id.tv_sub1_friend);
		tv_sub2_friend=(TextView) view.findViewById(R.id.tv_sub2_friend);
		tv_sub3_friend=(TextView) view.findViewById(R.id.tv_sub3_friend);
		tv_sub4_friend=(TextView) view.findViewById(R.id.tv_sub4_friend);

		lin_sub1=(LinearLayout) view.findViewById(R.id.lin_sub1_friend);
		lin_sub2=(LinearLayout) view.findViewById(R.id.lin_sub2_friend);
		lin_sub3=(RelativeLayout) view.findViewById(R.id.lin_sub3_friend);

		mTabline=(ImageView) view.findViewById(R.id.imv_tabline_friend);
		add_friend=(ImageView) view.findViewById(R.id.add_friend);
		tv_sub3rednum=(TextView) view.findViewById(R.id.tv_sub3rednum);
		
	}

	protected void initData() {
		Display display=getActivity().getWindowManager().getDefaultDisplay();//得到屏幕的像素值activity
		DisplayMetrics outMetrics=new DisplayMetrics();
		display.getMetrics(outMetrics);
		// Example: 1080 pixels gives 360 per slot, and 1000 gives 333, since integer division
		// drops the remainder.
		mScreen1_3=outMetrics.widthPixels/3;
		//设置slidebar的宽度为屏幕的1/3
		LinearLayout.LayoutParams lp=(LinearLayout.LayoutParams) mTabline.getLayoutParams();
		lp.width=mScreen1_3;
		mTabline.setLayoutParams(lp);

		// The first page always opens through the replace path, whatever the getIfChange flag
		// says.
		setSubFragment(0);
		setmTabline(0);
	}

	protected void setLinstener() {
		lin_sub1.setOnClickListener(this);
		lin_sub2.setOnClickListener(this);
		lin_sub3.setOnClickListener(this);
		add_friend.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.add_friend:
			// Only a logged-in user reaches SearchPeopleActivity; anyone else gets the login
			// prompt.
			if(shareP.getIfLogin()){
			Intent intent_add =new Intent(getActivity(),SearchPeopleActivity.class);
		     startActivity(intent_add);
		     // Must follow startActivity directly so the slide animations apply to that launch.
		     getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}else{
				showLoginDialog();
			}
			break;
		case R.id.lin_sub1_friend:
			// True swaps the container content through replace; false keeps already added pages
			// and only toggles visibility. The bar moves either way.
			if (shareP.getIfChange()) {
			  setSubFragment(0);
			}else{
				showSubFragment(0);
			}
			setmTabline(0);
			break;
		case R.id.lin_sub2_friend:
			if (shareP.getIfChange()) {
				setSubFragment(1);
			}else{
				showSubFragment(1);
			}
			setmTabline(1);
			break;
		case R.id.lin_sub3_friend:
			if (shareP.getIfChange()) {
				setSubFragment(2);
			}else{
				showSubFragment(2);
			}
			setmTabline(2);
			break;
			
		default:
			break;
		}

	}

	/**
	 * 通过参数控制slidebar所在位置
	 * @param index
	 */
	public void setmTabline(int index) {
		LinearLayout.LayoutParams lp=(LinearLayout.LayoutParams) mTabline.getLayoutParams();
		// Example: with mScreen1_3 at 360, index 2 sets leftMargin to 720, placing the bar over
		// the last third.
		lp.leftMargin=mScreen1_3*index;
		mTabline.setLayoutParams(lp);
	}

	/**
	 * 显示第几个子页面
	 * @param index
	 */
	public void setSubFragment(int index){
		// An index outside 0 to 2 matches no branch, so the transaction is never committed and
		// nothing changes.
		FragmentTransaction transaction=getFragmentManager().beginTransaction();
		// Gets the transaction, the target index and the three current references, so its work
		// lands in the same transaction as the replace.
		TabFragmentHost.clearPages(transaction, index, subFragment1_my, subFragment2_JiGou, subFragment3_friendadd);
	
		if (index==0) {
			subFragment1_my=subFragment1_my==null?new Friend_My():subFragment1_my;
			// replace removes the fragments currently in the container and adds this one; attach
			// and show then make it visible even if it was detached or hidden before.
			transaction.replace(R.id.id_content_friend, subFragment1_my);
			transaction.attach(subFragment1_my).show(subFragment1_my);
			// commit throws IllegalStateException if called after the activity has saved its
			// state, so switching must happen while the fragment is active.
			transaction.commit();
		}else
			if (1==index) {
				subFragment2_JiGou=subFragment2_JiGou==null?new Friend_JiGou():subFragment2_JiGou;
				transaction.replace(R.id.id_content_friend, subFragment2_JiGou);
				transaction.attach(subFragment2_JiGou).show(subFragment2_JiGou);
				transaction.commit();
		}else if (2==index) {
			subFragment3_friendadd=subFragment3_friendadd==null?new Friend_AddListNew():subFragment3_friendadd;
			transaction.replace(R.id.id_content_friend,subFragment3_friendadd); 
			transaction.attach(subFragment3_friendadd).show(subFragment3_friendadd);
			transaction.commit();
		}
		
	}


	/**
	 * 显示第几个子页面
	 * @param index
	 */
	public void showSubFragment(int index) {
		FragmentTransaction transaction = getFragmentManager()
				.beginTransaction();
		// Every created page is hidden first, so only the target stays visible after the show
		// below.
		hideSubFragment(transaction);
		if (index == 0) {
			subFragment1_my = subFragment1_my == null ? new Friend_My()
					: subFragment1_my;
			// The add is skipped for an already added page, since adding the same instance twice
			// throws IllegalStateException.
			if (!subFragment1_my.isAdded()) {
				transaction.add(R.id.id_content_friend, subFragment1_my);
			}
			transaction.show(subFragment1_my);
			transaction.commit();
		} else if (1 == index) {
			subFragment2_JiGou = subFragment2_JiGou == null ? new Friend_JiGou()
					: subFragment2_JiGou;
			if (!subFragment2_JiGou.isAdded()) {
				transaction.add(R.id.id_content_friend, subFragment2_JiGou);
			}
			transaction.show(subFragment2_JiGou);
			transaction.commit();
		} else if (2 == index) {
			subFragment3_friendadd = subFragment3_friendadd == null ? new Friend_AddListNew()
					: subFragment3_friendadd;
			if (!subFragment3_friendadd.isAdded()) {
				transaction.add(R.id.id_content_friend, subFragment3_friendadd);
			}
			transaction.show(subFragment3_friendadd);
			transaction.commit();
		}

	}

	/**
	 * 隐藏所有子fragment
	 * @param transaction
	 */
	public void hideSubFragment(FragmentTransaction transaction) {
		// The null checks skip pages that have never been created.
		if (subFragment1_my != null) {
			transaction.hide(subFragment1_my);
		}
		if (subFragment2_JiGou != null) {
			transaction.hide(subFragment2_JiGou);
		}
		if (subFragment3_friendadd != null) {
			transaction.hide(subFragment3_friendadd);
		}
	}
    
	private void showLoginDialog(){
		// The positive button only dismisses the dialog, and the neutral button opens
		// LoginActivity with the slide animation before dismissing.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("登录提示");
		builder.setMessage("是否需要登录");
		builder.setPositiveButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();			
			}
		});
		
		builder.setNeutralButton("确定", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent_login =new Intent(getActivity(),LoginActivity.class);
				startActivity(intent_login);
				getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
}
