/*
 * A process-wide application object that holds static state shared between screens. That state is
 * the suggested users read by FollowRandomUserActivity, an in-memory list of comments that failed
 * to send, references to some activities and fragments, and one lazily built database helper.
 * doEditFinanceTask runs a single reusable finance sync runnable on the thread pool and routes its
 * results through SynchronousHandler to the ISynchonous registered last. onTerminate closes the
 * database helper only when neither that sync nor the feed service is using it. clearOldUserData
 * wipes the stored data of the signed-in user.
 */
package com.drarivex.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.weibo.net.Weibo;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.MKGeneralListener;
import com.drarivex.android.assist.Synchronous;
import com.drarivex.android.db.FinanceProvider;
import com.drarivex.android.db.GetcaiDatabaseHelper;
import com.drarivex.android.fragments.FinanceFragment;
import com.drarivex.android.fragments.FollowFeedFragment;
import com.drarivex.android.runnable.SynchronousFinanceRunnable;
import com.drarivex.android.service.FeedService;
import com.drarivex.android.ui.base.ISynchonous;
import com.drarivex.android.util.ServiceUtil;
import com.pi.common.PiApplication;
import com.pi.common.PiCommonSetting;
import com.pi.common.db.CommentsProvider;
import com.pi.common.db.FollowFeedCacheProvider;
import com.drarivex.android.exception.UEHandler;
import com.pi.common.model.PiComment;
import com.pi.common.model.PiUser;
import com.pi.common.preference.AppSharedPreference;
import com.pi.common.util.CachePathUtil;
import com.drarivex.android.util.LogUtil;
import com.pi.common.util.SystemLogUtil;
import com.pi.common.util.ThreadPoolUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class GetcaiApplication extends PiApplication {

	/**
	 * volatile so that a helper created in getDbHelper() is seen fully built by threads that read
	 * it without taking the lock.
	 */
	private static volatile GetcaiDatabaseHelper mGetcaiDbHelper;
	public SynchronousFinanceRunnable synchronousFinanceRunnable;
	// 同步结果通知接口
	public SynchronousHandler synchronousTaskListener;
	public static boolean toUpdateFriendList = false;
	
	public static String visitActivity;

	/**
	 * Read by FollowRandomUserActivity, which sets it to null once the user confirms.
	 */
	public static List<PiUser> RandomUsers = null;

	/**
	 * Held only in this static list, so the entries last only as long as the process.
	 */
	private static List<PiComment> unsentComments = new ArrayList<PiComment>();// 未发送评论

	public static MainActivity mainActivity = null;
	public static MoreActivity moreActivity = null;
	public static AutoRegisterActivity autoRegisterActivity = null;
	public static BMapManager BaiduMapManager = null;

	public static FinanceFragment financeFragment;
	public static FollowFeedFragment followFeedFragment;

	@Override
	public void onCreate() {
		// Assigned before super.onCreate() so the value is already set while the base class
		// initialises.
		PiCommonSetting.APP_CM_TYPE = PiCommonSetting.CmType.GETCAI_ANDROID;
		GetcaiApplication.visitActivity = "";
		super.onCreate();

		// ueHandler is inherited; installing it as the default handler catches uncaught exceptions
		// from any thread.
		ueHandler = new UEHandler();
		Thread.setDefaultUncaughtExceptionHandler(ueHandler);

		synchronousTaskListener = new SynchronousHandler();
	}

	@Override
	public void onTerminate() {
		try {
			
			SystemLogUtil.sendCmLog("e");
			
			// The helper is closed only when neither feed-service database work nor the finance
			// sync is running. The binder call can throw RemoteException.
			if ((ServiceUtil.mFeedServiceBinder == null || !ServiceUtil.mFeedServiceBinder
					.dbIsRunning())
					&& (synchronousFinanceRunnable == null || !synchronousFinanceRunnable
							.isRunning())) {
				if (mGetcaiDbHelper != null) {
					mGetcaiDbHelper.close();
				}
			}
		} catch (RemoteException e) {
			LogUtil.recordException("application", e);
		}

		// The map manager is destroyed and the field cleared so that no later code uses the
		// destroyed instance.
		if (BaiduMapManager != null) {
			BaiduMapManager.destroy();
			BaiduMapManager = null;
		}

		super.onTerminate();
	}

	public static MKGeneralListener myGeneralListener = new MKGeneralListener() {

		@Override
		public void onGetPermissionState(int iError) {

		}

		@Override
		public void onGetNetworkState(int iError) {

		}

	};

	/**
	 * Created in onCreate on the main thread, so its messages are handled there. Only message code
	 * 1 is handled: its obj is cast to Synchronous and passed to the registered listener, and
	 * other codes, or a missing listener, drop the message. Only one listener is kept, so
	 * registering replaces the previous one.
	 */
	public class SynchronousHandler extends Handler {
		private ISynchonous iSynchonous;

		public void regisetSynchonous(ISynchonous iSynchonous) {
			this.iSynchonous = iSynchonous;
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				if (iSynchonous != null) {
					iSynchonous.halderShardData((Synchronous) msg.obj);
				}
				break;
			}
		}
	}

	public void doEditFinanceTask(Context context) {
		// The runnable is created once and reused, so the isRunning() check in onTerminate covers
		// every sync started here; the context given on later calls is not used. The handler is
		// set again on each call before the task is queued.
		if (synchronousFinanceRunnable == null) {
			synchronousFinanceRunnable = new SynchronousFinanceRunnable(context);
		}
		synchronousFinanceRunnable.setHandler(synchronousTaskListener);
		ThreadPoolUtil.getInstance().runTask(synchronousFinanceRunnable);
	}

	public static void resetApplication(Activity activity) {
		// Opens ExitActivity with FLAG_ACTIVITY_CLEAR_TOP and finishes the calling activity.
		Intent i = new Intent(activity, ExitActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(i);
		activity.finish();
	}

	/*
	 * 获取数据库工具
	 * 
	 * @see com.pi.common.PiApplication#getDbHelper()
	 */
	@Override
	public GetcaiDatabaseHelper getDbHelper() {
		// Double-checked: the unlocked read serves the common case, and the second check inside
		// the lock keeps two threads from each building a helper.
		if (GetcaiApplication.mGetcaiDbHelper != null) {
			return GetcaiApplication.mGetcaiDbHelper;
		} else {
			synchronized (this) {
				if (GetcaiApplication.mGetcaiDbHelper == null) {
					GetcaiApplication.mGetcaiDbHelper = new GetcaiDatabaseHelper(
							PiApplication.mContext);
				}
			}
			return GetcaiApplication.mGetcaiDbHelper;
		}
	}

	public static void addUnsentComment(long financeId, String note) {
		PiComment comment = new PiComment();
		comment.setStatus(PiComment.Status.FAILED);
		comment.setCommentNote(note);
		comment.setPicommonInfoId(financeId);
		comment.setCommentTime(new Date());
		comment.setCommentUser((PiUser) AppSharedPreference.getInstance().getMyUser());
		unsentComments.add(comment);
	}

	public static void removeUnsentComment(long financeId, String note) {
		// Removes only the first comment that matches both the id and the note, with two null
		// notes counting as equal. The break is needed because the for-each iterator would throw
		// ConcurrentModificationException on its next step after a removal.
		for (PiComment comment : unsentComments) {
			if (comment.getPicommonInfoId() == financeId
					&& (note == null ? comment.getCommentNote() == null
							: note.equals(comment.getCommentNote()))) {
				unsentComments.remove(comment);
				break;
			}
		}
	}

	public static List<PiComment> getUnsentComments(long financeId) {
		// Builds a new list, so callers can change it without touching the stored comments.
		List<PiComment> comments = new ArrayList<PiComment>();
		for (PiComment comment : unsentComments) {
			if (comment.getPicommonInfoId() == financeId) {
				comments.add(comment);
			}
		}
		return comments;
	}

	public static List<PiComment> getUnsentComments() {
		// Returns the stored list itself, so changes made by the caller alter the shared state.
		return unsentComments;
	}

	/**
	 * 程序是否在前台运行
	 * 
	 * @return
	 */
	public static boolean isApplicationRunInForeground() {
		if (mContext == null) {
			return false;
		}

		ActivityManager am = (ActivityManager) mContext
				.getSystemService(Context.ACTIVITY_SERVICE);

		// Looks only at the top activity of the most recent task. The result is false when that
		// activity belongs to another package, and true when it belongs to this app or when no
		// task info comes back.
		List<RunningTaskInfo> tasks = am.getRunningTasks(1);
		if (tasks != null && !tasks.isEmpty()) {
			ComponentName topActivity = tasks.get(0).topActivity;
			if (!topActivity.getPackageName().equals(mContext.getPackageName())) {
				return false;
			}
		}

		return true;
	}

	/**
	 * 是否可以进入查看随机关注的用户列表
	 */
	public static boolean canToFollowRandomUserActivity() {
		boolean isCan = false;
		// A null or empty list gives true. With users present, the profile completion figure from
		// preferences must exceed 25, so a value of exactly 25 gives false.
		boolean hasRandomUsers = RandomUsers != null && RandomUsers.size() > 0;
		if (!hasRandomUsers) {
			isCan = !hasRandomUsers;
		} else {
			if (AppSharedPreference.getInstance()
					.getMyUserProfileCompletion() > 25) {
				isCan = true;
			} else {
				isCan = false;
			}
		}
		return isCan;
	}
	
	/**
	 * 清除旧用户的数据
	 */
	@Override
	public void clearOldUserData() {

		// 关闭同步数据service
		mContext.stopService(new Intent(mContext, FeedService.class));
 
		// 理财信息
		FinanceProvider financeProvider = new FinanceProvider(
				PiApplication.piApplication.getDbHelper());
		// FeedService has already been stopped above, before the finance, comment and feed-cache
		// tables are emptied through providers that share the one helper.
		financeProvider.deleteAll();

		// 评论信息
		CommentsProvider commentsProvider = new CommentsProvider(
				PiApplication.piApplication.getDbHelper());
		commentsProvider.deleteAll();

		FollowFeedCacheProvider followFeedCacheProvider = new FollowFeedCacheProvider(
				PiApplication.piApplication.getDbHelper());
		followFeedCacheProvider.deleteAll();

		// 缓存
		CachePathUtil.getInstance().deleteCache();

		// Drops the Weibo access token and uid so the session does not carry over to the next
		// user.
		Weibo.getInstance().setAccessToken(null);
		Weibo.uid = null;

		// 重置服务信息
		ServiceUtil.clearServiceInfo();
	}
}
