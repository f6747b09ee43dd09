/*
 * Posts a comment on one finance item: the id is appended to the comment URL, and the text is sent
 * as comment_note with the CSRF token.
 */
package com.drarivex.api;

import com.drarivex.android.GetcaiApplication;
import com.drarivex.android.http.HttpPostResponse;
import com.drarivex.android.util.GetcaiSettings;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

public class AddFinanceCommentApi extends HttpPostResponse<String> {

	private String commet;
	private String url;
	
	public AddFinanceCommentApi(int financeId, String comment) {
		// For financeId 7 the URL is API_FINANCE_COMMENT followed by "7/".
		this.url = GetcaiSettings.GET_CAI_URL.API_FINANCE_COMMENT + Integer.toString(financeId) + "/";
		this.commet = comment;
		
		this.setUrl(this.url);
	}
	
	@Override
	public HttpEntity getHttpEntity(String param) throws Exception {
		List<NameValuePair> formparams = new ArrayList<NameValuePair>();
		formparams.add(new BasicNameValuePair("comment_note", this.commet));
		formparams.add(new BasicNameValuePair("csrfmiddlewaretoken", GetcaiApplication.persistentCookieStore.getToken()));
		HttpEntity entity = new UrlEncodedFormEntity(formparams, "UTF-8");
		return entity;
	}

}
