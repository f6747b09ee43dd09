/*
 * Bound service that polls for new feed events. While the app is in the background, it also pings
 * and starts a finance sync once per hour value. onCreate starts a FeedThread that loops until
 * onDestroy stops it. When the device is connected, the loop waits under a static lock for a
 * changed login token, then polls on each round. Each poll adds the server's unread count to the
 * stored total, stores the newest feed id and may raise a notification plus a broadcast. The
 * binder gives clients the stored feed state and the sync runnable's running flag.
 */
package com.drarivex.android.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.drarivex.android.GetcaiApplication;
import com.drarivex.android.R;
import com.drarivex.android.preference.ServiceSharedPreference;
import com.drarivex.android.runnable.SynchronousFinanceRunnable;
import com.drarivex.android.util.ServiceUtil;
import com.pi.common.api.AddCmLogApi;
import com.pi.common.api.GetEventFeedCntApi;
import com.pi.common.preference.AppSharedPreference;
import com.pi.common.preference.PersistentCookieStore;
import com.pi.common.service.AbstractFeesService;
import com.drarivex.android.util.ApplicationUtil;
import com.pi.common.util.CachePathUtil;
import com.drarivex.android.util.DateTimeUtil;
import com.drarivex.android.util.LogUtil;
import com.drarivex.android.util.StringUtil;
import com.pi.common.util.ThreadPoolUtil;

import java.io.File;
import java.util.List;

import org.apache.http.cookie.Cookie;

public class FeedService extends AbstractFeesService {

	/**
	 * Static, so the poll loop and setReadFeedId never interleave their writes to the stored feed
	 * count.
	 */
	private static byte[] lock = new byte[0];
	private Thread feedThread;
	private NotificationManager manager;
	private Intent feedIntent = null;
	private PendingIntent feedPendingintent = null;
	private ServiceSharedPreference mPref;
	private SynchronousFinanceRunnable synchronousFinanceTask;
	private int synchronousHour;
	/**
	 * One day in milliseconds (86,400,000), the least gap between two pings.
	 */
	private long DAY_TO_LONG = 24*60*60*1000;

