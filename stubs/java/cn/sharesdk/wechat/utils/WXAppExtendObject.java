// Stand-in for ShareSDK's WeChat app-extend object (cn.sharesdk.wechat.utils.WXAppExtendObject).
package cn.sharesdk.wechat.utils;

public class WXAppExtendObject implements WXMediaMessage.IMediaObject {
	/** The app's own information carried by the message. */
	public String extInfo;
}
