/*
 * Outcome a task hands to onPostExecute. The finance sync listeners only test for OK and treat
 * every other value as failure.
 */
package com.drarivex.android.task;

/**
 * 任务结果
 */

public enum TaskResult {
	OK, FAILED, CANCELLED, AUTH_ERROR, IO_ERROR
}
