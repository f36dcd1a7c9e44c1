// Stand-in for ShareSDK's WeChat callback screen (cn.sharesdk.wechat.utils.WechatHandlerActivity):
// the base of the app's .wxapi.WXEntryActivity. WeChat messages (app-extend messages opened from a
// chat) do not come to this device, so the two callbacks are never called here.
package cn.sharesdk.wechat.utils;

import android.app.Activity;

public class WechatHandlerActivity extends Activity {

	/** WeChat asks the app for a message to send. */
	public void onGetMessageFromWXReq(WXMediaMessage msg) {
	}

	/** WeChat asks the app to show a message opened in a chat. */
	public void onShowMessageFromWXReq(WXMediaMessage msg) {
	}
}
