// Stand-in for the Sina Weibo Android SDK's AsyncWeiboRunner: runs a Weibo request on its own thread and reports
// to a RequestListener on that thread.
package android.weibo.net;

import android.content.Context;

import java.io.IOException;

public class AsyncWeiboRunner {
	private final Weibo mWeibo;

	public interface RequestListener {
		void onComplete(String response);

		void onIOException(IOException e);

		void onError(WeiboException e);
	}

	public AsyncWeiboRunner(Weibo weibo) {
		mWeibo = weibo;
	}

	public void request(final Context context, final String url, final WeiboParameters params, final String httpMethod, final RequestListener listener) {
		new Thread() {
			@Override
			public void run() {
				try {
					listener.onComplete(mWeibo.call(url, params, httpMethod, mWeibo.getAccessToken()));
				} catch (IOException e) {
					listener.onIOException(e);
				} catch (WeiboException e) {
					listener.onError(e);
				}
			}
		}.start();
	}
}
