/*
 * Shows one fixed guide image in a MyImageView, plus a home icon that closes the screen with a
 * slide animation. findViewById must run before initView, which uses the icon it finds.
 */
package com.miterix.books.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.miterix.books.R;
import com.miterix.books.ui.base.BaseActivity;
import com.miterix.books.widgets.MyImageView;

/**
 *新手宝典 
 *
 */
public class XinShouActivity extends BaseActivity{

	private ImageView details_imageview_gohome;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_xinshou);
		findViewById();
		initView();
	}

	@Override
	protected void findViewById() {
		details_imageview_gohome = (ImageView) this
				.findViewById(R.id.details_imageview_gohome);
		
		// The view with this ID must be a MyImageView in the layout, or this cast throws
		// ClassCastException.
		MyImageView myImageView  =	(MyImageView)findViewById(R.id.MyImageView);
		myImageView.setImageDrawable(getResources().getDrawable(R.drawable.xinshoubaodian));
	}

	@Override
	protected void initView() {
		details_imageview_gohome.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				goback();
			}
		});
	}
	/**
	 *  返回
	 */
	private void goback() {
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		finish();
	}
}
