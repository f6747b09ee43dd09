/*
 * Runnable that carries a worker's result or exception; when run, it calls callBack if no
 * exception was set, otherwise halderException.
 */
package com.drarivex.android.assist;

public abstract class ThreadCallBack<E> implements Runnable {
	private Exception exception = null;
	public E e;

	public void setException(Exception ex) {
		this.exception = ex;
	}
	
	public void setResult(E e) {
		this.e = e;
	}

	public abstract void halderException();

	public abstract void callBack();
	
	public void run() {
		if (exception == null) {
			callBack();
		} else {
			halderException();
		}
	}
}
