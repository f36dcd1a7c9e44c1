/*
 * Shows a tab strip with three sub-pages: a sliding underline and a fragment container that holds
 * one page at a time, plus an add button. onCreateView binds the views, wires clicks, sizes the
 * underline to a third of the screen and opens page 0. Each tab click moves the underline and
 * switches the page. If shareP.getIfChange() is true, setSubFragment rebuilds the container with
 * replace. Otherwise showSubFragment hides every page it holds and shows the chosen one. The three
 * page fields persist across switches, so each page is created at most once per fragment instance.
 * The add button needs login, or it shows a login prompt.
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
import com.miterix.books.subfragment.FriendChuJieBook;
import com.miterix.books.subfragment.FriendChuShouBook;
import com.miterix.books.subfragment.FriendpiaoLiuBook;
import com.miterix.books.ui.LoginActivity;
import com.miterix.books.ui.WoYaoSouShuActivity;
import com.miterix.books.utils.SharePreferenceUtil;

public class FragmentFriendBook extends Fragment implements View.OnClickListener {
	private TextView tv_sub2_friendbook, tv_sub3_friendbook, tv_sub4_friendbook;
	private LinearLayout lin_sub2, lin_sub3, lin_sub4;
	private ImageView mTabline;
	private ImageView add;
	/**
	 * Width of one tab in pixels, set in initData. It is both the underline width and the step
	 * between underline positions, e.g. 1080 px / 3 = 360.
	 */
	private int mScreen1_3;

	/**
	 * Pages for positions 0, 1 and 2. Each stays null until it is first shown, then is reused by
	 * both switching paths.
	 */
	private Fragment friendChuShouBook, friendChuJieBook, friendpiaoLiuBook;

	private SharePreferenceUtil shareP;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		getArguments();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_friendbook, null);
		// initView must run first: setLinstener and initData dereference the fields it assigns and
		// would throw NullPointerException otherwise.
		initView(view);
		setLinstener();
		initData();
		return view;
	}

	/**
	 * 初始化view
	 * 
	 * @param view
	 */
	private void initView(View view) {

		shareP = new SharePreferenceUtil(getActivity());
		tv_sub2_friendbook = (TextView) view.findViewById(R.id.tv_sub2_friendbook);
		tv_sub3_friendbook = (TextView) view.findViewById(R.id.tv_sub3_friendbook);
		tv_sub4_friendbook = (TextView) view.findViewById(R.id.tv_sub4_friendbook);

		lin_sub2 = (LinearLayout) view.findViewById(R.id.lin_sub2_friendbook);
		lin_sub3 = (LinearLayout) view.findViewById(R.id.lin_sub3_friendbook);
		lin_sub4 = (LinearLayout) view.findViewById(R.id.lin_sub4_friendbook);

		mTabline = (ImageView) view.findViewById(R.id.imv_tabline_friendbook);
		add = (ImageView) view.findViewById(R.id.add_friendbook);
	}

	/**
	 * 初始化数据
	 */
	protected void initData() {
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);
		mScreen1_3 = outMetrics.widthPixels / 3;
		// 得到顶部下面的红色线条的布局参数
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mTabline.getLayoutParams();
		// 设置这个红色线条的宽度是屏幕宽度的1/3
		lp.width = mScreen1_3;
		mTabline.setLayoutParams(lp);

		setSubFragment(0);
		// 设置开始的时候底部划线处于哪个按钮下
		setmTabline(0);
	}

	/**
	 * 设置监听
	 */
	protected void setLinstener() {
		lin_sub2.setOnClickListener(this);
		lin_sub3.setOnClickListener(this);
		lin_sub4.setOnClickListener(this);
		add.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.lin_sub2_friendbook:
			// Each tab click follows the same pattern. A true getIfChange() rebuilds the container
			// through replace; false keeps already-added pages and only toggles visibility. The
			// underline moves in both cases.
			if (shareP.getIfChange()) {
				setSubFragment(0);
			} else {
				showSubFragment(0);
			}
			// 设置线的位置
			setmTabline(0);

			break;
		case R.id.lin_sub3_friendbook:
			if (shareP.getIfChange()) {
				setSubFragment(1);
			} else {
				showSubFragment(1);
			}
			// 设置线的位置
			setmTabline(1);
			break;
		case R.id.lin_sub4_friendbook:

			if (shareP.getIfChange()) {
				setSubFragment(2);
			} else {
				showSubFragment(2);
			}
			// 设置线的位置
			setmTabline(2);
			break;
		case R.id.add_friendbook:
			// Opens WoYaoSouShuActivity only when shareP reports a login. Otherwise the user is
			// asked first.
			if (shareP.getIfLogin()) {
				Intent intent_add = new Intent(getActivity(), WoYaoSouShuActivity.class);
				startActivity(intent_add);
				getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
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
		// Position times tab width, e.g. position 2 on a 1080 px screen gives 2 * 360 = 720.
		// Integer division can leave up to 2 px unused at the right edge.
		lp.leftMargin = position * mScreen1_3;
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
		// Gives the target position and all three current page fields to
		// TabFragmentHost.clearPages on this same transaction, so whatever it queues commits
		// together with the replace below.
		TabFragmentHost.clearPages(transaction, position, friendChuShouBook, friendChuJieBook, friendpiaoLiuBook);
		if (position == 0) {
			// Creates the page only on first use and keeps it in the field, so later calls reuse
			// the same instance.
			friendChuShouBook = (friendChuShouBook == null ? new FriendChuShouBook()
					: friendChuShouBook);
			// replace removes whatever fragments the container holds and adds this one. The attach
			// and show that follow cover a page that was earlier detached or hidden. A position
			// outside 0–2 matches no branch, so the transaction is never committed.
			transaction.replace(R.id.id_content_friendbook, friendChuShouBook);
			transaction.attach(friendChuShouBook).show(friendChuShouBook);
			transaction.commit();
		} else if (1 == position) {
			friendChuJieBook = (friendChuJieBook == null ? new FriendChuJieBook()
					: friendChuJieBook);
			transaction.replace(R.id.id_content_friendbook, friendChuJieBook);
			transaction.attach(friendChuJieBook).show(friendChuJieBook);
			transaction.commit();
		} else if (2 == position) {
			friendpiaoLiuBook = (friendpiaoLiuBook == null ? new FriendpiaoLiuBook()
					: friendpiaoLiuBook);
			transaction.replace(R.id.id_content_friendbook, friendpiaoLiuBook);
			transaction.attach(friendpiaoLiuBook).show(friendpiaoLiuBook);
			transaction.commit();
		}

	}

	/**
	 * Switches pages without removing any. Pages already added stay in the container hidden, so
	 * their views and state survive the switch.
	 */
	public void showSubFragment(int position) {
		FragmentTransaction transaction = getFragmentManager()
				.beginTransaction();
		// Hides every page first, so only the one shown below ends up visible.
		hideSubFragment(transaction);

		if (position == 0) {
			friendChuShouBook = (friendChuShouBook == null ? new FriendChuShouBook()
					: friendChuShouBook);

			// The page is added to the container only once; adding a fragment that is already
			// added makes the fragment manager throw IllegalStateException.
			if (!friendChuShouBook.isAdded()) {
				transaction.add(R.id.id_content_friendbook, friendChuShouBook);
			}
			transaction.show(friendChuShouBook);
			transaction.commit();
		} else if (1 == position) {
			friendChuJieBook = (friendChuJieBook == null ? new FriendChuJieBook()
					: friendChuJieBook);
			if (!friendChuJieBook.isAdded()) {
				transaction.add(R.id.id_content_friendbook, friendChuJieBook);
			}
			transaction.show(friendChuJieBook);
			transaction.commit();
		} else if (2 == position) {
			friendpiaoLiuBook = (friendpiaoLiuBook == null ? new FriendpiaoLiuBook()
					: friendpiaoLiuBook);
			if (!friendpiaoLiuBook.isAdded()) {
				transaction.add(R.id.id_content_friendbook, friendpiaoLiuBook);
			}
			transaction.show(friendpiaoLiuBook);
			transaction.commit();
		}
	}

	/**
	 * Only queues hide operations on the caller's transaction; the caller commits. Pages never
	 * created are still null and are skipped.
	 */
	public void hideSubFragment(FragmentTransaction transaction) {
		if (friendChuShouBook != null) {
			transaction.hide(friendChuShouBook);
		}
		if (friendChuJieBook != null) {
			transaction.hide(friendChuJieBook);
		}
		if (friendpiaoLiuBook != null) {
			transaction.hide(friendpiaoLiuBook);
		}
	}
	/**
	 * 登录提示对话框
	 */
	private void showLoginDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("登录提示");
		builder.setMessage("是否需要登录");
		// The positive button only dismisses the dialog. The neutral button opens LoginActivity
		// with the same slide animation as the add button.
		builder.setPositiveButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		builder.setNeutralButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent_login = new Intent(getActivity(), LoginActivity.class);
				startActivity(intent_login);
				getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
}
