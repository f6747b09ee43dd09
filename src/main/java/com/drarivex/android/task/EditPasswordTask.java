/*
 * Posts the old and new password to the server in the background. Only after that post returns
 * without throwing is the new password stored in the app's shared settings. On failure an
 * authentication error selects the invalid-password message, and any other exception selects the
 * network message.
 */
package com.drarivex.android.task;

import com.drarivex.android.GetcaiApplication;
import com.drarivex.android.R;
import com.drarivex.android.http.HttpAuthException;
import com.drarivex.android.util.LogUtil;
import com.drarivex.api.EditPasswordApi;

/**
 * 页 面 名：EditPasswordTask.java<br>
 * 页面功能：更新用户密码<br>
 */
public class EditPasswordTask extends GenericTask {
	
	private String newPassword;
	private String oldPassword;
	
	/**
	 * Set only on failure; callers read it after the task finishes.
	 */
	private String errorMsg;
	
	public String getErrorMsg() {
		return errorMsg;
	}
	
	public EditPasswordTask(String newPassword, String oldPassword) {
		this.newPassword = newPassword;
		this.oldPassword = oldPassword;
	}
    
	@Override
	public TaskResult _doInBackground(TaskParams... params) {
		
		try {
			EditPasswordApi editPasswordApi = new EditPasswordApi(
					oldPassword, newPassword);
			editPasswordApi.halderHttpPost();
			// Stored only after the post succeeds, so a failed request leaves the saved password
			// unchanged.
			GetcaiApplication.spUtil.setPassword(newPassword);
			return TaskResult.OK;
		} catch (Exception e) {
			if (e instanceof HttpAuthException) {
				errorMsg = GetcaiApplication.mContext.getString(R.string.login_status_invalid_password);
			} else {
	        	errorMsg = GetcaiApplication.mContext.getString(R.string.login_status_network_or_connection_error);
			}
			LogUtil.recordException(this.toString(), e);
			return TaskResult.FAILED;
		}
	}
}
