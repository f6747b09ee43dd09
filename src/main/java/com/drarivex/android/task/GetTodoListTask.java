package com.drarivex.android.task;

import com.drarivex.android.model.Todo;
import com.drarivex.api.GetTodoListApi;

import java.util.List;

public class GetTodoListTask extends GenericTask{
	
	private int page;
	private int todoStatus;	
	private int userId;
	
    public GetTodoListTask(int userId, int todoStatus, int page) { 
    	this.userId = userId;
    	this.page = page;
    	this.todoStatus = todoStatus;
    } 
    
    public int getPageNum(){
    	return page;
    }
 
    @Override 
    public TaskResult _doInBackground(TaskParams... params) { 
		
		TaskResult result;
		GetTodoListApi getTodoListApi;
		try {
			getTodoListApi = new GetTodoListApi(this.userId, this.todoStatus, this.page);
			List<Todo> todos = getTodoListApi.getResult();
			
			this.setResult(todos);
			
    		result = TaskResult.OK;
    		
    	}catch (Exception e){
    		// This task does not pass the exception to `LogUtil`; only the FAILED result remains.
    		result = TaskResult.FAILED;
    	}
    	return result;
	}
}
