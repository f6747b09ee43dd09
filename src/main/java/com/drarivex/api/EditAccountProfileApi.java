/*
 * Posts profile changes to the profile URL, the base URL that AccountProfileApi also uses for its
 * GET. The constructor only stores the values. getHttpEntity builds a form from the CSRF token
 * plus each field that is set, so one request can change any subset of the profile.
 */
package com.drarivex.api;

import com.drarivex.android.GetcaiApplication;
import com.drarivex.android.http.HttpPostResponse;
import com.drarivex.android.util.GetcaiSettings;
import com.drarivex.android.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

public class EditAccountProfileApi extends HttpPostResponse<String> {

	/**
	 * Field names match the form keys except for share (default_share_config), userName (username)
	 * and friendVerify (friend_verify_config).
	 */
	String email ;
	String password ;
	String userName ;
	int share  ;
	int gender  ;
	int friendVerify  ;
	
	/**
	 * 修改个人资料，空字符串或-1的项不提交
	 */
	public EditAccountProfileApi(String email, int share,String userName, int gender, 
			int friendVerify, String password) {
		this.email = email;
		this.userName = userName;
		this.password = password;
		
		this.share = share;
		this.gender = gender;
		this.friendVerify = friendVerify;
		
		this.setUrl(GetcaiSettings.GET_CAI_URL.API_ACCOUNTS_PROFILE);
	}
	
	@Override
	public HttpEntity getHttpEntity(String param) throws Exception {
		// If every string is empty and every number is -1, the form holds only the token.
		List<NameValuePair> formparams = new ArrayList<NameValuePair>();
		formparams.add(new BasicNameValuePair("csrfmiddlewaretoken", GetcaiApplication.persistentCookieStore.getToken()));
		if (!StringUtil.IsEmpty(this.email)) {
			formparams.add(new BasicNameValuePair("email", this.email));
		}
		if (!StringUtil.IsEmpty(this.password)) {
			formparams.add(new BasicNameValuePair("password", this.password));
		}
		if (!StringUtil.IsEmpty(this.userName)) {
			formparams.add(new BasicNameValuePair("username", this.userName));
		}
		// Only -1 means unchanged, so 0 is a real value: gender 0 is sent as gender=0, while
		// gender -1 leaves the key out.
		if (this.share != -1) {
			formparams.add(new BasicNameValuePair("default_share_config", Integer.toString(this.share)));
		}
		if (this.gender != -1) {
			formparams.add(new BasicNameValuePair("gender", Integer.toString(this.gender)));
		} 
		if (this.friendVerify != -1) {
			formparams.add(new BasicNameValuePair("friend_verify_config", Integer.toString(this.friendVerify)));
		}
		
		HttpEntity entity = new UrlEncodedFormEntity(formparams, "UTF-8");
		return entity;
	}

}
