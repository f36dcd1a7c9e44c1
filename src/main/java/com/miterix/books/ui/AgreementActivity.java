/*
 * Shows an agreement with accept and decline buttons. Accepting opens RegisterActivity and closes
 * this screen, while declining or tapping the back image just closes it with the left-push slide
 * animation.
 */
package com.miterix.books.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.miterix.books.R;
import com.miterix.books.ui.base.BaseActivity;

public class AgreementActivity extends BaseActivity {
	private ImageView details_imageview_gohome;
	private Button bt_submit, bt_jujue;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_agreement);
		// findViewById must run before initView, since initView attaches listeners to the three
		// views found there.
		findViewById();
		initView();
	}

	@Override
	protected void findViewById() {
		details_imageview_gohome = (ImageView) findViewById(R.id.details_imageview_gohome);
		bt_submit = (Button) findViewById(R.id.bt_submit);
		bt_jujue = (Button) findViewById(R.id.bt_jujue);
	}

	@Override
	protected void initView() {
		details_imageview_gohome.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				goback();
			}
		});
		bt_submit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The register screen is started first and this one finished afterwards, so
				// pressing back from registration does not return to the agreement.
				openActivity(RegisterActivity.class);
				overridePendingTransition(R.anim.push_left_in,
						R.anim.push_left_out);
				finish();
			}
		});
		bt_jujue.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				goback();
			}
		});
	}

	private void goback() {
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		finish();
	}
}
