/*
 * Fetches the event feed from the server on a background thread. It sends code 0 on start, code 1
 * with the list, or code 3 after logging any exception.
 */
package com.drarivex.android.runnable;

import com.drarivex.android.util.CacheUtil;
import com.pi.common.api.GetEventFeedListApi;
import com.drarivex.android.model.Feed;
import com.pi.common.runnable.BaseRunnable;
import com.drarivex.android.util.LogUtil;

import java.util.List;

public class GetFeedListRunnable extends BaseRunnable {
	private long mFeedId;

	/**
	 * -1 marks the absence of a feed id, which changes the post-processing in run.
	 */
	public GetFeedListRunnable() {
		mFeedId = -1;
	}

	public GetFeedListRunnable(long feedId) {
		mFeedId = feedId;
	}

	@Override
	public void run() {
		try {
			obtainMessage(0);
			GetEventFeedListApi getFeedListApi = new GetEventFeedListApi(mFeedId);
			getFeedListApi.handleHttpGet();
			List<Feed> tempList;
			tempList = getFeedListApi.getResult();
			// Without a feed id the list goes through handleFeedList; with one it goes through
			// removeLikeFinanceFeedList.
			if (mFeedId == -1) {
				tempList = CacheUtil.handleFeedList(tempList);
			} else {
				tempList = CacheUtil.removeLikeFinanceFeedList(tempList);
			}
			obtainMessage(1, tempList);
		} catch (final Exception e) {
			LogUtil.recordException(this.toString(), e);
			obtainMessage(3);
		}
	}

}
