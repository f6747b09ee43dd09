/*
 * Fetches one finance item by id, logs the raw response, and parses its JSON object into a
 * UserFinance stored in result.
 */
package com.drarivex.api;

import android.util.Log;

import com.drarivex.android.http.HttpGetResponse;
import com.drarivex.android.model.UserFinance;
import com.drarivex.android.util.GetcaiSettings;

import org.json.JSONObject;

public class GetFinanceDetailApi extends HttpGetResponse<UserFinance> {

	public GetFinanceDetailApi(int financeId){
		String url = GetcaiSettings.GET_CAI_URL.API_FINANCE_DETAIL_API + Integer.toString(financeId)+"/";
		setUrl(url);
	}
	
	@Override
	public void handleHttpGet() throws Exception {
		try{
			String rspStr = this.getContent();
			// The whole body is logged at error level before parsing, so it appears in the log
			// even when parsing then fails.
			Log.e(toString(), rspStr);
			JSONObject jsonObj = new JSONObject(rspStr);
			result = UserFinance.format(jsonObj);
		}
		catch(Exception e){
			throw e;
		}
	}

	

}
