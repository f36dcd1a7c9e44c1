// Stand-in for ShareSDK (cn.sharesdk.framework.PlatformDb): a platform's signed-in account, kept in
// the app's SharedPreferences like the real SDK does.
package cn.sharesdk.framework;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class PlatformDb {
	private final SharedPreferences sp;

	PlatformDb(Context context, String platformName) {
		sp = context.getSharedPreferences("cn_sharesdk_db_" + platformName, Context.MODE_PRIVATE);
	}

	public String getUserId() {
		return sp.getString("userId", null);
	}

	public String getUserName() {
		return sp.getString("userName", null);
	}

	boolean isValid() {
		return sp.getString("token", null) != null && getUserId() != null;
	}

	void authorize(String userId, String userName) {
		sp.edit().putString("userId", userId).putString("userName", userName)
				.putString("token", UUID.randomUUID().toString()).apply();
	}
}
