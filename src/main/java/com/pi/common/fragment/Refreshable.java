package com.pi.common.fragment;

/**
 * A page of the main pager that can reload its content on request.
 */
public interface Refreshable {
	void doRefresh();
}
