/*
 * Posts a partial account profile update through EditAccountProfileApi. Each constructor fills the
 * fields it covers and sets the unused int fields to -1. All six fields are passed on every call.
 */
package com.drarivex.android.task;

import com.drarivex.android.util.LogUtil;
import com.drarivex.api.EditAccountProfileApi;

public class EditAccountProfileTask extends GenericTask {
    String email;
    int share;
    String userName;
    int gender;
    int friendVerify;
    String password;
    
    /**
     * This constructor sets email to the empty string, leaves password null and sends friendVerify
     * as -1.
     */
    public EditAccountProfileTask(int share, String userName, int gender) {
        super();
        this.email = "";
        this.userName = userName;
        this.share = share;
        this.gender = gender;
        this.friendVerify = -1;
    }
    
    /**
     * This constructor sets only the password; email and userName stay null, and the three ints
     * are -1.
     */
    public EditAccountProfileTask(String password) {
        super();
        this.password = password;
        this.share = -1;
        this.gender = -1;
        this.friendVerify = -1;
    }

    @Override
    public TaskResult _doInBackground(TaskParams... params) {
        try {
            EditAccountProfileApi api = new EditAccountProfileApi(email, share, userName, gender, friendVerify, password); 
            api.halderHttpPost();
            return TaskResult.OK;
        } catch (Exception e) {
            LogUtil.recordException(this.toString(), e);
            return TaskResult.FAILED;
        }
    }
}
