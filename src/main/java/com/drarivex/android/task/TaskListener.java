/*
 * Callback contract a GenericTask reports to: one hook for each lifecycle step, plus a name that
 * identifies the listener.
 */
package com.drarivex.android.task;

/**
 * 任务监听
 */

public interface TaskListener {

	String getName();

	public void onPreExecute(GenericTask task);

	public void onProgressUpdate(GenericTask task, Object... param);

	public void onPostExecute(GenericTask task, TaskResult result);

	public void onCancelled(GenericTask task);

}
