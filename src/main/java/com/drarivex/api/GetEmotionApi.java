/*
 * Fetches the emotions recorded on one finance item by id. The response must be a JSON array,
 * which Emotion.formatList turns into the list stored in result.
 */
package com.drarivex.api;

import com.drarivex.android.http.HttpGetResponse;
import com.drarivex.android.model.Emotion;
import com.drarivex.android.util.GetcaiSettings;

import java.util.List;

import org.json.JSONArray;

public class GetEmotionApi extends HttpGetResponse<List<Emotion>>  {


	public GetEmotionApi(int financeId){
		String url = GetcaiSettings.GET_CAI_URL.API_FINANCE_EMOTION + Integer.toString(financeId)+"/";
		// For example, financeId 5 yields API_FINANCE_EMOTION + "5/".
		setUrl(url);
	}
	
	@Override
	public void handleHttpGet() throws Exception {
		String rspStr = this.getContent();
		JSONArray jsonArr = new JSONArray(rspStr);
		result = Emotion.formatList(jsonArr);
	}

	

}
