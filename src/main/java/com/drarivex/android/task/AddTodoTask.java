package com.drarivex.android.task;

import com.drarivex.android.util.LogUtil;
import com.drarivex.api.AddTodoApi;

import java.util.Date;

public class AddTodoTask extends GenericTask {
    
    private int financeId;
    private int shopId;
    /**
     * The Date reference is stored as given, so changes the caller makes before the run alter what
     * gets sent.
     */
    private Date todoEndtime;
    private String todoNote;
    
    public AddTodoTask(int financeId, int shopId, Date todoEndtime, String todoNote){
        this.financeId = financeId;
        this.shopId = shopId;
        this.todoEndtime = todoEndtime;
        this.todoNote = todoNote;
    }
    
    @Override
    public TaskResult _doInBackground(TaskParams... params) {
        try {
            AddTodoApi api = new AddTodoApi(financeId, shopId, todoEndtime, todoNote);
            api.halderHttpPost();
            return TaskResult.OK;
        } catch (Exception e) {
            LogUtil.recordException(this.toString(), e);
            return TaskResult.FAILED;
        }
    }

}
