/*
 * Implements the comment-list callback by writing the new comment count into the stored finance
 * row, found by its local id, through a provider on the application's database helper.
 */
package com.drarivex.android.runnable;

import com.drarivex.android.db.FinanceProvider;
import com.pi.common.PiApplication;
import com.drarivex.android.model.Finance;
import com.pi.common.runnable.GetCommentListRunnable;

 /**
 *更新消费评论数
 *
 */
public class GetCaiCommentListListener implements GetCommentListRunnable.GetCommentListListener {
	@Override
	public void updateFinance(Finance finance,int commentCnt) {
		FinanceProvider financeProvider=new FinanceProvider(PiApplication.piApplication.getDbHelper());
		financeProvider.updateEmotionAndComment(finance.getLocalId(), commentCnt);
				
	}

}
