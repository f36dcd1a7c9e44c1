/*
 * Shows one book from the user's collection using values from the launching intent, loads its
 * cover in a background thread, and lets the user change the book's listing type or delete it on
 * the server. onCreate binds the views, then initView reads the extras, fills the text views,
 * preselects the radio button that matches type and wires the buttons. The cover lookup runs on
 * LoadParseBookThread and hands the parsed Book back through handler, which dismisses the progress
 * dialog on the UI thread. The submit and delete buttons start MyTask_change and MyTask_delete.
 * These post form fields through HttpUtils and, when the JSON result is "true", set the change
 * flag in shareP and close the activity.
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
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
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

public class ShowMyBookActivity extends BaseActivity{

	/**
	 * Created in getInput on the UI thread, so messages sent from LoadParseBookThread are handled
	 * on that thread.
	 */
	private Handler handler;
	private Book book;
	/**
	 * Loading overlay that both AsyncTasks show while a request runs and hide in onPostExecute on
	 * every branch.
	 */
	private LinearLayout loadLayout=null;
	
	private TextView tv_showbook_content;
	private LinearLayout layout_change_type, layout_jiage;
	private Button bt_submit, bt_look_list;
	private RadioButton rb_ruku_shoucang, rb_ruku_chujie, rb_ruku_chushou, rb_ruku_piaoliu;
	private ImageView details_imageview_gohome, bookview_cover;
	private TextView tv_showbook_isbn, tv_showbook_name, tv_showbook_zhubian, tv_showbook_chubanshe, 
	tv_showbook_pagenum, tv_showbook_jianjie;
	
	private EditText et_result_price;
	private SharePreferenceUtil shareP;
	private ProgressDialog progressDialog;
	
	
	/**
	 * Listing type code from the intent. initView maps "1", "2", "3" and "5" to radio buttons, and
	 * MyTask_change sends the same codes back.
	 */
	private String type="";
	private String userid = "";
	private String username = "";
	private String trueName = "";
	private String id = "";
	private String pageNum = "";
	private String bookName = "";
	private String content = "";
	private String ISBN = "";
	private String author = "";
	private String publishingCompany = "";
	/**
	 * When this is "1", the submit button only shows an alert and no change is sent.
	 */
	private String flag = "";
	private String bookid = "";

	/**
	 * False until the first submit press. That press only reveals the type chooser; later presses
	 * send the change.
	 */
	private	boolean isShow = false;	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mybook);
		findViewById();
		initView();
	}	
	
	@Override
	protected void findViewById() {
		tv_showbook_content = (TextView)findViewById(R.id.tv_showbook_content);
		loadLayout=(LinearLayout) findViewById(R.id.view_loading_transparent);
		layout_change_type = (LinearLayout)findViewById(R.id.layout_change_type);
		details_imageview_gohome = (ImageView)findViewById(R.id.details_imageview_gohome);
		layout_jiage = (LinearLayout)findViewById(R.id.layout_jiage);
		// Hidden by default; only type "2" or checking rb_ruku_chushou makes the price row
		// visible.
		layout_jiage.setVisibility(View.GONE);
		tv_showbook_jianjie = (TextView)findViewById(R.id.tv_showbook_jianjie);
		tv_showbook_pagenum = (TextView)findViewById(R.id.tv_showbook_pagenum);
		tv_showbook_chubanshe = (TextView)findViewById(R.id.tv_showbook_chubanshe);
		tv_showbook_zhubian = (TextView)findViewById(R.id.tv_showbook_zhubian);
		tv_showbook_name = (TextView)findViewById(R.id.tv_showbook_name);
		tv_showbook_isbn = (TextView)findViewById(R.id.tv_showbook_isbn);
		bt_submit = (Button)findViewById(R.id.bt_submit);
		bt_look_list= (Button)findViewById(R.id.bt_look_list);
		et_result_price = (EditText)findViewById(R.id.et_result_price);
		rb_ruku_shoucang = (RadioButton)findViewById(R.id.rb_ruku_shoucang);
		rb_ruku_chujie = (RadioButton)findViewById(R.id.rb_ruku_chujie);
		rb_ruku_chushou = (RadioButton)findViewById(R.id.rb_ruku_chushou);
		rb_ruku_piaoliu = (RadioButton)findViewById(R.id.rb_ruku_piaoliu);
		bookview_cover = (ImageView)findViewById(R.id.bookview_cover);
	}
	
	@Override
	protected void initView() {
		// getInput must run first because setText and the type checks below read the fields it
		// fills.
		getInput();
		setText();
		
		// Created before the listeners are set, so both tasks can read the user id and set the
		// change flag.
		shareP = new SharePreferenceUtil(ShowMyBookActivity.this);
		
		// A type outside these four leaves every radio button unchecked; MyTask_change then sends
		// "3" for it.
		if(type.equals("1")){
			rb_ruku_chujie.setChecked(true);
		}
		if(type.equals("2")){
			rb_ruku_chushou.setChecked(true);
			layout_jiage.setVisibility(View.VISIBLE);
		}
		// Type "5" hides submit, so a book already set this way cannot change type here, although
		// deleting is still possible.
		if(type.equals("5")){
			bt_submit.setVisibility(View.GONE);
			rb_ruku_piaoliu.setChecked(true);
		}
		if(type.equals("3")){
			rb_ruku_shoucang.setChecked(true);
		}
		
		// Keeps the price row in step with the chushou choice after the initial state is set
		// above.
		rb_ruku_chushou.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if(isChecked){
							layout_jiage.setVisibility(View.VISIBLE);
						}else{
							layout_jiage.setVisibility(View.GONE);
						}						
					}
				});
		
		loadLayout.setVisibility(View.GONE);
		// The chooser starts hidden and is revealed by the first submit press, as tracked by
		// isShow.
		layout_change_type.setVisibility(View.GONE);
		details_imageview_gohome.setOnClickListener(new View.OnClickListener() {					
			@Override
			public void onClick(View v) {
				goback();				
			}
		});
				
		bt_submit.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// flag is checked before isShow, so a flagged book never reveals the
						// chooser.
						if(flag.equals("1")){
							MessageBox.CreateAlertDialog("提示","书被借出尚未归还喔！",ShowMyBookActivity.this);
						}else{
							if(isShow){
								// Choosing piaoliu first asks for confirmation in a dialog, and
								// Cancel sends nothing; every other choice posts at once.
								if(rb_ruku_piaoliu.isChecked()){
									AlertDialog.Builder dialog=new AlertDialog.Builder(ShowMyBookActivity.this);
									dialog.setTitle("系统提示");
									dialog.setMessage("书籍设置漂流瓶后将永久失去所有权，是否确认设置为漂流瓶？");
									dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,int whichButton) {
											MyTask_change mytask = new MyTask_change();
											mytask.execute();
										}

									});
									dialog.setNeutralButton("取消", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {}
									});

									dialog.show();
									
								}else{
									MyTask_change mytask = new MyTask_change();
									mytask.execute();
								}
							}else{
								// The toggle happens only in this branch, so isShow goes from
								// false to true once and then stays true.
								isShow = !isShow;
								layout_change_type.setVisibility(View.VISIBLE);
							}
						}
						
						
					}
				});
		
		
		// Asks for confirmation and then runs MyTask_delete; Cancel closes the dialog without
		// sending a request.
		bt_look_list.setOnClickListener(new View.OnClickListener() {					
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder=new AlertDialog.Builder(ShowMyBookActivity.this);
				builder.setTitle("提示");
				builder.setMessage("确定删除么？");
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,int whichButton) {
						MyTask_delete mytask = new MyTask_delete();
						mytask.execute();
					}

				});
				builder.setNeutralButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {}
				});

				builder.show();
			}
		});

	}
	
	private void getInput() {
		// Every extra is read through getExtras(), so the launching intent must carry a bundle; a
		// missing key leaves its field null.
		bookid = getIntent().getExtras().getString("bookid");
		type = getIntent().getExtras().getString("type");
		userid = getIntent().getExtras().getString("userid");
		username = getIntent().getExtras().getString("username");
		trueName = getIntent().getExtras().getString("trueName");
		id = getIntent().getExtras().getString("id");
		pageNum = getIntent().getExtras().getString("pageNum");
		bookName = getIntent().getExtras().getString("bookName");
		content = getIntent().getExtras().getString("content");
		ISBN = getIntent().getExtras().getString("ISBN");
		author =getIntent().getExtras().getString("author");
		// Strips JSON array punctuation from the author string. For example, ["Tom","Ann"] becomes
		// Tom,Ann after the three replacements.
		author = author.replace("[", "");
		author = author.replace("]", "");
		author = author.replace("\"", "");
		publishingCompany = getIntent().getExtras().getString("publishingCompany");
		flag = getIntent().getExtras().getString("flag");
		
		handler = new Handler(){
            @Override
            public void handleMessage(Message msg){
                super.handleMessage(msg);
                // obj is null when parsing failed, and in that case only the dialog is dismissed
                // and the cover is left unchanged.
                book = (Book)msg.obj;

                progressDialog.dismiss();
                if(book!=null){
                    bookview_cover.setImageBitmap(book.getBitmap());
                }
            }
        };

        // Shown before the thread starts, so the handler's dismiss always has a dialog to close.
        progressDialog = new ProgressDialog(ShowMyBookActivity.this);
        progressDialog.setMessage("请稍候，正在读取信息...");
        progressDialog.show();

		// The cover is looked up by ISBN from a public book API rather than passed in the intent.
		String urlstr = "https://api.douban.com/v2/book/isbn/"+ISBN;
        new LoadParseBookThread(urlstr).start(); //启动线程

	}	
	
	private void setText() {
		// Each label sits in a font tag, so only the label is colored and the value follows in the
		// default color. Values are parsed as HTML too.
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
		// The transition is set right after finish so it applies to this activity's exit.
		finish();
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}
	
	/**
	 * Runs the blocking HTTP fetch and the parsing off the UI thread, then posts one message to
	 * handler.
	 */
	private class LoadParseBookThread extends Thread{

        private String url;
        public LoadParseBookThread(String urlstr){
            url = urlstr;
        }

        @Override
        public void run(){
            Message msg = Message.obtain(); //消息对象

            //获取网络数据
            String result = BookUtil.getHttpRequest(url);
            try{
                // Parse failures are caught, so the message is still sent with obj left null.
                Book book = new BookUtil().parseBookInfo(result);
                msg.obj = book;
            }catch(Exception e){
                e.printStackTrace();
            }

            handler.sendMessage(msg);
        }
    }

	private class MyTask_change extends AsyncTask<String, Integer, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadLayout.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(String... params) {
			String result ;
			if(HttpUtils.isNetAvailable(ShowMyBookActivity.this)){
				// The values come from getters, so each is read whenever HttpUtils calls getValue,
				// not when the array is built.
				NameValuePair[] nvp = {
						new NameValuePair() {							
							@Override
							public String getValue() {
								// The bookid extra is sent under the name "ISBN".
								return bookid;
							}							
							@Override
							public String getName() {
								return "ISBN";
							}
						},
						new NameValuePair() {							
							@Override
							public String getValue() {
								// Checked buttons map to codes in this order: chujie "1", chushou
								// "2", piaoliu "5". When none of these three is checked, "3" is
								// sent.
								return rb_ruku_chujie.isChecked()?"1":rb_ruku_chushou.isChecked()?"2":rb_ruku_piaoliu.isChecked()?"5":"3";
							}							
							@Override
							public String getName() {
								return "type";
							}
						},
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
								// The trimmed price text is sent for every type, and it is empty
								// when the price row was never filled.
								return et_result_price.getText().toString().trim();
							}							
							@Override
							public String getName() {
								return "price";
							}
						}

						};
				result = HttpUtils.postByHttpClient(ShowMyBookActivity.this, "/admin/book_flow_edit.htm", nvp);
				LogUtil.d("提交后台",result+"");
			}else{
				result = "netfail";
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// A null result gives a retry toast. Otherwise the body must be JSON with a "result"
			// key, and any parse or missing-key error lands in the catch.
			if(result!=null){
				if(result.endsWith("netfail")){
					MessageBox.CreateAlertDialog("注意","网络不可用！请检查网络设置！",ShowMyBookActivity.this);
				}else{
					try {
						JSONObject json_ob = new JSONObject(result);
						// Only the exact string "true" counts as success; any other value shows
						// the server's "note" text.
						if (json_ob.getString("result").equals("true")) {
							DisplayToast("执行成功!");
							shareP.setIfChange(true);
							goback();
						} else {
							DisplayToast(json_ob.getString("note"));
						}
					} catch (Exception e) {						
						Toast.makeText(ShowMyBookActivity.this, "请求失败。", Toast.LENGTH_LONG).show();
						LogUtil.e("result", result+"____"+e.toString());
						e.printStackTrace();						
					}
				}
			}else{
				Toast.makeText(ShowMyBookActivity.this, "请求失败，请稍后重试！", Toast.LENGTH_LONG).show();
			}
			// Runs after every branch, so the overlay is cleared even on failure or after goback.
			loadLayout.setVisibility(View.GONE);

		}

	}

	/**
	 * Same flow as MyTask_change, but it posts only the id extra, as "flowid", to the delete
	 * endpoint.
	 */
	private class MyTask_delete extends AsyncTask<String, Integer, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadLayout.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(String... params) {
			String result ;
			if(HttpUtils.isNetAvailable(ShowMyBookActivity.this)){
				NameValuePair[] nvp = {
						new NameValuePair() {							
							@Override
							public String getValue() {
								return id;
							}							
							@Override
							public String getName() {
								return "flowid";
							}
						}
						};
				result = HttpUtils.postByHttpClient(ShowMyBookActivity.this, "/admin/book_delete.htm", nvp);
				LogUtil.d("提交后台",result+"");
			}else{
				result = "netfail";
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			if(result!=null){
				if(result.endsWith("netfail")){
					MessageBox.CreateAlertDialog("注意","网络不可用！请检查网络设置！",ShowMyBookActivity.this);
				}else{
					try {
						JSONObject json_ob = new JSONObject(result);
						// Success handling matches the change task: the flag is set and the
						// activity closes; otherwise the server's note is shown.
						if (json_ob.getString("result").equals("true")) {
							DisplayToast("执行成功!");
							shareP.setIfChange(true);
							goback();
						} else {
							DisplayToast(json_ob.getString("note"));
						}
					} catch (Exception e) {						
						Toast.makeText(ShowMyBookActivity.this, "请求失败。", Toast.LENGTH_LONG).show();
						LogUtil.e("result", result+"____"+e.toString());
						e.printStackTrace();						
					}
				}
			}else{
				Toast.makeText(ShowMyBookActivity.this, "请求失败，请稍后重试！", Toast.LENGTH_LONG).show();
			}
			loadLayout.setVisibility(View.GONE);

		}

	}
}
