package com.drarivex.api;

import com.drarivex.android.http.HttpGetResponse;
import com.drarivex.android.model.Todo;
import com.drarivex.android.util.GetcaiSettings;
import com.drarivex.android.util.StringUtil;

import org.json.JSONObject;

public class GetTodoDetailApi extends HttpGetResponse<Todo> {

	public GetTodoDetailApi(int todoId) {
		String url = new StringBuilder().append(
				GetcaiSettings.GET_CAI_URL.API_TODO_URL)
				.append(Integer.toString(todoId)).append("/").toString();
		setUrl(url);
	}
	@Override
	public void handleHttpGet() throws Exception {
		String str = getContent();
		// This guard keeps an empty reply away from the JSONObject constructor, which would throw
		// on it.
		if(!StringUtil.IsEmpty(str)){
			JSONObject jObject = new JSONObject(str);
			result = Todo.format(jObject);
		}
	}

}
