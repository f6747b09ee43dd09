// Stand-in for the Sina Weibo Android SDK's WeiboDialogListener: the outcome of Weibo.authorize.
package android.weibo.net;

import android.os.Bundle;

public interface WeiboDialogListener {
	/** values holds "uid", "access_token" and "expires_in" (seconds), all as strings. */
	void onComplete(Bundle values);

	void onWeiboException(WeiboException e);

	void onError(DialogError e);

	void onCancel();
}
