/*
 * Starts a fresh session by issuing a GET to the login URL and copying the cookies the server set
 * into a new persistent cookie store. The "csrftoken" cookie also becomes the store's token, which
 * the POST APIs send as csrfmiddlewaretoken. Any failure is logged, clears the application's login
 * flag and yields null. The client's connections are shut down on both paths.
 */
package com.drarivex.api;

import android.util.Log;

import com.drarivex.android.GetcaiApplication;
import com.pi.common.preference.PersistentCookieStore;
import com.drarivex.android.http.HttpException;
import com.drarivex.android.util.GetcaiSettings;
import com.drarivex.android.util.LogUtil;

import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class GetConnection {

	public PersistentCookieStore getToken() throws HttpException {
		DefaultHttpClient httpClient = new DefaultHttpClient();

		HttpParams httpParams = httpClient.getParams();  
		// The connect timeout is 9 seconds and the read timeout is 10 seconds, both given in
		// milliseconds.
		HttpConnectionParams.setConnectionTimeout(httpParams, 9000);
		HttpConnectionParams.setSoTimeout(httpParams, 10000);  

		PersistentCookieStore token = new PersistentCookieStore(GetcaiApplication.mContext);
		// The store is cleared first so that cookies from an earlier session are not mixed with
		// the new ones.
		token.clear();
		try {
			HttpGet httpGet = new HttpGet(GetcaiSettings.GET_CAI_URL.LOGIN_URL);
			Log.e(toString(), GetcaiSettings.GET_CAI_URL.LOGIN_URL);
			HttpResponse response = httpClient.execute(httpGet);
			response.getStatusLine().getStatusCode(); 
			HttpEntity entity = response.getEntity();
			List<Cookie> cookie = httpClient.getCookieStore().getCookies();
			if (entity != null) {
				// The body itself is not used, but it is consumed before the client is shut down.
				entity.consumeContent();
			}
			if (cookie.isEmpty()) {
				Log.d(toString(), "None");
			} 
			// keep every cookie and remember the CSRF token
			for (int i = 0; i < cookie.size(); i++) {
				Cookie tmpCookie = cookie.get(i);
				token.addCookie(tmpCookie);
				// Only the cookie named "csrftoken" sets the token; if no such cookie arrives,
				// setToken is never called.
				if (tmpCookie.getName().equals("csrftoken")) {
					token.setToken(tmpCookie.getValue());
				}
			}
			return token;

		} catch (Exception e) {
			LogUtil.recordException(this.toString(), e);
			GetcaiApplication.setLoginSuccess(false);
		} finally {
			// The finally block also runs after the return above, so the shutdown happens on
			// success too.
			httpClient.getConnectionManager().shutdown();
		}

		return null;
	}

}
