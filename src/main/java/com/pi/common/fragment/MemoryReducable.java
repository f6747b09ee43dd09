package com.pi.common.fragment;

/**
 * A page of the main pager that can drop cached content when memory runs low.
 */
public interface MemoryReducable {
	void reduceMemory();
}
