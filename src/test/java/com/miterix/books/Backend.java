package com.miterix.books;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.miterix.books.https.HttpUtils_DouBan;
import com.miterix.books.https.HttpUtils_wx;
import com.miterix.books.service.RequestURL;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

import org.junit.rules.ExternalResource;

import stubserver.BackendServer;

/** Starts the backend stand-in on a free port and points the app's settings at it. */
public class Backend extends ExternalResource {
	public BackendServer server;
	private String url, douBan, wx;

	@Override
	protected void before() throws Exception {
		// The URLs are static, so they are saved here and restored in after(). Otherwise later
		// tests would keep calling a stopped server.
		url = RequestURL.URL;
		douBan = HttpUtils_DouBan.URL;
		wx = HttpUtils_wx.URL;
		// Port 0 lets the system pick a free port.
		server = BackendServer.start(0, "1.0");
		RequestURL.URL = server.baseUrl();
		// Book lookups by ISBN go to the same server.
		HttpUtils_DouBan.URL = server.baseUrl() + BackendServer.ISBN_PATH;
		HttpUtils_wx.URL = server.baseUrl();
	}

	@Override
	protected void after() {
		// Lets the screens' requests end while the stand-in still answers, so that none finishes
		// in the next test.
		ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// Waits at most ten seconds. After that the server is stopped anyway.
		long end = System.currentTimeMillis() + 10000;
		while (tasks.getActiveCount() > 0 && System.currentTimeMillis() < end) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				break;
			}
		}
		// The server is stopped only after the wait, and before the URLs are put back.
		server.stop();
		RequestURL.URL = url;
		HttpUtils_DouBan.URL = douBan;
		HttpUtils_wx.URL = wx;
	}

	/** Posts the form fields (name, value, name, value...) to /admin/{name}.htm, as another user's phone would. */
	public JSONObject post(String name, String... fields) throws Exception {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < fields.length; i += 2) {
			// Only values are URL-encoded, and names go as given. An odd number of fields throws
			// ArrayIndexOutOfBoundsException.
			body.append(i == 0 ? "" : "&").append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(server.baseUrl() + "/admin/" + name + ".htm").openConnection();
		// setDoOutput makes the request a POST.
		connection.setDoOutput(true);
		connection.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
		try (InputStream in = connection.getInputStream()) {
			// The reply must be a JSON object, or JSONException is thrown.
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	/** Runs the main looper until the condition holds; fails after thirty seconds. */
	public static void idleUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			// Runs queued main-looper tasks such as AsyncTask results. The sleep gives worker
			// threads time to answer.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			// The deadline is checked after the condition, so a condition met on the last pass
			// still counts.
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not reached in time");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
