/*
 * Keeps one app-wide binding to the feed service in static fields. bindService queues listeners
 * while a bind is in progress, and onServiceConnected hands the binder to all of them; once
 * connected, later callers get it at once. isNoPrompt decides from a timestamp's day and hour
 * whether notifications should be quiet, and checkPicameraService checks whether any installed
 * service answers a given action.
 */
package com.drarivex.android.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.RemoteException;

import com.drarivex.android.GetcaiApplication;
import com.drarivex.android.service.IFeedBinder;
import com.drarivex.android.util.DateTimeUtil;
import com.drarivex.android.util.LogUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ServiceUtil {
    public static IFeedBinder mFeedServiceBinder = null;
    private static ServiceConnection mConn = null;
    private static final List<IBindServiceListener> mPendingListeners = new ArrayList<>();

    /**
     * True when at least one service resolves for the action; any exception from the package
     * manager counts as false.
     */
    public static boolean checkPicameraService() {
        boolean isExist;

        try {
            PackageManager pm = GetcaiApplication.mContext.getPackageManager();
            List<ResolveInfo> info = pm.queryIntentServices(new Intent("com.drarivex.picamera.service.RemoteService"), 0);
            isExist = info != null && info.size() > 0;
        } catch (Exception e) {
            isExist = false;
        }
        return isExist;
    }

    /**
     * Binds if needed, then asks the service to clear its info; a RemoteException is printed and
     * swallowed.
     */
    public static void clearServiceInfo() {
        ServiceUtil.bindService(new IBindServiceListener() {
            @Override
            public void bindSuccess(IFeedBinder feedServiceBinder) {
                try {
                    feedServiceBinder.clearServiceInfo();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * A non-null mConn with no binder means a bind is already in progress, so the listener is only
     * queued and no second connection starts.
     */
    public static void bindService(IBindServiceListener bindServiceListener) {
        if (mFeedServiceBinder == null) {
            if (bindServiceListener != null) {
                mPendingListeners.add(bindServiceListener);
            }
            if (mConn != null) {
                return;
            }
            mConn = new ServiceConnection() {

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    // Clearing the binder makes later bindService calls queue again. The unbind
                    // runs only if this is still the current connection, and it resets mConn so a
                    // new bind can start.
                    mFeedServiceBinder = null;
                    if (mConn == this) {
                        GetcaiApplication.mContext.unbindService(this);
                        mConn = null;
                    }
                }

                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    mFeedServiceBinder = IFeedBinder.Stub.asInterface(service);
                    if (mFeedServiceBinder != null) {
                        // Iterating over a copy, with the shared list cleared first, calls each
                        // queued listener once. If asInterface returns null, listeners stay
                        // queued.
                        List<IBindServiceListener> listeners = new ArrayList<>(mPendingListeners);
                        mPendingListeners.clear();
                        for (IBindServiceListener listener : listeners) {
                            listener.bindSuccess(mFeedServiceBinder);
                        }
                    }
                }
            };
            LogUtil.d("feed", "feedBinder:" + IFeedBinder.class.getName());
            // The intent names this app's own package, since newer Android versions refuse to bind
            // implicit service intents. If binding fails, the connection and every queued listener
            // are dropped without being called.
            if (!GetcaiApplication.mContext.bindService(new Intent(IFeedBinder.class.getName()).setPackage(GetcaiApplication.mContext.getPackageName()), mConn, Context.BIND_AUTO_CREATE)) {
                mConn = null;
                mPendingListeners.clear();
            }
        } else {
            if (bindServiceListener != null) {
                bindServiceListener.bindSuccess(mFeedServiceBinder);
            }
        }
    }

    public interface IBindServiceListener {
        public void bindSuccess(IFeedBinder feedServiceBinder);
    }

    /**
     * On days without their own rule, hour 23 and hours 0 to 7 are quiet.
     */
    private static boolean getIsNoSoundWithoutWeekend(int hour) {
        return hour == 23 || hour < 8;
    }

    public static boolean isNoPrompt(long timeMillis) {
        boolean isNoSound;

        // Only week values 0, 5 and 6 have their own windows. For example, week 6 at hour 0 is not
        // quiet, while week 0 at hour 9 is.
        int week = DateTimeUtil.getDayOfWeek(timeMillis) - 1;
        int hour = DateTimeUtil.getHour(timeMillis);
        switch (week) {
        case 0:
            isNoSound = (hour >= 1 && hour < 10) || hour == 23;
            break;
        case 5:
            isNoSound = (hour < 8);
            break;
        case 6:
            isNoSound = (hour >= 1 && hour < 10);
            break;
        default:
            isNoSound = getIsNoSoundWithoutWeekend(hour);
            break;
        }
        // The two branches differ only in log tag; neither changes the result.
        if (isNoSound) {
            LogUtil.d("NoSound", String.format("week:%d,hour:%d", week, hour) + "  time:" + DateTimeUtil.getDateTime(new Date(timeMillis)));
            LogUtil.d("NoSound", "result:" + Boolean.toString(isNoSound));
        } else {
            LogUtil.d("Sound", String.format("week:%d,hour:%d", week, hour) + "  time:" + DateTimeUtil.getDateTime(new Date(timeMillis)));
            LogUtil.d("Sound", "result:" + Boolean.toString(isNoSound));
        }
        return isNoSound;
    }
}
