/*
 * Shows six request categories, each with a badge icon, and refreshes those badges from the
 * server. onCreate draws the list from flags already stored in SharePreferenceUtil and then starts
 * a chain of three AsyncTasks. The first posts type "0" and sets the purchase, borrow, return and
 * drift flags, then starts the type "12" lookup. That lookup starts the type "13" lookup. Each
 * task writes its results to the stored flags, and showView rebuilds the list so getView re-reads
 * them. Tapping a row opens WoGuanDongTaiListActivity with a type code and closes this screen.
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
 * 我关注的分类列表
 */
public class WoGuanDongTaiActivity extends BaseActivity implements
		View.OnClickListener {
	private ListView catergory_listview;// 标签列表
	/**
	 * getCount reads this array, and mTitleValues is indexed by the same position, so both need
	 * six entries in the same order as the badge checks in getView.
	 */
	private Integer[] mImageIds = { R.drawable.catergory_book,// 书籍标签
			R.drawable.catergory_book, R.drawable.catergory_book,// 书籍标签
			R.drawable.catergory_book, R.drawable.catergory_book,// 书籍标签
			R.drawable.catergory_book };// 书籍标签

	private String[] mTitleValues = { "购书申请", "借书申请", "还书申请", "漂流申请", "借入在读", "借出未还"};
	private LayoutInflater layoutInflater;// 布局填充器变量
	/**
	 * Shared store for the badge flags: the network tasks write them and the adapter reads them.
	 */
	private SharePreferenceUtil shareP;
	private ImageView details_imageview_gohome;// 回到首页

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_woguandongtai_list);
		// Must run before initView, which attaches a listener to details_imageview_gohome; that
		// view is null until it is looked up here.
		findViewById();
		initView();
		showView();
		// The first draw uses flags left from an earlier run; rows update when the tasks call
		// showView again.
		MyTask_search_war mytask=new MyTask_search_war();
		mytask.execute();
	}

	@Override
	protected void findViewById() {
		shareP=new SharePreferenceUtil(this);
		catergory_listview = (ListView) findViewById(R.id.catergory_listview);
		details_imageview_gohome = (ImageView) findViewById(R.id.details_imageview_gohome);
	}

	@Override
	protected void initView() {
		details_imageview_gohome.setOnClickListener(this);
	}

	private void showView(){
		// A new adapter each call makes every row re-read the stored flags.
		catergory_listview.setAdapter(new CatergorAdapter());
		catergory_listview.setAdapter(new CatergorAdapter());
		catergory_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Maps a row to a server type code: 0→"4", 1→"7", 2→"6", 3→"8", 4→"13", 5→"12".
				// Any other position keeps "4". For example, row 2 (还书申请) sends "6", the same code
				// the first task treats as a return request.
				String type = "4";
				if (position == 0) {
					type = "4";
				}
				if (position == 1) {
					type = "7";
				}
				if (position == 2) {
					type = "6";
				}
				if (position == 3) {
					type = "8";
				}
				if (position == 4) {
					type = "13";
				}
				if (position == 5) {
					type = "12";
				}
				Intent resultIntent = new Intent(WoGuanDongTaiActivity.this,
						WoGuanDongTaiListActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("type", type);
				resultIntent.putExtras(bundle);
				WoGuanDongTaiActivity.this.startActivity(resultIntent);
				WoGuanDongTaiActivity.this.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
				// This screen is finished, so going back from the list does not return here.
				WoGuanDongTaiActivity.this.finish();
			}
		});
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.details_imageview_gohome:
			goback();
			break;
		default:
			break;
		}
	}

	private void goback() {
		// Leaves through openActivity to MainTab rather than only finishing.
		openActivity(MainTab.class);
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		finish();
	}

	private class CatergorAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mImageIds.length;// 图片数量和文字数量相等
		}

		@Override
		public Object getItem(int position) {
			return 0;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// The new holder is replaced by the tagged one when convertView is recycled, so only
			// freshly inflated rows keep it.
			ViewHolder holder = new ViewHolder();
			layoutInflater = LayoutInflater.from(WoGuanDongTaiActivity.this);
			if (convertView == null) {
				convertView = layoutInflater.inflate(
						R.layout.activity_category_item, null);
				holder.image = (ImageView) convertView
						.findViewById(R.id.catergory_image);
				holder.iv_show= (ImageView) convertView
						.findViewById(R.id.iv_show);
				holder.title = (TextView) convertView
						.findViewById(R.id.catergoryitem_title);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// 绑定数据
			holder.image.setImageResource(mImageIds[position]);
			holder.title.setText(mTitleValues[position]);
			// The badge is hidden first so a recycled row does not carry over the previous row's
			// visible badge. Positions 0 to 5 then each read their own flag.
			holder.iv_show.setVisibility(View.GONE);
			if(position==0){
				if(shareP.getGouShuShenQing()){
					holder.iv_show.setVisibility(View.VISIBLE);
				}else{
					holder.iv_show.setVisibility(View.GONE);
				}
			}
			if(position==1){
				if(shareP.getJieShuShenQing()){
					holder.iv_show.setVisibility(View.VISIBLE);
				}else{
					holder.iv_show.setVisibility(View.GONE);
				}
			}
			if(position==2){
				if(shareP.getHuanShuShenQing()){
					holder.iv_show.setVisibility(View.VISIBLE);
				}else{
					holder.iv_show.setVisibility(View.GONE);
				}
			}
			if(position==3){
				if(shareP.getPiaoLiuShenQing()){
					holder.iv_show.setVisibility(View.VISIBLE);
				}else{
					holder.iv_show.setVisibility(View.GONE);
				}
			}
			if(position==4){
				if(shareP.getJieRuZaiDu()){
					holder.iv_show.setVisibility(View.VISIBLE);
				}else{
					holder.iv_show.setVisibility(View.GONE);
				}
			}
			if(position==5){
				if(shareP.getJieChuWeiHuan()){
					holder.iv_show.setVisibility(View.VISIBLE);
				}else{
					holder.iv_show.setVisibility(View.GONE);
				}
			}
			
			return convertView;
		}
	}// 标签自定义适配器类结束

	public static class ViewHolder {//标签缓存优化类
		ImageView image;// 图片内容
		ImageView iv_show;// 新动态提示图标
		TextView title;// 标签名称
	}// 标签缓存优化类结束

	/**
	 * First task in the chain: it fetches the request-type notices behind rows 0 to 3.
	 */
	private class MyTask_search_war extends AsyncTask<String, Integer, String> {// 网络访问异步请求类
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {// doInBackground方法是不在主线程里的
			// 子线程
			String response = "";
			// Without a network connection the literal "netfail" is returned, and onPostExecute
			// checks for it with endsWith.
			if (HttpUtils.isNetAvailable(WoGuanDongTaiActivity.this)) {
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
								return "0";
							}
							@Override
							public String getName() {
								return "type";
							}
						} };
				// The request carries the stored userId and a fixed type of "0".
				response = HttpUtils.postByHttpClient(WoGuanDongTaiActivity.this,
						"/admin/flow_link_war_show.htm", nvp);
				LogUtil.d("提交后台登录", response + "");
			} else {
				response = "netfail";
			}
			return response;
		}

		@Override
		protected void onPostExecute(String result) {// onPostExecute方法是在主线程里的
			super.onPostExecute(result);
			// The next task starts before this result is parsed, so the chain continues whatever
			// this request returned.
			MyTask_show_war_12 mytask = new MyTask_show_war_12();
			mytask.execute();
			if (result != null) {
				// Every failure path resets the four request flags and the overall flag to false,
				// so stale badges are cleared. These paths are: no network, a null result, a
				// result field other than "true", and JSON that fails to parse.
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
							JSONArray json_array = json_ob.getJSONArray("note");
							// Flags are cleared before the loop, so only entries in this response
							// turn them on; duplicate entries just set true again.
							shareP.setGouShuShenQing(false);
							shareP.setHuanShuShenQing(false);
							shareP.setJieShuShenQing(false);
							shareP.setPiaoLiuShenQing(false);
							shareP.setIfShowWoguandongtai(false);
							for (int i = 0; i < json_array.length(); i++) {
								JSONObject js_book = json_array.getJSONObject(i);
								String re_type=js_book.getString("type");
								String re_changeType=js_book.getString("changeType");
								// With changeType "0", type 4 sets purchase, 6 sets return plus
								// the 收书 flag, 7 sets borrow and 8 sets drift, and each also sets
								// the overall flag. With changeType "2", type 6 sets only the 收书
								// and confirm flags. Other combinations are ignored; for example
								// {"type":"7","changeType":"0"} lights the badge on row 1.
								if(re_changeType.equals("0"))
								{
									if(re_type.equals("4")){
										shareP.setGouShuShenQing(true);
										shareP.setIfShowWoguandongtai(true);
									}
									if(re_type.equals("6")){
										shareP.setHuanShuShenQing(true);
										shareP.setHuanShuShouShu(true);
										shareP.setIfShowWoguandongtai(true);
									}
									if(re_type.equals("7")){
										shareP.setJieShuShenQing(true);
										shareP.setIfShowWoguandongtai(true);
									}
									if(re_type.equals("8")){
										shareP.setPiaoLiuShenQing(true);
										shareP.setIfShowWoguandongtai(true);
									}
								}else if(re_changeType.equals("2")){
									if(re_type.equals("6")){
										shareP.setHuanShuShouShu(true);
										shareP.setIfShowShouShuqueren(true);
									}
								}
							}
							// The list is redrawn here only on success; other outcomes wait for
							// the final showView in MyTask_show_war_13.
							showView();
						} else {
							shareP.setGouShuShenQing(false);
							shareP.setHuanShuShenQing(false);
							shareP.setJieShuShenQing(false);
							shareP.setPiaoLiuShenQing(false);
							shareP.setIfShowWoguandongtai(false);
						}
					} catch (Exception e) {
						shareP.setGouShuShenQing(false);
						shareP.setHuanShuShenQing(false);
						shareP.setJieShuShenQing(false);
						shareP.setPiaoLiuShenQing(false);
						shareP.setIfShowWoguandongtai(false);
						LogUtil.e("result", result + "____" + e.toString());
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
	 * Second task: it asks for type "12", which drives the badge on row 5.
	 */
	private class MyTask_show_war_12 extends AsyncTask<String, Integer, String> {// 网络访问异步请求类
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		@Override
		protected String doInBackground(String... params) {// doInBackground方法是不在主线程里的
			// 子线程
			String response = "";
			if (HttpUtils.isNetAvailable(WoGuanDongTaiActivity.this)) {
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
								return "12";
							}
							@Override
							public String getName() {
								return "type";
							}
						} };
				response = HttpUtils.postByHttpClient(WoGuanDongTaiActivity.this,
						"/admin/flow_link_list_find.htm", nvp);
				LogUtil.d("提交后台", response + "");
			} else {
				response = "netfail";
			}
			return response;
		}
		@Override
		protected void onPostExecute(String result) {// onPostExecute方法是在主线程里的
			super.onPostExecute(result);
			// Cleared before any branch, so the flag is true only when a non-empty note array
			// arrives; a null result leaves it false.
			shareP.setJieChuWeiHuan(false);
			// The last task is started before this result is parsed.
			MyTask_show_war_13 myTask_show_war_13=new MyTask_show_war_13();
			myTask_show_war_13.execute();
			if (result != null) {
				if (result.endsWith("netfail")) {
					shareP.setJieChuWeiHuan(false);
				} else {
					try {
						JSONObject json_ob = new JSONObject(result);
						if (json_ob.getString("result").equals("true")) {
							JSONArray json_array = json_ob.getJSONArray("note");
							// Any non-empty note list, even one entry, turns on this row's flag
							// and the overall flag. An empty list clears only this row's flag.
							if(json_array.length()>0){
								shareP.setJieChuWeiHuan(true);
								shareP.setIfShowWoguandongtai(true);
							}else{
								shareP.setJieChuWeiHuan(false);
							}
						} else {
							shareP.setJieChuWeiHuan(false);
						}
					} catch (Exception e) {
						shareP.setJieChuWeiHuan(false);
						LogUtil.e("result", result + "____" + e.toString());
						e.printStackTrace();
					}
				}
			} 
		}
	}
	/**
	 * Last task: it asks for type "13", which drives the badge on row 4, and it does not start
	 * another task.
	 */
	private class MyTask_show_war_13 extends AsyncTask<String, Integer, String> {// 网络访问异步请求类
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		@Override
		protected String doInBackground(String... params) {// doInBackground方法是不在主线程里的
			// 子线程
			String response = "";
			if (HttpUtils.isNetAvailable(WoGuanDongTaiActivity.this)) {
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
								return "13";
							}
							@Override
							public String getName() {
								return "type";
							}
						} };
				response = HttpUtils.postByHttpClient(WoGuanDongTaiActivity.this,
						"/admin/flow_link_list_find.htm", nvp);
				LogUtil.d("提交后台", response + "");
			} else {
				response = "netfail";
			}
			return response;
		}
		@Override
		protected void onPostExecute(String result) {// onPostExecute方法是在主线程里的
			super.onPostExecute(result);
			// Reset first, following the same rule as the type "12" task.
			shareP.setJieRuZaiDu(false);
			if (result != null) {
				if (result.endsWith("netfail")) {
					shareP.setJieRuZaiDu(false);
				} else {
					try {
						JSONObject json_ob = new JSONObject(result);
						if (json_ob.getString("result").equals("true")) {
							JSONArray json_array = json_ob.getJSONArray("note");
							if(json_array.length()>0){
								shareP.setJieRuZaiDu(true);
								shareP.setIfShowWoguandongtai(true);
							}else{
								shareP.setJieRuZaiDu(false);
							}
						} else {
							shareP.setJieRuZaiDu(false);
						}
					} catch (Exception e) {
						shareP.setJieRuZaiDu(false);
						LogUtil.e("result", result + "____" + e.toString());
						e.printStackTrace();
					}
				}
			} 
			// Runs after every outcome of this task, so the rows reflect all flags the chain has
			// written.
			showView();
		}
	}
}
