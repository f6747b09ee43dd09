/*
 * Checks whether an email is unregistered by looking up its user id: -1 marks it available, and
 * any other id marks it taken. available starts true and stays true if the lookup throws, so
 * callers must see OK before trusting isAvailable.
 */
package com.drarivex.android.task;

import com.drarivex.android.util.LogUtil;
import com.drarivex.api.GetUseridAPI;

public class CheckEmailTask extends GenericTask {
    private String email;
    private Boolean available = true;
    private Boolean isException = false;
    
    public CheckEmailTask(String email){
        this.email = email;
    }
    
    public boolean isAvailable(){
        // available is only ever assigned true or false, so unboxing here does not meet null.
        return available;
    }

    public String getEmail(){
        return email;
    }

    @Override
    public TaskResult _doInBackground(TaskParams... params) {
        try {
            GetUseridAPI getUserId = new GetUseridAPI(email);
            if (getUserId.getUserid() == -1) {
                available = true;
            }else{
                available = false;
            }
            return TaskResult.OK;
        } catch (Exception e) {
            LogUtil.recordException(this.toString(), e);
            return TaskResult.FAILED;
        }
    }

}
