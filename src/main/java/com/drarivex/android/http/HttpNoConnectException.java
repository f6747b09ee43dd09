/*
 * Signals that the device has no network connection; the GET and POST paths throw it before
 * opening a client. Constructors only pass through to HttpException, and the refuseError setter
 * returns the exception so it can be chained onto a throw.
 */
package com.drarivex.android.http;

/**
 * 
 * @Description::异常处理
 * 
 */
public class HttpNoConnectException extends HttpException {

	private String refuseError;


	public HttpNoConnectException(String detailMessage, int statusCode) {
		super(detailMessage, statusCode);
	}

	public HttpNoConnectException(String detailMessage, Exception exception,
			int statusCode) {
		super(detailMessage, exception, statusCode);
	}

	public HttpNoConnectException(String detailMessage, Exception exception) {
		super(detailMessage, exception);
	}

	public HttpNoConnectException(String detailMessage) {
		super(detailMessage);
	}

	public String getRefuseError() {
		return refuseError;
	}

	public HttpNoConnectException setRefuseError(String refuseError) {
		this.refuseError = refuseError;
		return this;
	}
}
