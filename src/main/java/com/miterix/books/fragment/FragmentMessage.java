/*
 * Shows a message screen with four tab sub-pages, a sliding underline a quarter of the screen wide
 * and an add button. It uses the same two switching paths chosen by shareP.getIfChange(): a
 * replace-based rebuild or hide-and-show reuse. Red badges on tabs 0 and 3 are set from state when
 * the view is built. After that, EventBus events delivered on the main thread update them. The
 * fragment registers for sticky events once the badge views exist and unregisters when its view is
 * destroyed. The add button opens ShuJiRuGuanActivity when logged in, or shows a login prompt.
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

import com.miterix.books.MainTab;
import com.miterix.books.R;
import com.miterix.books.TabFragmentHost;
import com.miterix.books.entity.EventBusEntity;
import com.miterix.books.subfragment.MessageFaChuXiaoXi;
import com.miterix.books.subfragment.MessageShouDaoXiaoXi;
import com.miterix.books.subfragment.MessageShouShuQueRen;
import com.miterix.books.subfragment.MessageZaiJieShuJi;
import com.miterix.books.ui.LoginActivity;
import com.miterix.books.ui.ShuJiRuGuanActivity;
import com.miterix.books.utils.SharePreferenceUtil;

import de.greenrobot.event.EventBus;

public class FragmentMessage extends Fragment implements View.OnClickListener {
	private TextView tv_sub1_message, tv_sub2_message, tv_sub3_message,
			tv_sub4_message;
	private RelativeLayout lin_sub1;
	private LinearLayout lin_sub2, lin_sub3;
	private RelativeLayout lin_sub4;
	private ImageView mTabline;
	private TextView tv_sub4rednum, tv_sub1rednum;
	private TextView add;
	/**
	 * One tab's width in pixels, e.g. 1080 / 4 = 270. It sets both the underline width and its
	 * step per position.
	 */
	private int mScreen1_4;
	/**
	 * Pages for positions 0 to 3, created lazily and kept so both switching paths reuse them.
	 */
	private Fragment messageShouShuQueRen, messageZaiJieShuJi,
			messageFaChuXiaoXi, messageShouDaoXiaoXi;

	private SharePreferenceUtil shareP;
	public static int type=0;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		getArguments();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_message, null);
		initView(view);
		setLinstener();
		initData();
		// Registration comes after initView because registerSticky can deliver the latest sticky
		// EventBusEntity at once. That calls onEventMainThread, which needs the badge views
		// assigned. The isRegistered check avoids registering the same subscriber twice.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().registerSticky(this);
		}
		return view;
	}
	
	@Override
	public void onDestroyView() {
		// Pairs with the registration in onCreateView, so no events reach badge views of a
		// destroyed view. The next onCreateView registers again and receives the current sticky
		// event.
		EventBus.getDefault().unregister(this);
		super.onDestroyView();
	}
	
	/**
	 * Only four message strings are handled; any other event is ignored. For "收书确认1" and "收到消息1",
	 * a non-empty name shows the badge on tab 0 or tab 3, and an empty name hides it.
	 */
	public void onEventMainThread(EventBusEntity event) {
		if (event.getMessage().equals("收书确认1")) {
			
			if (!event.getName().isEmpty()) {
				tv_sub1rednum.setVisibility(View.VISIBLE);
			} else {
				tv_sub1rednum.setVisibility(View.GONE);
			}
		} else if (event.getMessage().equals("收书确认2")) {
			// The "…2" variants hide the matching badge whatever the name holds.
			tv_sub1rednum.setVisibility(View.GONE);
		} else if (event.getMessage().equals("收到消息1")) {
			if (!event.getName().isEmpty()) {
				tv_sub4rednum.setVisibility(View.VISIBLE);
			} else {
				tv_sub4rednum.setVisibility(View.GONE);
			}
		} else if (event.getMessage().equals("收到消息2")) {
			tv_sub4rednum.setVisibility(View.GONE);
		}
	}

	/**
	 * 
	 * 初始化view
	 * 
	 * @param view
	 */
	private void initView(View view) {

		shareP = new SharePreferenceUtil(getActivity());
		tv_sub1_message = (TextView) view
				.findViewById(R.id.tv_sub1_message);
		tv_sub2_message = (TextView) view
				.findViewById(R.id.tv_sub2_message);
		tv_sub3_message = (TextView) view
				.findViewById(R.id.tv_sub3_message);
		tv_sub4_message = (TextView) view
				.findViewById(R.id.tv_sub4_message);

		lin_sub1 = (RelativeLayout) view.findViewById(R.id.lin_sub1_message);
		lin_sub2 = (LinearLayout) view.findViewById(R.id.lin_sub2_message);
		lin_sub3 = (LinearLayout) view.findViewById(R.id.lin_sub3_message);
		lin_sub4 = (RelativeLayout ) view.findViewById(R.id.lin_sub4_message);

		mTabline = (ImageView) view.findViewById(R.id.imv_tabline_message);
		add = (TextView) view.findViewById(R.id.add_message);
		tv_sub1rednum = (TextView) view
				.findViewById(R.id.tv_sub1rednum);
		tv_sub4rednum = (TextView) view
				.findViewById(R.id.tv_sub4rednum);
		
		// Sets the starting state of the received-messages badge from MainTab's counter.
		// After that, only events change it.
		if(MainTab.shoudaoxinxi>0){
			tv_sub4rednum.setVisibility(View.VISIBLE);
		}else {
			tv_sub4rednum.setVisibility(View.GONE);
		}
		
	}

	/**
	 * 初始化数据
	 */
	protected void initData() {
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);
		// Integer division, so up to 3 px of the width can go unused at the right edge.
		mScreen1_4 = outMetrics.widthPixels / 4;
		// 得到顶部下面的红色线条的布局参数
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mTabline
				.getLayoutParams();
		// 设置这个红色线条的宽度是屏幕宽度的1/4
		lp.width = mScreen1_4;
		mTabline.setLayoutParams(lp);

		setSubFragment(0);
		// 设置开始的时候底部划线处于哪个按钮下
		setmTabline(0);
	}

	/**
	 * 设置监听
	 */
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

		case R.id.lin_sub1_message:

			if (shareP.getIfChange()) {
				// Same per-tab pattern as the other tabs: a true getIfChange() rebuilds the
				// container, false reuses added pages. The underline moves either way.
				setSubFragment(0);
			} else {
				showSubFragment(0);
			}
			// 设置线的位置
			setmTabline(0);

			break;
		case R.id.lin_sub2_message:

			if (shareP.getIfChange()) {
				setSubFragment(1);
			} else {
				showSubFragment(1);
			}
			// 设置线的位置
			setmTabline(1);
			break;
		case R.id.lin_sub3_message:

			if (shareP.getIfChange()) {
				setSubFragment(2);
			} else {
				showSubFragment(2);
			}
			// 设置线的位置
			setmTabline(2);
			break;
		case R.id.lin_sub4_message:

			if (shareP.getIfChange()) {
				setSubFragment(3);
			} else {
				showSubFragment(3);
			}
			// 设置线的位置
			setmTabline(3);
			break;
		case R.id.add_message:
			// Starts ShuJiRuGuanActivity only when shareP reports a login.
			if (shareP.getIfLogin()) {
				Intent intent_add = new Intent(getActivity(),
						ShuJiRuGuanActivity.class);
				startActivity(intent_add);
				getActivity().overridePendingTransition(R.anim.push_left_in,
						R.anim.push_left_out);
			} else {
				showLoginDialog();
			}

			break;

		}

	}

	/**
	 * 设置底部划线位置
	 * 
	 * @param position
	 */
	public void setmTabline(int position) {
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mTabline
				.getLayoutParams();
		// E.g. position 3 on a 1080 px screen: 3 * 270 = 810, the start of the last quarter.
		lp.leftMargin = position * mScreen1_4;
		mTabline.setLayoutParams(lp);

	}

	/**
	 * 改变subFragment
	 * 
	 * @param position
	 */
	public void setSubFragment(int position) {
		FragmentTransaction transaction = getFragmentManager()
				.beginTransaction();
		// clearPages gets the target position and all four page fields on the same transaction, so
		// its operations commit with the replace below.
		TabFragmentHost.clearPages(transaction, position, messageShouShuQueRen, messageZaiJieShuJi, messageFaChuXiaoXi, messageShouDaoXiaoXi);
		if (position == 0) {
			messageShouShuQueRen = (messageShouShuQueRen == null ? new MessageShouShuQueRen()
					: messageShouShuQueRen);
			// replace empties the container of its current fragments and adds this page; attach
			// and show cover a page that was detached or hidden earlier. Positions outside 0–3
			// commit nothing.
			transaction.replace(R.id.id_content_message, messageShouShuQueRen);
			transaction.attach(messageShouShuQueRen).show(messageShouShuQueRen);
			transaction.commit();
		} else if (1 == position) {
			messageZaiJieShuJi = (messageZaiJieShuJi == null ? new MessageZaiJieShuJi()
					: messageZaiJieShuJi);
			transaction.replace( R.id.id_content_message, messageZaiJieShuJi);
			transaction.attach(messageZaiJieShuJi).show(messageZaiJieShuJi);
			transaction.commit();
		} else if (2 == position) {
			messageFaChuXiaoXi = (messageFaChuXiaoXi == null ? new MessageFaChuXiaoXi()
					: messageFaChuXiaoXi);
			transaction.replace( R.id.id_content_message, messageFaChuXiaoXi);
			transaction.attach(messageFaChuXiaoXi).show(messageFaChuXiaoXi);
			transaction.commit();
			
		}else if (3 == position) {
			messageShouDaoXiaoXi = (messageShouDaoXiaoXi == null ? new MessageShouDaoXiaoXi()
					: messageShouDaoXiaoXi);
			transaction.replace( R.id.id_content_message, messageShouDaoXiaoXi);
			transaction.attach(messageShouDaoXiaoXi).show(messageShouDaoXiaoXi);
			transaction.commit();
		}

	}

	/**
	 * Keeps pages alive across switches: all pages are hidden, and the target is added on first
	 * use and then shown in a single commit.
	 */
	public void showSubFragment(int position) {
		FragmentTransaction transaction = getFragmentManager()
				.beginTransaction();
		hideSubFragment(transaction);

		if (position == 0) {
			messageShouShuQueRen = (messageShouShuQueRen == null ? new MessageShouShuQueRen()
					: messageShouShuQueRen);

			// isAdded guards against adding the same fragment twice, which the fragment manager
			// rejects with IllegalStateException.
			if (!messageShouShuQueRen.isAdded()) {
				transaction.add( R.id.id_content_message,
						messageShouShuQueRen);
			}
			transaction.show(messageShouShuQueRen);
			transaction.commit();
		} else if (1 == position) {
			messageZaiJieShuJi = (messageZaiJieShuJi == null ? new MessageZaiJieShuJi()
					: messageZaiJieShuJi);
			if (!messageZaiJieShuJi.isAdded()) {
				transaction.add( R.id.id_content_message,
						messageZaiJieShuJi);
			}
			transaction.show(messageZaiJieShuJi);
			transaction.commit();
		} else if (2 == position) {
			messageFaChuXiaoXi = (messageFaChuXiaoXi == null ? new MessageFaChuXiaoXi()
					: messageFaChuXiaoXi);
			if (!messageFaChuXiaoXi.isAdded()) {
				transaction.add( R.id.id_content_message,
						messageFaChuXiaoXi);
			}
			transaction.show(messageFaChuXiaoXi);
			transaction.commit();
		}else if (3 == position) {
			messageShouDaoXiaoXi = (messageShouDaoXiaoXi == null ? new MessageShouDaoXiaoXi()
					: messageShouDaoXiaoXi);
			if (!messageShouDaoXiaoXi.isAdded()) {
				transaction.add( R.id.id_content_message,
						messageShouDaoXiaoXi);
			}
			transaction.show(messageShouDaoXiaoXi);
			transaction.commit();
		}
	}

	/**
	 * Only queues hides on the caller's transaction and skips pages still null. The caller
	 * commits.
	 */
	public void hideSubFragment(FragmentTransaction transaction) {
		if (messageShouShuQueRen != null) {
			transaction.hide(messageShouShuQueRen);
		}
		if (messageZaiJieShuJi != null) {
			transaction.hide(messageZaiJieShuJi);
		}
		if (messageFaChuXiaoXi != null) {
			transaction.hide(messageFaChuXiaoXi);
		}
		if (messageShouDaoXiaoXi != null) {
			transaction.hide(messageShouDaoXiaoXi);
		}
	}

	/**
	 * 登录提示对话框
	 */
	private void showLoginDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("登录提示");
		builder.setMessage("是否需要登录");
		// The positive button only dismisses. The neutral button opens LoginActivity with the
		// slide-in animation.
		builder.setPositiveButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		builder.setNeutralButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent_login = new Intent(getActivity(),
						LoginActivity.class);
				startActivity(intent_login);
				getActivity().overridePendingTransition(R.anim.push_left_in,
						R.anim.push_left_out);
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
}
