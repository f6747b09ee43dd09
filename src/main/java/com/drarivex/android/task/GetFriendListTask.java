/*
 * Loads a friend list and caches any non-null result by serializing it to a "friend" file in the
 * cache directory. With no user id, the request uses a stored hash, and that hash is read only
 * when the cache file already exists. With a user id, the request asks for that user's list. The
 * loaded list is read back through `getUserList` after the task completes.
 */
package com.drarivex.android.task;

import com.drarivex.android.GetcaiApplication;
import com.drarivex.android.model.User;
import com.pi.common.util.FileUtil;
import com.drarivex.android.util.LogUtil;
import com.drarivex.android.util.SavePathUtil;
import com.drarivex.api.GetFriendBaseApi;

import java.io.File;
import java.util.List;

public class GetFriendListTask extends GenericTask { 
	private List<User> userList;
	/**
	 * -1 means no user was given: the no-argument constructor keeps it, which selects the
	 * hash-based request in `_doInBackground`.
	 */
	private int userId = -1;
 
	
    public GetFriendListTask() {
    }
   
    public GetFriendListTask(int userId) {
    	this.userId = userId;
	}
    
    public List<User> getUserList() { 
    	return userList;
    } 
 
    @Override 
    public TaskResult _doInBackground(TaskParams... params) { 
    	
    	String hash= "";
    	// If the cache file does not exist, `hash` stays empty and the request is sent without the
    	// stored hash.
    	File userFile=new File(SavePathUtil.getInstance().getCachePath(), "friend");
 	   if(userFile.exists()){
 		   hash = GetcaiApplication.spUtil.getFriendHash();
 	   }
    	
    	TaskResult result;
    	GetFriendBaseApi getFriendListApi;
    	try{
    		if(userId == -1)
    			getFriendListApi = new GetFriendBaseApi(hash);
    		else
    			getFriendListApi = new GetFriendBaseApi(userId);
    		userList = getFriendListApi.getResult(); 
    		
    		// Only a non-null list is written, so a null response leaves any earlier cache file in
    		// place. If serialization throws, the task reports FAILED even though `userList` is
    		// already set.
    		if(userList != null){
    			FileUtil.serializeObject(new File(SavePathUtil.getInstance().getCachePath(), "friend"), userList);
    		}
    		
    		result = TaskResult.OK;
    	}catch (Exception e){
    		LogUtil.recordException(toString(), e);
    		result = TaskResult.FAILED;
    	}
    	
    	return result;
    }
}
