package com.drarivex.api;

import com.drarivex.android.GetcaiApplication;
import com.drarivex.android.http.HttpPostResponse;
import com.drarivex.android.util.DateTimeUtil;
import com.drarivex.android.util.GetcaiSettings;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

public class EditTodoApi extends HttpPostResponse<String> {

	private String note;
	private int todoStatus;
	private Date endTime;
	public void setParam(int todoStatus, Date todoEndTime, String note){
		this.todoStatus = todoStatus;
		this.endTime = todoEndTime;
		this.note = note;
	}
	
	public EditTodoApi(int todoId){
		String url = GetcaiSettings.GET_CAI_URL.API_TODO_URL + Integer.toString(todoId)+"/";
		setUrl(url);
	}
	
	@Override
	public HttpEntity getHttpEntity(String value) throws Exception {
		List<NameValuePair> params = new ArrayList<NameValuePair>(); 
		params.add(new BasicNameValuePair("csrfmiddlewaretoken", GetcaiApplication.persistentCookieStore.getToken()));
		if(note != null){
			params.add(new BasicNameValuePair("todo_note", note));
		}
		if(endTime != null){
			// The Date is turned into text by DateTimeUtil.getDateTime before it goes into the
			// form.
			params.add(new BasicNameValuePair("todo_end_time", DateTimeUtil.getDateTime(endTime)));
		}
		// -1 means the status is left unchanged
		if(todoStatus != -1){
			params.add(new BasicNameValuePair("todo_status", Integer.toString(todoStatus)));
		}
		UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params,"UTF-8");
		return entity;
	}
	
}
