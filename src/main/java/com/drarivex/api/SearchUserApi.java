/*
 * Searches users by page, with an optional name, and turns the JSON array reply into User objects.
 * An empty body becomes an empty list rather than a parse error.
 */
package com.drarivex.api;

import com.drarivex.android.http.HttpGetResponse;
import com.drarivex.android.model.User;
import com.drarivex.android.util.GetcaiSettings;
import com.drarivex.android.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class SearchUserApi extends HttpGetResponse<List<User>> {

	public SearchUserApi(int page, String name) {
		String url = new StringBuilder().append(GetcaiSettings.GET_CAI_URL.APT_FRIEND_SEARCH)
				.append(Integer.toString(page)).append("/").toString();
		// Without a name the URL is just the paged path; with one, GET_REF_NAME and the name are
		// added as they are, so page 2 and "li" give ".../2/" followed by GET_REF_NAME and "li".
		if(!StringUtil.IsEmpty(name)){
			url =  url + new StringBuilder().append(
					GetcaiSettings.GET_CAI_URL.GET_REF_NAME).append(name).toString();
		}
		setUrl(url);
		
	}

	@Override
	public void handleHttpGet() throws Exception {
		String str = getContent();
		if(StringUtil.IsEmpty(str)){
			result= new ArrayList<User>();
		}else{
			JSONArray jArray = new JSONArray(str);
			result = User.formatUserList(jArray);
		}
	}

}
