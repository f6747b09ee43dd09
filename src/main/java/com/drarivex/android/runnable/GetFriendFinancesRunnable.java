/*
 * Requests one page of a user's finances from the server, 20 per page, and passes them through
 * FinanceUtil.getLocationFinances. It sends code 1 with the list, code 0 at the start, and code 3
 * on failure, which is also logged.
 */
package com.drarivex.android.runnable;

import com.drarivex.android.util.FinanceUtil;
import com.drarivex.api.FriendFinanceApi;
import com.drarivex.android.model.Finance;
import com.pi.common.runnable.BaseRunnable;
import com.drarivex.android.util.LogUtil;

import java.util.List;

public class GetFriendFinancesRunnable extends BaseRunnable {
	private long mUserId;
	private int mPage;

	public GetFriendFinancesRunnable(long userId, int page) {
		mPage = page;
		mUserId = userId;
	}

	@Override
	public void run() {
		obtainMessage(0);
		try {
			FriendFinanceApi friendFinancesApi = new FriendFinanceApi(mUserId, mPage, 20, 0);
			friendFinancesApi.handleHttpGet();
			List<Finance> finances = FinanceUtil.getLocationFinances(friendFinancesApi.getResult());
			obtainMessage(1 , finances );
		} catch (Exception e) {
			obtainMessage(3);
			LogUtil.recordException(this.toString(), e);
		}
	}
}
