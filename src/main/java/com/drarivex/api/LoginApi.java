/*
 * Logs users in and registers new users against a form-based server. Both flows first call
 * getToken, which fetches a cookie store holding a CSRF token and puts it in
 * GetcaiApplication.persistentCookieStore. That store is then attached to the client, and its
 * token is posted with the form fields. Login also confirms the session with a second GET, whose
 * JSON must hold true under a fixed key. Login failures come out as HttpAuthException, while
 * registration failures are logged and return null.
 */
package com.drarivex.api;

import android.util.Log;

import com.drarivex.android.GetcaiApplication;
import com.drarivex.android.R;
import com.pi.common.preference.PersistentCookieStore;
import com.drarivex.android.http.HttpAuthException;
import com.drarivex.android.http.HttpRequestException;
import com.drarivex.android.model.User;
import com.drarivex.android.util.ApplicationUtil;
import com.drarivex.android.util.GetcaiSettings;
import com.drarivex.android.util.HttpUtil;
import com.drarivex.android.util.LogUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONObject;

public class LoginApi  {
	
	/**
	 * Delegates to login, which returns a User carrying only the id and the password once both
	 * requests succeed.
	 */
	public User validUser(int userid, String password)
			throws HttpAuthException, HttpException {
		User user = null;
		user = login(userid,password);
		return user;
	}
	
	public static void getToken() throws HttpException, com.drarivex.android.http.HttpException {
		// The cookie store returned by GetConnection.getToken becomes shared application state;
		// login, registerUser and RemoveFriend all read it.
		GetConnection connection = new GetConnection();
		PersistentCookieStore persisteCookieStore = connection.getToken();
		GetcaiApplication.persistentCookieStore = persisteCookieStore;
	}
	
	private User login(int userid, String password)
			throws HttpAuthException, HttpException {
		User user = new User();
		// With no network it fails before making any request, using a localized connection-error
		// message.
		if (!ApplicationUtil.isConnect(GetcaiApplication.mContext))
			throw new HttpException(GetcaiApplication.mContext.getString(R.string.login_status_network_or_connection_error));
		DefaultHttpClient httpClient = HttpUtil.getThreadSafeHttpClient();
		
		try{
			// The order matters here: the token must be fetched before setCookieStore and
			// getParamsForLogin, because both read the static store that getToken sets.
			getToken();
			httpClient.setCookieStore(GetcaiApplication.persistentCookieStore);
			HttpPost httpPost = new HttpPost(GetcaiSettings.GET_CAI_URL.LOGIN_URL);
			List<NameValuePair> params = getParamsForLogin(GetcaiApplication.persistentCookieStore,password,userid);
			httpPost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			HttpResponse response = httpClient.execute(httpPost);
			HttpEntity entity = response.getEntity();
			Log.e(toString(), Integer.toString(response.getStatusLine().getStatusCode()));
			// Any status other than 200 on the login post counts as a wrong user name or password.
			if(response.getStatusLine().getStatusCode() != 200){
				Log.e(toString(), "登录失败");
				throw new HttpAuthException(GetcaiApplication.mContext.getString(R.string.login_status_invalid_username_or_password));
			}
			// check the session with an authenticated request
			HttpGet get = new HttpGet(GetcaiSettings.GET_CAI_URL.GET_CAI_URI);
			get.setHeader("Accept", "application/json");
			response = httpClient.execute(get);
			// The session check must also return 200; otherwise the login is treated as invalid.
			if(response.getStatusLine().getStatusCode() != 200){
				throw new HttpAuthException(GetcaiApplication.mContext.getString(R.string.login_status_invalid_username_or_password));
			}
			entity = response.getEntity();
			String str = getEntityString(response, entity);
			JSONObject jObject = new JSONObject(str);
			// A false value rejects the login even though both requests returned 200.
			if(jObject.getBoolean("example get view"))
				user.setPassword(password);
			else
				throw new HttpAuthException(GetcaiApplication.mContext.getString(R.string.login_status_invalid_username_or_password));
			user.setUserId(Integer.valueOf(userid));
		}catch (Exception e) {
			// Every exception is recorded and replaced by an HttpAuthException with an empty
			// message, including the localized ones thrown above and JSON or I/O errors. The
			// localized text therefore does not reach the caller.
			LogUtil.recordException(toString(), e);
			throw new HttpAuthException("");
		}finally{
			// Runs on every path, after both success and failure.
			httpClient.getConnectionManager().shutdown();
		}
		return user;
	}

