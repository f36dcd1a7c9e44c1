/*
 * Shows a four-row menu of activity counters for the current user and sends each row to its own
 * list screen. onCreate builds the views, clears three of the stored counter flags, draws the list
 * at once and starts MyTask_search_3. That task posts the stored user ID. On a successful reply it
 * stores each count and its flag, then calls showView again. CatergorAdapter reads those flags
 * through shareP together with the count fields, so rows first show 0 and then the fetched
 * numbers. Tapping a row or the home icon opens another screen and finishes this one.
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

/** 
 * 描述：我关注栏目
 */
public class WoGuanDongTaiNewActivity extends BaseActivity implements View.OnClickListener{

	/**
	 * Holds the per-user flags and user ID that onCreate, the adapter and the task read or write.
	 * It is created in findViewById, so it is null until that runs.
	 */
	private SharePreferenceUtil shareP;
	
	private ListView catergory_listview;
	private LayoutInflater layoutInflater;						//用于将xml转换为view
	private ImageView details_imageview_gohome;
	
	/**
	 * Counts from the last successful reply. Each one is written only when its reply value is
	 * above 0, and the adapter shows it only while the matching flag in shareP is true.
	 */
	private int shoudaoxinxi=0;
	private int zaijieshuji = 0;
	private int fachuxinxi = 0;
	private int haoyoushenqing=0;
	
	/**
	 * getCount uses this array's length, so mTitleValues needs at least as many entries or getView
	 * throws on the extra rows.
	 */
	private Integer[] mImageIds = {
			R.drawable.catergory_book,
			R.drawable.catergory_book,
			R.drawable.catergory_book,
			R.drawable.catergory_book
   };
	private String[]	   mTitleValues=new String[]{"收到的信息","在借书籍","发出的信息","好友申请"};
	
