/*
 * Fetches friends' finance entries for one user and timestamp on the background path. The list is
 * kept in the public `finances` field, which `getFinances` also returns once the task has run.
 */
package com.drarivex.android.task;

import com.drarivex.android.model.Finance;
import com.drarivex.android.util.LogUtil;
import com.drarivex.api.FriendFinanceApi;

import java.util.ArrayList;
import java.util.List;

public class GetFriendListFinanceTask extends GenericTask {
	
	public List<Finance> finances;
	private int userId;
	private long timestmap;
	
	public GetFriendListFinanceTask(int userId, long timestamp){
		this.userId = userId;
		this.timestmap = timestamp;
	}
	
    @Override 
    public TaskResult _doInBackground(TaskParams... params) { 
    	// The list is reset to empty before the request, so after a failed run callers get an
    	// empty list rather than null or the entries from an earlier run.
    	finances =  new ArrayList<Finance>();	
    	
    	FriendFinanceApi friendFinance;
    	TaskResult result;
    	
    	try {
    		// The request is fixed to page 1 with 10 entries; only `userId` and `timestmap` vary
    		// between instances.
    		friendFinance = new FriendFinanceApi(this.userId, 1, 10, this.timestmap);
    		this.finances = friendFinance.getResult();
    		
    		result = TaskResult.OK;
    	}catch (Exception e){
    		LogUtil.recordException(toString(), e);
    		result = TaskResult.FAILED;
    	}
    	return result;
    }
    
    public List<Finance> getFinances(){
    	return finances;
    }
}
