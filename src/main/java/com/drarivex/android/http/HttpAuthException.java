package com.drarivex.android.http;

/**
 * The server refused the login (wrong user id or password).
 */
public class HttpAuthException extends HttpException {

	private static final long serialVersionUID = 1L;

	public HttpAuthException(String detailMessage) {
		super(detailMessage);
	}

	public HttpAuthException(String detailMessage, int statusCode) {
		super(detailMessage, statusCode);
	}
}
