/*
 * Hosts four book sub-pages inside one container, which the user switches by tapping one of four
 * tab layouts; an image bar under the tabs slides to the chosen quarter of the screen width.
 * onCreateView finds the views, wires the click listener, then sizes the bar and opens page 0. On
 * each tab click, the getIfChange flag picks the path: setSubFragment replaces the container
 * content, while showSubFragment hides every created page and shows one. The bar then moves to
 * that tab. The four page fields are created lazily and reused, so both paths share the same
 * instances. The add icon opens ShuJiRuGuanActivity when getIfLogin is true, or a login prompt
 * otherwise.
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
import android.widget.TextView;

import com.miterix.books.R;
import com.miterix.books.TabFragmentHost;
import com.miterix.books.subfragment.MyChuJieBook;
import com.miterix.books.subfragment.MyChuShouBook;
import com.miterix.books.subfragment.MyPiaoLiuBook;
import com.miterix.books.subfragment.MyShouCangBook;
import com.miterix.books.ui.LoginActivity;
import com.miterix.books.ui.ShuJiRuGuanActivity;
import com.miterix.books.utils.SharePreferenceUtil;

public class FragmentBook extends Fragment implements View.OnClickListener {

	/**
	 * Width in pixels of one tab slot, set in initData by integer division; it stays 0 until then,
	 * so calling setmTabline before initData leaves the bar at margin 0.
	 */
	private int mScreen1_4;//屏幕宽度的1/4
	private ImageView mTabline,add;//切换标签的slideBar
	private TextView tv_sub1_mybook,tv_sub2_mybook,tv_sub3_mybook,tv_sub4_mybook;
	private LinearLayout lin_sub1,lin_sub2,lin_sub3,lin_sub4;
	/**
	 * Cached page instances for indices 0 to 3 in this order; each is null until first shown, then
	 * reused by both setSubFragment and showSubFragment.
	 */
	private Fragment myShouCangBook,myChuShouBook,myChuJieBook,myPiaoLiuBook;
	private SharePreferenceUtil shareP;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getArguments();
	
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view=inflater.inflate(R.layout.fragment_mybook, null);
		
		// Order matters: initView fills the view fields that setLinstener and initData
		// dereference.
		initView(view);
		setLinstener();
		initData();
		return view;
	}

	private void initView(View view) {
		add=(ImageView) view.findViewById(R.id.add_mybook);

		tv_sub1_mybook=(TextView) view.findViewById(R.id.tv_sub1_mybook);
		tv_sub2_mybook=(TextView) view.findViewById(R.id.tv_sub2_mybook);
		tv_sub3_mybook=(TextView) view.findViewById(R.id.tv_sub3_mybook);
		tv_sub4_mybook=(TextView) view.findViewById(R.id.tv_sub4_mybook);

		lin_sub1=(LinearLayout) view.findViewById(R.id.lin_sub1_mybook);
		lin_sub2=(LinearLayout) view.findViewById(R.id.lin_sub2_mybook);
		lin_sub3=(LinearLayout) view.findViewById(R.id.lin_sub3_mybook);
		lin_sub4=(LinearLayout) view.findViewById(R.id.lin_sub4_mybook);
		mTabline=(ImageView) view.findViewById(R.id.imv_tabline_mybook);
	
		// Created here, so shareP can only be used after onCreateView has run, which holds for
		// onClick.
		shareP=new SharePreferenceUtil(getActivity());
	}

	protected void initData() {
		Display display=getActivity().getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics=new DisplayMetrics();
		display.getMetrics(outMetrics);
		// Example: a 1080-pixel-wide screen gives 270, and a 1081-pixel one also gives 270, since
		// integer division drops the remainder.
		mScreen1_4=outMetrics.widthPixels/4;
		//设置slideBar的宽度为屏幕的1/4
		LinearLayout.LayoutParams lp=(LinearLayout.LayoutParams) mTabline.getLayoutParams();
		lp.width=mScreen1_4;
		mTabline.setLayoutParams(lp);
		// The first page always opens through the replace path, whatever the getIfChange flag
		// says, and the bar starts on the first slot.
		setSubFragment(0);
		setmTabline(0);
	}

	protected void setLinstener() {
		lin_sub1.setOnClickListener(this);
		lin_sub2.setOnClickListener(this);
		lin_sub3.setOnClickListener(this);
		lin_sub4.setOnClickListener(this);
		add.setOnClickListener(this);
	
	}

	@Override
	public void onClick(View v) {
	
		switch (v.getId()) {
		case R.id.add_mybook:
			// Only when getIfLogin is true does the tap reach ShuJiRuGuanActivity; otherwise the
			// login prompt appears instead.
			if(shareP.getIfLogin()){
			Intent intent_add =new Intent(getActivity(),ShuJiRuGuanActivity.class);
		     startActivity(intent_add);
		     // Must follow startActivity directly so the slide animations apply to that launch.
		     getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}else{
				showLoginDialog();
			}
			break;
		case R.id.lin_sub1_mybook:
			// True takes the replace path, which swaps the container content; false keeps already
			// added pages and only toggles their visibility. The bar moves the same way in both
			// cases.
			if (shareP.getIfChange()) {
			  setSubFragment(0);
			}else{
				showSubFragment(0);
			}
			setmTabline(0);
			break;
		case R.id.lin_sub2_mybook:
			if (shareP.getIfChange()) {
				setSubFragment(1);
			}else{
				showSubFragment(1);
			}
			setmTabline(1);
			break;
		case R.id.lin_sub3_mybook:
			if (shareP.getIfChange()) {
				setSubFragment(2);
			}else{
				showSubFragment(2);
			}
			setmTabline(2);
			break;
			
		case R.id.lin_sub4_mybook:
			if (shareP.getIfChange()) {
				setSubFragment(3);
			}else{
				showSubFragment(3);
			}
			setmTabline(3);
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
		// Example: with mScreen1_4 at 270, index 3 sets leftMargin to 810, placing the bar over
		// the last quarter.
		lp.leftMargin=mScreen1_4*index;
		mTabline.setLayoutParams(lp);
	}

	/**
	 * 显示第几个子页面
	 * @param index
	 */
	public void setSubFragment(int index){
		// An index outside 0 to 3 matches no branch, so this transaction is never committed and
		// nothing changes on screen.
		FragmentTransaction transaction=getFragmentManager().beginTransaction();
		// Gets the transaction, the target index and all four current references, so its work is
		// queued in the same transaction as the replace below.
		TabFragmentHost.clearPages(transaction, index, myShouCangBook, myChuShouBook, myChuJieBook, myPiaoLiuBook);
	
		if (index==0) {
			myShouCangBook=myShouCangBook==null?new MyShouCangBook():myShouCangBook;
			// replace removes the fragments currently in the container and adds this one; attach
			// and show then make it visible even if it was detached or hidden earlier.
			transaction.replace(R.id.id_content_mybook, myShouCangBook);
			transaction.attach(myShouCangBook).show(myShouCangBook);
			// Unlike commit, this does not throw when called after the activity has saved its
			// state; in that case the change can be lost on restore.
			transaction.commitAllowingStateLoss();
		}else
			if (1==index) {
				myChuShouBook=myChuShouBook==null?new MyChuShouBook():myChuShouBook;
				transaction.replace(R.id.id_content_mybook, myChuShouBook);
				transaction.attach(myChuShouBook).show(myChuShouBook);
				transaction.commitAllowingStateLoss();
		}else if (2==index) {
			myChuJieBook=myChuJieBook==null?new MyChuJieBook():myChuJieBook;
			transaction.replace(R.id.id_content_mybook,myChuJieBook); 
			transaction.attach(myChuJieBook).show(myChuJieBook);
			transaction.commitAllowingStateLoss();
		}else if(3==index){
			myPiaoLiuBook=myPiaoLiuBook==null?new MyPiaoLiuBook():myPiaoLiuBook;
			transaction.replace(R.id.id_content_mybook, myPiaoLiuBook);
			transaction.attach(myPiaoLiuBook).show(myPiaoLiuBook);
			transaction.commitAllowingStateLoss();	
		}
		
	}


	/**
	 * 显示第几个子页面
	 * @param index
	 */
	public void showSubFragment(int index) {
		FragmentTransaction transaction = getFragmentManager()
				.beginTransaction();
		// Every page created so far is hidden first, so only the target page ends up visible after
		// the show below.
		hideSubFragment(transaction);
		if (index == 0) {
			myShouCangBook = myShouCangBook == null ? new MyShouCangBook()
					: myShouCangBook;
			// The add is skipped for a page that is already added, since adding the same fragment
			// instance twice throws IllegalStateException.
			if (!myShouCangBook.isAdded()) {
				transaction.add(R.id.id_content_mybook, myShouCangBook);
			}
			transaction.show(myShouCangBook);
			transaction.commitAllowingStateLoss();
		} else if (1 == index) {
			myChuShouBook = myChuShouBook == null ? new MyChuShouBook()
					: myChuShouBook;
			if (!myChuShouBook.isAdded()) {
				transaction.add(R.id.id_content_mybook, myChuShouBook);
			}
			transaction.show(myChuShouBook);
			transaction.commitAllowingStateLoss();
		} else if (2 == index) {
			myChuJieBook = myChuJieBook == null ? new MyChuJieBook()
					: myChuJieBook;
			if (!myChuJieBook.isAdded()) {
				transaction.add(R.id.id_content_mybook, myChuJieBook);
			}
			transaction.show(myChuJieBook);
			transaction.commitAllowingStateLoss();
		} else if (3 == index) {
			myPiaoLiuBook = myPiaoLiuBook == null ? new MyPiaoLiuBook()
					: myPiaoLiuBook;
			if (!myPiaoLiuBook.isAdded()) {
				transaction.add(R.id.id_content_mybook, myPiaoLiuBook);
			}
			transaction.show(myPiaoLiuBook);
			transaction.commitAllowingStateLoss();
		}

	}

	/**
	 * 隐藏所有子fragment
	 * @param transaction
	 */
	public void hideSubFragment(FragmentTransaction transaction) {
		if (myShouCangBook != null) {
			transaction.hide(myShouCangBook);
		}
		if (myChuShouBook != null) { 
			transaction.hide(myChuShouBook);
		}
		if (myChuJieBook != null) {
			transaction.hide(myChuJieBook);
		}
		if (myPiaoLiuBook != null) {
			transaction.hide(myPiaoLiuBook);
		}
	}
	
	private void showLoginDialog(){
		// The positive button only closes the dialog, and the neutral button opens LoginActivity
		// with the same slide animation used for the add icon.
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
