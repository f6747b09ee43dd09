/*
 * Declares one no-argument callback, hadler, which implementing classes supply.
 */
package com.drarivex.android.assist;

public interface SynchronousPostListener {
	public void hadler();
}
