package com.drarivex.android.fragments;

/**
 * A page of the main pager that is told when another page is shown instead.
 */
public interface Unselectable {
	void onUnselected();
}
