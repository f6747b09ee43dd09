/*
 * Loads the feed list saved in a file named "feed" under the cache main path and passes it through
 * CacheUtil.handleFeedList. It sends code 0 before the work starts and code 1 with the list.
 */
package com.drarivex.android.runnable;

import com.drarivex.android.util.CacheUtil;
import com.drarivex.android.model.Feed;
import com.pi.common.runnable.BaseRunnable;
import com.pi.common.util.CachePathUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class GetFeedFromCache extends BaseRunnable {
	@Override
	public void run() {
		obtainMessage(0);
		ArrayList<Feed> tempList;
		File feedCache = new File(CachePathUtil.getInstance().getMainPath(), "feed");
		tempList = Feed.deserializeFeedObject(feedCache);
		List<Feed> cacheList = CacheUtil.handleFeedList(tempList);
		obtainMessage(1, cacheList);
		// The file is deleted after it is read, so the cached feed is served at most once.
		if (feedCache.exists()) {
			feedCache.delete();
		}
	}
}
