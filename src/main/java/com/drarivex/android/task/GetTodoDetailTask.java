package com.drarivex.android.task;

import com.drarivex.android.model.Todo;
import com.drarivex.android.util.LogUtil;
import com.drarivex.api.GetTodoDetailApi;

public class GetTodoDetailTask extends GenericTask {
	
	private int todoId;
	
	public GetTodoDetailTask(int todoId){
		this.todoId = todoId;
		
	}
	
	@Override 
    public TaskResult _doInBackground(TaskParams... params) { 	
		
		TaskResult result;
		GetTodoDetailApi getTodoDetailApi;
		try {
			getTodoDetailApi = new GetTodoDetailApi(this.todoId);
			Todo todo = getTodoDetailApi.getResult();
			todo.setTodoID(todoId);
			
			this.setResult(todo);
			
    		result = TaskResult.OK;
    		
    	}catch (Exception e){
    		LogUtil.recordException(toString(), e);
    		result = TaskResult.FAILED;
    	}
    	return result;
	}	

}
