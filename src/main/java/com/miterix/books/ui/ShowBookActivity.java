/*
 * Shows one book's details passed in by the launching screen, loads its cover in the background,
 * and lets the user send a borrow, buy or drift request for it. onCreate binds the views, then
 * initView reads the intent extras, fills the text views, starts the cover thread and wires the
 * buttons. The cover thread hands its parsed Book to a main-thread Handler, which sets the image
 * and closes the progress dialog. Submitting asks for confirmation, then an AsyncTask posts the
 * request; on a true result it flags the change in preferences and closes the screen.
 */
package com.miterix.books.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.miterix.books.R;
import com.miterix.books.https.HttpUtils;
import com.miterix.books.ui.base.BaseActivity;
import com.miterix.books.utils.Book;
import com.miterix.books.utils.BookUtil;
import com.miterix.books.utils.LogUtil;
import com.miterix.books.utils.MessageBox;
import com.miterix.books.utils.SharePreferenceUtil;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

public class ShowBookActivity extends BaseActivity {
	private LinearLayout loadLayout =null;
	/**
	 * Start as empty strings, but getInput overwrites each one with its intent extra, which is
	 * null for any key the intent lacks.
	 */
	private String type="",changeType="",flag="",userid="",username="",trueName="",id="",
			pageNum="",bookName="",content="",ISBN="",author="",publishingCompany="",bookid="";
	private ImageView details_imageview_gohome,bookview_cover;
	private TextView tv_showbook_owner,tv_showbook_jianjie,tv_showbook_pagenum,tv_showbook_chubanshe,
			tv_showbook_zhubian,tv_showbook_content,tv_showbook_name,tv_showbook_isbn;
	private Button bt_submit,bt_look_list;
	private Handler handler;
	private ProgressDialog progressDialog;
	/**
	 * Set only by the handler; it stays null until the cover result arrives, and also when parsing
	 * failed.
	 */
	private Book book;
	private SharePreferenceUtil shareP;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_showbook);
		// Views must be bound before initView, which reads and configures them.
		findViewById();
		initView();
	}

	@Override
	protected void onDestroy() {
		// A screen recreated or left before the cover arrives takes its dialog with it; the late
		// handler then finds it dismissed already.
		progressDialog.dismiss();
		super.onDestroy();
	}

	@Override
	protected void findViewById() {
		loadLayout = (LinearLayout) findViewById(R.id.view_loading_transparent);
		details_imageview_gohome = (ImageView) findViewById(R.id.details_imageview_gohome);
		tv_showbook_owner = (TextView) findViewById(R.id.tv_showbook_owner);
		tv_showbook_jianjie = (TextView) findViewById(R.id.tv_showbook_jianjie);
		tv_showbook_pagenum = (TextView) findViewById(R.id.tv_showbook_pagenum);
		tv_showbook_chubanshe = (TextView) findViewById(R.id.tv_showbook_chubanshe);
		tv_showbook_zhubian = (TextView) findViewById(R.id.tv_showbook_zhubian);
		tv_showbook_name = (TextView) findViewById(R.id.tv_showbook_name);
		tv_showbook_isbn = (TextView) findViewById(R.id.tv_showbook_isbn);
		bt_submit = (Button) findViewById(R.id.bt_submit);
		bt_look_list = (Button) findViewById(R.id.bt_look_list);
		tv_showbook_content = (TextView) findViewById(R.id.tv_showbook_content);
		bookview_cover = (ImageView) findViewById(R.id.bookview_cover);
	}

	@Override
	protected void initView() {
		shareP=new SharePreferenceUtil(ShowBookActivity.this);
		// getInput must run before setText and the flag and type checks below, since they read the
		// fields it fills.
		getInput();
		setText();
		// The loading overlay stays hidden until a submit task shows it again.
		loadLayout.setVisibility(View.GONE);
		
		details_imageview_gohome.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				goback();
			}
		});
		
		bt_submit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				/**
				 * 二次确认
				 */
				AlertDialog.Builder dialog=new AlertDialog.Builder(ShowBookActivity.this);
				dialog.setTitle("系统提示");
				dialog.setMessage("是否确认发出申请？");
				dialog.setPositiveButton("是", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						// A fresh task is built for every confirmation because an AsyncTask
						// instance can be executed only once.
						MyTask_change mytask=new MyTask_change();
						mytask.execute();
					}
				});
				dialog.setNegativeButton("否",  new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	
            }
          });
				dialog.show();
			}
		});
		
		bt_look_list.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				DisplayToast("功能开发中.....");
			}
		});
		
		// Only the last character is tested, so a flag of "10" enables the button and "1" disables
		// it; a type other than 1, 2 or 5 keeps the layout's default label in either case.
		if(flag.endsWith("0")){
			//可以点击
			if(type.equals("1")){
				bt_submit.setText("申请借入");
			}
			if(type.equals("2")){
				bt_submit.setText("申请购买");
			}
			if(type.equals("5")){
				bt_submit.setText("漂流申请");
			}
		}else{
			//不可点击
			bt_submit.setClickable(false);
			bt_submit.setEnabled(false);
			if(type.equals("1")){
				bt_submit.setText("已被借出");
			}
			if(type.equals("2")){
				bt_submit.setText("已被购买");
			}
			if(type.equals("5")){
				bt_submit.setText("已经飘走");
			}
		}
	}
	
	private void getInput(){
		bookid= this.getIntent().getExtras().getString("bookid");
		flag= this.getIntent().getExtras().getString("flag");
		changeType = this.getIntent().getExtras().getString("changeType");
		type = this.getIntent().getExtras().getString("type");
		userid= this.getIntent().getExtras().getString("userid");
		username= this.getIntent().getExtras().getString("username");
		trueName= this.getIntent().getExtras().getString("trueName");
		id= this.getIntent().getExtras().getString("id");
		pageNum= this.getIntent().getExtras().getString("pageNum");
		bookName= this.getIntent().getExtras().getString("bookName");
		content= this.getIntent().getExtras().getString("content");
		ISBN= this.getIntent().getExtras().getString("ISBN");
		author= this.getIntent().getExtras().getString("author");
		publishingCompany= this.getIntent().getExtras().getString("publishingCompany");
		// Removes brackets and quotes, turning text like ["A","B"] into A,B; author must be
		// non-null here or replace throws.
		author = author.replace("[", "");
		author = author.replace("]", "");
		author = author.replace("\"", "");
		
		// Created here on the main thread, so handleMessage runs on the UI thread, where touching
		// views is allowed.
		handler=new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				book = (Book) msg.obj;
				// The dialog closes whether or not parsing produced a Book.
				progressDialog.dismiss();
			    //图书封面
				if (book != null) {
					bookview_cover.setImageBitmap(book.getBitmap());
				}
			}
		};
		
		   progressDialog = new ProgressDialog(this);
		   progressDialog.setMessage("请稍候，正在读取信息...");
		   progressDialog.show();
		   // The ISBN is appended unencoded, so it must already be URL-safe; the cover request
		   // starts while the progress dialog is showing, and the handler or onDestroy dismisses it.
		   String urlstr="https://api.douban.com/v2/book/isbn/"+ISBN;
		   new LoadParseBookThread(urlstr).start();
	}
	
	private void setText(){
		// Values are concatenated into the HTML without escaping, so any markup inside them is
		// rendered.
		tv_showbook_owner.setText(Html.fromHtml("<font color='#0066FF'>拥有者："+"</font>"+username));
		tv_showbook_jianjie.setText(Html.fromHtml("<font color='#0066FF'>简介："+"</font>"));
		// Four non-breaking spaces indent the first line of the description.
		tv_showbook_content.setText(Html.fromHtml("&nbsp;&nbsp;&nbsp;&nbsp;"+content));
		tv_showbook_pagenum.setText(Html.fromHtml("<font color='#0066FF'>页数："+"</font>"+pageNum));
		tv_showbook_chubanshe.setText(Html.fromHtml("<font color='#0066FF'>出版社："+"</font>"+publishingCompany));
		tv_showbook_zhubian.setText(Html.fromHtml("<font color='#0066FF'>主编："+"</font>"+author));
		tv_showbook_name.setText(Html.fromHtml("<font color='#0066FF'>书名："+"</font>"+bookName));
		tv_showbook_isbn.setText(Html.fromHtml("<font color='#0066FF'>ISBN："+"</font>"+ISBN));
	}
	
	private void goback(){
	    // Sets the left-push animation for the transition, then closes the screen.
	    overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		finish();
	}
	
	private class LoadParseBookThread extends Thread {
		private String url;
		
	    public LoadParseBookThread(String urlstr) {
	          this.url=urlstr;
	    }

		public void run() {
	          // Takes a pooled Message; obj stays null unless parsing succeeds.
	          Message msg = Message.obtain();

	          String result = BookUtil.getHttpRequest(url);
			try {
				 // If the request or the parse throws, obj remains null and the handler leaves the
				 // cover unchanged.
				 msg.obj = new BookUtil().parseBookInfo(result);
			} catch (Exception e) {
				e.printStackTrace();
			}
		
	     
	          // Sent on every path, so the progress dialog is always dismissed once the thread
	          // finishes.
	          handler.sendMessage(msg);
	    }
	}
	
	    private class MyTask_change extends AsyncTask<String,Integer,String> {
		    @Override
		    protected void onPreExecute() {
		    super.onPreExecute();
		    // The overlay stays up until onPostExecute hides it.
		    loadLayout.setVisibility(View.VISIBLE);
		    }

		    @Override
		    protected String doInBackground(String... params) {
			    // Both branches below replace this default, with the server reply or the netfail
			    // sentinel.
			    String result = "";// netfail当前网络不可用
			if(HttpUtils.isNetAvailable(ShowBookActivity.this)){
				// The anonymous pairs read the activity fields only when the post calls getValue,
				// not when the array is built.
				NameValuePair[] nvp = {
			    		new NameValuePair(){

							@Override
							public String getValue() {
								return bookid;
							}

							@Override
							public String getName() {
								return "bookId";
							}
			    			
			    		},
			    		new NameValuePair(){

							@Override
							public String getValue() {
								return userid;
							}

							@Override
							public String getName() {
								return "userId";
							}
			    			
			    		},
			    		new NameValuePair(){

							@Override
							public String getValue() {
								return ISBN;
							}

							@Override
							public String getName() {
								return "code";
							}
			    			
			    		},
			    		new NameValuePair(){

							@Override
							public String getValue() {
								// The requester is the logged-in user from preferences, while
								// userId carries the owner id from the extras.
								return shareP.getUserID();
							}

							@Override
							public String getName() {
								return "borrowId";
							}
			    			
			    		},
			    		new NameValuePair(){
							@Override
							public String getValue() {
								// Type 1 maps to 7 and type 2 to 4; anything else, for example
								// type 5, maps to 8.
								return type.equals("1")?"7":type.equals("2")?"4":"8";
							}

							@Override
							public String getName() {
								return "type";
							}
			    			
			    		},
			    };
				// Runs on the background thread; its reply string is what onPostExecute receives.
				result=HttpUtils.postByHttpClient(ShowBookActivity.this, "/admin/application_info.htm",nvp);
				LogUtil.d("提交后台",result+"");
			}else{
				result="netfail";
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if(result != null){
				// The sentinel is checked before JSON parsing because netfail is not valid JSON.
				if(result.endsWith("netfail")){
    			   MessageBox.CreateAlertDialog("注意", "网络不可用！请检查网络设置！",ShowBookActivity.this);
    		    }else{
    		    	try {
						JSONObject json_ob = new JSONObject(result);
						// The reply must carry a result field; the comparison is against the
						// string true, and a missing field or malformed JSON falls into the catch.
						if(json_ob.getString("result").equals("true")){
							DisplayToast("执行成功!");
							// Preferences record the change so another screen can see that a
							// request was made.
							shareP.setIfChange(true);
							goback();
						}else{
							DisplayToast(json_ob.getString("note"));
						}
					} catch (Exception e) {
						Toast.makeText(ShowBookActivity.this, "请求失败。", Toast.LENGTH_LONG).show();
						LogUtil.e("result", result+"____"+e.toString());
						e.printStackTrace();
					}
    		    }
			}else{
				Toast.makeText(ShowBookActivity.this, "请求失败，请稍后重试！",Toast.LENGTH_LONG).show();
			}
			// Runs on every path, even after goback has already finished the screen.
			loadLayout.setVisibility(View.GONE);

		}
	}
	
}
