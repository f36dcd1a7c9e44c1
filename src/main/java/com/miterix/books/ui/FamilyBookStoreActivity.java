/*
 * Shows a fixed three-row menu of listing categories, each with a count of books fetched from the
 * server, and opens FamilyBookCircleActivity for the tapped row. The counts come from three
 * chained AsyncTasks. MyTask_1 queries type "1" into chujie, MyTask_2 queries type "2" into
 * chushou, and MyTask_3 queries type "5" into piaoliuping. Each task starts the next from its
 * onPostExecute, so the requests run one after another. Only MyTask_3 rebinds the adapter, so all
 * three counts appear together after the last response. Any count whose request fails stays an
 * empty string.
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

import com.miterix.books.R;
import com.miterix.books.https.HttpUtils;
import com.miterix.books.ui.base.BaseActivity;
import com.miterix.books.utils.LogUtil;
import com.miterix.books.utils.SharePreferenceUtil;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class FamilyBookStoreActivity extends BaseActivity {

	private ListView catergory_listview;
	private ImageView details_imageview_gohome;
	private LayoutInflater layoutInflater;
	private SharePreferenceUtil shareP;
	/**
	 * Count for row 0, set by MyTask_3 from a type "5" query.
	 */
	private String piaoliuping = ""; 
	/**
	 * Count for row 1, set by MyTask_1 from a type "1" query.
	 */
	private String chujie = ""; 
	/**
	 * Count for row 2, set by MyTask_2 from a type "2" query.
	 */
	private String chushou = ""; 

	/**
	 * Its length sets the adapter's row count of three. It must keep the same length and order as
	 * mTitleValues, because getView indexes both by position.
	 */
	private Integer[] mImageIds = { R.drawable.catergory_book, R.drawable.catergory_book,
			R.drawable.catergory_book};

	private String[] mTitleValues = { "漂流瓶", "出借", "出售"};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		shareP = new SharePreferenceUtil(FamilyBookStoreActivity.this);
		setContentView(R.layout.activity_category);
		findViewById();
		initView();
		MyTask_1 mytask_1 = new MyTask_1();
		mytask_1.execute();
	}

	protected void findViewById() {
		catergory_listview = (ListView) findViewById(R.id.catergory_listview);
		// Bound first with empty counts; MyTask_3 later replaces it so the fetched counts show.
		catergory_listview.setAdapter(new CatergorAdapter());
		catergory_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Row 0 maps to "5", row 1 to "1" and row 2 to "2", the same codes the count tasks
				// query, so a row's count and the list it opens come from the same request. The
				// default "0" is used only for a position above 2, which getCount never yields.
				String type = "0";
				if(position == 1) {
					type = "1";
				}
				if(position == 2) {
					type = "2";
				}
				if(position == 0) {
					type = "5";
				}
				Intent resultIntent = new Intent(FamilyBookStoreActivity.this, FamilyBookCircleActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("type", type);
				resultIntent.putExtras(bundle);
				startActivity(resultIntent);
				overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}
		});
	}

	protected void initView() {
		details_imageview_gohome = (ImageView) findViewById(R.id.details_imageview_gohome);
		details_imageview_gohome.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goback();
			}
		});
	}

	private void goback() {
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		FamilyBookStoreActivity.this.finish();
	}

	private class CatergorAdapter extends BaseAdapter {
		public CatergorAdapter() {
		}

		public int getCount() {
			return mImageIds.length;
		}

		/**
		 * Both always return 0; the click handler relies only on position.
		 */
		public Object getItem(int position) {
			return 0;
		}

		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Views are looked up once per inflated row and stored as its tag, so a recycled row
		 * reuses them. The count text is set for each of the three positions on every call.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = new ViewHolder();
			layoutInflater = LayoutInflater.from(FamilyBookStoreActivity.this);
			if (convertView == null) {
				convertView = layoutInflater.inflate(
						R.layout.activity_category_item, null);
				holder.image = (ImageView) convertView.findViewById(R.id.catergory_image);
				holder.title = (TextView) convertView.findViewById(R.id.catergoryitem_title);
				holder.content = (TextView) convertView.findViewById(R.id.catergoryitem_content);
				holder.tv_show = (TextView) convertView.findViewById(R.id.tv_show);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.image.setImageResource(mImageIds[position]);
			holder.title.setText(mTitleValues[position]);
			if (position == 0) {
				holder.tv_show.setVisibility(View.VISIBLE);
				holder.tv_show.setText(piaoliuping);
			}
			if (position == 1) {
				holder.tv_show.setVisibility(View.VISIBLE);
				holder.tv_show.setText(chujie);
			}
			if (position == 2) {
				holder.tv_show.setVisibility(View.VISIBLE);
				holder.tv_show.setText(chushou);
			}
			return convertView;
		}
	}

	public static class ViewHolder {
		ImageView image;
		TextView content;
		TextView title;
		TextView tv_show;
	}
	
	/**
	 * First of the three chained count requests; the userId and type parameters are built the same
	 * way as in FamilyBookCircleActivity.
	 */
	private class MyTask_1 extends AsyncTask<String, Integer, String> {
		protected void onPreExecute() {
			super.onPreExecute();
		}
		protected String doInBackground(String... unused) {
			String returnStr = "";
			if(HttpUtils.isNetAvailable(FamilyBookStoreActivity.this)){
				NameValuePair[] nvp = new NameValuePair[] {
						new NameValuePair() {
							@Override
							public String getValue() {
								return shareP.getUserID();
							}
							public String getName() {
								return "userId";
							}
						},
						new NameValuePair(){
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
				returnStr = HttpUtils.postByHttpClient(FamilyBookStoreActivity.this,
						"/admin/user_family_book_find.htm", nvp);
				LogUtil.d("提交后台登录", returnStr+"");
			}else{
				// No request is made without a network; the marker makes onPostExecute skip
				// parsing.
				returnStr = "netfail";
			}
			return returnStr;
		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The next task is started before this result is parsed, so the chain continues even
			// when this request fails or throws.
			MyTask_2 mytask_2 = new MyTask_2();
			mytask_2.execute();
			try {
				if(result != null && !result.endsWith("netfail")){
					JSONObject json_ob = new JSONObject(result);
					if(json_ob.getString("result").equals("true")){
						JSONArray js_array = json_ob.getJSONArray("note");
						// The count is the number of entries in the "note" array, for example "4"
						// for four books.
						chujie = js_array.length() + "";
					}
				}
			} catch (Exception e) {
				LogUtil.e("result", result + "____" + e.toString());
				e.printStackTrace();
			}
		}
	}
	
	private class MyTask_2 extends AsyncTask<String, Integer, String> {
		protected void onPreExecute() {
			super.onPreExecute();
		}
		protected String doInBackground(String... unused) {
			String returnStr = "";
			if(HttpUtils.isNetAvailable(FamilyBookStoreActivity.this)){
				NameValuePair[] nvp = new NameValuePair[] {
						new NameValuePair() {
							@Override
							public String getValue() {
								return shareP.getUserID();
							}
							public String getName() {
								return "userId";
							}
						},
						new NameValuePair(){
							@Override
							public String getValue() {
								return "2";
							}
							@Override
							public String getName() {
								return "type";
							}
						}
				};
				returnStr = HttpUtils.postByHttpClient(FamilyBookStoreActivity.this,
						"/admin/user_family_book_find.htm", nvp);
				LogUtil.d("提交后台登录", returnStr+"");
			}else{
				returnStr = "netfail";
			}
			return returnStr;
		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Starts the last task regardless of this response.
			MyTask_3 mytask_3 = new MyTask_3();
			mytask_3.execute();
			try {
				if(result != null && !result.endsWith("netfail")){
					JSONObject json_ob = new JSONObject(result);
					if(json_ob.getString("result").equals("true")){
						JSONArray js_array = json_ob.getJSONArray("note");
						chushou = js_array.length() + "";
					}
				}
			} catch (Exception e) {
				LogUtil.e("result", result + "____" + e.toString());
				e.printStackTrace();
			}
		}
	}
	
	private class MyTask_3 extends AsyncTask<String, Integer, String> {
		protected void onPreExecute() {
			super.onPreExecute();
		}
		protected String doInBackground(String... unused) {
			String returnStr = "";
			if(HttpUtils.isNetAvailable(FamilyBookStoreActivity.this)){
				NameValuePair[] nvp = new NameValuePair[] {
						new NameValuePair() {
							@Override
							public String getValue() {
								return shareP.getUserID();
							}
							public String getName() {
								return "userId";
							}
						},
						new NameValuePair(){
							@Override
							public String getValue() {
								return "5";
							}
							@Override
							public String getName() {
								return "type";
							}
						}
				};
				returnStr = HttpUtils.postByHttpClient(FamilyBookStoreActivity.this,
						"/admin/user_family_book_find.htm", nvp);
				LogUtil.d("提交后台登录", returnStr+"");
			}else{
				returnStr = "netfail";
			}
			return returnStr;
		}

		protected void onPostExecute(String result) {
			// Last in the chain, and the only task that refreshes the list.
			super.onPostExecute(result);
			try {
				if(result != null && !result.endsWith("netfail")){
					JSONObject json_ob = new JSONObject(result);
					if(json_ob.getString("result").equals("true")){
						JSONArray js_array = json_ob.getJSONArray("note");
						piaoliuping = js_array.length() + "";
					}
				}
			} catch (Exception e) {
				LogUtil.e("result", result + "____" + e.toString());
				e.printStackTrace();
			}
			// A new adapter makes the list redraw, with all three counts now in the fields.
			catergory_listview.setAdapter(new CatergorAdapter());
		}
	}
}
