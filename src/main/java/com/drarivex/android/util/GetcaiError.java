/*
 * Turns an ErrorCode into a localized message taken from string resources through the stored
 * Context. The code comes either from the constructor or from the argument to getErrorMsg.
 */
package com.drarivex.android.util;

import android.content.Context;

import com.drarivex.android.R;

public class GetcaiError {

	private Context context;
	private ErrorCode errorCode;
	private String errorStr;

	public GetcaiError(Context context) {
		this.context = context;
	}

	public GetcaiError(Context context, ErrorCode errorCode) {
		this.context = context;
		this.errorCode = errorCode;
	}

	public ErrorCode getErrorCode() {
		return errorCode;
	}

	public String getErrorMsg() {
		return getErrorMsg(errorCode);
	}

	public String getErrorMsg(ErrorCode errorCode) {

		// Switching on a null enum throws NullPointerException, which happens when the
		// single-argument constructor is used and getErrorMsg() is called without a code.
		switch (errorCode) {
		case Login_Invalid_Password:
			errorStr = context.getString(R.string.login_status_invalid_password);
			break;
		case Login_Invalid_Username:
			errorStr = context.getString(R.string.login_status_invalid_username);
			break;
		case Login_network_error:
			errorStr = context
					.getString(R.string.login_status_network_or_connection_error);
			break;
		// Codes that have no case leave errorStr unchanged: null if it was never set, otherwise
		// the previous message.
		default:
			break;
		}

		return errorStr;
	}
}
