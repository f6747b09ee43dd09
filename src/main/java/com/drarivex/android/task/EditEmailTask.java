/*
 * Posts a new email address through EditEmailApi. On failure it keeps a message for getErrorMsg,
 * but only when the exception is an HttpRefusedException; other failures leave msg null.
 */
package com.drarivex.android.task;

import com.drarivex.android.GetcaiApplication;
import com.drarivex.android.R;
import com.drarivex.android.http.HttpRefusedException;
import com.drarivex.android.util.LogUtil;
import com.drarivex.api.EditEmailApi;

public class EditEmailTask extends GenericTask {
    private String msg;
    private String email;
    
    public String getErrorMsg(){
        return msg;
    }
    
    public EditEmailTask(String email){
        this.email = email;
    }

    @Override
    public TaskResult _doInBackground(TaskParams... params) {
        try {
            EditEmailApi api = new EditEmailApi(email); 
            api.halderHttpPost();
            return TaskResult.OK;
        } catch (Exception e) {
            if (e instanceof HttpRefusedException){
                // The text comes from the string resource email_is_running, resolved through the
                // static application context.
                msg = GetcaiApplication.mContext.getString(R.string.email_is_running);
            }
            LogUtil.recordException(this.toString(), e);
            return TaskResult.FAILED;
        }
    }
}
