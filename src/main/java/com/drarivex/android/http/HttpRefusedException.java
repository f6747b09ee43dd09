package com.drarivex.android.http;

/**
 * The request was refused because no login session is held.
 */
public class HttpRefusedException extends HttpException {

	private static final long serialVersionUID = 1L;

	public HttpRefusedException(String detailMessage) {
		super(detailMessage);
	}
}
