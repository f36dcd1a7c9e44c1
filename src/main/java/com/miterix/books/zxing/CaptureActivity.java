/*
 * Scans an EAN-13 barcode with the camera and returns its text to the caller. onResume opens the
 * camera and starts preview once the surface exists; onPause releases it. Frames are pulled one at
 * a time with one-shot preview callbacks: each goes to a DecodeTask off the main thread, and on
 * failure onPostExecute asks for the next frame, so at most one decode runs and frames arriving
 * meanwhile are dropped. When only FOCUS_MODE_AUTO is supported, autofocus is re-requested two
 * seconds after each cycle completes.
 */
package com.miterix.books.zxing;

import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.miterix.books.R;
import com.miterix.books.ui.base.BaseActivity;
import com.miterix.books.utils.LogUtil;

import java.io.IOException;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * 扫描条形码：摄像头预览，逐帧（NV21）交给 zxing 解码，
 * 解出后返回 RESULT_OK 和 extra "result"（条码文本）；按返回键则不带数据返回。
 */
public class CaptureActivity extends BaseActivity implements SurfaceHolder.Callback {
	private static final String TAG = "CaptureActivity";
	/**
	 * Milliseconds between autofocus cycles, used only when continuous focus is unavailable.
	 */
	private static final long AUTO_FOCUS_INTERVAL = 2000L;

