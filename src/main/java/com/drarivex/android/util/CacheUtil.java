/*
 * Helpers that turn cached files back into friend and tag lists and prepare feed lists for
 * display. handleFeedList compares feeds with the last-read id kept by the feed service, flags
 * newer ones and drops like-finance feeds. When it sees a larger id, it requests a service binding
 * and, once bound, stores that id and asks the main activity to refresh its new-item count.
 */
package com.drarivex.android.util;

import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import com.drarivex.android.GetcaiApplication;
import com.drarivex.android.service.IFeedBinder;
import com.drarivex.android.model.Feed;
import com.pi.common.model.PiUser;
import com.pi.common.model.Tag;
import com.pi.common.preference.AppSharedPreference;
import com.pi.common.util.FileUtil;
import com.drarivex.android.util.LogUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CacheUtil {

	public static ArrayList<PiUser> deserializeFriendObject(File file) {
		ArrayList<PiUser> list = null;
		try {
			list = (ArrayList<PiUser>) FileUtil.deserialize(file);
		} catch (Exception e) {
			// A corrupt or unreadable friend file also clears the stored follow hash; list stays
			// null and is still passed to the sort.
			AppSharedPreference.getInstance().removeFollowHash();
			e.printStackTrace();
		}
		return PiUser.sortUserListForSecretary(list, 9);
	}

	/**
	 * Returns null when the file cannot be read or cast.
	 */
	public static ArrayList<Tag> deserializeTagObject(File file) {
		ArrayList<Tag> list = null;
		try {
			list = (ArrayList<Tag>) FileUtil.deserialize(file);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}
	
	public static List<Feed> handleFeedList(List<Feed> temp) {
		// Null or empty input is returned as is, without touching the service.
		if(temp == null || temp.size()==0)
			return temp;
		
		List<Feed> result;
		// Stays 0 when the service is not bound or the remote call fails, so every feed with a
		// positive id then counts as new.
		long spReadFeedId = 0;
		if (ServiceUtil.mFeedServiceBinder != null) {
			try {
				spReadFeedId = ServiceUtil.mFeedServiceBinder
						.getReadFeedId();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		// The max is taken over all feeds, dropped ones included; e.g. read id 10 and feeds 12
		// (like-finance), 11 and 9 give [11 marked new, 9] and store 12.
		long maxFeedid = spReadFeedId;
		result = new ArrayList<Feed>();
		
		for (Feed feed : temp) {
			if(feed.getFeedId()>maxFeedid) {
				maxFeedid = feed.getFeedId();
			}
			if (feed.getFeedType() == Feed.FeedType.LIKE_FINANCE) {
				continue;
			}
			
			if (feed.getFeedId() > spReadFeedId) {
				feed.setNew(true);
			}
			result.add(feed);
		}
		
		if (maxFeedid>spReadFeedId){
			final long bindMaxFeedId = maxFeedid;
			// The count is shown only after the id is saved, inside the bind callback.
			ServiceUtil.bindService(new ServiceUtil.IBindServiceListener() {
				
				@Override
				public void bindSuccess(IFeedBinder feedServiceBinder) {
					try {
						feedServiceBinder.setReadFeedId(bindMaxFeedId);
						showNewCount();// 设置了id后在显示
					} catch (RemoteException e) {
						LogUtil.recordException("cacheUtil", e);
					}
				}
			});
		}
		return result;
	}
	
	private static void showNewCount() {
		if(GetcaiApplication.mainActivity!=null) {
			// Posts to the main looper so the activity is touched on the UI thread, whatever
			// thread the callback runs on.
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {
				@Override
				public void run() {
					GetcaiApplication.mainActivity.showNewCount();
				}
			});
		}
	}
	
	public static List<Feed> removeLikeFinanceFeedList(List<Feed> temp) {
		List<Feed> feedList = new ArrayList<Feed>();
		for (Feed feed : temp) {
			if (feed.getFeedType() == Feed.FeedType.LIKE_FINANCE) {
				continue;
			}
			feedList.add(feed);
		}
		return feedList;
	}
}
