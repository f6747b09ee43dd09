package com.drarivex.android.task;

import com.drarivex.api.EditTodoApi;

import java.util.Date;

/**
 * 页 面 名：EditTodoTask.java<br>
 * 页面功能：修改本地todo<br>
 */
public class EditTodoTask extends GenericTask {
	private int todoId;
	
	private int status;
	
	private Date endTime;
	
	private String note;

	public EditTodoTask(int todoId, int status, Date endTime, String note) {
		this.todoId = todoId;
		this.status = status;
		this.endTime = endTime;
		this.note = note;
	}

	/**
	 * Exceptions are not logged; the caller sees only FAILED.
	 */
	@Override
	public TaskResult _doInBackground(TaskParams... params) {

		try {
			EditTodoApi editTodoApi = new EditTodoApi(todoId);
			editTodoApi.setParam(this.status, this.endTime, this.note);
			editTodoApi.halderHttpPost();
			return TaskResult.OK;
		} catch (Exception e) {
			return TaskResult.FAILED;
		}
	}

}
