/*
 * Refreshes comment and emotion counters for a list of finance items the caller already holds. The
 * constructor puts that list in result and encodes it into the f_list query parameter.
 * handleHttpGet parses the response object and writes the counters back into the same Finance
 * objects, so the caller's list changes in place and no new list is built.
 */
package com.drarivex.api;

import android.util.Log;

import com.drarivex.android.http.HttpGetResponse;
import com.drarivex.android.model.Finance;
import com.drarivex.android.util.GetcaiSettings;
import com.drarivex.android.util.StringUtil;

import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

public class GetFinanceStat extends HttpGetResponse<List<Finance>> {

	public GetFinanceStat(List<Finance> fList){
		// result holds the caller's list itself, so the updates made in formatFinanceList show
		// through the caller's reference.
		result = fList;
		// StringUtil.getStringForList supplies the f_list value, and its format is decided there.
		String refStr = StringUtil.getStringForList(fList);
		String url = GetcaiSettings.GET_CAI_URL.API_FINANCE_STAT
				+ "?f_list=" + refStr;
		setUrl(url);
		Log.e(toString(), url);
	}
	
	@Override
	public void handleHttpGet() throws Exception {
		try{
			String rspStr = this.getContent();
			Log.e(toString(), rspStr);
			JSONObject jsonObj = new JSONObject(rspStr);
			formatFinanceList(jsonObj);
		}
		catch(Exception e){
			throw e;
		}
	}
	
	
	
	@Override
	public String getReponseValue(HttpResponse httpRsp) throws Exception {
		HttpEntity entity = httpRsp.getEntity(); 
		return getEntityString(httpRsp,entity);
	}

	// the response is keyed by finance id; copy the counters onto the matching items
	private void formatFinanceList(JSONObject jsonObj) throws JSONException{
		// Items whose id has no key in the response stay unchanged. For example, with ids 3 and 8
		// and a response {"3":{"comment_cnt":2}}, item 3 gets a net comment count of 2 and item 8
		// keeps its values.
		for(int i = 0 ; i < result.size(); i++){
			Finance finance = result.get(i);
			
			if(!jsonObj.isNull(Integer.toString(finance.getFinanceId()))){
				JSONObject tmpObj = jsonObj.getJSONObject(Integer.toString(finance.getFinanceId()));
				// Each counter is copied only when present and non-null, so a partial entry
				// updates just those fields.
				if(!tmpObj.isNull("comment_cnt")){
					finance.setNetCommentCnt(tmpObj.getInt("comment_cnt"));
				}
				
				if(!tmpObj.isNull("emotion_cnt")){
					finance.setNetEmotionCnt(tmpObj.getInt("emotion_cnt"));
				}
				
				if(!tmpObj.isNull("emotion_type")){
					finance.setEmotionType(tmpObj.getInt("emotion_type"));
				}
			}
		}
	}

}
