/*
 * Shows a four-row list of the user's book categories with a count beside each row, and opens the
 * matching list screen when a row is tapped. On creation the list is bound with empty counts, then
 * four AsyncTasks post the stored user id with type codes 3, 5, 1 and 2 to the same endpoint, each
 * starting the next from its onPostExecute. Each task writes the length of the response's "note"
 * array, as a string, into one count field that the adapter reads by row position. Only the fourth
 * task rebinds the list, so all counts appear together once the chain ends.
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

public class MyBookStoreActivity extends BaseActivity {
	private LayoutInflater layoutInflater;
	private ImageView details_imageview_gohome;
	private ListView catergory_listview;
	private SharePreferenceUtil shareP;
	/**
	 * Count text for rows 0 to 3, filled by the four tasks in turn; a field stays empty when its
	 * request fails, the network is down or "result" is not "true", and the row then shows blank
	 * text.
	 */
	private String shoucang="";
	private String piaoliuping="";
	private String chujie="";
	private String chushou="";
	/**
	 * The length of this array, four, is what getCount returns, so the title array and the four
	 * count fields must cover positions 0 to 3.
	 */
	private Integer[] mImageIds = new Integer[] { R.drawable.catergory_book,
			R.drawable.catergory_book, R.drawable.catergory_book,
			R.drawable.catergory_book };
	private String[] mTitleValues = new String[] { "收藏",
			"漂流瓶", "出借","出售"  };
	private String[] mContentValues = new String[] {
			"三国演义/西游记/平凡的世界......", "看见/活着/围城", "古文观止/狼图腾",
			"从你的全世界路过/文化苦旅" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_category);
		findViewById();
		initView();
		// Counts are loaded one type after another; the last task refreshes the list.
		MyTask_1 mytask =new MyTask_1();
		mytask.execute();
	}

	@Override
	protected void findViewById() {
		// Created before the list and tasks exist because every task reads the user id from it;
		// onCreate calls this method before starting the first task.
		shareP=new SharePreferenceUtil(this);
		catergory_listview = (ListView) findViewById(R.id.catergory_listview);
		// This first adapter renders the four rows with empty counts; it is replaced only when the
		// last task finishes.
		catergory_listview.setAdapter(new CatergorAdapter());
		catergory_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Maps a row to the same type code its count was fetched with: row 0 gives "3",
				// row 1 gives "5", row 2 gives "1", row 3 gives "2". For example, tapping row 2
				// passes "1", the code whose count is stored in chujie. The starting "3" covers
				// any other position.
				String type = "3";
				if (position == 0) type = "3";
				if (position == 2) type = "1";
				if (position == 3) type = "2";
				if (position == 1) type = "5";
				Intent i = new Intent(MyBookStoreActivity.this,
						MyBookCircleActivity.class);
				Bundle bundle = new Bundle();
				// The code travels as a string extra under the key "type" to the next screen.
				bundle.putString("type", type);
				i.putExtras(bundle);
				startActivity(i);
				overridePendingTransition(R.anim.push_left_in,
						R.anim.push_left_out);
			}
		});
	}

	@Override
	protected void initView() {
		details_imageview_gohome = (ImageView) findViewById(R.id.details_imageview_gohome);
		details_imageview_gohome.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Shared with goback, so the back button and any other caller close the screen
				// with the same slide animation.
				MyBookStoreActivity.this.goback();
			}
		});

	}

	private class CatergorAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mImageIds.length;
		}

		@Override
		public Object getItem(int position) {
			// Both item lookups return 0; the click listener works from the position alone, so
			// nothing relies on them.
			return 0;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A fresh holder is made on each call but discarded for a recycled row, whose tag
			// always holds the holder stored when that row was first inflated.
			ViewHolder holder = new ViewHolder();
			layoutInflater = LayoutInflater.from(MyBookStoreActivity.this);
			if (convertView == null) {
				convertView = layoutInflater.inflate(
						R.layout.activity_category_item, null);
				holder.image = (ImageView) convertView
						.findViewById(R.id.catergory_image);
				holder.title = (TextView) convertView
						.findViewById(R.id.catergoryitem_title);
				holder.content = (TextView) convertView
						.findViewById(R.id.catergoryitem_content);
				 holder.tv_show=(TextView)convertView.findViewById(R.id.tv_show);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
	
			}
			holder.image.setImageResource(mImageIds[position]);
			holder.title.setText(mTitleValues[position]);
			// Positions 0 to 3 each show their own count, so every row makes its count view
			// visible and sets its text, even when that text is still empty.
			if(position==0){
				holder.tv_show.setVisibility(View.VISIBLE);
				holder.tv_show.setText(shoucang);
				}
			if(position==1){
				holder.tv_show.setVisibility(View.VISIBLE);
				holder.tv_show.setText(piaoliuping);
				}
			if(position==2){
				holder.tv_show.setVisibility(View.VISIBLE);
				holder.tv_show.setText(chujie);
				}
			if(position==3){
				holder.tv_show.setVisibility(View.VISIBLE);
				holder.tv_show.setText(chushou);
				}
			 return convertView;
		}
	}

	public static class ViewHolder {
		ImageView image;
		TextView title;
		TextView content;
		TextView tv_show;
	}

	private void goback() {
		// Applies the slide animation and then finishes the activity.
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		finish();
		
	}
	/**
	 * First link of the chain: fetches the type "3" count shown on row 0 and then starts MyTask_2.
	 */
	private class MyTask_1 extends AsyncTask<String, Integer, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			// Without a network the call is skipped and the marker "netfail" is returned, which
			// onPostExecute checks before parsing.
			String result = "";
			if (HttpUtils.isNetAvailable(MyBookStoreActivity.this)) {
				NameValuePair[] nvp = new NameValuePair[] {
						new NameValuePair() {
							@Override
							public String getValue() {
								// The user id is read from preferences when the HTTP helper asks
								// for the value, not when the array is built.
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
								return "3";
							}
							@Override
							public String getName() {
								return "type";
							}
						} };
				result = HttpUtils
						.postByHttpClient(MyBookStoreActivity.this,"/admin/user_book_find.htm",nvp);
				LogUtil.d("提交后台登录", result + "");
			} else {
				result = "netfail";
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			 
			// The next task starts before this response is parsed, so a failed request or a parse
			// error here still lets the remaining counts load.
			MyTask_2 mytask_2 = new MyTask_2();
			mytask_2.execute();
			// Null and the "netfail" marker both skip parsing, leaving this row's count unchanged.
			if (result != null && !result.endsWith("netfail")) {
				try {
					JSONObject json_ob = new JSONObject(result);
					// A missing "result" or "note" key throws and lands in the catch below; when
					// "note" has three entries, shoucang becomes "3".
					if (json_ob.getString("result").equals("true")) {
						JSONArray js_array = json_ob.getJSONArray("note");
						shoucang = js_array.length() + "";
					}
				} catch (Exception e) {
					// Every parse failure is logged together with the raw response, and the count
					// keeps its previous value.
					LogUtil.e("result", result + "____" + e.toString());
					e.printStackTrace();
				}
			}
		}
	}
	/**
	 * Second link: fetches the type "5" count for row 1 into piaoliuping and then starts MyTask_3.
	 */
	private class MyTask_2 extends AsyncTask<String, Integer, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			String result = "";
			if (HttpUtils.isNetAvailable(MyBookStoreActivity.this)) {
				NameValuePair[] nvp = new NameValuePair[] {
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
								return "5";
							}
							@Override
							public String getName() {
								return "type";
							}
						} };
				result = HttpUtils
						.postByHttpClient(MyBookStoreActivity.this,"/admin/user_book_find.htm",nvp);
				LogUtil.d("提交后台登录", result + "");
			} else {
				result = "netfail";
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Started before parsing for the same reason as in MyTask_1, so one bad response never
			// stops the chain.
			MyTask_3 mytask_3 = new MyTask_3();
			mytask_3.execute();
			if (result != null && !result.endsWith("netfail")) {
				try {
					JSONObject json_ob = new JSONObject(result);
					if (json_ob.getString("result").equals("true")) {
						JSONArray js_array = json_ob.getJSONArray("note");
						piaoliuping = js_array.length() + "";
					}
				} catch (Exception e) {
					LogUtil.e("result", result + "____" + e.toString());
					e.printStackTrace();
				}
			}
		}
	}
	/**
	 * Third link: fetches the type "1" count for row 2 into chujie and then starts MyTask_4.
	 */
	private class MyTask_3 extends AsyncTask<String, Integer, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			String result = "";
			if (HttpUtils.isNetAvailable(MyBookStoreActivity.this)) {
				NameValuePair[] nvp = new NameValuePair[] {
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
						} };
				result = HttpUtils
						.postByHttpClient(MyBookStoreActivity.this,"/admin/user_book_find.htm",nvp);
				LogUtil.d("提交后台登录", result + "");
			} else {
				result = "netfail";
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			MyTask_4 mytask_4 = new MyTask_4();
			mytask_4.execute();
			if (result != null && !result.endsWith("netfail")) {
				try {
					JSONObject json_ob = new JSONObject(result);
					if (json_ob.getString("result").equals("true")) {
						JSONArray js_array = json_ob.getJSONArray("note");
						chujie= js_array.length() + "";
					}
				} catch (Exception e) {
					LogUtil.e("result", result + "____" + e.toString());
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Last link: fetches the type "2" count for row 3 into chushou and starts no further task.
	 */
	private class MyTask_4 extends AsyncTask<String, Integer, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			String result = "";
			if (HttpUtils.isNetAvailable(MyBookStoreActivity.this)) {
				NameValuePair[] nvp = new NameValuePair[] {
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
								return "2";
							}
							@Override
							public String getName() {
								return "type";
							}
						} };
				result = HttpUtils
						.postByHttpClient(MyBookStoreActivity.this,"/admin/user_book_find.htm",nvp);
				LogUtil.d("提交后台登录", result + "");
			} else {
				result = "netfail";
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result != null && !result.endsWith("netfail")) {
				try {
					JSONObject json_ob = new JSONObject(result);
					if (json_ob.getString("result").equals("true")) {
						JSONArray js_array = json_ob.getJSONArray("note");
						chushou= js_array.length() + "";
					}
				} catch (Exception e) {
					LogUtil.e("result", result + "____" + e.toString());
					e.printStackTrace();
				}
			}
			// A new adapter is set whether or not this response parsed, so the counts stored by
			// the earlier tasks are shown even when this one fails.
			catergory_listview.setAdapter(new CatergorAdapter());
		}

	}
	
}
