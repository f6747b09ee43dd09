package com.drarivex.android.task;

/**
 * TaskListener with empty callbacks; subclasses override the ones they need and name themselves.
 */
public abstract class TaskAdapter implements TaskListener {

	public void onPreExecute(GenericTask task) {
	}

	public void onProgressUpdate(GenericTask task, Object... param) {
	}

	public void onPostExecute(GenericTask task, TaskResult result) {
	}

	public void onCancelled(GenericTask task) {
	}
}
