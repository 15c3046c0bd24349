// Stand-in for the Sina Weibo SDK (a sign-in service): an error of the authorisation page.
package com.weibo.sdk.android;

public class WeiboDialogError extends Throwable {
	public WeiboDialogError(String message) {
		super(message);
	}
}
