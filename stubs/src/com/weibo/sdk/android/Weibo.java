// Stand-in for the Sina Weibo SDK (a sign-in service): authorize() completes at once, handing the
// listener an access token made from the time and a lifetime (expires_in, seconds) of one day.
package com.weibo.sdk.android;

import android.content.Context;
import android.os.Bundle;

public class Weibo {
	/** The lifetime in seconds that authorize() gives its tokens. */
	public static final long EXPIRES_IN_SECONDS = 24 * 60 * 60;

	private static Weibo instance;
	private String appKey;
	private String redirectUrl;

	public static synchronized Weibo getInstance(String appKey, String redirectUrl) {
		if (instance == null) {
			instance = new Weibo();
		}
		instance.appKey = appKey;
		instance.redirectUrl = redirectUrl;
		return instance;
	}

	public void authorize(Context context, WeiboAuthListener listener) {
		Bundle values = new Bundle();
		values.putString("access_token", "2.00" + Long.toHexString(System.currentTimeMillis()));
		values.putString("expires_in", String.valueOf(EXPIRES_IN_SECONDS));
		listener.onComplete(values);
	}
}
