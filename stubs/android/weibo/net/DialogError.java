// Stand-in for the Sina Weibo Android SDK's DialogError: an authorisation page that failed to load.
package android.weibo.net;

public class DialogError extends Throwable {
	private static final long serialVersionUID = 1L;

	public DialogError(String message) {
		super(message);
	}
}
