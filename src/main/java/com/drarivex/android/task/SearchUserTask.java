/*
 * Searches users by name for one page and publishes the list through `setResult`. `getPage`
 * returns the requested page so the result handler can place the entries.
 */
package com.drarivex.android.task;

import com.drarivex.android.model.User;
import com.drarivex.android.util.LogUtil;
import com.drarivex.api.SearchUserApi;

import java.util.List;

public class SearchUserTask extends GenericTask { 
	
	private String name;

	private int page;
	public int getPage() {
		return page;
	}
	/**
	 * Takes page first, then name, which is the same order `SearchUserApi` receives them.
	 */
	public SearchUserTask(int page, String name){
		
		this.name = name;
		this.page = page;
	}
 
    @Override 
    public TaskResult _doInBackground(TaskParams... params) { 
    	TaskResult result;
    	SearchUserApi searchFriendApi;
    	try {
    		searchFriendApi = new SearchUserApi(page, name);
    		List<User> getUserList = searchFriendApi.getResult(); 
    		this.setResult(getUserList);
    		result = TaskResult.OK;
    	}catch (Exception e){
    		LogUtil.recordException(toString(), e);
    		result = TaskResult.FAILED;
    	}
    	
    	return result;
    }
}
