package com.pi.common.fragment;

/**
 * A page of the main pager that is told when it becomes the shown page.
 */
public interface Selectable {
	void onSelected();
}
