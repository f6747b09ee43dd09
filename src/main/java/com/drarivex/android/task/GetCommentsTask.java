/*
 * Fetches the comments for one finance id in the background and keeps them for getComments. The
 * list is null until a run succeeds; an exception is logged and returns FAILED.
 */
package com.drarivex.android.task;

import com.drarivex.android.model.FinanceComment;
import com.drarivex.android.util.LogUtil;
import com.drarivex.api.GetFinanceCommentApi;

import java.util.List;

/**
 * 页 面 名：GetCommentsTask.java<br>
 * 页面功能：异步获取财记评论信息<br>
 */
public class GetCommentsTask extends GenericTask {
	
	private int financeId;
	
	private List<FinanceComment> comments;
	
	public GetCommentsTask(int financeId) {
		this.financeId = financeId;
	}
	
	public List<FinanceComment> getComments() {
		return comments;
	}

	@Override
	public TaskResult _doInBackground(TaskParams... params) {
		
		try {
			GetFinanceCommentApi getCommentApi = new GetFinanceCommentApi(
					financeId);
			// Unchecked cast; whatever list the API returns is kept as is.
			comments = (List<FinanceComment>) getCommentApi.getResult();
			
			return TaskResult.OK;
		} catch (Exception e) {
			LogUtil.recordException(this.toString(), e);
			return TaskResult.FAILED;
		}
	}

}
