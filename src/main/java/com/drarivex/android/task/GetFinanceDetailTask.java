/*
 * Fetches a finance record and its user for one id in the background. A null finance or one with
 * id 0 returns AUTH_ERROR instead of OK, which keeps an empty result apart from an exception,
 * which returns FAILED.
 */
package com.drarivex.android.task;

import com.drarivex.android.model.Finance;
import com.drarivex.android.model.User;
import com.drarivex.android.util.LogUtil;
import com.drarivex.api.GetFinanceDetailApi;

/**
 * 页 面 名：GetFinanceDetailTask.java<br>
 * 页面功能：异步获取财记详情<br>
 */
public class GetFinanceDetailTask extends GenericTask {
	private int financeId;
	
	private User user;
	
	private Finance finance;
	
	public GetFinanceDetailTask(int financeId) {
		this.financeId = financeId;
	}

	public Finance getFinance() {
		return finance;
	}

	public User getUser() {
		return user;
	}

	@Override
	public TaskResult _doInBackground(TaskParams... params) {

		try {
			GetFinanceDetailApi getFinanceDetailApi = new GetFinanceDetailApi(financeId);
			// getResult is called twice; both fields come from the object it returns.
			user = getFinanceDetailApi.getResult().getUser();
			finance = getFinanceDetailApi.getResult().getFinance();
			
			if (finance == null || finance.getFinanceId() == 0) {
				return TaskResult.AUTH_ERROR;
			}
			return TaskResult.OK;
		} catch (Exception e) {
			LogUtil.recordException(this.toString(), e);
			LogUtil.recordException(this.toString(), e);
			return TaskResult.FAILED;
		}
	
	}


}
