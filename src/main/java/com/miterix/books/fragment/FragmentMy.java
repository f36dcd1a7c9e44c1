/*
 * Builds the user's profile page. It shows the logged-in user's name, ID and six book counters,
 * all read from SharePreferenceUtil, or fixed guest placeholders when nobody is logged in. Taps on
 * its rows go to settings, feedback, about, profile editing, a help web page, sharing or logout.
 * onCreateView must run in order: it finds the views, attaches this fragment as the single click
 * listener, fills in the data, and then subscribes to sticky EventBus events so that a
 * profile-change event can update the shown name. Every tap first checks the stored login flag,
 * and when logged out any tap only offers the login dialog.
 */
package com.miterix.books.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.miterix.books.R;
import com.miterix.books.entity.EventBusEntity;
import com.miterix.books.service.RequestURL;
import com.miterix.books.ui.AboutActivity;
import com.miterix.books.ui.LoginActivity;
import com.miterix.books.ui.ReactionActivity;
import com.miterix.books.ui.SetMyInfoActivity;
import com.miterix.books.ui.SettingActivity;
import com.miterix.books.utils.SharePreferenceUtil;

import de.greenrobot.event.EventBus;

/**
 * One View.OnClickListener implementation serves every clickable row, so onClick tells the rows
 * apart by view id.
 */
public class FragmentMy extends Fragment implements View.OnClickListener{

