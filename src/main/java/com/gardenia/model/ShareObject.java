/*
 * Carries what a share action needs: a context, link, title, description, media URL, message and
 * provider.
 */
package com.gardenia.model;

import android.content.Context;

public class ShareObject {
	public Context ctx;
	public String linkBack;
	public String title, description, mediaUrl;
	public String msg;
	public String provider;
}
