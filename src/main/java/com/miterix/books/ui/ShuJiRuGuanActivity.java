/*
 * Registers a book into the user's collection. On start it opens a barcode scanner, and a code can
 * also be typed in. The code is looked up first on the app's own server by MyTask_search. If there
 * is no match or the reply cannot be parsed, MyTask_douban looks it up on Douban instead. Either
 * lookup fills the shared string fields and the edit form, then swaps the search panel for the
 * entry panel. Saving copies the form back into those fields and posts them with MyTask_ruku,
 * which needs a logged-in user; on success it flags local data as changed, returns to the search
 * panel and blanks the fields.
 */
package com.miterix.books.ui;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.miterix.books.R;
import com.miterix.books.https.HttpUtils;
import com.miterix.books.https.HttpUtils_DouBan;
import com.miterix.books.ui.base.BaseActivity;
import com.miterix.books.utils.LogUtil;
import com.miterix.books.utils.MessageBox;
import com.miterix.books.utils.SharePreferenceUtil;
import com.miterix.books.zxing.CaptureActivity;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

/**
 * Serves as its own click listener; onClick dispatches on the view id, and the three AsyncTask
 * inner classes share the fields below with the UI thread.
 */
public class ShuJiRuGuanActivity extends BaseActivity implements View.OnClickListener{
	
	//自动入馆
	private Button bt_auto_ruku;
	//条形码扫描传递过来的信息
	private String result_tiaoma="";
	/**
	 * Current book, filled by a lookup and overwritten from the form by getBookInfo before a save.
	 */
	private String ISBN="";
	private String bookName="";
	private String publishingCompany="";//出版社
	private String author="";
	private String prices="";
	/**
	 * publishingDate and pageNum have no form field, so a save sends whatever the last lookup
	 * stored, or empty strings after clearBookInfo or a manual entry.
	 */
	private String publishingDate="";
	private String pageNum="";
	private String content="";
	private String bookid="";
	
	private ImageView barcode_back;//扫码页面返回按钮
	/**
	 * et_result_jiage and et_result_price both receive the looked-up price, but the save posts the
	 * price read from et_result_price.
	 */
	private EditText et_result_tiaoma,et_result_shuming,et_result_jiage,et_result_chubanshe,et_result_zhubian,et_result_jianjie;
	private EditText et_result_price,et_rsousuo_isbn;
	private RelativeLayout layout_bottom_toSave;
	private LinearLayout layout_ruku_rb,layout_jiage;
	private RadioButton rb_ruku_chushou,rb_ruku_chujie,rb_ruku_shoucang,rb_ruku_piaoliu;
	private Button bt_mt_into,bt_mt_search;
	/**
	 * Only one of these panels is visible at a time; setViewShow and setViewGone swap them.
	 */
	private ScrollView sv_ruguan,sv_sousuo;//搜索页面和入馆页面
	
	/**
	 * Loading overlay, shown in each task's onPreExecute and hidden once a reply is handled.
	 */
	private LinearLayout loadLayout=null;
	
