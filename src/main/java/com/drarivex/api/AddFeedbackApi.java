/*
 * Posts a feedback note with an optional type, together with the CSRF token, to the fixed feedback
 * URL.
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

public class AddFeedbackApi extends HttpPostResponse<String> {

	private int feedbackType;
	private String feedbackNote;
	
	/**
	 * Pass -1 as feedbackType to leave the type out of the request.
	 */
	public AddFeedbackApi(String feedbackNote,int feedbackType) {
		this.feedbackNote = feedbackNote;
		this.feedbackType = feedbackType;
		
		String url = GetcaiSettings.GET_CAI_URL.API_FEEDBACK;
		this.setUrl(url);
	}
	
	@Override
	public HttpEntity getHttpEntity(String param) throws Exception {
		List<NameValuePair> formparams = new ArrayList<NameValuePair>();
		formparams.add(new BasicNameValuePair("csrfmiddlewaretoken", GetcaiApplication.persistentCookieStore.getToken()));
		formparams.add(new BasicNameValuePair("feedback_note", feedbackNote));
		// For type 2 the form gains feedback_type=2; for -1 it holds only the token and the note.
		if (this.feedbackType!=-1) {
			formparams.add(new BasicNameValuePair("feedback_type", Integer.toString(this.feedbackType)));
		}

		HttpEntity entity = new UrlEncodedFormEntity(formparams, "UTF-8");
		return entity;
	}

}
