// Stand-in for ShareSDK's one-key share (cn.sharesdk.onekeyshare.OnekeyShare): show() opens the
// system share chooser (ACTION_SEND) with the title and text.
package cn.sharesdk.onekeyshare;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class OnekeyShare {
	private String title;
	private String text;
	private String url;

	/** Sign-in for sharing goes through the share targets themselves here: nothing to turn off. */
	public void disableSSOWhenAuthorize() {
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/** The link of the title on QQ-zone pages; the chooser has no title link. */
	public void setTitleUrl(String titleUrl) {
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/** The comment field of QQ-zone / Renren; the chooser has none. */
	public void setComment(String comment) {
	}

	/** The site name shown on QQ-zone; the chooser has none. */
	public void setSite(String site) {
	}

	/** The site link shown on QQ-zone; the chooser has none. */
	public void setSiteUrl(String siteUrl) {
	}

	public void show(Context context) {
		String body = text != null ? text : "";
		if (url != null && !body.contains(url)) {
			body = body.length() > 0 ? body + " " + url : url;
		}
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_SUBJECT, title);
		send.putExtra(Intent.EXTRA_TEXT, body);
		Intent chooser = Intent.createChooser(send, title);
		if (!(context instanceof Activity)) {
			chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(chooser);
	}
}
