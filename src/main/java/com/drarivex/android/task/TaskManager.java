package com.drarivex.android.task;

import java.util.Observable;

/**
 * Registry of running tasks; cancelAll tells every registered task (an Observer) to cancel.
 */
public class TaskManager extends Observable {

	public static final int CANCEL_ALL = 1;

	public void add(GenericTask task) {
		addObserver(task);
	}

	public void cancelAll() {
		setChanged();
		notifyObservers(CANCEL_ALL);
	}
}
