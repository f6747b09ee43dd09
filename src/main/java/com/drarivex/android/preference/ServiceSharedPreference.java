/*
 * Keeps feed-service state in the "feed" preference file: the latest feed id, a feed count, the
 * last read feed id and a file-check timestamp. A single shared instance serves every caller. Each
 * getter returns 0 when nothing is stored, and each setter commits its own change synchronously.
 */
package com.drarivex.android.preference;

import android.content.Context;
import android.content.SharedPreferences;

import com.drarivex.android.GetcaiApplication;

public class ServiceSharedPreference {
	private static final String SERVICE_SP = "feed";
	
	private static final String FEED_ID = "feed_id";
	private static final String FEED_CNT = "feed_cnt";
	private static final String READ_FEED_ID = "read_feed_id";
	private static final String CHECK_FILE_TIMESTAMP = "check_file_timestamp";
	
	/**
	 * Created eagerly when the class loads, so GetcaiApplication.mContext must be set before this
	 * class is first used.
	 */
	private static ServiceSharedPreference mInstance = new ServiceSharedPreference();
	private SharedPreferences mPreferences;

	private ServiceSharedPreference() {
		mPreferences = GetcaiApplication.mContext.getSharedPreferences(SERVICE_SP, Context.MODE_APPEND);
	}

	public static ServiceSharedPreference getInstance() {
		return mInstance;
	}

	public long getFeedId() {
		return mPreferences.getLong(FEED_ID, 0);
	}

	public void setFeedId(long feedId) {
		// commit blocks the calling thread until the write finishes; each setter makes its own
		// separate commit.
		mPreferences.edit().putLong(FEED_ID, feedId).commit();
	}

	public int getFeedCnt() {
		return mPreferences.getInt(FEED_CNT, 0);
	}

	public void setFeedCnt(int feedCnt) {
		mPreferences.edit().putInt(FEED_CNT, feedCnt).commit();
	}

	public long getReadFeedId() {
		return mPreferences.getLong(READ_FEED_ID, 0);
	}
	
	public void setReadFeedId(long readFeedId) {
		mPreferences.edit().putLong(READ_FEED_ID, readFeedId).commit();
	}
	
	public long getCheckTimestamp(){
		return mPreferences.getLong(CHECK_FILE_TIMESTAMP, 0);
	}
	
	public void setCheckTimestamp(long timestamp){
		mPreferences.edit().putLong(CHECK_FILE_TIMESTAMP, timestamp).commit();
	}
	
	/**
	 * Removes all four keys at once; afterwards every getter returns 0 again.
	 */
	public void clear() {
		mPreferences.edit().clear().commit();
	}
}
