/*
 * Shares a finance record to weibo. shareFinance chooses a cache file path for a composed photo
 * and runs JoinFinancePhotoRunnable on the thread pool to write it. When that runnable sends
 * message 1, JoinPhotoHandler posts the caption, the file and any coordinates through
 * ShareWeiboUtil. getSharedString builds that caption and caps it at 140 characters.
 */
package com.drarivex.android.weibo;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.drarivex.android.GetcaiApplication;
import com.drarivex.android.R;
import com.drarivex.android.runnable.JoinFinancePhotoRunnable;
import com.drarivex.android.model.Finance;
import com.pi.common.preference.AppSharedPreference;
import com.pi.common.util.CachePathUtil;
import com.pi.common.util.FileUtil;
import com.drarivex.android.util.StringUtil;
import com.drarivex.android.util.TextHelperUtil;
import com.pi.common.util.ThreadPoolUtil;

import java.io.File;

public class ShareFinanceUtil {

	/**
	 * Holds everything the post needs, so the runnable only has to signal completion.
	 */
	private static class JoinPhotoHandler extends Handler {
		private String content;
		private String lon;
		private String lat;
		private Activity activity;
		private String mFileName;
		
		public JoinPhotoHandler(Activity activity, String fileName, String content, String lon, String lat) {
			this.content = content;
			this.lon = lon;
			this.lat = lat;
			this.activity = activity;
			this.mFileName = fileName;
		}

		@Override
		public void dispatchMessage(Message msg) {
			// Any other message value is ignored, so nothing is posted.
			switch (msg.what) {
			// the joined photo has been written
			case 1:
				// A null dialog is passed, so ShareWeiboUtil has no dialog to dismiss.
				ShareWeiboUtil shareWeiboUtil = new ShareWeiboUtil(activity, null);
				shareWeiboUtil.sendWeibo(content, mFileName, lon, lat);
				break;
			}
		}
		
	}
	
	public static void shareFinance(Finance mFinance, Activity activity) {
		// The photo name is built from the current user's id and the current time.
		String getcaiPhotoName = FileUtil.getGetcaiPhotoName(AppSharedPreference.getInstance().getMyUser().getUserId()
				, System.currentTimeMillis());
		
		String shareFileName = CachePathUtil.getInstance().getPicPath().getAbsolutePath() + File.separatorChar +
		FileUtil.formatFileName(getcaiPhotoName);

		JoinFinancePhotoRunnable task = new JoinFinancePhotoRunnable(mFinance, shareFileName);
		
		String lat = "", lon = "";
		// The coordinates stay empty when the record has none or hides its location;
		// ShareWeiboUtil then leaves out the long and lat parameters.
		if (mFinance.getLat() != 0d || mFinance.getLon() != 0d) {
			if (!mFinance.getHideLoc()) {
				// Shop coordinates are used only when both are nonzero; otherwise the record's own
				// coordinates are used.
				if (mFinance.getShop() != null && mFinance.getShop().getShopLat() != 0d && mFinance.getShop().getShopLon() != 0d) {
					lon = Double.toString(mFinance.getShop().getShopLon());
					lat = Double.toString(mFinance.getShop().getShopLat());
				} else {
					lon = Double.toString(mFinance.getLon());
					lat = Double.toString(mFinance.getLat());
				}
			}
		}
		
		// The handler is attached before the task is queued, so its completion message has a
		// target.
		Handler handler = new JoinPhotoHandler(activity, shareFileName, getSharedString(mFinance), lon, lat);
		task.setHandler(handler);
		ThreadPoolUtil.getInstance().runTask(task);
	}
	
	public static String getSharedString(Finance mFinance) {
		Context mContext = GetcaiApplication.mContext;
		String shareString = mContext.getString(R.string.i);
		// The shop name is used only with a nonzero shop id and a non-empty name; otherwise the
		// "here" text is used if the record has coordinates.
		if (mFinance.getShop() != null && mFinance.getShop().getShopId() != 0 &&
				!StringUtil.isEmpty(mFinance.getShop().getShopName())) {
			shareString += mContext.getString(R.string.text_main_at) + mFinance.getShop().getShopName();
		} else if (mFinance.getLat() != 0d || mFinance.getLon() != 0d) {
			shareString += mContext.getString(R.string.text_main_at) + mContext.getString(R.string.here);
		}
		String objectAndActionString = "";
		// Finance class 1 selects the incoming text; any other value selects outgoing.
		if (mFinance.getFinanceClass() == 1) {
			objectAndActionString = mContext.getString(R.string.incoming);
		} else {
			objectAndActionString = mContext.getString(R.string.outgoing);
		}
		shareString += objectAndActionString + StringUtil.formatDoubleToMoneyString(mFinance.getFinanceAmt()) + mContext.getString(R.string.text_main_yuan);
		shareString += "。";
		shareString += TextHelperUtil.deleteUserText(mFinance.getNote());
		String shareFrom = mContext.getString(R.string.share_weibo_form);
		// Keeps the final text within 140 characters: with a 10-character suffix and a
		// 150-character body, the body is cut to 127 characters plus "..." (130), and adding the
		// suffix makes exactly 140.
		if (shareString.length() + shareFrom.length() > 140) {
			shareString = shareString.substring(0, 140 - shareFrom.length() - 3) + "...";
		}
		shareString += shareFrom;
		
		return shareString;
	}

}
