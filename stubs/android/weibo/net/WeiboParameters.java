// Stand-in for the Sina Weibo Android SDK's WeiboParameters: the named values of one request.
package android.weibo.net;

import java.util.LinkedHashMap;
import java.util.Map;

public class WeiboParameters {
	private final Map<String, String> mValues = new LinkedHashMap<String, String>();

	public void add(String key, String value) {
		mValues.put(key, value);
	}

	String getValue(String key) {
		return mValues.get(key);
	}

	@Override
	public String toString() {
		return mValues.keySet().toString();
	}
}