	/**
	 * Caches the four child views of a row and is stored as the row's tag, so a recycled row skips
	 * the lookups.
	 */
	public static class ViewHolder {
		ImageView image;
		ImageView iv_show;
		TextView title;
		TextView tv_show;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_woguandongtai_list);
		findViewById();
		initView();
		//对于各种动态信息先都置为false
		shareP.setShouDaoXinXi(false);
		shareP.setZaiJieShuJi(false);
		shareP.setFaChuXinXi(false);
		 // The list is shown before the task runs so it appears at once; the task calls showView
		 // again when its reply arrives.
		 showView();					//初始化是显示界面
		 // Runs the request off the main thread; its onPostExecute then updates the fields and
		 // flags on the main thread.
		 MyTask_search_3 mytask=new MyTask_search_3();
		 mytask.execute();
	}

	@Override
	protected void findViewById() {
		// shareP is created here rather than in onCreate, so this must run before initView and
		// before the flag calls in onCreate.
		shareP = new SharePreferenceUtil(this);
		catergory_listview = (ListView) findViewById(R.id.catergory_listview);
		details_imageview_gohome=(ImageView) this.findViewById(R.id.details_imageview_gohome);
	}
	
	@Override
	protected void initView() {
		details_imageview_gohome.setOnClickListener(this);
	}
	/** 重新显示视图 **/
	private void showView(){
		// A new adapter is set on each call so getView re-reads the flags and counts; the click
		// listener is set again each time as well.
		catergory_listview.setAdapter(new CatergorAdapter());		//视图初始化
		catergory_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position,
					long id) {
				// Each row sends a fixed type string in the extras: row 0 sends "3", row 1 sends
				// "2", and rows 2 and 3 both send "1", each to a different screen.
				if(position==0){
					String type = "3";
					Intent resultIntent = new Intent(WoGuanDongTaiNewActivity.this,
							WoGuanDongTaiListNewActivity_1.class);
					Bundle bundle = new Bundle();
					bundle.putString("type", type);
					resultIntent.putExtras(bundle);
					startActivity(resultIntent);
				}else if(position==1){		//在借书籍
					String type = "2";
					Intent resultIntent = new Intent(WoGuanDongTaiNewActivity.this,
							WoGuanDongTaiListNewActivity_2.class);
					Bundle bundle = new Bundle();
					bundle.putString("type", type);
					resultIntent.putExtras(bundle);
					startActivity(resultIntent);
				}else if(position==2){		//发出信息
					String type = "1";
					Intent resultIntent = new Intent(WoGuanDongTaiNewActivity.this,
							WoGuanDongTaiListNewActivity_3.class);
					Bundle bundle = new Bundle();
					bundle.putString("type", type);
					resultIntent.putExtras(bundle);
					startActivity(resultIntent);
				}else{
					String type = "1";
					Intent resultIntent = new Intent(WoGuanDongTaiNewActivity.this,
							HaoYouShenQingActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("type", type);
					resultIntent.putExtras(bundle);
					startActivity(resultIntent);
				}
				 // The slide animation is set after startActivity, and finish then removes this
				 // screen, so backing out of the target screen does not return here.
				 WoGuanDongTaiNewActivity.this.overridePendingTransition(
						  R.anim.push_left_in, R.anim.push_left_out);
				 finish();
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.details_imageview_gohome:
			goback();
			break;
		}
		
	}
	/**
	 * Opens MainTab explicitly rather than only finishing.
	 */
	private void goback() {
		openActivity(MainTab.class);
		 WoGuanDongTaiNewActivity.this.overridePendingTransition(
				  R.anim.push_left_in, R.anim.push_left_out);
				 finish();
	}
	private class CatergorAdapter extends BaseAdapter {
		public int getCount() {
			return mImageIds.length;
		}

		public Object getItem(int position) {
			return 0;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// A fresh holder is made on every call, but it is replaced by the stored tag when
			// convertView is reused, so only newly inflated rows keep it.
			ViewHolder holder = new ViewHolder();
			layoutInflater = LayoutInflater.from(WoGuanDongTaiNewActivity.this);

			if (convertView == null) {
				convertView = layoutInflater.inflate(
						R.layout.activity_category_item, null);
				holder.image = (ImageView) convertView
						.findViewById(R.id.catergory_image);
				holder.iv_show = (ImageView) convertView.findViewById(R.id.iv_show);
				holder.title = (TextView) convertView
						.findViewById(R.id.catergoryitem_title);
				holder.tv_show = (TextView) convertView
						.findViewById(R.id.tv_show);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.image.setImageResource(mImageIds[position]);
			holder.title.setText(mTitleValues[position]);
			// The arrow icon is hidden on every row.
			holder.iv_show.setVisibility(View.GONE);
			// Every row's badge is visible. It shows the stored count when the flag is true and
			// "0" otherwise. For example, a reply with shoudaoshenqing 3 sets the flag and row 0
			// shows 3, while a reply of 0 clears the flag and the row shows 0.
			if (position == 0) {
				if (shareP.getShouDaoXinXi()) {
					holder.tv_show.setVisibility(View.VISIBLE);
					holder.tv_show.setText(shoudaoxinxi + "");
					holder.iv_show.setVisibility(View.GONE);
				} else {
					holder.tv_show.setVisibility(View.VISIBLE);
					holder.tv_show.setText("0");
					holder.iv_show.setVisibility(View.GONE);
				}
			}
			if (position == 1) {
				if (shareP.getZaiJieShuJi()) {
					holder.tv_show.setVisibility(View.VISIBLE);
					holder.tv_show.setText(zaijieshuji + "");
					holder.iv_show.setVisibility(View.GONE);
				} else {
					holder.tv_show.setVisibility(View.VISIBLE);
					holder.tv_show.setText("0");
					holder.iv_show.setVisibility(View.GONE);
				}

			}
			if (position == 2) {
				if (shareP.getFaChuXinXi()) {
					holder.tv_show.setVisibility(View.VISIBLE);
					holder.tv_show.setText(fachuxinxi + "");
					holder.iv_show.setVisibility(View.GONE);
				} else {
					holder.tv_show.setVisibility(View.VISIBLE);
					holder.tv_show.setText("0");
					holder.iv_show.setVisibility(View.GONE);
				}

			}
			if(position == 3){
				if (shareP.getHaoYouShenQing()) {
					holder.tv_show.setVisibility(View.VISIBLE);
					holder.tv_show.setText(haoyoushenqing + "");
					holder.iv_show.setVisibility(View.GONE);
				} else {
					holder.tv_show.setVisibility(View.VISIBLE);
					holder.tv_show.setText("0");
					holder.iv_show.setVisibility(View.GONE);
				}
			}

			return convertView;
		}
	}
	//查询动态信息
	private class MyTask_search_3 extends AsyncTask<String, Integer, String> {
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {

			// Without a network the task returns "netfail" instead of posting; onPostExecute skips
			// parsing for that value or for null.
			if (HttpUtils.isNetAvailable(WoGuanDongTaiNewActivity.this)) {
				// A single anonymous pair sends the stored user ID under the name userId, read
				// when the request is built on the background thread.
				NameValuePair[] nvp = new NameValuePair[] { new NameValuePair() {
					@Override
					public String getValue() {
						return shareP.getUserID();
					}
					@Override
					public String getName() {
						return "userId";
					}
				} };
				String response = HttpUtils.postByHttpClient(
						WoGuanDongTaiNewActivity.this,
						"/admin/flow_link_numb_find_new.htm", nvp);
				LogUtil.d("提交后台", response + "");
				return response;
			} else {
				return "netfail";
			}
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// For null, or a result ending in netfail, nothing is parsed, but showView still runs
			// below.
			if(result==null||result.endsWith("netfail")){
				
			}else{
				try {
					JSONObject json_ob=new JSONObject(result);
					// The reply must be an object whose result is "true" and whose note array
					// holds, at index 0, an object with four integer counts. Any other result
					// leaves flags and counts as they were.
					if(json_ob.getString("result").equals("true")){
						JSONArray array=json_ob.getJSONArray("note");
						JSONObject jsob=array.getJSONObject(0);
						// Row 0's count comes from the key shoudaoshenqing. A value above 0 is
						// stored with its flag set. A value of 0 or less only clears the flag,
						// leaving the old count field, which the adapter then ignores.
						if(jsob.getInt("shoudaoshenqing")>0){
							shoudaoxinxi  = jsob.getInt("shoudaoshenqing");
							shareP.setShouDaoXinXi(true);
						}else{
							shareP.setShouDaoXinXi(false);
						}
						if(jsob.getInt("zaijieshuji")>0){
							zaijieshuji  = jsob.getInt("zaijieshuji");
							shareP.setZaiJieShuJi(true);
						}else{
							shareP.setZaiJieShuJi(false);
						}
						if(jsob.getInt("fachuxinxi")>0){
							fachuxinxi  = jsob.getInt("fachuxinxi");
							shareP.setFaChuXinXi(true);
						}else{
							shareP.setFaChuXinXi(false);
						}
						if(jsob.getInt("haoyoushenqing")>0){
							haoyoushenqing  = jsob.getInt("haoyoushenqing");
							shareP.setHaoYouShenQing(true);
						}else{
							shareP.setHaoYouShenQing(false);
						}

					}
				} catch (Exception e) {
					// A missing key, an empty note array or a reply that is not JSON ends here.
					// Flags set before the failing key keep their new values.
					LogUtil.e("result", result+"____"+e.toString());
					e.printStackTrace();
				}
			}
			//通知界面更新
			showView();
		}
	}
}
