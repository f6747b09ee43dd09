/*
 * Refreshes the unread finance counts on a list of users that the caller supplies. The constructor
 * stores that list as result, so handling the response changes those same User objects in place
 * instead of building a new list. When the JSON reply carries a timestamp, it is also saved in the
 * application's shared settings.
 */
package com.drarivex.api;

import com.drarivex.android.GetcaiApplication;
import com.drarivex.android.http.HttpGetResponse;
import com.drarivex.android.model.User;
import com.drarivex.android.util.GetcaiSettings;
import com.drarivex.android.util.StringUtil;

import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.json.JSONObject;

public class GetFriendFinanceCntListApi extends HttpGetResponse<List<User>>{

	public GetFriendFinanceCntListApi(List<User> list,long ts) {
		// The caller's list becomes the result, and handleHttpGet iterates it, so the list must
		// not be null.
		this.result = list;
		String url = new StringBuilder().append(
				GetcaiSettings.GET_CAI_URL.API_FRIEND_FINANCE_CNT).append(Long.toString(ts)).append("/").toString();	
		setUrl(url);
	}
	@Override
	public void handleHttpGet() throws Exception {
		String str = getContent();
		if(!StringUtil.IsEmpty(str)){
			JSONObject jObject = new JSONObject(str);
			// Saves the server timestamp only when the key is present and not null; otherwise the
			// stored value is left alone.
			if(!jObject.isNull("timestamp"))
				GetcaiApplication.spUtil.setFriendCnListTimestamp(jObject.getLong("timestamp"));
			List<User> userList = result;
			// Every user is set to zero first, so any user missing from the reply ends at 0 rather
			// than keeping an old count.
			for(User user : userList){
				user.setUnReadFinanceCnt(0);
			}
			if(!jObject.isNull("dict")){
				// "dict" holds a JSON object encoded as a string and keyed by user id; for
				// example, {"42":3} sets user 42 to 3, and every other user stays at 0.
				String unreadStr = jObject.getString("dict");
				if(StringUtil.IsEmpty(unreadStr))
					return;
				JSONObject unReadJObject = new JSONObject(unreadStr);
				for(User user : userList){
					// Keys are matched as the decimal text of the user id.
					String key = Long.toString(user.getUserId());
					if(!unReadJObject.isNull(key)){
						user.setUnReadFinanceCnt(unReadJObject.getInt(key));
					}else{
						user.setUnReadFinanceCnt(0);
					}
				}
			}
		}
	}
	
	@Override
	public String getReponseValue(HttpResponse r) throws Exception {
		HttpEntity entity = r.getEntity();
		String str = getEntityString(r, entity);
		return str;
	}
}
