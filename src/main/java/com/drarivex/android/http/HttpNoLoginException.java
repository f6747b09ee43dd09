/*
 * Signals that login has not succeeded; HttpGetResponse.getResult throws it when waiting is on.
 * Constructors only pass through to HttpException, and the refuseError setter returns the
 * exception so it can be chained onto a throw.
 */
package com.drarivex.android.http;

/**
 * 
 * @Description::异常处理
 * 
 */
public class HttpNoLoginException extends HttpException {

	private String refuseError;


	public HttpNoLoginException(String detailMessage, int statusCode) {
		super(detailMessage, statusCode);
	}

	public HttpNoLoginException(String detailMessage, Exception exception,
			int statusCode) {
		super(detailMessage, exception, statusCode);
	}

	public HttpNoLoginException(String detailMessage, Exception exception) {
		super(detailMessage, exception);
	}

	public HttpNoLoginException(String detailMessage) {
		super(detailMessage);
	}

	public String getRefuseError() {
		return refuseError;
	}

	public HttpNoLoginException setRefuseError(String refuseError) {
		this.refuseError = refuseError;
		return this;
	}
}
