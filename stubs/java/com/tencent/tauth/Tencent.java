// Stand-in for the QQ Connect SDK (com.tencent.tauth.Tencent): QQ sign-in. The QQ account on this
// device is the system property stub.qq.openid; unset means QQ is not here and a sign-in is
// cancelled.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {
	private boolean sessionValid;

	private Tencent() {
	}

	/** The real SDK registers the app id; here each instance is one sign-in session. */
	public static Tencent createInstance(String appId, Context context) {
		return new Tencent();
	}

	/** True once a sign-in through this instance has completed. */
	public boolean isSessionValid() {
		return sessionValid;
	}

	/**
	 * Signs in with the device's QQ account. Like QQ coming back to the app, the answer arrives
	 * later on the main thread: onComplete with {"ret":0,"openid":..,"access_token":..,
	 * "expires_in":..}, or onCancel when there is no QQ account.
	 */
	public int login(Activity activity, String scope, final IUiListener listener) {
		final String openid = System.getProperty("stub.qq.openid");
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (openid == null || openid.length() == 0) {
					listener.onCancel();
					return;
				}
				JSONObject response = new JSONObject();
				try {
					response.put("ret", 0);
					response.put("openid", openid);
					response.put("access_token", UUID.randomUUID().toString().replace("-", "").toUpperCase());
					response.put("expires_in", 90L * 24 * 3600);
				} catch (JSONException e) {
					throw new IllegalStateException(e);
				}
				sessionValid = true;
				listener.onComplete(response);
			}
		});
		return 0;
	}

	/**
	 * Hands the result of QQ's sign-in screen to the listener. This stand-in answers login()
	 * directly and never opens that screen, so no result is ever its own: returns false.
	 */
	public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
		return false;
	}
}
