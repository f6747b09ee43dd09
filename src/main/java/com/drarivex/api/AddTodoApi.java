package com.drarivex.api;

import com.drarivex.android.GetcaiApplication;
import com.drarivex.android.http.HttpPostResponse;
import com.drarivex.android.util.DateTimeUtil;
import com.drarivex.android.util.GetcaiSettings;
import com.drarivex.android.util.StringUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

public class AddTodoApi extends HttpPostResponse<String> {

	private int financeId ;
	private int shopId;
	private Date todoEndtime ;
	private String note ;
	
	public AddTodoApi(int financeId, int shopId , Date todoEndtime, String todoNote) {
		this.financeId = financeId;
		this.shopId = shopId;
		this.todoEndtime = todoEndtime;
		this.note = todoNote;
		
		this.setUrl(GetcaiSettings.GET_CAI_URL.API_TODO);
	}
	
	@Override
	public HttpEntity getHttpEntity(String param) throws Exception {
		List<NameValuePair> formparams = new ArrayList<NameValuePair>();
		formparams.add(new BasicNameValuePair("csrfmiddlewaretoken", GetcaiApplication.persistentCookieStore.getToken()));
		if (!StringUtil.IsEmpty(this.note)) {
			formparams.add(new BasicNameValuePair("todo_note", this.note));
		}
		if (this.todoEndtime != null) {
			// The end time is sent as the text that DateTimeUtil.getDateTime makes from the Date.
			formparams.add(new BasicNameValuePair("todo_end_time", DateTimeUtil.getDateTime(this.todoEndtime)));
		}
		// financeId wins when both ids are set: financeId 5 with shopId 9 sends only finance_id=5,
		// and with both at 0 neither id is sent.
		if (this.financeId!=0) {
			formparams.add(new BasicNameValuePair("finance_id", Integer.toString(this.financeId)));
		} else if(this.shopId!=0){
			formparams.add(new BasicNameValuePair("shop_id", Integer.toString(this.shopId)));
		}
		
		HttpEntity entity = new UrlEncodedFormEntity(formparams, "UTF-8");
		return entity;
	}

}