	private SurfaceView preview_view;
	private View viewfinder_view;
	private TextView txtResult;
	private Camera camera;
	/**
	 * True while the preview surface exists; preview starts only once both camera and surface are
	 * ready, whichever comes last.
	 */
	private boolean hasSurface = false;
	/**
	 * Keeps startPreview from running twice and ensures stopPreview is only called on a started
	 * preview.
	 */
	private boolean previewing = false;
	// 同一时间只解一帧
	private boolean decoding = false;
	/**
	 * Set only when plain auto focus was chosen, which needs repeated autoFocus calls instead of
	 * focusing on its own.
	 */
	private boolean autoFocusLoop = false;
	private MultiFormatReader multiFormatReader;
	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera);
		findViewById();
		initView();
	}

	@Override
	protected void findViewById() {
		preview_view = (SurfaceView) findViewById(R.id.preview_view);
		viewfinder_view = findViewById(R.id.viewfinder_view);
		txtResult = (TextView) findViewById(R.id.txtResult);
	}

	@Override
	protected void initView() {
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		// ISBN 条码是 EAN-13
		hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.EAN_13));
		// TRY_HARDER spends more time per frame for a better chance of reading the code.
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		multiFormatReader = new MultiFormatReader();
		multiFormatReader.setHints(hints);
	}

	@Override
	protected void onResume() {
		super.onResume();
		openCamera();
		// openCamera already finished the activity on failure, so nothing is left to start.
		if (camera == null) {
			return;
		}
		SurfaceHolder surfaceHolder = preview_view.getHolder();
		// If the surface survived the pause, surfaceCreated will not fire again, so preview must
		// start here directly.
		if (hasSurface) {
			startPreview(surfaceHolder);
		} else {
			// 预览要等 surface 建好
			surfaceHolder.addCallback(this);
		}
	}

	@Override
	protected void onPause() {
		// The camera is released before the superclass call so it is freed as soon as the screen
		// leaves the foreground.
		closeCamera();
		super.onPause();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The flag keeps a second surfaceCreated call from starting preview again.
		if (!hasSurface) {
			hasSurface = true;
			startPreview(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}

	private void openCamera() {
		if (camera != null) {
			return;
		}
		try {
			// Camera.open() opens the first back-facing camera and returns null if there is none;
			// a camera in use makes it throw instead, caught below.
			camera = Camera.open();
		} catch (RuntimeException e) {
			LogUtil.e(TAG, "Camera.open: " + e.toString());
			camera = null;
		}
		if (camera == null) {
			viewfinder_view.setVisibility(View.GONE);
			DisplayToast("打开摄像头失败，请检查摄像头是否被占用。");
			finish();
			return;
		}
		viewfinder_view.setVisibility(View.VISIBLE);
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			// Rotation affects only the on-screen preview, not the frame bytes sent to the
			// decoder, which is why decode also tries a rotated copy.
			camera.setDisplayOrientation(90);
		}
		setFocusMode();
		// Requests the first frame now; the one-shot callback fires once frames start after
		// startPreview.
		requestPreviewFrame();
	}

	private void setFocusMode() {
		try {
			Camera.Parameters parameters = camera.getParameters();
			List<String> modes = parameters.getSupportedFocusModes();
			if (modes == null) {
				return;
			}
			if (modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
				camera.setParameters(parameters);
			} else if (modes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
				camera.setParameters(parameters);
				autoFocusLoop = true;
			}
		} catch (RuntimeException e) {
			LogUtil.e(TAG, "focus mode: " + e.toString());
		}
	}

	private void startPreview(SurfaceHolder holder) {
		if (camera == null || previewing) {
			return;
		}
		try {
			camera.setPreviewDisplay(holder);
		} catch (IOException e) {
			LogUtil.e(TAG, "setPreviewDisplay: " + e.toString());
			return;
		}
		camera.startPreview();
		previewing = true;
		if (autoFocusLoop) {
			requestAutoFocus();
		}
	}

	private void closeCamera() {
		// Drops any pending focus restart so it cannot run against a camera that is being
		// released.
		handler.removeCallbacks(autoFocusRunnable);
		if (camera != null) {
			camera.setPreviewCallback(null);
			if (previewing) {
				camera.stopPreview();
				previewing = false;
			}
			camera.release();
			camera = null;
		}
	}

	/**
	 * 要下一帧预览
	 */
	private void requestPreviewFrame() {
		if (camera != null) {
			// A one-shot callback fires once and then unregisters, so each further frame needs
			// another request.
			camera.setOneShotPreviewCallback(previewCallback);
		}
	}

	private void requestAutoFocus() {
		if (camera != null && previewing) {
			try {
				camera.autoFocus(autoFocusCallback);
			} catch (RuntimeException e) {
				LogUtil.e(TAG, "autoFocus: " + e.toString());
			}
		}
	}

	private Runnable autoFocusRunnable = new Runnable() {
		@Override
		public void run() {
			requestAutoFocus();
		}
	};

	private Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
		@Override
		public void onAutoFocus(boolean success, Camera cam) {
			// Rescheduled whether or not focusing succeeded, so the focus loop keeps running until
			// closeCamera removes it.
			handler.postDelayed(autoFocusRunnable, AUTO_FOCUS_INTERVAL);
		}
	};

	private Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
		@Override
		public void onPreviewFrame(byte[] data, Camera cam) {
			// Skips frames while a decode is running or after the camera was released.
			if (decoding || data == null || camera == null) {
				return;
			}
			// The preview size is read here on the main thread, while the camera is still open,
			// and handed to the task.
			Camera.Size size = camera.getParameters().getPreviewSize();
			decoding = true;
			new DecodeTask(size.width, size.height).execute(data);
		}
	};

	/**
	 * 在后台线程解一帧，解不出就再要一帧。
	 */
	private class DecodeTask extends AsyncTask<byte[], Integer, Result> {
		private int width;
		private int height;

		DecodeTask(int width, int height) {
			this.width = width;
			this.height = height;
		}

		@Override
		protected Result doInBackground(byte[]... params) {
			return decode(params[0], width, height);
		}

		@Override
		protected void onPostExecute(Result rawResult) {
			super.onPostExecute(rawResult);
			// Cleared before the finishing check so the flag is not left set if the activity is
			// closing.
			decoding = false;
			if (isFinishing()) {
				return;
			}
			if (rawResult != null) {
				handleDecode(rawResult);
			} else {
				// A failed frame triggers a request for the next one; this is the loop that keeps
				// scanning.
				requestPreviewFrame();
			}
		}
	}

	/**
	 * NV21 的前 width*height 个字节就是亮度。先按原方向解，解不出再转 90 度解
	 * （竖着拿手机时，横放的条码在画面里是竖的）。
	 */
	private Result decode(byte[] data, int width, int height) {
		// The luminance plane of NV21 is the first width*height bytes, so a 640x480 frame must be
		// at least 307,200 bytes; anything shorter is rejected.
		if (width <= 0 || height <= 0 || data.length < width * height) {
			return null;
		}
		Result rawResult = decodeSource(new PlanarYUVLuminanceSource(data, width, height,
				0, 0, width, height, false));
		if (rawResult == null) {
			byte[] rotated = new byte[width * height];
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					// Rotates clockwise: pixel (x, y) lands in row x, column height-1-y of a
					// height-wide image; with width 4 and height 3, (0,0) goes to index 2.
					rotated[x * height + height - y - 1] = data[y * width + x];
				}
			}
			rawResult = decodeSource(new PlanarYUVLuminanceSource(rotated, height, width,
					0, 0, height, width, false));
		}
		return rawResult;
	}

	private Result decodeSource(PlanarYUVLuminanceSource source) {
		BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
		try {
			return multiFormatReader.decodeWithState(bitmap);
		} catch (ReaderException re) {
			return null;
		} finally {
			// Resets the reader after every attempt, success or failure, so state from one decode
			// does not carry into the next.
			multiFormatReader.reset();
		}
	}

	/**
	 * 解码成功：返回条码文本
	 */
	private void handleDecode(Result rawResult) {
		String text = rawResult.getText();
		LogUtil.d(TAG, rawResult.getBarcodeFormat() + " " + text);
		txtResult.setText(text);
		Intent intent = new Intent();
		intent.putExtra("result", text);
		setResult(RESULT_OK, intent);
		// setResult comes before finish so the caller receives the text with RESULT_OK.
		finish();
	}
}
