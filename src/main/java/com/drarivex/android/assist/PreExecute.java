/*
 * Runnable whose run just calls the subclass's onPreExecute, so that hook can be posted to a
 * thread or handler.
 */
package com.drarivex.android.assist;

public abstract class PreExecute implements Runnable {
	
	public void run() {
		onPreExecute();
	}
		
	public abstract void onPreExecute();
}
