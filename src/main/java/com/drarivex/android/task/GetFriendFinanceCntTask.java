/*
 * Runs one remote request built from a user id and a timestamp, both fixed at construction, on the
 * task's background path. It reports OK when the request returns and FAILED when building or
 * calling it throws.
 */
package com.drarivex.android.task;

import com.drarivex.android.util.LogUtil;
import com.drarivex.api.GetFriendFinanceCntApi;

public class GetFriendFinanceCntTask extends GenericTask { 

	int userId;
	long timestamp;
	
    public GetFriendFinanceCntTask(int userID, long timestamp) { 
    	this.userId = userID;
    	this.timestamp = timestamp;
    } 
 
    @Override 
    public TaskResult _doInBackground(TaskParams... params) { 
    	TaskResult result;
    	GetFriendFinanceCntApi getFriendFinanceCntApi;
    	try{
    		getFriendFinanceCntApi = new GetFriendFinanceCntApi(userId, timestamp);
    		getFriendFinanceCntApi.getResult();
    		
    		result = TaskResult.OK;
    	}catch (Exception e){
    		// Exceptions are logged and absorbed here, so callers see only the FAILED result and
    		// never the exception itself.
    		LogUtil.recordException(toString(), e);
    		result = TaskResult.FAILED;
    	}
    	
    	return result;
    }
}
