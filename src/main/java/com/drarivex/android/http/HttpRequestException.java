/*
 * Reports a failed request as an HttpException with an optional message, cause and status code;
 * each constructor hands its arguments unchanged to the matching HttpException constructor.
 */
package com.drarivex.android.http;

/**
 * 
 * @Description::异常处理
 * 
 */
public class HttpRequestException extends HttpException {

	private static final long serialVersionUID = 1L;


	public HttpRequestException(String detailMessage, int statusCode) {
		super(detailMessage, statusCode);
	}

	public HttpRequestException(String detailMessage, Exception exception,
			int statusCode) {
		super(detailMessage, exception, statusCode);
	}

	public HttpRequestException(String detailMessage, Exception exception) {
		super(detailMessage, exception);
	}

	public HttpRequestException(String detailMessage) {
		super(detailMessage);
	}

	public HttpRequestException(Exception exception) {
		super(exception);
	}
	
}
