/*
 * Shows a four-row menu of book-receiving categories (buy, borrow, drift, return), each row with a
 * badge icon whose visibility comes from flags stored in SharePreferenceUtil. On create it posts a
 * request with type "1"; when that finishes, its onPostExecute starts a second request with type
 * "0", so the two run one after the other. Each result clears a group of stored flags, sets the
 * ones matching entries in the response's "note" array, and may call showView, which installs a
 * fresh adapter so the badges reread the flags. Tapping a row opens ShouShuQueRenListActivity with
 * a numeric type code and closes this screen; the home icon returns to MainTab.
 */
package com.miterix.books.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.miterix.books.MainTab;
import com.miterix.books.R;
import com.miterix.books.https.HttpUtils;
import com.miterix.books.ui.base.BaseActivity;
import com.miterix.books.utils.LogUtil;
import com.miterix.books.utils.SharePreferenceUtil;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class ShouShuQueRenActivity extends BaseActivity implements
		View.OnClickListener {

	private ListView catergory_listview;
	private ImageView details_imageview_gohome;


	private LayoutInflater layoutInflater;

	/**
	 * Four entries; this length is the adapter's row count, and each index lines up with
	 * mTitleValues and with the position-to-type mapping in onItemClick.
	 */
	private Integer[] mImageIds = { R.drawable.catergory_book,
			R.drawable.catergory_book, R.drawable.catergory_book,
			R.drawable.catergory_book};
	private String[] mTitleValues = { "购书收书", "借书收书", "漂流收书", "还书收书"};

	/**
	 * Shared by the adapter, which only reads the ShouShu flags, and by both tasks, which write
	 * them.
	 */
	private SharePreferenceUtil shareP;//存放申请状态

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_woguandongtai_list);
		// Must run before initView and showView, which use the views and shareP assigned here.
		findViewById();
		initView();
		showView();
		//收书
		MyTask_search_war_1 task = new MyTask_search_war_1();
		task.execute();
	}

	@Override
	protected void findViewById() {
		shareP = new SharePreferenceUtil(this);

		catergory_listview = (ListView) findViewById(R.id.catergory_listview);
		details_imageview_gohome = (ImageView) findViewById(R.id.details_imageview_gohome);


	}

	@Override
	protected void initView() {

		details_imageview_gohome.setOnClickListener(this);
	}

	private void showView() {
		catergory_listview.setAdapter(new CatergorAdapter());
		catergory_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				
				//进入收书确认列表页面
				String type = "1";
				
				if(position==0){//购书
					type="4";
				}
				
				if(position==1){//借书
					type="7";
				}
				
				if(position==2){//漂流
					type="8";
				}
				if(position==3){//还书
					type="6";
				}
				
				
				
				
				// For example, tapping row 1 (借书) sends type "7" in the "type" extra.
				Intent resultIntent = new Intent(ShouShuQueRenActivity.this,ShouShuQueRenListActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("type", type);
				resultIntent.putExtras(bundle);
				startActivity(resultIntent);
				overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out); 
				// This screen is closed once the list screen is started.
				finish();
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.details_imageview_gohome:
			goback();
			break;

		}

	}

	/**
	 * Opens MainTab through BaseActivity.openActivity, then closes this screen with the same slide
	 * animation used when opening the list.
	 */
	private void goback() {
		openActivity(MainTab.class);
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		finish();
	}

	private class CatergorAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mImageIds.length;
		}

		@Override
		public Object getItem(int position) {
			return 0;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new holder is built on every call, but it is replaced by the stored tag when a
			// recycled view is passed in.
			ViewHolder holder = new ViewHolder();
			layoutInflater = LayoutInflater.from(ShouShuQueRenActivity.this);
			if (convertView == null) {
				convertView = layoutInflater.inflate(
						R.layout.activity_category_item, null);
				holder.image = (ImageView) convertView
						.findViewById(R.id.catergory_image);
				holder.iv_show = (ImageView) convertView
						.findViewById(R.id.iv_show);
				holder.title = (TextView) convertView
						.findViewById(R.id.catergoryitem_title);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			
			
			holder.image.setImageResource(mImageIds[position]);
			holder.title.setText(mTitleValues[position]);
			
			// Reset first so a recycled row never keeps a badge that was visible for another
			// position.
			holder.iv_show.setVisibility(View.GONE);
			
			// Position-to-flag mapping follows the titles: 0 buy, 1 borrow, 2 drift, 3 return;
			// each row shows its badge only when its flag is true.
			if(position==0){
				if(shareP.getGouShuShouShu()){
					holder.iv_show.setVisibility(View.VISIBLE);
				}else{
					holder.iv_show.setVisibility(View.GONE);
				}
				
			}
			
			if(position==1){
				if(shareP.getJieShuShouShu()){
					holder.iv_show.setVisibility(View.VISIBLE);
				}else{
					holder.iv_show.setVisibility(View.GONE);
				}
				
			}
			
			if(position==3){
				if(shareP.getHuanShuShouShu()){
					holder.iv_show.setVisibility(View.VISIBLE);
				}else{
					holder.iv_show.setVisibility(View.GONE);
				}
				
			}
			
			if(position==2){
				if(shareP.getPiaoLiuShouShu()){
					holder.iv_show.setVisibility(View.VISIBLE);
				}else{
					holder.iv_show.setVisibility(View.GONE);
				}
				
			}
			
			

			return convertView;
		}

	}

	public static class ViewHolder {

		TextView title;
		ImageView image;
		ImageView iv_show;

	}
	
	/**
	 * 网络请求 已提交申请
	 * 
	 */

	private class MyTask_search_war extends AsyncTask<String, Integer, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		/**
		 * Posts userId and type "0" to the same endpoint as the type "1" request, or returns the
		 * "netfail" marker without a request when no network is available.
		 */
		@Override
		protected String doInBackground(String... params) {
			String result;

			if (HttpUtils.isNetAvailable(ShouShuQueRenActivity.this)) {

				NameValuePair[] nvp = {

				new NameValuePair() {

					@Override
					public String getValue() {
						// The value is read from shareP when HttpUtils reads the pair, not when
						// the array is built.
						return shareP.getUserID();
					}

					@Override
					public String getName() {
						return "userId";
					}
				},

				new NameValuePair() {

					@Override
					public String getValue() {
						return "0";
					}

					@Override
					public String getName() {
						return "type";
					}
				}

				};

				result = HttpUtils.postByHttpClient(
						ShouShuQueRenActivity.this,
						"/admin/flow_link_war_show.htm", nvp);

				LogUtil.d("提交后台登录", "" + result);
			} else {
				result = "netfail";
			}

			return result;

		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// A null result is handled like "netfail": all four application flags and the overall
			// dynamics flag are cleared.
			if (result != null) {
				if (result.endsWith("netfail")) {

					shareP.setGouShuShenQing(false);
					shareP.setHuanShuShenQing(false);
					shareP.setJieShuShenQing(false);
					shareP.setPiaoLiuShenQing(false);
					shareP.setIfShowWoguandongtai(false);

				} else {

					try {
						JSONObject json_ob = new JSONObject(result);
						if (json_ob.getString("result").equals("true")) {

							JSONArray json_array = json_ob
									.getJSONArray("note");

							// Cleared before the loop so only entries present in this response
							// turn flags on; e.g. a note holding one entry with type "7" and
							// changeType "0" leaves only JieShuShenQing and IfShowWoguandongtai
							// true.
							shareP.setGouShuShenQing(false);
							shareP.setHuanShuShenQing(false);
							shareP.setJieShuShenQing(false);
							shareP.setPiaoLiuShenQing(false);
							
							shareP.setIfShowWoguandongtai(false);
							
							
							for (int i = 0; i < json_array.length(); i++) {
								JSONObject js_book = json_array
										.getJSONObject(i);
								String re_type = js_book.getString("type");

								String re_changeType = js_book
										.getString("changeType");

								// changeType "0" sets the application flags; for type "6" it also
								// sets the return-receipt flag the adapter reads. changeType "2"
								// with type "6" sets that receipt flag and the overall receipt
								// flag; any other changeType is ignored.
								if(re_changeType.equals("0")){
									//购书
									if(re_type.equals("4")){//buy购书
										shareP.setGouShuShenQing(true);
										shareP.setIfShowWoguandongtai(true);
									}
									//换书
									if(re_type.equals("6")){//换书replace
										shareP.setHuanShuShenQing(true);
										shareP.setIfShowWoguandongtai(true);
//										收换书
										shareP.setHuanShuShouShu(true);
									}
									//借书
									if(re_type.equals("7")){//借书
										shareP.setJieShuShenQing(true);
										shareP.setIfShowWoguandongtai(true);
									}
									//漂流
									if(re_type.equals("8")){//漂流
										shareP.setPiaoLiuShenQing(true);
										shareP.setIfShowWoguandongtai(true);
									}
								}else if(re_changeType.equals("2")){

									if(re_type.equals("6")){//换书replace
										shareP.setHuanShuShouShu(true);
										shareP.setIfShowShouShuqueren(true);
									}
									
									
									
								}

							}
							
							// Rebuilds the adapter so a HuanShuShouShu flag set in this loop shows
							// on the return row; this happens only when "result" is "true".
							showView();
							
							
						}else{

							// Any "result" value other than "true" clears the same flags as a
							// network failure.
							shareP.setGouShuShenQing(false);
							shareP.setHuanShuShenQing(false);
							shareP.setJieShuShenQing(false);
							shareP.setPiaoLiuShenQing(false);
							shareP.setIfShowWoguandongtai(false);
						}

					} catch (Exception e) {
						// A malformed body, or a missing "result", "note", "type" or "changeType"
						// key, lands here; flags set earlier in the loop are cleared again.
						shareP.setGouShuShenQing(false);
						shareP.setHuanShuShenQing(false);
						shareP.setJieShuShenQing(false);
						shareP.setPiaoLiuShenQing(false);
						shareP.setIfShowWoguandongtai(false);
						
						
						LogUtil.e("result", "" + result + "____" + e.toString());
						e.printStackTrace();

					}

				}
			} else {

				shareP.setGouShuShenQing(false);
				shareP.setHuanShuShenQing(false);
				shareP.setJieShuShenQing(false);
				shareP.setPiaoLiuShenQing(false);
				shareP.setIfShowWoguandongtai(false);
			}

		}
	}
	/**
	 * 网络请求 已收到申请
	 * 
	 */

	private class MyTask_search_war_1 extends AsyncTask<String, Integer, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		/**
		 * Same request as the type "0" task except that "type" is "1"; no network gives "netfail".
		 */
		@Override
		protected String doInBackground(String... params) {
			String result;
			
			if (HttpUtils.isNetAvailable(ShouShuQueRenActivity.this)) {
				
				NameValuePair[] nvp = {
						
						new NameValuePair() {
							
							@Override
							public String getValue() {
								return shareP.getUserID();
							}
							
							@Override
							public String getName() {
								return "userId";
							}
						},
						
						new NameValuePair() {
							
							@Override
							public String getValue() {
								return "1";
							}
							
							@Override
							public String getName() {
								return "type";
							}
						}
						
				};
				
				result = HttpUtils.postByHttpClient(
						ShouShuQueRenActivity.this,
						"/admin/flow_link_war_show.htm", nvp);
				
				LogUtil.d("提交后台登录", "" + result);
			} else {
				result = "netfail";
			}
			
			return result;
			
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			// Started before this result is applied, but its onPostExecute also runs on the UI
			// thread, so it cannot run until this method has returned; its writes to
			// HuanShuShouShu therefore come after the ones below.
			MyTask_search_war task = new MyTask_search_war();
			task.execute();
			
			if (result != null) {
				// On "netfail" the four receipt flags and the overall receipt flag are cleared, so
				// every badge reads false on the next rebuild.
				if (result.endsWith("netfail")) {
					
					shareP.setGouShuShouShu(false);
					shareP.setHuanShuShouShu(false);
					shareP.setJieShuShouShu(false);
					shareP.setPiaoLiuShouShu(false);
					shareP.setIfShowShouShuqueren(false);
					
				} else {
					
					try {
						JSONObject json_ob = new JSONObject(result);
						if (json_ob.getString("result").equals("true")) {
							
							JSONArray json_array = json_ob
									.getJSONArray("note");
							
							// Cleared first so a category keeps its badge only if this response
							// lists it again.
							shareP.setGouShuShouShu(false);
							shareP.setHuanShuShouShu(false);
							shareP.setJieShuShouShu(false);
							shareP.setPiaoLiuShouShu(false);
							
							shareP.setIfShowShouShuqueren(false);
							
							
							for (int i = 0; i < json_array.length(); i++) {
								JSONObject js_book = json_array
										.getJSONObject(i);
								String re_type = js_book.getString("type");
								
								String re_changeType = js_book
										.getString("changeType");
								
								// Covers every changeType except "0", for example "1" or "2";
								// entries with changeType "0" are left to the type "0" request.
								if(!re_changeType.equals("0")){//不等于0
									//购书
									if(re_type.equals("4")){//buy购书
										shareP.setGouShuShouShu(true);
										shareP.setIfShowShouShuqueren(true);
									}
									//换书
									if(re_type.equals("6")){//换书replace
										shareP.setHuanShuShouShu(false);
										shareP.setIfShowShouShuqueren(true);
									}
									//借书
									if(re_type.equals("7")){//借书
										shareP.setJieShuShouShu(true);
										shareP.setIfShowShouShuqueren(true);
									}
									//漂流
									if(re_type.equals("8")){//漂流
										shareP.setPiaoLiuShouShu(true);
										shareP.setIfShowShouShuqueren(true);
									}
									
									// Called once per matching entry; when the note is empty or
									// every entry has changeType "0", the adapter is not rebuilt
									// here and only the follow-up request can refresh the badges.
									showView();
								}
								
							}
							
						}else{
							
							// A response whose "result" is not "true" clears all receipt flags.
							shareP.setGouShuShouShu(false);
							shareP.setHuanShuShouShu(false);
							shareP.setJieShuShouShu(false);
							shareP.setPiaoLiuShouShu(false);
							shareP.setIfShowShouShuqueren(false);
						}
						
					} catch (Exception e) {
						// Parse or key errors clear the receipt flags, including any set earlier
						// in the loop, and log the raw response.
						shareP.setGouShuShouShu(false);
						shareP.setHuanShuShouShu(false);
						shareP.setJieShuShouShu(false);
						shareP.setPiaoLiuShouShu(false);
						shareP.setIfShowShouShuqueren(false);
						
						
						LogUtil.e("result", "" + result + "____" + e.toString());
						e.printStackTrace();
						
					}
					
				}
			} else {
				
				// A null response clears the receipt flags the same way as a network failure.
				shareP.setGouShuShouShu(false);
				shareP.setHuanShuShouShu(false);
				shareP.setJieShuShouShu(false);
				shareP.setPiaoLiuShouShu(false);
				shareP.setIfShowShouShuqueren(false);
			}
			
		}
	}

}
