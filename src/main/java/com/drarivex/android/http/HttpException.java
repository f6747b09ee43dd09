/*
 * Carries a failed HTTP exchange as a checked exception; the login and refused-request subclasses
 * in this package build on its message and status constructors.
 */
package com.drarivex.android.http;

/**
 * A failed HTTP exchange; statusCode is the server's status, or -1 when there was none.
 */
public class HttpException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Only the three constructors that take a statusCode argument overwrite this default.
	 */
	private int statusCode = -1;

	public HttpException() {
		super();
	}

	public HttpException(int statusCode) {
		// The message is built from the code alone, so 404 gives "status code:404".
		super("status code:" + statusCode);
		this.statusCode = statusCode;
	}

	public HttpException(String detailMessage) {
		super(detailMessage);
	}

	public HttpException(String detailMessage, int statusCode) {
		super(detailMessage);
		this.statusCode = statusCode;
	}

	public HttpException(String detailMessage, Exception exception) {
		super(detailMessage, exception);
	}

	public HttpException(String detailMessage, Exception exception, int statusCode) {
		super(detailMessage, exception);
		this.statusCode = statusCode;
	}

	public HttpException(Exception exception) {
		super(exception);
	}

	public int getStatusCode() {
		return statusCode;
	}
}
