/*
 * Declares one no-argument callback, clickTabToRefresh, which implementing classes supply; it
 * holds no state.
 */
package com.drarivex.android.assist;

public interface IActivityClickTabAgainToRefresh {
	public void clickTabToRefresh();
}
