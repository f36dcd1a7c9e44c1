/*
 * Runs the app update flow: a confirmation dialog, then a non-cancelable progress dialog while a
 * background thread downloads the package from the server's /update/ path into app storage, then
 * the system installer. The thread never touches views; it writes progress into a field and posts
 * DOWN_UPDATE, DOWN_OVER or DOWN_FAIL to a main-looper Handler, which updates the bar, closes the
 * dialog and installs or shows an error toast. The Cancel button sets a volatile flag the thread
 * checks between reads.
 */
package com.miterix.books.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.miterix.books.R;
import com.miterix.books.https.HttpUtils;
import com.miterix.books.service.RequestURL;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 软件更新：先询问是否更新，同意后带进度条下载新安装包，下载完交给系统安装程序。
 */
public class UpdateManager {
	private static final String TAG = "UpdateManager";
	private static final int DOWN_UPDATE = 1;
	private static final int DOWN_OVER = 2;
	private static final int DOWN_FAIL = 3;
	private static final String APK_NAME = "books.apk";

	private Context mContext;
	private String updateMsg = "发现新版本，是否现在更新？";
	private Dialog noticeDialog;
	private Dialog downloadDialog;
	private ProgressBar mProgress;
	private File apkFile;
	/**
	 * Percentage written by the download thread and read by the Handler; the Handler shows the
	 * latest value at the time it runs, not the value when the message was sent.
	 */
	private int progress;
	// 取消下载
	private volatile boolean interceptFlag = false;

	/**
	 * Bound to the main looper, so messages posted from the download thread are handled on the UI
	 * thread where views may be changed.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWN_UPDATE:
				mProgress.setProgress(progress);
				break;
			case DOWN_OVER:
				dismissDownloadDialog();
				installApk();
				break;
			case DOWN_FAIL:
				dismissDownloadDialog();
				Toast.makeText(mContext, "下载失败，请稍后重试！", Toast.LENGTH_LONG).show();
				break;
			}
		}
	};

	public UpdateManager(Context context) {
		this.mContext = context;
	}

	/**
	 * 询问用户是否更新
	 */
	public void checkUpdateInfo() {
		showNoticeDialog();
	}

	private void showNoticeDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("软件版本更新");
		builder.setMessage(updateMsg);
		builder.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				showDownloadDialog();
			}
		});
		builder.setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		noticeDialog = builder.create();
		noticeDialog.show();
	}

	private void showDownloadDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("正在下载新版本");
		View v = LayoutInflater.from(mContext).inflate(R.layout.progress, null);
		mProgress = (ProgressBar) v.findViewById(R.id.progress);
		builder.setView(v);
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				interceptFlag = true;
			}
		});
		// Back and outside taps cannot close the dialog, so Cancel, which also raises the stop
		// flag, is the only way to dismiss it before the download ends.
		builder.setCancelable(false);
		downloadDialog = builder.create();
		downloadDialog.show();
		downloadApk();
	}

	private void dismissDownloadDialog() {
		if (downloadDialog != null && downloadDialog.isShowing()) {
			downloadDialog.dismiss();
		}
	}

	private void downloadApk() {
		// getExternalFilesDir returns null when shared storage is unavailable; the internal cache
		// directory is then used instead.
		File dir = mContext.getExternalFilesDir(null);
		if (dir == null) {
			dir = mContext.getCacheDir();
		}
		apkFile = new File(dir, APK_NAME);
		// Cleared before each start so a flag left from an earlier cancelled download does not
		// stop this one immediately.
		interceptFlag = false;
		new Thread(mdownApkRunnable).start();
	}

	private Runnable mdownApkRunnable = new Runnable() {
		@Override
		public void run() {
			String apkUrl = RequestURL.URL + "/update/" + APK_NAME;
			HttpURLConnection conn = null;
			try {
				conn = (HttpURLConnection) new URL(apkUrl).openConnection();
				conn.setConnectTimeout(HttpUtils.CONNECT_TIMEOUT);
				conn.setReadTimeout(HttpUtils.READ_TIMEOUT);
				// Any status other than 200 is reported as a failure before a file is created.
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					LogUtil.e(TAG, apkUrl + " -> " + conn.getResponseCode());
					mHandler.sendEmptyMessage(DOWN_FAIL);
					return;
				}
				int length = conn.getContentLength();
				InputStream is = conn.getInputStream();
				FileOutputStream fos = new FileOutputStream(apkFile);
				int count = 0;
				byte[] buf = new byte[4096];
				try {
					int numread;
					while (!interceptFlag && (numread = is.read(buf)) != -1) {
						fos.write(buf, 0, numread);
						count += numread;
						// Without a Content-Length the length is -1 and the bar stays put until
						// the end. Example: 512,000 of 2,048,000 bytes read gives progress 25.
						if (length > 0) {
							progress = (int) (((float) count / length) * 100);
							mHandler.sendEmptyMessage(DOWN_UPDATE);
						}
					}
				} finally {
					fos.close();
					is.close();
				}
				// A cancelled download deletes the partial file and posts no finish or failure
				// message.
				if (interceptFlag) {
					// 用户取消：不留下半个安装包
					apkFile.delete();
				} else {
					// Sets 100 explicitly because the loop may stop short of it when the length
					// was unknown or the percentage was rounded down.
					progress = 100;
					mHandler.sendEmptyMessage(DOWN_UPDATE);
					mHandler.sendEmptyMessage(DOWN_OVER);
				}
			} catch (Exception e) {
				LogUtil.e(TAG, apkUrl + " -> " + e.toString());
				// After a cancel the dialog is already gone, so an exception then is only logged
				// and no failure toast is shown.
				if (!interceptFlag) {
					mHandler.sendEmptyMessage(DOWN_FAIL);
				}
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
			}
		}
	};

	/**
	 * 交给系统安装程序
	 */
	private void installApk() {
		// Returns quietly if the downloaded file is missing, e.g. after a cancel deleted it.
		if (apkFile == null || !apkFile.exists()) {
			return;
		}
		// 放在内部缓存目录时，安装程序也要能读到
		apkFile.setReadable(true, false);
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
		// FLAG_ACTIVITY_NEW_TASK is required for startActivity when mContext is not an Activity.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(i);
	}
}
