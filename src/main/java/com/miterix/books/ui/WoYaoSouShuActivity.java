/*
 * Collects four search terms and opens ShowSearchBookActivity once at least one of them is filled
 * in. The screen starts with the search form visible and the result and loading layouts hidden.
 * The search button reads the trimmed fields through getInput and shows a toast if all four are
 * empty. Otherwise it passes every field, empty ones included, under the keys isbn, bookname,
 * author and publishingCompany. The other button only shows an alert dialog, and the home icon
 * closes the screen with a slide animation.
 */
package com.miterix.books.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.miterix.books.R;
import com.miterix.books.ui.base.BaseActivity;
import com.miterix.books.utils.MessageBox;

public class WoYaoSouShuActivity extends BaseActivity {
	private EditText et_soushu_tiaoma, et_soushu_shuming;
	private EditText et_soushu_chubanshe, et_soushu_zhubian;

	/**
	 * Trimmed copies of the four inputs, refreshed by getInput on each search tap; they start
	 * empty.
	 */
	private String tiaoma = "", shuming = "", chubanshe = "", zhubian = "";

	private Button bt_tushuguanshuku;
	private LinearLayout layout_search_result;
	private LinearLayout loadLayout = null;
	private Button ss_btn;
	private ScrollView layout_soushu;
	private ImageView details_imageview_gohome;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_listview_soushu);

		findViewById();
		initView();
	}

	@Override
	protected void findViewById() {

		// Both extra layouts are set to GONE here, so the first screen shows only the search form.
		bt_tushuguanshuku = (Button) findViewById(R.id.bt_tushuguanshuku);
		layout_search_result = (LinearLayout) findViewById(R.id.layout_search_result);
		layout_search_result.setVisibility(View.GONE);
		loadLayout = (LinearLayout) findViewById(R.id.view_loading_transparent);
		loadLayout.setVisibility(View.GONE);

		ss_btn = (Button) findViewById(R.id.ss_btn);
		layout_soushu = (ScrollView) findViewById(R.id.layout_soushu);
		layout_soushu.setVisibility(View.VISIBLE);
		details_imageview_gohome = (ImageView) findViewById(R.id.details_imageview_gohome);

		et_soushu_tiaoma = (EditText) findViewById(R.id.et_soushu_tiaoma);
		et_soushu_shuming = (EditText) findViewById(R.id.et_soushu_shuming);
		et_soushu_chubanshe = (EditText) findViewById(R.id.et_soushu_chubanshe);
		et_soushu_zhubian = (EditText) findViewById(R.id.et_soushu_zhubian);
	}

	@Override
	public void initView() {
		bt_tushuguanshuku.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MessageBox.CreateAlertDialog("提示", "数据欠缺!",
						WoYaoSouShuActivity.this);
			}
		});
		details_imageview_gohome.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				goback();
			}
		});
		ss_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// getInput must run first, because these fields still hold the values from the
				// previous tap.
				getInput();
				// Input of only spaces counts as empty, because getInput trims each field.
				if (tiaoma.equals("") && zhubian.equals("")
						&& chubanshe.equals("") && shuming.equals("")) {
					Toast.makeText(WoYaoSouShuActivity.this, "请输入任意一项信息。", Toast.LENGTH_SHORT)
							.show();
				} else {
					Intent resultIntent = new Intent(WoYaoSouShuActivity.this,
							ShowSearchBookActivity.class);
					Bundle bundle = new Bundle();
					// Mapping to the extras: tiaoma goes under isbn, shuming under bookname,
					// zhubian under author and chubanshe under publishingCompany.
					bundle.putString("isbn", tiaoma);
					bundle.putString("bookname", shuming);
					bundle.putString("author", zhubian);
					bundle.putString("publishingCompany", chubanshe);
					resultIntent.putExtras(bundle);
					startActivity(resultIntent);

					// This screen is not finished, so returning from the results shows the same
					// filled-in form.
					WoYaoSouShuActivity.this.overridePendingTransition(
							R.anim.push_left_in, R.anim.push_left_out);
				}

			}
		});
	}

	private void getInput() {
		tiaoma = et_soushu_tiaoma.getText().toString().trim();
		shuming = et_soushu_shuming.getText().toString().trim();
		chubanshe = et_soushu_chubanshe.getText().toString().trim();
		zhubian = et_soushu_zhubian.getText().toString().trim();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * The transition is set before finish, and no other screen is opened.
	 */
	private void goback() {
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		finish();
	}

}
