package com.drarivex.android.service;

/** The feed service as the app's screens see it: event counts, the read mark and the sync state. */
interface IFeedBinder {
	long getFeedId();
	int getFeedCnt();
	long getReadFeedId();
	void setReadFeedId(long feedId);
	boolean dbIsRunning();
	void clearServiceInfo();
}
