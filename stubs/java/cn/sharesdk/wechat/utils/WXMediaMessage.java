// Stand-in for ShareSDK's WeChat message (cn.sharesdk.wechat.utils.WXMediaMessage).
package cn.sharesdk.wechat.utils;

public class WXMediaMessage {
	/** What a message carries (e.g. WXAppExtendObject). */
	public interface IMediaObject {
	}

	public IMediaObject mediaObject;
}
