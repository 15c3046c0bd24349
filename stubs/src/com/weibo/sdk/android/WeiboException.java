// Stand-in for the Sina Weibo SDK (a sign-in service): an error reported by the Weibo service.
package com.weibo.sdk.android;

public class WeiboException extends Exception {
	public WeiboException(String message) {
		super(message);
	}
}
