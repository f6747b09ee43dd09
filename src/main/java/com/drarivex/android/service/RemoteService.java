/*
 * Bound service whose binder builds a PiSSOInfo from AppSharedPreference on every call, holding
 * the login name, a single credential and the value of validUserId.
 */
package com.drarivex.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.pi.common.preference.AppSharedPreference;

public class RemoteService extends Service {


	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
	private final IRemoteBinder.Stub mBinder = new IRemoteBinder.Stub() {
		
		@Override
		public PiSSOInfo getPiSSOInfo() throws RemoteException {
			PiSSOInfo ssoInfo = new PiSSOInfo();
			
			AppSharedPreference appPref = AppSharedPreference.getInstance();
			ssoInfo.setLoginName(appPref.getUserId());
			// Only one credential is filled: the weibo password when getWeiboLogin is true,
			// otherwise the plain password. setWeibo records which of the two was used.
			if (appPref.getWeiboLogin()) {
				ssoInfo.setWeiboPassword(appPref.getWeiboPassword());
				ssoInfo.setWeibo(true);
			} else {
				ssoInfo.setPassword(appPref.getPassword());
				ssoInfo.setWeibo(false);
			}
			ssoInfo.setUserId(appPref.validUserId());
			return ssoInfo;
		}
	};

}
