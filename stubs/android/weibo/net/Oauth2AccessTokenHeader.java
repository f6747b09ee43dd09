// Stand-in for the Sina Weibo Android SDK's Oauth2AccessTokenHeader: signs requests with "OAuth2 <token>".
package android.weibo.net;

public class Oauth2AccessTokenHeader {

	String getValue(AccessToken token) {
		return "OAuth2 " + token.getToken();
	}
}
