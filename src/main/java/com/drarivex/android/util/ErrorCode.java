/*
 * Login failure kinds: wrong password, wrong username and network error.
 */
package com.drarivex.android.util;

public enum ErrorCode {
	Login_Invalid_Password,
	Login_Invalid_Username,
	Login_network_error,
	
}
