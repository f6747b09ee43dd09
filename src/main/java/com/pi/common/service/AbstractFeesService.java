package com.pi.common.service;

import android.app.Service;

import org.apache.http.impl.client.BasicCookieStore;

/**
 * Base of the background feed service. It keeps whether the service's session is valid, and the
 * cookies that session was taken with, so the service can tell when the app has logged in again.
 */
public abstract class AbstractFeesService extends Service {

	protected static volatile boolean isLoginSuccess = false;
	protected static final BasicCookieStore mServiceCookieStore = new BasicCookieStore();

	/**
	 * Marks the session as lost, for example after a logout or a rejected request; the feed thread
	 * then waits for a new login token.
	 */
	public static void setLoginFaild() {
		isLoginSuccess = false;
	}
}