	@Override
	public void onCreate() {
		super.onCreate();
		manager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		feedIntent = new Intent("com.drarivex.android.mainactivity");
		feedIntent.putExtra("tab_intent", 3);
		feedPendingintent = PendingIntent.getActivity(this, 0, feedIntent, PendingIntent.FLAG_IMMUTABLE);
		mPref = ServiceSharedPreference.getInstance();
		synchronousFinanceTask = new SynchronousFinanceRunnable(this);
		if (feedThread == null || !feedThread.isAlive()) {
			feedThread = new FeedThread();
			feedThread.start();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	private final IFeedBinder.Stub mBinder = new IFeedBinder.Stub() {
		
		@Override
		public long getFeedId() throws RemoteException {
			return mPref.getFeedId();
		}
		
		@Override
		public int getFeedCnt() throws RemoteException {
			return mPref.getFeedCnt();
		}
		
		@Override
		public long getReadFeedId() throws RemoteException {
			return mPref.getReadFeedId();
		}
		
		@Override
		public void setReadFeedId(long feedId) throws RemoteException {
			// Runs under the poll loop's lock, so a poll cannot add its count between marking the
			// id read and zeroing the count.
			synchronized (lock) {
				mPref.setReadFeedId(feedId);
				mPref.setFeedCnt(0);
			}
		}
		
		@Override
		public boolean dbIsRunning() throws RemoteException {
			return synchronousFinanceTask.isRunning();
		}
		
		@Override
		public void clearServiceInfo() throws RemoteException {
			mPref.clear();
			FeedService.setLoginFaild();
		}
	};

	@Override
	public void onDestroy() {
		Log.i("Feed", "service destroy");
		// Clearing the flag ends the loop after the current round. The interrupt cuts a sleep
		// short, and threadSleep only logs that, so the flag is checked again at once.
		if (feedThread != null) {
			((FeedThread) feedThread).setRunning(false);
			feedThread.interrupt();
		}
		super.onDestroy();
	}

	public class FeedThread extends Thread {
		private volatile boolean isRunning = true;

		private boolean isRunning() {
			return isRunning;
		}

		public void setRunning(boolean isRunning) {
			this.isRunning = isRunning;
		}

		@Override
		public void run() {
			while (isRunning()) {
				if (ApplicationUtil.isConnected()) {
					synchronized (lock) {
						// Until login succeeds, no poll happens unless tokenIsChange reports a
						// change. On a change the old service cookies are cleared before the first
						// poll.
						if (!isLoginSuccess) {
							if (tokenIsChange()) {
								isLoginSuccess = true;
								if (mServiceCookieStore != null) {
									mServiceCookieStore.clear();
								}
								getFeed();
							}
						} else {
							getFeed();
						}
					}
				}
				threadSleep();
			}
		}

		/**
		 * Sleeps one hour (3,600,000 ms) when push is off or checkPicameraService returns true,
		 * and also in hours 1 to 7 with push on. Otherwise it sleeps two minutes (120,000 ms). The
		 * sleep sits outside the lock, so binder calls are not held up.
		 */
		private void threadSleep() {
			int hour = DateTimeUtil.getHour(System.currentTimeMillis());
			try {
				if (AppSharedPreference.getInstance().getPushNotifcation() && !ServiceUtil.checkPicameraService()) {// 打开推送
					if (hour >= 1 && hour <= 7) {
						Thread.sleep(3600000L);
					} else {
						LogUtil.d("feed", "FEED_RUN_FAST_TIME");
						Thread.sleep(120000L);
					}
				} else {// 没有打开推送
					LogUtil.d("feed", "no push:" + "FEED_RUN_SLOW_TIME");
					Thread.sleep(3600000L);
				}
			} catch (InterruptedException e) {
				LogUtil.recordException(this.toString(), e);
			}
		}
	}

	private void getFeed() {
		try {
			if (AppSharedPreference.getInstance().getPushNotifcation() && !ServiceUtil.checkPicameraService()) {// 允许接受推送
				long maxFeedId = getMaxFeedId();
				Log.i("feed", "service is begin :" + maxFeedId);
				GetEventFeedCntApi getFeedCntApi = new GetEventFeedCntApi(this, maxFeedId);
				getFeedCntApi.handleHttpGet();
				int result = getFeedCntApi.getResult().intValue();
				Log.i("feed", "service is end :" + result);
				// 未读条数累加，最新 id 供 MainActivity.showNewCount 比较已读 id
				mPref.setFeedCnt(mPref.getFeedCnt() + result);
				mPref.setFeedId(Math.max(maxFeedId, getFeedCntApi.getMaxFeedId()));
				// No notification is sent while no feed id is stored yet. After that, any new
				// items notify, unless isAllFollow is true, in which case at least 10 are needed.
				if (maxFeedId > 0) {
					// 只有本地记录的新的交易，服务器上有新的交易feed时，才会发出推送
					if (result > 0 && (!getFeedCntApi.isAllFollow() || result >= 10)) {
						sendFeed(result);
					}
				}
			}
			
			int hour = DateTimeUtil.getHour(System.currentTimeMillis());
			// synchronousHour starts at 0, and any hour value triggers this at most once in a row.
			// For example, polls at 14:02 and 14:04 cause one sync and 15:00 causes another. A
			// sync that is still running makes the new one wait on the runnable's lock.
			if(!GetcaiApplication.isApplicationRunInForeground() && hour != synchronousHour){
				synchronousHour = hour;
				clearImageAndSendPing();
				// 同步交易
				// 应用不在前台时，才开始同步。
				ThreadPoolUtil.getInstance().runTask(synchronousFinanceTask);
			}
		} catch (Exception e) {
			LogUtil.recordException(this.toString(), e);
		}
	}

	private void sendFeed(int feedCnt) {
		String note = StringUtil.format(getString(R.string.feed_notification_note), feedCnt);
		notify(feedPendingintent, 1010115,
				R.drawable.ic_launcher, note,
				getString(R.string.tab_main_freshnews), note);
		Intent intent = new Intent("com.drarivex.android.intent.setFeedCount");
		intent.putExtra("com.drarivex.android.intent.setFeedCount", feedCnt);
		sendBroadcast(intent);
	}

	/**
	 * 获得最大feed的id （网络上最大的，已经读取的最大的那个）
	 * @return
	 */
	private long getMaxFeedId() {
		long maxFeedId = 0;
		long readFeedId = mPref.getReadFeedId();
		long feedId = mPref.getFeedId();
		// A read id above the stored one means everything has been read. The count is zeroed, the
		// read id becomes the stored id and the cached feed file is removed. For example, read 50
		// and stored 40 returns 50.
		if (readFeedId <= feedId) {
			maxFeedId = feedId;
		} else {//feed已读时,删除本地缓存的feed
			maxFeedId = readFeedId;
			mPref.setFeedCnt(0);
			mPref.setFeedId(maxFeedId);
			//删除缓存目录中的本地的feed文件
			File file = new File(CachePathUtil.getInstance().getMainPath(), "feed");
			if (file.exists()) {
				file.delete();
			}
		}
		return maxFeedId;
	}

	private void notify(PendingIntent intent, int notificationId, int notifyIconId, String tickerText,
			String title, String text) {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
		builder.setContentTitle(title);
		builder.setContentText(text);
		builder.setContentIntent(intent);
		builder.setSmallIcon(notifyIconId);
		builder.setTicker(tickerText);
		Notification notification = builder.getNotification();
		// Tapping removes the notification, and re-posting the same id does not alert again.
		// During the times ServiceUtil.isNoPrompt flags, it stays silent; otherwise it uses the
		// default sound and a light blinking 3 s on and 2 s off.
		notification.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONLY_ALERT_ONCE;
		/* 免打扰时段内不响铃 */
		if (ServiceUtil.isNoPrompt(System.currentTimeMillis())) {
			notification.sound = null;
		} else {
			notification.defaults = Notification.DEFAULT_SOUND;
			notification.flags |= Notification.FLAG_SHOW_LIGHTS;
			notification.ledARGB = 0xFF84E4FA;
			notification.ledOnMS = 3000;
			notification.ledOffMS = 2000;
		}
		manager.notify(notificationId, notification);
	}
	
	private void clearImageAndSendPing(){
		long time = mPref.getCheckTimestamp();
		// A zero timestamp means no ping has been recorded, so the first call pings at once. Later
		// calls ping only once more than a day has passed.
		if (time == 0) {
			mPref.setCheckTimestamp(System.currentTimeMillis());
			sendCmlogPing();
		}else{
			if (System.currentTimeMillis() - time > DAY_TO_LONG) {
				mPref.setCheckTimestamp(System.currentTimeMillis());
				// 记录PING
				sendCmlogPing();
			}
		}
	}
	
	private void sendCmlogPing(){
		// Failures are only logged. The timestamp was already updated, so a failed ping is not
		// retried for a day and does not stop the sync that follows.
		try {
			// 记录ping
			AddCmLogApi addCmLogApi = new AddCmLogApi(this, "ping");
			addCmLogApi.handleHttpPost();
		} catch (Exception e) {
			LogUtil.recordException("cmlog", e);
		}
	}

	/**
	 * 查看用户原始token是否改变
	 *
	 * @return token是否改变
	 */
	private static boolean tokenIsChange() {
		// Compares the last csrftoken cookie in the reloaded persisted store with the one in the
		// service's store. An empty service store counts as changed, and a missing persisted token
		// as unchanged. Otherwise a missing service token, or a differing value or expiry time,
		// counts as a change.
		boolean result = false;
		if (mServiceCookieStore == null || mServiceCookieStore.getCookies().size() == 0) {
			return true;
		}
		// 如果相同，不改变；如果 不相同，改变
		PersistentCookieStore persistentCookieStore = PersistentCookieStore.getInstance();
		persistentCookieStore.reload();
		List<Cookie> persistenCookies = persistentCookieStore.getCookies();
		Cookie persistenCsrftoken = null;
		for (Cookie cookie : persistenCookies) {
			if (StringUtil.compareString("csrftoken", cookie.getName())) {
				persistenCsrftoken = cookie;
			}
		}

		List<Cookie> serviceCookies = mServiceCookieStore.getCookies();
		Cookie serviceCsrftoken = null;
		for (Cookie cookie : serviceCookies) {
			if (StringUtil.compareString("csrftoken", cookie.getName())) {
				serviceCsrftoken = cookie;
			}
		}

		if (persistenCsrftoken != null) {
			if (serviceCsrftoken == null) {
				result = true;
			} else {
				if (!(StringUtil.compareString(persistenCsrftoken.getValue(), serviceCsrftoken.getValue()) && persistenCsrftoken.getExpiryDate()
						.getTime() == serviceCsrftoken.getExpiryDate().getTime())) {
					result = true;
				}
			}
		}
		return result;
	}
}
