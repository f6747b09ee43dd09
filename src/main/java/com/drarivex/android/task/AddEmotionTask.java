/*
 * Sends an emotion type for a finance record through AddEmotionApi, using only the constructor
 * values. It returns OK when the post returns, or FAILED after logging any Exception.
 */
package com.drarivex.android.task;

import com.drarivex.android.util.LogUtil;
import com.drarivex.api.AddEmotionApi;

public class AddEmotionTask extends GenericTask {
    int financeId;
    int emationType;
    
    public AddEmotionTask(int financeId, int emationType){
        this.financeId = financeId;
        this.emationType = emationType;
    }
    
    @Override
    public TaskResult _doInBackground(TaskParams... params) {
        try {
            AddEmotionApi api = new AddEmotionApi(financeId, emationType);
            api.halderHttpPost();
            return TaskResult.OK;
        } catch (Exception e) {
            LogUtil.recordException(this.toString(), e);
            return TaskResult.FAILED;
        }
    }
}