	//------声明------
	private RelativeLayout more_seting,more_opinion,more_changepwd,more_aboutus,more_help;
	private Button logout;
	private LinearLayout layout_myinfo;
	private TextView tv_username;
	private TextView tv_userid;
	private TextView tv_shoucang_num;//收藏数目
	private TextView tv_chujie_num;//出借数目
	private TextView tv_jieruzhong_num;//借入中数目
	private TextView tv_chushou_num;//出售数目
	private TextView tv_piaoliu_num;//漂流书数目
	private TextView tv_jiechuzhong_num;//借出中数目
	private SharePreferenceUtil shareP;
	private TextView fenxiang;
	private AlertDialog exitDialog;
	//---分享的地址---//
	private String url_1="http://dwz.cn/QH0y4";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getArguments();
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view=inflater.inflate(R.layout.fragment_my, null);
		initView(view);	
		setLinstener();
		initData();
		// The guard stops the same fragment from being registered twice when its view is created
		// again while the instance lives on. registerSticky also delivers the last posted sticky
		// event of a subscribed type right away.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().registerSticky(this);		
		}
		return view;
	}

	/**
	 * EventBus finds this handler by its method name and runs it on the UI thread. Only an event
	 * whose message equals "修改成功" changes the name, and every other event is ignored.
	 */
	public void onEventMainThread(EventBusEntity event) {
		//接收到分发的事件
		if(event.getMessage().equals("修改成功"))
		{
			tv_username.setText(event.getName());
		}
	}
	@Override
	public void onDestroy() {
		
		super.onDestroy();
		// This undoes the registration made in onCreateView, so the bus keeps no reference to a
		// destroyed fragment.
		EventBus.getDefault().unregister(this);
	}	
	//---------初始化----------//
	private void initView(View view)
	{
		// shareP is created here, so initView must run before initData and before any click
		// reaches onClick.
		shareP=new SharePreferenceUtil(getActivity());
		fenxiang= (TextView) view.findViewById(R.id.fenxiang);
		tv_username = (TextView) view.findViewById(R.id.tv_username);
		tv_userid = (TextView) view.findViewById(R.id.tv_userid);
		tv_shoucang_num=(TextView) view.findViewById(R.id.tv_shoucang_num);
		tv_chujie_num=(TextView) view.findViewById(R.id.tv_chujie_num);
		tv_jieruzhong_num=(TextView) view.findViewById(R.id.tv_jieruzhong_num);
		tv_chushou_num=(TextView) view.findViewById(R.id.tv_chushou_num);
		tv_piaoliu_num=(TextView) view.findViewById(R.id.tv_piaoliu_num);
		tv_jiechuzhong_num=(TextView) view.findViewById(R.id.tv_jiechuzhong_num);
		more_seting=(RelativeLayout) view.findViewById(R.id.more_seting);
		more_opinion=(RelativeLayout) view.findViewById(R.id.more_opinion);
		more_changepwd=(RelativeLayout) view.findViewById(R.id.more_changepwd);
		more_aboutus=(RelativeLayout) view.findViewById(R.id.more_aboutus);
		more_help=(RelativeLayout) view.findViewById(R.id.more_help);	
		logout=(Button) view.findViewById(R.id.logout);
		layout_myinfo=(LinearLayout) view.findViewById(R.id.layout_myinfo);
	}
	//--------数据初始化-------//
	protected void initData() {
		// Each counter label is the fixed prefix joined to the stored value. For example, a stored
		// favourites count of 3 shows as "收藏：3".
		if(shareP.getIfLogin())//如果用户已经登陆，使用本地保存的数据
		{
			tv_username.setText(shareP.getUserName());
			tv_userid.setText("ID: "+shareP.getUserID());
			tv_shoucang_num.setText("收藏："+shareP.gettv_shoucang_num());
			tv_chujie_num.setText("出借："+shareP.gettv_chujie_num());
			tv_jieruzhong_num.setText("借入中："+shareP.gettv_jieruzhong_num());
			tv_chushou_num.setText("出售："+shareP.gettv_chushou_num());
			tv_piaoliu_num.setText("漂流："+shareP.gettv_piaoliu_num());
			tv_jiechuzhong_num.setText("借出中："+shareP.gettv_jiechuzhong_num());
			logout.setText("注销");
		}
		else//如果用户还没有登陆，使用初始化的数据
		{
			tv_username.setText("游客");
			tv_userid.setText("ID： 10058912");
			tv_shoucang_num.setText("收藏：0");
			tv_chujie_num.setText("出借：0");
			tv_jieruzhong_num.setText("借入中：0");
			tv_chushou_num.setText("出售：0");
			tv_piaoliu_num.setText("漂流：0");
			tv_jiechuzhong_num.setText("借出中：0");
			// Guests never see the logout button, because the guest branch hides it.
			logout.setVisibility(View.GONE);
		}
	}
	//--------点击事件--------//
	protected void setLinstener() {
		fenxiang.setOnClickListener(this);
		more_seting.setOnClickListener(this);
		more_opinion.setOnClickListener(this);
		more_changepwd.setOnClickListener(this);
		more_aboutus.setOnClickListener(this);
		more_help.setOnClickListener(this);
		logout.setOnClickListener(this);
		layout_myinfo.setOnClickListener(this);
		
	}
	@Override
	public void onClick(View v) {
		// Login is checked at click time, not at setup. A guest tapping settings, share or any
		// other row gets only the login prompt.
		if (shareP.getIfLogin()) 
		{
			switch (v.getId()) 
			{
			case R.id.fenxiang:
				showShare();
				break;
			case R.id.more_seting:
				Intent intent_more_seting = new Intent(getActivity(),
						SettingActivity.class);
				startActivity(intent_more_seting);
				getActivity().overridePendingTransition(R.anim.push_left_in,
						R.anim.push_left_out);
				break;
			case R.id.more_help:
				// The help page address is RequestURL.URL followed by "/help.html". It opens
				// through ACTION_VIEW, so whichever app handles the URI shows it.
				Uri uri= Uri.parse(RequestURL.URL+"/help.html");
				Intent intent=new Intent(Intent.ACTION_VIEW,uri);
				startActivity(intent);
				break;
			case R.id.more_opinion:
				Intent intent_more_opinion = new Intent(getActivity(),
						ReactionActivity.class);
				startActivity(intent_more_opinion);
				getActivity().overridePendingTransition(R.anim.push_left_in,
						R.anim.push_left_out);
				break;
			case R.id.more_aboutus:
				Intent intent_more_aboutus = new Intent(getActivity(),
						AboutActivity.class);
				startActivity(intent_more_aboutus);
				getActivity().overridePendingTransition(R.anim.push_left_in,
						R.anim.push_left_out);
				break;
			case R.id.layout_myinfo:
				Intent intent_layout_myinfo = new Intent(getActivity(),
						SetMyInfoActivity.class);
				startActivity(intent_layout_myinfo);
				getActivity().overridePendingTransition(R.anim.push_left_in,
						R.anim.push_left_out);
				break;
			case R.id.logout:
				showExitDialog();
				break;
			default:
				break;
			}
		}
		else
		{
			showLoginDialog();
		}
	}
	//--------分享--------//
	private void showShare() {
		final String url=url_1;  //跳转链接
		// The SDK is initialised before the OnekeyShare builder is created and shown.
		ShareSDK.initSDK(getActivity());
		OnekeyShare oks = new OnekeyShare();
		// 关闭sso授权
		oks.disableSSOWhenAuthorize();
		// 分享标题
		 oks.setTitle(getString(R.string.share));
		// 标题跳转链接
		 oks.setTitleUrl(url);
		// 分享文本
		 oks.setText("我在使用“易读书馆”，邀请你一起来使用！登陆后记得加我为好友，我的ID是"+shareP.getUserID()+"；下载链接:"+url+"  ;或者在应用市场搜索“易读书馆”下载噢");
		// 分享链接
		oks.setUrl(url);
		// 评论内容
		oks.setComment("我在使用“易读书馆”，邀请你一起来使用！登陆后记得加我为好友，我的ID是"+shareP.getUserID()+"；下载链接:"+url+"  ;或者在应用市场搜索“易读书馆”下载噢");
		// 分享此内容的网站名称
		oks.setSite(getString(R.string.app_name));
		// 分享此内容的网站地址
		oks.setSiteUrl(url);
		// 启动分享GUI
		oks.show(getActivity());

	}
	
	
	//--------退出登录确认对话框---------//
	private void showExitDialog()
	{   
		//上下文，需要为getActivity()
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("注销用户");
		builder.setMessage("确定要退出用户");
		// The positive button is labelled "取消" and only closes the dialog. The neutral button,
		// labelled "确定", carries out the logout.
		builder.setPositiveButton("取消",
				new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog,int which){
				dialog.dismiss();
			}});
		builder.setNeutralButton("确定",
				new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				/*
				* 需要的操作：设置记住密码无效，取消三方登陆，转到登陆界面
				* */
				shareP.setIfSaveUserName(false);//设置记住密码无效
				// Clearing the remembered-name flag and setting the third-party-login flag to 0
				// means the login screen starts without those saved settings.
				shareP.setIfThreeLogin(0);//设置取消三方登陆
                Intent intent_logout = new Intent(getActivity(),
                        LoginActivity.class);
                // The login screen opens on top. The hosting activity is not finished here.
                startActivity(intent_logout);
                getActivity().overridePendingTransition(R.anim.push_left_in,
                        R.anim.push_left_out);
                dialog.dismiss();
               

			}});
		builder.create().show();//显示对话框
	}
	//--------登陆---------//
		private void showLoginDialog()
		{   
			//上下文，需要为getActivity()
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("登录提示");
			builder.setMessage("是否需要登录");
			builder.setPositiveButton("取消",
					new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog,int which){
					dialog.dismiss();
				}});
			// As in the logout dialog, only the neutral "确定" button acts, opening LoginActivity
			// with the same slide animation.
			builder.setNeutralButton("确定",
					new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
			                Intent intent_login = new Intent(getActivity(),
			                        LoginActivity.class);
			                startActivity(intent_login);
			                getActivity().overridePendingTransition(R.anim.push_left_in,
			                        R.anim.push_left_out);
			                dialog.dismiss();

				}});
			builder.create().show();//显示对话框
		}
	
	
}
