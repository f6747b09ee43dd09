/*
 * Asks the server how many finance records are newer than a timestamp, only while logged in. The
 * no-argument constructor takes the timestamp from the local FinanceProvider maximum, reaching the
 * database through the static application context. The other constructor uses the given value. The
 * count is stored for getFinanceTotal.
 */
package com.drarivex.android.task;

import com.drarivex.android.GetcaiApplication;
import com.drarivex.android.database.FinanceProvider;
import com.drarivex.android.util.LogUtil;
import com.drarivex.api.CheckFinanceApi;

public class CheckFinanceTask extends GenericTask {
    private int financeTotal;
    private GetcaiApplication getcaiApplication;
    private long timestamp;
    
    public CheckFinanceTask(){
        getcaiApplication = (GetcaiApplication) GetcaiApplication.mContext.getApplicationContext();
        FinanceProvider financeProvider = new FinanceProvider(getcaiApplication.getDbHelper());
        this.timestamp = financeProvider.getMaxTimestamp();
    }
    
    /**
     * This constructor leaves getcaiApplication null; _doInBackground never reads it.
     */
    public CheckFinanceTask(long timestamp){
        this.timestamp = timestamp;
    }
    
    public int getFinanceTotal(){
        return financeTotal;
    }
    
    @Override
    public TaskResult _doInBackground(TaskParams... params) {
        try {
            if (GetcaiApplication.isLoginSuccess()) {
                CheckFinanceApi financeApi = new CheckFinanceApi(timestamp, this);
                financeTotal = financeApi.getFinanceLength();
                return TaskResult.OK;
            }
            // When not logged in, the task fails without logging, and financeTotal stays 0.
            return TaskResult.FAILED;
        } catch (Exception e) {
            LogUtil.recordException(this.toString(), e);
            return TaskResult.FAILED;
        }
    }
}
