/*
 * Shows the about screen, which has one interaction: a back image that closes the screen with a
 * left-push slide animation.
 */
package com.miterix.books.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.miterix.books.R;
import com.miterix.books.ui.base.BaseActivity;

public class AboutActivity extends BaseActivity {
	private ImageView details_imageview_gohome;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		// View lookup must run before initView, which attaches the click listener to the image
		// found here and would otherwise get a null field.
		findViewById();
		initView();
	}

	@Override
	protected void findViewById() {
		details_imageview_gohome = (ImageView) findViewById(R.id.details_imageview_gohome);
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
 * Sets the slide animation after finish so the close plays push_left_in and push_left_out.
 */
private void goback() {
	finish();
	overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}

	
}
