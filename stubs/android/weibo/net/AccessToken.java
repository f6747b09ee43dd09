// Stand-in for the Sina Weibo Android SDK's AccessToken: an OAuth2 token with its expiry (absolute, ms).
package android.weibo.net;

public class AccessToken {
	private final String mToken;
	private final String mSecret;
	private long mExpiresTime;

	public AccessToken(String token, String secret) {
		mToken = token;
		mSecret = secret;
	}

	public void setExpiresTime(long expiresTime) {
		mExpiresTime = expiresTime;
	}

	String getToken() {
		return mToken;
	}

	/** Usable when it has a token and its expiry, if set, is still ahead. */
	boolean isValid() {
		return mToken != null && mToken.length() > 0 && (mExpiresTime == 0 || mExpiresTime > System.currentTimeMillis());
	}
}
