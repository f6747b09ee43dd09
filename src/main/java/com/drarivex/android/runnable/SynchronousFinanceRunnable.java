/*
 * Syncs finance records with the server. run() skips the work when storage is unusable, or when
 * FeedService starts it off Wi-Fi while a pending upload contains images. Otherwise it posts a
 * Synchronous marked running, runs sychFinances, posts one marked not running and uploads
 * comments. Any exception posts a Synchronous built with true instead. isRunning, read by
 * FeedService's binder from another thread, is true only inside the locked section.
 */
package com.drarivex.android.runnable;

import android.content.Context;

import com.drarivex.android.assist.Synchronous;
import com.drarivex.android.db.FinanceProvider;
import com.drarivex.android.factory.DowloadFinanceFactory;
import com.drarivex.android.factory.UploadAddEditFinanceFactory;
import com.drarivex.android.service.FeedService;
import com.drarivex.api.CheckFinanceApi;
import com.pi.common.PiApplication;
import com.pi.common.factory.UploadCommentFactory;
import com.pi.common.runnable.BaseRunnable;
import com.drarivex.android.util.ApplicationUtil;
import com.pi.common.util.FileUtil;
import com.drarivex.android.util.LogUtil;

public class SynchronousFinanceRunnable extends BaseRunnable {

	private byte[] lock = new byte[0];
	private Context mContext;
	private FinanceProvider mFinanceProvider;
	private volatile boolean isRunning;

	public SynchronousFinanceRunnable(Context context) {
		this.mContext = context;
		mFinanceProvider = new FinanceProvider(PiApplication.piApplication.getDbHelper());
	}

	public boolean isRunning() {
		return isRunning;
	}

	@Override
	public void run() {
		// A skipped run posts no start or end message, so listeners see no sync at all.
		if(mContext instanceof FeedService && ApplicationUtil.isConnectedType(mContext) != ApplicationUtil.NetworkType.Wifi && mFinanceProvider.upLoadFinanceContainImage()){
			LogUtil.d("feedService", "return");
			
		} else if(FileUtil.existSdCardMountedOrNoExistSdCard()){
			// The lock belongs to the instance, so two runs of one runnable wait for each other
			// instead of overlapping.
			synchronized (lock) {
				isRunning = true;
				Synchronous synchronous = new Synchronous();
				synchronous.setRunning(true);
				obtainMessage(1, synchronous);
			
				try {
					// 同步交易信息
					sychFinances();

					Synchronous doneSynchronous = new Synchronous();
					doneSynchronous.setRunning(false);
					obtainMessage(1, doneSynchronous);

					UploadCommentFactory uploadCommentFactory = new UploadCommentFactory();
					uploadCommentFactory.upload();
				} catch (Exception e) {
					obtainMessage(1, new Synchronous(true));
					e.printStackTrace();
				}
				isRunning = false;
			}
		}
	}

	private void sychFinances() throws Exception {
		// The newest local timestamp drives the sync. CheckFinanceApi returns a total for it: 150
		// triggers a download from that timestamp, while 100 does not. Local creations and edits
		// are uploaded in either case.
		long prefTimestamp = mFinanceProvider.getMaxTimestamp();
		CheckFinanceApi checkFinanceApi = new CheckFinanceApi(prefTimestamp, getHandler(), mContext);
		// 同步获取交易总数
		checkFinanceApi.handleHttpGet();
		int financeTotal = checkFinanceApi.getResult().intValue();
		// 如果交易总数 > 100，则进行交易下载
		if (financeTotal > 100) {
			// 下载交易
			DowloadFinanceFactory dowloadFinance = new DowloadFinanceFactory(prefTimestamp, financeTotal, getHandler(), mContext);
			dowloadFinance.dowloadFinance();
		}

		// 上传所有的新增和更新交易
		UploadAddEditFinanceFactory uploadEditFinanceApi = new UploadAddEditFinanceFactory(mContext);
		uploadEditFinanceApi.handler();
	}

}