	private String getEntityString(HttpResponse response, HttpEntity entity)
			throws Exception {
		// Reads the body line by line as UTF-8 with an 8 KB buffer and adds "\n" after each line,
		// so a body of "a\nb" comes back as "a\nb\n".
		StringBuffer sb = new StringBuffer();
		response.getStatusLine().getStatusCode();
		if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
			if(entity != null){
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(entity.getContent(), "utf-8"),
						8 * 1024);
				String line = null;
				while ((line = reader.readLine()) != null) {
						sb.append(line + "\n");
				}
				reader.close();
			}
		}else if(response.getStatusLine().getStatusCode() == HttpStatus.SC_FORBIDDEN){
			throw new HttpAuthException(GetcaiApplication.mContext.getString(R.string.login_status_invalid_username_or_password));
		}
		String str = sb.toString();
		return str;
	}
	
	private List<NameValuePair> getParamsForLogin(
			PersistentCookieStore persistentCookieStore,String password,int userid) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// The form fields are a login-form flag, the CSRF token from the cookie store, the
		// password, and the numeric user id sent as username.
		params.add(new BasicNameValuePair("this_is_the_login_form", "1"));
		params.add(new BasicNameValuePair("csrfmiddlewaretoken", persistentCookieStore.getToken()));
		params.add(new BasicNameValuePair("password",password));
		params.add(new BasicNameValuePair("username",Integer.toString(userid)));
		return params;
	}
	
	private List<NameValuePair> getParamsForRegister(
			PersistentCookieStore persistentCookieStore,String password, String userName, String email, int gender) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// The registration form carries the token, email, password, name and numeric gender, all
		// as text.
		params.add(new BasicNameValuePair("csrfmiddlewaretoken", persistentCookieStore.getToken()));
		params.add(new BasicNameValuePair("email",email));
		params.add(new BasicNameValuePair("password",password));
		params.add(new BasicNameValuePair("username",userName));
		params.add(new BasicNameValuePair("gender",Integer.toString(gender)));
		return params;
	}
	
	public String registerUser(String userName, String email, String password, int gender) {
		// Uses a new DefaultHttpClient rather than the shared thread-safe client that login uses.
		DefaultHttpClient httpClient = new DefaultHttpClient();
		try {
			getToken();
			HttpPost httpPost = new HttpPost(GetcaiSettings.GET_CAI_URL.REGISTER_URL);
			httpClient.setCookieStore(GetcaiApplication.persistentCookieStore);
			List<NameValuePair> params = getParamsForRegister(GetcaiApplication.persistentCookieStore,password,userName, email, gender);
			httpPost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			HttpResponse response = httpClient.execute(httpPost);
			HttpEntity entity = response.getEntity();
			
			// A status other than 200 throws here and is caught below, so the method returns null;
			// on success it returns the body text.
			if (response.getStatusLine().getStatusCode() != 200) {
				Log.e(toString(), "注册失败");
				throw new HttpRequestException("");
			}
			Log.e(toString(), "注册成功");
			return getEntityString(response, entity);
		} catch (Exception e) {
			LogUtil.recordException(toString(), e);
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		return null;
		
	}
	public User validUser(String token) {
		User user = new User();
		user.setPassword("123456");
		user.setUserName("testuser");
		return user;
	}
}
