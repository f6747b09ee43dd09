// Stand-in for the Sina Weibo Android SDK's WeiboException: a refused or failed Weibo request or authorisation.
package android.weibo.net;

public class WeiboException extends Exception {
	private static final long serialVersionUID = 1L;

	public WeiboException(String message) {
		super(message);
	}
}
