/*
 * Checks a server for a newer app build and offers its download. checkUpdate hands a version-fetch
 * task to a thread pool, together with a handler that turns the task's messages into listener
 * calls. A successful check stores the download URL in a shared static field, which
 * performDownloadApk later opens. The local versionCode from the package manager decides whether
 * the remote build counts as newer.
 */
package com.drarivex.android.util;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.drarivex.android.GetcaiApplication;
import com.pi.common.model.CmVersion;
import com.pi.common.runnable.CmVersionRunnable;
import com.pi.common.util.ThreadPoolUtil;

public class CheckUpdateUtil {

    /** Where the server offers the newest version, from the last check. */
    private static String apkUrl;

    /**
     * Routes messages by what: 0 signals the start, 1 carries the fetched version in obj, and 3
     * signals a failure. With a null listener each case does nothing.
     */
    private static class CheckUpdateHandler extends Handler {

        private CheckUpdateListener listener;

        public CheckUpdateHandler(CheckUpdateListener listener) {
            this.listener = listener;
        }

        @Override
        public void dispatchMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    // A null result counts as a failure and returns early, so
                    // super.dispatchMessage is skipped for that message.
                    if (msg.obj == null) {
                        if (listener != null)
                            listener.onCheckFailed();
                        return;
                    }
                    CmVersion v = (CmVersion) msg.obj;
                    // Stored even when the build is not newer, so a later download opens whatever
                    // URL the server last sent.
                    apkUrl = v.apkUrl;
                    // If the package lookup fails the default stays at Integer.MAX_VALUE, so no
                    // remote code exceeds it and onNoNewVersionFound follows onCheckFailed.
                    int versionCode = Integer.MAX_VALUE;
                    try {
                        versionCode = GetcaiApplication.mContext.getPackageManager().getPackageInfo(GetcaiApplication.mContext.getPackageName(), 0).versionCode;
                    } catch (PackageManager.NameNotFoundException e) {
                        if (listener != null)
                            listener.onCheckFailed();
                        e.printStackTrace();
                    }
                    if (v.versionCode > versionCode) {
                        if (listener != null)
                            listener.onNewVersionAvailable(v);
                        break;

                    } else {
                        if (listener != null) {
                            listener.onNoNewVersionFound();
                        }
                        break;
                    }
                }
                case 3: {
                    if (listener != null) {
                        listener.onCheckFailed();
                    }
                    break;
                }
                case 0: {
                    if (listener != null) {
                        listener.onCheckBegin();
                    }
                    break;
                }
            }
            // Hands the message to the base Handler so handleMessage and any posted callback still
            // run.
            super.dispatchMessage(msg);
        }

    }

    /**
     * A new Handler is made on each call, and its no-argument constructor binds it to the calling
     * thread's Looper, so call this from a thread that has one, such as the main thread.
     */
    public static void checkUpdate(CheckUpdateListener listener) {
        CmVersionRunnable cmVersionRunnable = new CmVersionRunnable();
        cmVersionRunnable.setHandler(new CheckUpdateHandler(listener));
        ThreadPoolUtil.getInstance().runTask(cmVersionRunnable);
    }

    /**
     * Opens the download URL of the last check in whichever app handles ACTION_VIEW; NEW_TASK lets
     * it start from a context that is not an activity. Nothing happens before a check gave one.
     */
    public static final void performDownloadApk() {
        if (!StringUtil.IsEmpty(apkUrl))
            GetcaiApplication.mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(apkUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * Callbacks run on the thread whose Looper the handler was bound to.
     */
    public interface CheckUpdateListener {

        void onCheckFailed();

        void onCheckBegin();

        void onNoNewVersionFound();

        void onNewVersionAvailable(CmVersion v);
    }
}
