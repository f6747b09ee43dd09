/*
 * Builds a combined bitmap from one finance entry's id, its photo, and a border bitmap on the
 * background path. `getBitmap` returns that bitmap, which stays null until a run succeeds.
 */
package com.drarivex.android.task;

import android.graphics.Bitmap;

import com.drarivex.android.model.Finance;
import com.drarivex.android.util.ImageManageUtil;

public class JoinFinancePhotoTask extends GenericTask{

	private Finance finance;
	/**
	 * Holds the built bitmap; the `TaskResult` in `_doInBackground` is named `myResult` to avoid
	 * clashing with this field.
	 */
	private Bitmap result = null;
	private Bitmap border;
	
	public Bitmap getBitmap(){
		return result;
	}
	
	public JoinFinancePhotoTask(Finance finance, Bitmap border){
		this.finance = finance;
		this.border = border;
	}
	
	@Override
	public TaskResult _doInBackground(TaskParams... params) {
		TaskResult myResult;
		try{
			this.result = ImageManageUtil.JoinFinancePhotoVerticalWithBorder(this.finance.getFinanceId(), this.finance.getFinancePhoto(), this.border);
			myResult = TaskResult.OK;
		}catch (Exception e){
			myResult = TaskResult.FAILED;
		}
		
		return myResult;
	}

}
