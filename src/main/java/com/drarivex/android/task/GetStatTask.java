/*
 * Sends a list of finance entries to a statistics request and replaces the list with the returned
 * one, which callers read through `GetFinanceList`.
 */
package com.drarivex.android.task;

import com.drarivex.android.GetcaiApplication;
import com.drarivex.android.model.Finance;
import com.drarivex.android.util.LogUtil;
import com.drarivex.api.GetFinanceStat;

import java.util.List;

public class GetStatTask extends GenericTask{
	
	private List<Finance> financeList;
	
	 public GetStatTask(List<Finance> paramFinanceList){
         financeList = paramFinanceList;
	 } 
	  
	 public List<Finance> GetFinanceList() { 
	     	return financeList;
	 } 
	 
	@Override
	public TaskResult _doInBackground(TaskParams... params) {
		TaskResult result;
		
		 try{
		     // Without a successful login the request is skipped and the task still reports OK, so
		     // `GetFinanceList` returns the input list unchanged.
		     if(GetcaiApplication.isLoginSuccess() == true){
		    	 GetFinanceStat getCommentCnt = new GetFinanceStat(financeList);
		    	 this.financeList = getCommentCnt.getResult();
		     }
		     result = TaskResult.OK;
		 }catch (Exception e){
		     	LogUtil.recordException(toString(), e);
		     	result = TaskResult.FAILED;
		 }
			
		return result;
	}

}
