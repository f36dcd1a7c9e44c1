/*
 * Shows a three-row category menu with a count of the friend's books beside each row, and opens
 * the matching book list when a row is tapped. Three background tasks run one after another.
 * MyTask_1 counts type "1", and its onPostExecute starts MyTask_2 for type "2", which starts
 * MyTask_3 for type "5". Each task stores the length of the returned note array in a String field.
 * Only MyTask_3 re-sets the adapter, so all counts appear together when the chain ends. A tapped
 * row sends its type code to FriendBookCircleActivity.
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

/**
 * 类说明：朋友的书架
 */
public class FriendBookStoreActivity extends BaseActivity {
	
	private ListView catergory_listview;//类别列表框
	private LayoutInflater layoutInflater;
	/**
	 * The row count comes from this array. mTitleValues needs at least as many entries, because
	 * getView indexes both arrays by position.
	 */
	private Integer [] mImageIds = {
        R.drawable.catergory_book,R.drawable.catergory_book,R.drawable.catergory_book,
    };
	private String[] mTitleValues = { "漂流瓶", "出借", "出售",};
	private ImageView details_imageview_gohome;
	private SharePreferenceUtil shareP;
	/**
	 * Count text for each row, empty until the matching task succeeds. piaoliuping is row 0 (type
	 * "5"), chujie is row 1 (type "1") and chushou is row 2 (type "2").
	 */
	private String piaoliuping = "";
	private String chujie = "";
	private String chushou = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		shareP = new SharePreferenceUtil(this);
		setContentView(R.layout.activity_category);	//设置启动页面
		findViewById();
		initView();
		MyTask_1 mytask = new MyTask_1();
		mytask.execute();
	}
	@Override
	protected void findViewById() {//查找 
		catergory_listview = (ListView)findViewById(R.id.catergory_listview);
		// Set here while the counts are still empty; MyTask_3 replaces the adapter once the counts
		// arrive.
		catergory_listview.setAdapter(new CatergorAdapter());
		catergory_listview.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Rows map to server type codes: row 0 to "5", row 1 to "1" and row 2 to "2". The
				// starting "0" stays only for any other position.
				String type = "0";
				if( position ==1){
					type = "1";
				}
				if( position ==2){
					type = "2";
				}
				if( position ==0){
					type = "5";
				}
				Intent resultIntent = new Intent(FriendBookStoreActivity.this, FriendBookCircleActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("type", type);
				resultIntent.putExtras(bundle);
				startActivity(resultIntent);
				overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	         }
		 });
	}
	@Override
	protected void initView() {//初始化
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
		finish();
	}
	private class CatergorAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mImageIds.length;
        }
        @Override
        public Object getItem(int position) {
            // Returns 0 for every row. The click handler uses only the position, so no item data
            // is read through here.
            return 0;
        }
        @Override
        public long getItemId(int position) {
            return 0;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new holder is built on every call. When a recycled view is passed in, it is
            // replaced by the holder stored in that view's tag.
            ViewHolder holder = new ViewHolder();
            layoutInflater = LayoutInflater.from(FriendBookStoreActivity.this);
            if(convertView==null){
                convertView = layoutInflater.inflate(R.layout.activity_category_item, null);
                holder.image = (ImageView) convertView.findViewById(R.id.catergory_image);
                holder.title = (TextView)convertView.findViewById(R.id.catergoryitem_title);
                holder.content = (TextView)convertView.findViewById(R.id.catergoryitem_content);
                holder.tv_show = (TextView)convertView.findViewById(R.id.tv_show);
                convertView.setTag(holder);
            }else{
                holder = (ViewHolder)convertView.getTag();
            }
            holder.image.setImageResource(mImageIds[position]);
            holder.title.setText(mTitleValues[position]);
            // Each of the three positions shows its own count field. A count that is still empty
            // shows as blank text.
            if(position == 0){
            	holder.tv_show.setVisibility(View.VISIBLE);
                holder.tv_show.setText(piaoliuping);
            }
            if(position == 1){
            	holder.tv_show.setVisibility(View.VISIBLE);
                holder.tv_show.setText(chujie);
            }
            if(position == 2){
            	holder.tv_show.setVisibility(View.VISIBLE);
                holder.tv_show.setText(chushou);
            }
            return convertView;
        }
    }
	
    public static class ViewHolder{
        ImageView image;
        TextView title;
        TextView content;
        TextView tv_show;
    }
	private class MyTask_1 extends AsyncTask<String, Integer, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		@Override
		protected String doInBackground(String... params) {
			String result;
			// With no network the task returns "netfail". onPostExecute skips it, so this count
			// stays empty.
			boolean netState = HttpUtils.isNetAvailable(FriendBookStoreActivity.this);
			if (netState) {
				NameValuePair nvp[] = { 
						new NameValuePair() {
							public String getValue() {
								return shareP.getUserID();
							}

							public String getName() {
								return "userId";
							}

						},
						new NameValuePair() {
							public String getValue() {
								return "1";
							}

							public String getName() {
								return "type";
							}
						}
					};
				result = HttpUtils.postByHttpClient(FriendBookStoreActivity.this, "/admin/user_friend_book_find.htm", nvp);
				LogUtil.d("提交后台登录", result + "");
			} else {
				result = "netfail";
			}
			return result;
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The next task starts before this reply is parsed and whatever its outcome, so a
			// failure here does not stop the chain.
			MyTask_2 mytask = new MyTask_2();
			mytask.execute();
			if (result != null) {
				if (!result.endsWith("netfail")) {
					try {
						JSONObject json_ob = null;
						json_ob = new JSONObject(result);
						if (json_ob.getString("result").equals("true")) {
							JSONArray js_array = json_ob.getJSONArray("note");
							// Only the array length is kept, as text; three books give "3".
							chujie = js_array.length()+"";
						} 
					} catch (Exception e) {
						LogUtil.e("result", result + "____" + e.toString());
						e.printStackTrace();
					}
				} 
			} 
		}

	}
	private class MyTask_2 extends AsyncTask<String, Integer, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		@Override
		protected String doInBackground(String... params) {
			String result;
			boolean netState = HttpUtils.isNetAvailable(FriendBookStoreActivity.this);
			if (netState) {
				NameValuePair nvp[] = { 
						new NameValuePair() {
							public String getValue() {
								return shareP.getUserID();
							}

							public String getName() {
								return "userId";
							}

						},
						new NameValuePair() {
							public String getValue() {
								return "2";
							}

							public String getName() {
								return "type";
							}
						}
					};
				result = HttpUtils.postByHttpClient(FriendBookStoreActivity.this, "/admin/user_friend_book_find.htm", nvp);
				LogUtil.d("提交后台登录", result + "");
			} else {
				result = "netfail";
			}
			return result;
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Starts the last task in the chain, again before parsing and regardless of the
			// result.
			MyTask_3 mytask = new MyTask_3();
			mytask.execute();
			if (result != null) {
				if (!result.endsWith("netfail")) {
					try {
						JSONObject json_ob = null;
						json_ob = new JSONObject(result);
						if (json_ob.getString("result").equals("true")) {
							JSONArray js_array = json_ob.getJSONArray("note");
							// The type "2" count, shown in row 2.
							chushou = js_array.length()+"";
						} 
					} catch (Exception e) {
						LogUtil.e("result", result + "____" + e.toString());
						e.printStackTrace();
					}
				} 
			} 
		}

	}
	private class MyTask_3 extends AsyncTask<String, Integer, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		@Override
		protected String doInBackground(String... params) {
			String result;
			boolean netState = HttpUtils.isNetAvailable(FriendBookStoreActivity.this);
			if (netState) {
				NameValuePair nvp[] = { 
						new NameValuePair() {
							public String getValue() {
								return shareP.getUserID();
							}

							public String getName() {
								return "userId";
							}

						},
						new NameValuePair() {
							public String getValue() {
								return "5";
							}

							public String getName() {
								return "type";
							}
						}
					};
				result = HttpUtils.postByHttpClient(FriendBookStoreActivity.this, "/admin/user_friend_book_find.htm", nvp);
				LogUtil.d("提交后台登录", result + "");
			} else {
				result = "netfail";
			}
			return result;
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result != null) {
				if (!result.endsWith("netfail")) {
					try {
						JSONObject json_ob = null;
						json_ob = new JSONObject(result);
						if (json_ob.getString("result").equals("true")) {
							JSONArray js_array = json_ob.getJSONArray("note");
							// The type "5" count, shown in row 0.
							piaoliuping = js_array.length()+"";
						} 
					} catch (Exception e) {
						LogUtil.e("result", result + "____" + e.toString());
						e.printStackTrace();
					}
				} 
			} 
			// Runs whether or not this request succeeded, so the menu redraws with whatever counts
			// the chain gathered.
			catergory_listview.setAdapter(new CatergorAdapter());
		}

	}
}
