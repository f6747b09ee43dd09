/*
 * Fetches a page of finance records for a timestamp and keeps the raw JSONArray in result, without
 * mapping it to model objects. The given Context is passed to setContext before the URL is set.
 */
package com.drarivex.api;

import android.content.Context;

import com.drarivex.android.http.HttpGetResponse;
import com.drarivex.android.util.GetcaiSettings;

import org.json.JSONArray;

public class GetFinanceApi extends HttpGetResponse<JSONArray> {

	public GetFinanceApi(int page,long timespan,Context context){
		setContext(context);
		String url = GetcaiSettings.GET_CAI_URL.API_FINANCE +
		    Integer.toString( page) + "/"+Long.toString(timespan)+"/";
		setUrl(url);
	}
	
	@Override
	public void handleHttpGet() throws Exception {
		try{
			String rspStr = this.getContent();
			JSONArray jsonArr = new JSONArray(rspStr);
			result = jsonArr;
		}
		catch(Exception e){
			throw e;
		}
	}

	

}
