// Stand-in for ShareSDK (cn.sharesdk.framework.Platform): a sign-in platform. Its authorisation is
// kept in its PlatformDb (the app's SharedPreferences). The account on this device comes from a
// system property named by the platform (Sina Weibo: stub.weibo.uid); unset means that app is not
// here and the platform stays unauthorised.
package cn.sharesdk.framework;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public abstract class Platform {
	private final PlatformDb db;

	protected Platform(Context context) {
		db = new PlatformDb(context, getName());
	}

	public abstract String getName();

	/** The system property that holds this platform's account id on this device. */
	protected abstract String accountProperty();

	public PlatformDb getDb() {
		return db;
	}

	public boolean isAuthValid() {
		return db.isValid();
	}

	/**
	 * true: authorise on a web page rather than through the platform's app. Both end the same
	 * way here.
	 */
	public void SSOSetting(boolean disable) {
	}

	/**
	 * Shows the user (null: the signed-in one), authorising first when needed. The authorisation
	 * finishes later on the main thread; with no account on this device nothing is authorised.
	 */
	public void showUser(String account) {
		final String uid = System.getProperty(accountProperty());
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (uid != null && uid.length() > 0 && !db.isValid()) {
					// a new account's nickname, as the platforms give it
					db.authorize(uid, "用户" + uid);
				}
			}
		});
	}
}
