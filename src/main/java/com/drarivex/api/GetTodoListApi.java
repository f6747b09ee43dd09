package com.drarivex.api;

import com.drarivex.android.http.HttpGetResponse;
import com.drarivex.android.model.Todo;
import com.drarivex.android.util.GetcaiSettings;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class GetTodoListApi extends HttpGetResponse<List<Todo>> {

	public GetTodoListApi(int userId, int todo_status, int page) {
		String url = new StringBuilder().append(
				GetcaiSettings.GET_CAI_URL.API_TODO_LIST).append(
				Integer.toString(userId)).append("/").append(
				Integer.toString(page)).append("/").toString();
		if (todo_status != -1)
			url = url + new StringBuilder().append("?todo_status=").append(
					Integer.toString(todo_status)).toString();
		setUrl(url);
	}

	@Override
	public void handleHttpGet() throws Exception {
		String str = getContent();
		new ArrayList<Todo>();
		// The body must be a JSON array, or JSONArray throws.
		JSONArray jArray = new JSONArray(str);
		List<Todo> todoList = Todo.formatList(jArray);
		result = todoList;
	}

}
