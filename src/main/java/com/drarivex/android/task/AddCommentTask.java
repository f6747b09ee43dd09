/*
 * Posts a comment note for one finance record through AddFinanceCommentApi, using only the values
 * given to the constructor; params is ignored. It returns OK once the post call returns. Any
 * Exception is logged and reported as FAILED.
 */
package com.drarivex.android.task;

import com.drarivex.android.util.LogUtil;
import com.drarivex.api.AddFinanceCommentApi;

public class AddCommentTask extends GenericTask {
    private int financeId; 
    private String note;
    
    public AddCommentTask(int financeId, String note){
        this.financeId = financeId;
        this.note = note;
    }
    
    @Override
    public TaskResult _doInBackground(TaskParams... params) {
        try {
            AddFinanceCommentApi api = new AddFinanceCommentApi(financeId, note);
            api.halderHttpPost();
            return TaskResult.OK;
        } catch (Exception e) {
            LogUtil.recordException(this.toString(), e);
            return TaskResult.FAILED;
        }
    }

    public String getNote() {
        return note;
    }

    public int getFinanceId() {
        return financeId;
    }
}