	//本地保存的登录状态和用户信息
	private SharePreferenceUtil shareP;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//不显示标题栏
	    this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// requestWindowFeature must run before setContentView, which is why the window feature is
		// requested first.
		setContentView(R.layout.activity_shujiruguan);
		findViewById();
		// initView uses the views bound by findViewById, so the order matters; autoScan comes last
		// so the scanner opens as soon as the screen appears.
		initView();
		autoScan();
	}

	@Override
	protected void findViewById(){
		bt_mt_into=(Button) findViewById(R.id.bt_mt_into);
		et_rsousuo_isbn=(EditText) findViewById(R.id.et_rsousuo_isbn);
		bt_auto_ruku=(Button) findViewById(R.id.bt_auto_ruku);
		bt_mt_search=(Button) findViewById(R.id.bt_mt_search);
		
		sv_ruguan=(ScrollView) findViewById(R.id.sv_ruguan);//入馆页面
		sv_sousuo=(ScrollView) findViewById(R.id.sv_sousuo);//搜索页面
		layout_jiage=(LinearLayout) findViewById(R.id.layout_jiage);
		// The price row stays hidden until rb_ruku_chushou is checked; see the listener in
		// initView.
		layout_jiage.setVisibility(View.GONE);
		loadLayout=(LinearLayout) findViewById(R.id.view_loading_transparent);
		loadLayout.setVisibility(View.GONE);
		
		layout_ruku_rb=(LinearLayout)findViewById(R.id.layout_ruku_rb);
		layout_ruku_rb.setVisibility(View.GONE);
		//入馆页面
		et_result_tiaoma=(EditText) findViewById(R.id.et_result_tiaoma);
		et_result_shuming=(EditText) findViewById(R.id.et_result_shuming);
		et_result_jiage=(EditText) findViewById(R.id.et_result_jiage);
		et_result_chubanshe=(EditText) findViewById(R.id.et_result_chubanshe);
		et_result_zhubian=(EditText) findViewById(R.id.et_result_zhubian);
		et_result_jianjie=(EditText) findViewById(R.id.et_result_jianjie);
		et_result_price=(EditText) findViewById(R.id.et_result_price);
		barcode_back=(ImageView) findViewById(R.id.barcode_back);
		barcode_back.setOnClickListener(this);
		layout_bottom_toSave=(RelativeLayout) findViewById(R.id.layout_bottom_toSave);
		layout_bottom_toSave.setOnClickListener(this);
		
		rb_ruku_shoucang=(RadioButton)findViewById(R.id.rb_ruku_shoucang);
		// Default status; with no other radio checked, the save sends type "3".
		rb_ruku_shoucang.setChecked(true);
		rb_ruku_chujie=(RadioButton) findViewById(R.id.rb_ruku_chujie);
		rb_ruku_chushou=(RadioButton) findViewById(R.id.rb_ruku_chushou);
		rb_ruku_piaoliu=(RadioButton) findViewById(R.id.rb_ruku_piaoliu);

	}
	

	@Override
	protected void initView() {
		shareP=new SharePreferenceUtil(this);
		bt_mt_into.setOnClickListener(this);
		bt_auto_ruku.setOnClickListener(this);
		bt_mt_search.setOnClickListener(this);
	
		// The screen starts on the search panel; the entry panel appears only after a lookup or
		// bt_mt_into.
		sv_ruguan.setVisibility(View.GONE);
		sv_sousuo.setVisibility(View.VISIBLE);
		layout_bottom_toSave.setVisibility(View.GONE);

		rb_ruku_chushou.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Ties the price row's visibility to rb_ruku_chushou, so checking any other radio
				// in its group hides the row again.
				if(isChecked==true){
					layout_jiage.setVisibility(View.VISIBLE);
				}
				else{
					layout_jiage.setVisibility(View.GONE);
					
				}
			}
			
		});
	}
	
	private void getBookInfo(){
		// Copies the form into the fields so any manual edits made after a lookup are what
		// MyTask_ruku sends.
		ISBN=et_result_tiaoma.getText().toString().trim();
		bookName=et_result_shuming.getText().toString().trim();
		publishingCompany=et_result_chubanshe.getText().toString().trim();
		author=et_result_zhubian.getText().toString().trim();
		
		//做下处理
		author=author.replace("[", "");
		author=author.replace("]", "");
		author=author.replace("\"", "");
		// prices is taken from et_result_jiage here, though the posted price comes from
		// et_result_price.
		prices=et_result_jiage.getText().toString().trim();

		content=et_result_jianjie.getText().toString().trim();
	
	}
	
	//清除搜索结果
	private void clearBookInfo(){
		 // Only the book fields are reset; the form widgets keep their text until the next lookup
		 // overwrites them.
		 ISBN="";
		 bookName="";
		 publishingCompany="";//出版社
		 author="";
		 prices="";
		 publishingDate="";
		 pageNum="";
		 content="";
	}
	//显示入馆页面
	private void setViewShow(){
		//显示入馆
		layout_ruku_rb.setVisibility(View.VISIBLE);
		// Entry panel, status radios and save bar are shown together.
		sv_ruguan.setVisibility(View.VISIBLE);
		sv_sousuo.setVisibility(View.GONE);
		layout_bottom_toSave.setVisibility(View.VISIBLE);
	}
	//显示搜索页面
	private void setViewGone(){
		//显示搜索
		layout_ruku_rb.setVisibility(View.GONE);
		// Reverses setViewShow, returning to the search panel after a successful save.
		sv_sousuo.setVisibility(View.VISIBLE);
		sv_ruguan.setVisibility(View.GONE);
		layout_bottom_toSave.setVisibility(View.GONE);
	}
	
	
	//条形码扫描返回的结果
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		// Request code 100 alone is enough, so any returned Intent from the scanner starts a
		// search whatever the result code; only a null Intent shows the failure toast.
		if ((requestCode == 100 || resultCode == RESULT_OK) && data != null) {
				
				// The scanner returns the code under the "result" extra; the search task reads it
				// from result_tiaoma.
				result_tiaoma=data.getExtras().getString("result");
				//进行数据请求
				MyTask_search mytask = new MyTask_search();
				mytask.execute();
		}else{
			//扫码失败
			Toast.makeText(getApplication(), "扫码失败~~", Toast.LENGTH_LONG).show();
		}

	}
	
	
	/*
	 * 打开摄像头扫描条形码
	 */
	private void autoScan(){
        // The permission is only checked for the given package name, never requested; if it is
        // missing a toast is shown and no scanner opens.
        boolean has_permission = (getPackageManager().checkPermission(android.Manifest.permission.CAMERA, "com.miterix.books")== PackageManager.PERMISSION_GRANTED);
        //没有摄像头权限时只提示，不打开扫码页面
        if (has_permission) {
            Intent intent = new Intent(ShuJiRuGuanActivity.this, CaptureActivity.class);
    		// Request code 100 is the value onActivityResult tests.
    		startActivityForResult(intent, 100);
        }else{
        	DisplayToast("没有获取到摄像头使用权限，请检查您的系统权限管理是否赋予该权限。");
        }
	}
	

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.barcode_back:
			this.finish();
			break;
		case R.id.layout_bottom_toSave:
			// A user who is not logged in is sent to LoginActivity and this screen closes, losing
			// the form.
			if(shareP.getIfLogin()==true){
				getBookInfo();
				// Only the book name is required; every other field may be sent empty.
				if(bookName.equals("")){
					DisplayToast("书名不能为空！");
				}
				else{
					MyTask_ruku mytask_ruku=new MyTask_ruku();
					mytask_ruku.execute();
				}
			}
			else{
				DisplayToast("请登录后再操作！");
				openActivity(LoginActivity.class);
				this.finish();
			}
		
			
			break;
		case R.id.bt_auto_ruku://扫码入馆
			autoScan();
			break;
		case R.id.bt_mt_search:
			// A typed code replaces any earlier scanned one before the search runs.
			result_tiaoma=et_rsousuo_isbn.getText().toString().trim();
			if(result_tiaoma.equals("")){
				DisplayToast("请先输入条形码信息！");
				
			}else{
				MyTask_search mytask=new MyTask_search();
				mytask.execute();
			}
			break;
		case R.id.bt_mt_into:
			// Opens the entry panel without a lookup, so a book can be entered by hand.
			setViewShow();
			break;
		default:
			break;
		}
	}// end onclick
	
	
	/*
	 * 在本地搜索条形码
	 */
	private class MyTask_search extends AsyncTask<String,Integer,String>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The overlay stays up until onPostExecute hides it or hands off to MyTask_douban,
			// whose onPostExecute hides it.
			loadLayout.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(String... params) {
			String result=null;
			 // "netfail" is a sentinel that lets onPostExecute tell a missing network apart from a
			 // null reply, which counts as a failed request.
			 if(HttpUtils.isNetAvailable(ShuJiRuGuanActivity.this)){
					// The server search posts the code with an empty name and author and type "3".
					NameValuePair[] nvp=new NameValuePair[]{
							new NameValuePair() {
								@Override
								public String getValue() {
									return result_tiaoma;
								}
                                
								@Override
								public String getName() {
									return "code";
								}
							},
							new NameValuePair() {

								@Override
								public String getValue() {
									return "";
								}

								@Override
								public String getName() {
									return "name";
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
							},new NameValuePair() {
								
								@Override
								public String getValue() {
									return "";
								}
								
								@Override
								public String getName() {
									return "author";
								}
							},
							
					};
			
					// The reply may be null; onPostExecute treats null as a failed request.
					result=HttpUtils.postByHttpClient(ShuJiRuGuanActivity.this, "/admin/book_find.htm", nvp);
					LogUtil.d("提交后台我要搜书", result+"");
				}
				else{
					result="netfail";
				}
			
			return result;
		}//end doinbackground


		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if(result!=null){
				if(result.endsWith("netfail")){
					loadLayout.setVisibility(View.GONE);
					//提示网络不可用
					MessageBox.CreateAlertDialog("注意", "网络不可用！请检查网络设置！", ShuJiRuGuanActivity.this);
				}
				else{
					//本地搜索成功后

					try {
						JSONObject json_ob=new JSONObject(result);
						// A match is expected as {"result":"true","note":{...}}; any other result,
						// missing key or parse error falls through to the Douban lookup.
						if(json_ob.getString("result").equals("true")){
							
							//解析note
							JSONObject json_note = json_ob.getJSONObject("note");
							bookid=json_note.getString("id");
							ISBN=json_note.getString("ISBN");
							bookName=json_note.getString("bookName");
							publishingCompany=json_note.getString("publishingCompany");
							author=json_note.getString("author");
							prices=json_note.getString("prices");
							publishingDate=json_note.getString("publishingDate");
							pageNum=json_note.getString("pageNum");
							content=json_note.getString("content");
									
							//做下处理
							author=author.replace("[", "");
							author=author.replace("]", "");
							author=author.replace("\"", "");
								
							// Both price boxes get the same value so the save has a price even
							// after the price row is shown.
							et_result_tiaoma.setText(ISBN);
							et_result_shuming.setText(bookName);
							et_result_jiage.setText(prices);
							et_result_chubanshe.setText(publishingCompany);
							et_result_zhubian.setText(author);
							et_result_jianjie.setText(content);
							et_result_price.setText(prices);
							// The overlay is hidden before the panels swap; on the fallback paths
							// MyTask_douban's onPreExecute keeps it visible instead.
							loadLayout.setVisibility(View.GONE);
							//跳转界面显示
							setViewShow();
						}
						else{
							//跳转豆瓣搜索
							MyTask_douban mytask=new MyTask_douban();
							mytask.execute();
						}
						
					} catch (Exception e) {
						//跳转豆瓣搜索
						MyTask_douban mytask=new MyTask_douban();
						mytask.execute();
					}
				}
			}
			else{
				loadLayout.setVisibility(View.GONE);
				Toast.makeText(ShuJiRuGuanActivity.this, "请求失败，请稍后重试！", Toast.LENGTH_LONG).show();
			}
			

		}//end onpost
		
	}
	
	/*
	 * 在豆瓣上搜索图书,参数为ISBN码
	 */
	private class MyTask_douban extends AsyncTask<String,Integer,String>{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadLayout.setVisibility(View.VISIBLE);
		}
		
		
		
		@Override
		protected String doInBackground(String... params) {
			String result=null;
			 if(HttpUtils.isNetAvailable(ShuJiRuGuanActivity.this)){
					// Sends the scanned code; the reply is parsed as a flat JSON object with keys
					// title, publisher, author, price, pubdate, pages and summary.
					result=HttpUtils_DouBan.postByHttpClient(ShuJiRuGuanActivity.this, result_tiaoma,null);
					LogUtil.d("提交后台我要搜书", result+"");
				}
				else{
					result="netfail";
				}
			
			return result;
		}//end doInbackground

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if(result!=null){
				if(result.endsWith("netfail")){
					//提示网络不可用
					MessageBox.CreateAlertDialog("注意", "网络不可用！请检查网络设置！", ShuJiRuGuanActivity.this);
				}
				else{
				
					try {
						
						//完善书籍的信息
						
						JSONObject json_ob = new JSONObject(result);
						
						
						bookid=json_ob.getString("id");
						// ISBN is set to the searched code, not a value from the reply.
						ISBN=result_tiaoma;
						
						bookName=json_ob.getString("title");
						publishingCompany=json_ob.getString("publisher");
						// An array value comes back from getString as its JSON text, which the
						// replaces below flatten, e.g. ["X","Y"] to X,Y.
						author=json_ob.getString("author");
						prices=json_ob.getString("price");
						publishingDate=json_ob.getString("pubdate");
						pageNum=json_ob.getString("pages");
						content=json_ob.getString("summary");
							
						//做下处理
						author=author.replace("[", "");
						author=author.replace("]", "");
						author=author.replace("\"", "");
						
						et_result_tiaoma.setText(ISBN);
						et_result_shuming.setText(bookName);
						et_result_jiage.setText(prices);
						et_result_chubanshe.setText(publishingCompany);
						et_result_zhubian.setText(author);
						et_result_jianjie.setText(content);
						et_result_price.setText(prices);
						loadLayout.setVisibility(View.GONE);
						//跳转界面显示
						setViewShow();
						
					} catch (Exception e) {
						// Any missing key aborts the whole fill, leaving the search panel shown
						// and earlier assigned fields partly updated.
						loadLayout.setVisibility(View.GONE);
						Toast.makeText(ShuJiRuGuanActivity.this, "请求失败。", Toast.LENGTH_LONG).show();
						LogUtil.e("result",result+"____"+e.toString());
						e.printStackTrace();
					}

				}//if("netfail")
			}//if(result!=null)
			else{//result==null
				loadLayout.setVisibility(View.GONE);
				Toast.makeText(ShuJiRuGuanActivity.this, "请求失败，请稍后重试！", Toast.LENGTH_LONG).show();
			}
			// This final hide also covers the "netfail" branch, which does not hide the overlay
			// itself.
			loadLayout.setVisibility(View.GONE);
		}

	}

	/*
	 * 保存信息
	 */
	private class MyTask_ruku extends AsyncTask<String,Integer,String>{
		

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadLayout.setVisibility(View.VISIBLE);
		}
		
		
		
		@Override
		protected String doInBackground(String... params) {
			String result=null;
 
			 if(HttpUtils.isNetAvailable(ShuJiRuGuanActivity.this)){ 
				//执行异步任务
				 NameValuePair[] nvp=new NameValuePair[]{
							new NameValuePair() {
								@Override
								public String getValue() {
									// An empty code is sent as "EMPTY", so hand-entered books
									// without a barcode can still be posted.
									return ISBN.equals("")?"EMPTY":ISBN;
								}
								
								@Override
								public String getName() {
									return "code";
								}
							},
							new NameValuePair() {

								@Override
								public String getValue() {
									return bookName;
								}

								@Override
								public String getName() {
									return "name";
								}
							},new NameValuePair() {

								@Override
								public String getValue() {
									return publishingCompany;
								}

								@Override
								public String getName() {
									return "publishingCompany";
								}
							},new NameValuePair() {
								
								@Override
								public String getValue() {
									return author;
								}
								
								@Override
								public String getName() {
									return "author";
								}
							},new NameValuePair() {
								
								@Override
								public String getValue() {
									return publishingDate;
								}
								
								@Override
								public String getName() {
									return "publishingDate";
								}
							},new NameValuePair() {
								
								@Override
								public String getValue() {
									return pageNum;
								}
								
								@Override
								public String getName() {
									return "pageNum";
								}
							},new NameValuePair() {
								
								@Override
								public String getValue() {
									return content;
								}
								
								@Override
								public String getName() {
									return "content";
								}
							},new NameValuePair() {
								
								@Override
								public String getValue() {

									// rb_ruku_chujie gives "1", rb_ruku_chushou "2",
									// rb_ruku_piaoliu "5", and anything else, including
									// rb_ruku_shoucang, gives "3".
									return rb_ruku_chujie.isChecked()?"1":(rb_ruku_chushou.isChecked()?"2":(rb_ruku_piaoliu.isChecked()?"5":"3"));
								}
								
								@Override
								public String getName() {

									return "type";
								}
							}, new NameValuePair() {
								
								@Override
								public String getValue() {
									// Read from the widget at send time, so a price typed there is
									// posted even if the row has since been hidden.
									String result_price=et_result_price.getText().toString().trim();
									if(result_price.equals("")){
										result_price="";
									}
									return result_price;
								}
								
								@Override
								public String getName() {

									return "prices";
								}
							},
							new NameValuePair() {
								
								@Override
								public String getValue() {
									// The user id comes from the saved login data read through
									// shareP.
									return shareP.getUserID().equals("")?"":shareP.getUserID();
								}
								
								@Override
								public String getName() {

									return "userId";
								}
							},
					};
			
					// The reply may be null; onPostExecute then shows the retry toast.
					result=HttpUtils.postByHttpClient(ShuJiRuGuanActivity.this, "/admin/book_register.htm", nvp);
					LogUtil.d("提交后台我要搜书", result+"");
			 }//if isNetAvailable(ShuJiRuGuanActivity.this)
			else{
				result="netfail";
			}
		 
			return result;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if(result!=null){
				if(result.endsWith("netfail")){
					//提示网络不可用
					MessageBox.CreateAlertDialog("注意", "网络不可用！请检查网络设置！", ShuJiRuGuanActivity.this);
				}
				else{
					//提交请求成功
					  JSONObject json_ob=null;
					  try {
						  	
							json_ob=new JSONObject(result);
							
							// Success is {"result":"true"}; otherwise "note" holds the server's
							// message, and a missing "note" lands in the catch below.
							if(json_ob.getString("result").equals("true")){
								DisplayToast("执行成功!");
								//标记本地数据需要更新
								shareP.setIfChange(true);
								//隐藏入馆界面
								setViewGone();
								//清除所有信息
								clearBookInfo();
							}
							else{
								//执行入馆失败
								loadLayout.setVisibility(View.GONE);
								DisplayToast(json_ob.getString("note"));
							}
							
						} catch (Exception e) {
							loadLayout.setVisibility(View.GONE);
							Toast.makeText(ShuJiRuGuanActivity.this, "请求失败。", Toast.LENGTH_LONG).show();
							LogUtil.e("result",result+"____"+e.toString());
							e.printStackTrace();
						}

				}
			}
			else{
				loadLayout.setVisibility(View.GONE);
				Toast.makeText(ShuJiRuGuanActivity.this, "请求失败，请稍后重试！", Toast.LENGTH_LONG).show();
			}
			// Hides the overlay on every path, including the success and "netfail" branches that
			// do not hide it themselves.
			loadLayout.setVisibility(View.GONE);
		}

	}

}
