/*
 * Uploads a status with a picture and optional coordinates to the weibo statuses/upload endpoint,
 * then logs the share. sendWeibo starts a new thread that calls upload, which queues the request
 * on AsyncWeiboRunner. WeiboListener then dismisses any progress dialog on the UI thread. On
 * success, it resolves the post's id to its mid on a pool thread and posts "uid/mid" through
 * ShareLogApi.
 */
package com.drarivex.android.weibo;

import android.app.Activity;
import android.text.TextUtils;
import android.weibo.net.AsyncWeiboRunner;
import android.weibo.net.Weibo;
import android.weibo.net.WeiboException;
import android.weibo.net.WeiboParameters;

import com.drarivex.android.GetcaiApplication;
import com.drarivex.android.ui.base.ProgressDialog;
import com.pi.common.api.ShareLogApi;
import com.drarivex.android.util.LogUtil;
import com.pi.common.util.ThreadPoolUtil;

import java.io.IOException;

import org.json.JSONObject;

public class ShareWeiboUtil {
    /**
     * May be null; every dismissal checks for that first.
     */
    private ProgressDialog mProgressDialog;
    private Activity mActivity;

    public ShareWeiboUtil(Activity activit, ProgressDialog pd) {
        mProgressDialog = pd;
        mActivity = activit;
    }

    /**
     * Posts the text and image to weibo on a background thread.
     */
    public void sendWeibo(final String content, final String picPath, final String lon, final String lat) {
    	new Thread() {
			@Override
			public void run() {
				try {

	                // A WeiboException is only printed, and the caller is not told.
	                upload(Weibo.getInstance(), Weibo.getAppKey(), picPath, content,
	        				lon, lat, mActivity);
				} catch (WeiboException e) {
					e.printStackTrace();
				}
			}
        }.start();
    }
    

    /**
     * post an image to weibo.
     * that a weibo content caption[status] is required!
     *
     * @param status    the text will be posted
     * @param file      the image path, on SD card, for uploading.
     * @param lon      	the longitude
     * @param lat       the latitude
     * @return        	always an empty string; the result is delivered to the listener
     * @throws WeiboException
     */
    private String upload(Weibo weibo, String source, String file, String status, String lon, String lat, final Activity activity) throws WeiboException {
        WeiboParameters bundle = new WeiboParameters();
        bundle.add("source", source);
        bundle.add("pic", file);
        bundle.add("status", status);
        // TextUtils.isEmpty treats null and "" alike, so a missing coordinate leaves its parameter
        // out.
        if (!TextUtils.isEmpty(lon)) {
            bundle.add("long", lon);
        }
        if (!TextUtils.isEmpty(lat)) {
            bundle.add("lat", lat);
        }
        // rlt is never assigned; the real result arrives through WeiboListener.
        String rlt = "";
        String url = Weibo.SERVER + "statuses/upload.json";
        AsyncWeiboRunner weiboRunner = new AsyncWeiboRunner(weibo);
        // The request uses the application context, while the listener keeps the activity so it
        // can reach the UI thread.
        weiboRunner.request(GetcaiApplication.mContext, url, bundle, "POST", new WeiboListener(activity));
        return rlt;
    }

	/**
	 * 获取mid(中间base62)的数据
	 * @throws WeiboException 
	 */
    private static String getWeiboMidBaseTo62(Weibo weibo, String id) throws WeiboException {
        // Blocks on a network request, so it is called from a pool thread in onComplete rather
        // than from the UI thread.
        WeiboParameters bundle = new WeiboParameters();
        bundle.add("id", id);
        bundle.add("type", "1");
        String url = Weibo.SERVER + "statuses/querymid.json";

        return weibo.request(GetcaiApplication.mContext, url, bundle, "GET",
                weibo.getAccessToken());
    }
    
    private class WeiboListener implements AsyncWeiboRunner.RequestListener {

		private Activity activity;

		public WeiboListener(Activity activity) {
			this.activity = activity;
		}

		@Override
		public void onComplete(final String response) {
			// The runner's callbacks do not arrive on the UI thread, and the dialog must be
			// touched there.
			activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					if (mProgressDialog != null) {
						mProgressDialog.dismiss();
					}
					// Moves the follow-up network calls back off the UI thread.
					ThreadPoolUtil.getInstance().runTask(new Runnable() {
						
						@Override
						public void run() {
			    			try {
								JSONObject jsonObject = new JSONObject(response);
								// A response without an id skips the mid lookup and logging.
								if (!jsonObject.isNull("id")) {
									String id = jsonObject.getString("id");
									String base62Josn = getWeiboMidBaseTo62(Weibo.getInstance(), id);
									JSONObject jsonMid = new JSONObject(base62Josn);
									if (!jsonMid.isNull("mid")) {
										// The note has the form "uid/mid", using the uid that
										// SendWeibo stored.
										String shareNote = Weibo.uid + "/" + jsonMid.getString("mid");
										ShareLogApi shareLogApi = new ShareLogApi(shareNote, "", 1);
										shareLogApi.handleHttpPost();
									}
								}
							} catch (Exception e) {
								// Any JSON or request failure is recorded and dropped, so the post
								// itself still stands.
								LogUtil.recordException(toString(), e);
							}
						}
					});
				}
			});
		}

		/**
		 * I/O failures only close the dialog; nothing is reported to the caller.
		 */
		@Override public void onIOException(IOException e) {
			activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					if (mProgressDialog != null) {
						mProgressDialog.dismiss();
					}
				}
			});
		}

		/**
		 * Like onIOException, an API error only closes the dialog.
		 */
		@Override public void onError(WeiboException e) {
			activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					if (mProgressDialog != null) {
						mProgressDialog.dismiss();
					}
				}
			});
		}
	}

}
