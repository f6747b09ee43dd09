// Stand-in for the Sina Weibo Android SDK's Utility: holds the header scheme that Weibo requests are signed with.
package android.weibo.net;

public class Utility {
	private static Oauth2AccessTokenHeader sAuth = new Oauth2AccessTokenHeader();

	public static void setAuthorization(Oauth2AccessTokenHeader auth) {
		sAuth = auth;
	}

	static String getAuthorization(AccessToken token) {
		return sAuth.getValue(token);
	}
}
