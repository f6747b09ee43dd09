package com.drarivex.android.assist;

/**
 * A progress report of a sync or download: its step (type), how far it is (currentTotal of total),
 * whether it still runs, and whether it stopped on an error.
 */
public class Synchronous {

	private int type;
	private long total;
	private long currentTotal;
	private int id;
	private boolean running;
	private boolean failed;

	public Synchronous() {
	}

	/** A final report: the sync stopped, on an error when failed is true. */
	public Synchronous(boolean failed) {
		this.failed = failed;
		this.running = false;
	}

	/** A progress report of a running step. */
	public Synchronous(int type, long total, long currentTotal) {
		this(type, total, currentTotal, 0);
	}

	/** A progress report of a running step about the item with this id. */
	public Synchronous(int type, long total, long currentTotal, int id) {
		this.type = type;
		this.total = total;
		this.currentTotal = currentTotal;
		this.id = id;
		this.running = true;
	}

	public int getType() {
		return type;
	}

	public long getTotal() {
		return total;
	}

	public long getCurrentTotal() {
		return currentTotal;
	}

	public int getId() {
		return id;
	}

	public boolean isRunning() {
		return running;
	}

	public void setRunning(boolean running) {
		this.running = running;
	}

	public boolean isFailed() {
		return failed;
	}
}
