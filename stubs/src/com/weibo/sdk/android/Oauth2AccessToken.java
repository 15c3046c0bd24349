// Stand-in for the Sina Weibo SDK (a sign-in service): an access token and when it expires.
package com.weibo.sdk.android;

public class Oauth2AccessToken {
	private String token = "";
	private long expiresTime;

	/** expiresIn is the lifetime in seconds, counted from now. */
	public Oauth2AccessToken(String token, String expiresIn) {
		this.token = token != null ? token : "";
		try {
			long seconds = Long.parseLong(expiresIn);
			expiresTime = seconds > 0 ? System.currentTimeMillis() + seconds * 1000 : 0;
		} catch (NumberFormatException e) {
			expiresTime = 0;
		}
	}

	public String getToken() {
		return token;
	}

	public long getExpiresTime() {
		return expiresTime;
	}

	public boolean isSessionValid() {
		return token.length() > 0 && System.currentTimeMillis() < expiresTime;
	}
}
