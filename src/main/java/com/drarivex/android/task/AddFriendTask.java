/*
 * Adds a friend by email in two calls. It first resolves the email to a user id, then posts a
 * friend request for that id.
 */
package com.drarivex.android.task;

import com.drarivex.android.GetcaiApplication;
import com.drarivex.android.util.LogUtil;
import com.drarivex.api.AddFriendApi;
import com.drarivex.api.GetUseridAPI;

public class AddFriendTask extends GenericTask {

    @Override
    public TaskResult _doInBackground(TaskParams... params) {
        // params[0] is read outside the try, so calling with no params throws instead of returning
        // FAILED.
        TaskParams param = params[0];
        String email = param.getString("email");
        try {
            GetUseridAPI getUserApi = new GetUseridAPI(email);
            int friendId = getUserApi.getUserid();
            // An id of -1 means the lookup found no user; the task fails without posting anything.
            if (friendId == -1){
                return TaskResult.FAILED; 
            } else{
                AddFriendApi addFriendApi = new AddFriendApi(friendId);
                addFriendApi.halderHttpPost();
                
                // This static flag is set only after the post returns without throwing.
                GetcaiApplication.toUpdateFriendList = true;
                
                return TaskResult.OK;
            }
        } catch (Exception e) {
            LogUtil.recordException(this.toString(), e);
            return TaskResult.FAILED;
        }
        
    }
}
