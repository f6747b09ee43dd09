/*
 * Loads the comments on one finance item by id. The response must be a JSON array, which
 * FinanceComment.formatArray converts into the list in result.
 */
package com.drarivex.api;

import com.drarivex.android.http.HttpGetResponse;
import com.drarivex.android.model.FinanceComment;
import com.drarivex.android.util.GetcaiSettings;

import java.util.List;

import org.json.JSONArray;

public class GetFinanceCommentApi extends HttpGetResponse<List<FinanceComment>> {

	public GetFinanceCommentApi(int financeId){
		String url = GetcaiSettings.GET_CAI_URL.API_FINANCE_COMMENT + Integer.toString(financeId) +"/";
		setUrl(url);
	}
	
	@Override
	public void handleHttpGet() throws Exception {
		try{
			String rspStr = this.getContent();
			JSONArray jsonArr = new JSONArray(rspStr);
			// Parse errors reach the caller unchanged through the rethrow below.
			result = FinanceComment.formatArray(jsonArr);
		}
		catch(Exception e){
			throw e;
		}
	}

}
