/*
 * Groups three string constants: an app key, a redirect address and a comma-separated list of
 * permission scopes joined at compile time into one string.
 */
package com.miterix.books.sina;

public interface Constants {

	public static final String APP_KEY      = "YOUR_APP_KEY";

	public static final String REDIRECT_URL = "http://www.sina.com";

	public static final String SCOPE =
			"email,direct_messages_read,direct_messages_write,"
					+ "friendships_groups_read,friendships_groups_write,statuses_to_me_read,"
					+ "follow_app_official_microblog,invitation_write";
}
