/*
 * Runs a finance sync as a chain of tasks. _doInBackground publishes a running=true Synchronous
 * marker and starts CheckFinanceTask. If the check reports more than 100 items, the data is
 * downloaded with GetFinanceTask, first asking the user about the network when not on wifi.
 * Otherwise, or after a successful download, EditFinanceTask runs. Each child task's progress is
 * forwarded through doPublishProgress, and every path ends by publishing a running=false marker,
 * preceded by an error marker Synchronous(true) on failure.
 */
package com.drarivex.android.task;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;

import com.drarivex.android.GetcaiApplication;
import com.drarivex.android.assist.Synchronous;
import com.drarivex.android.util.ApplicationUtil;

public class SynchronousFinanceTask extends GenericTask {
	/**
	 * Static, so it is shared by every instance: it keeps a second EditFinanceTask from starting
	 * while one is running, and it is cleared when that task finishes.
	 */
	public static GenericTask editFinanceTask;
	private Context mContext;
	private TaskListener checkFinanceListener = new TaskAdapter() {
		@Override
		public void onProgressUpdate(GenericTask task, Object[] param) {
			doPublishProgress(param);
		}

		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {
			if (result == TaskResult.OK) {
				// The cast holds because this listener is only attached to the CheckFinanceTask
				// built in checkFinance.
				int financeTotal = ((CheckFinanceTask) task).getFinanceTotal();
				// total is only set here, so with 100 or fewer items it keeps its earlier value (0
				// on a new instance) and the sync goes straight to the edit step with no download.
				if (financeTotal > 100) {
					total = financeTotal;
					ApplicationUtil.NetworkType networkType = ApplicationUtil
							.isConnected(mContext);
					if (networkType != ApplicationUtil.NetworkType.Wifi) {
						// Estimate at 200 bytes per item, using integer division: 500 items gives
						// 500*200/1024 = 97 kb.
						shopNetworkDialog("本次同步数据大约需要"
								+ Integer.toString(financeTotal * 200 / 1024)
								+ "kb的流量,是否切换网络");
					} else {
						dowloadFinance();
					}

				} else {
					enitFinanceTask();
				}

			} else {
				// A failed check publishes the error marker, then the running=false marker, and
				// stops. No download or edit follows.
				doPublishProgress(new Synchronous(true));
				publishStopped();
			}
		}

		@Override
		public String getName() {
			return "checkFinanceListener";
		}

	};

	public SynchronousFinanceTask(Context mContext) {
		super();
		this.mContext = mContext;
	}

	/**
	 * 检测板单是否需要更新
	 */
	public void checkFinance() {
		CheckFinanceTask checkFinanceTask;
		// -1 means no stored timestamp. The no-argument task is used then, and the timestamp field
		// keeps its earlier value (0 on a new instance), which is what dowloadFinance later passes
		// on.
		long timestamp = GetcaiApplication.spUtil.getTimeStamp();
		if (timestamp != -1) {
			this.timestamp = timestamp;
			checkFinanceTask = new CheckFinanceTask(timestamp);
		} else {
			checkFinanceTask = new CheckFinanceTask();
		}
		checkFinanceTask.setmTaskListener(checkFinanceListener);
		checkFinanceTask.execute();
	}

	private int total;

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Called after the wireless settings screen. It shows a cancelable spinner and checks the
		// network again 3000 ms later. If wifi is still missing it asks again, so the user can go
		// round this loop any number of times.
		final ProgressDialog progreeDialog = new ProgressDialog(mContext);
		progreeDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progreeDialog.setTitle("正在等待wifi连接");
		progreeDialog.setIndeterminate(true);
		progreeDialog.setCancelable(true);
		progreeDialog.show();
		// new Handler() binds to the calling thread's Looper, so this must run on a thread that
		// has one, such as the UI thread.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				progreeDialog.dismiss();
				ApplicationUtil.NetworkType networkType = ApplicationUtil
						.isConnected(mContext);
				if (networkType != ApplicationUtil.NetworkType.Wifi) {
					shopNetworkDialog("没有连接到wifi,是否重复设置网络");
				} else {
					dowloadFinance();
				}
			}
		}, 3000);
	}

	private long timestamp;

	/**
	 * "Set" opens wireless settings with request code 3023. The other positive button downloads
	 * anyway. Cancel closes the dialog and publishes the running=false marker, and no download or
	 * edit follows.
	 */
	private void shopNetworkDialog(String title) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("同步提示");
		builder.setMessage(title);
		builder.setPositiveButton("不设置",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dowloadFinance();
					}
				});
		builder.setNeutralButton("设置",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						((Activity) mContext).startActivityForResult(new Intent(
								"android.settings.WIRELESS_SETTINGS"), 3023);
					}
				});
		builder.setNegativeButton("取消",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						publishStopped();
					}
				});
		builder.show();
	}

	private void dowloadFinance() {
		// Passes the timestamp and item count from the check, so the download starts from the same
		// point the check used.
		GetFinanceTask getFinanceTask = new GetFinanceTask(timestamp, total);
		getFinanceTask.setmTaskListener(dowloadFinanceListener);
		getFinanceTask.execute();
	}

	/**
	 * Marker telling listeners the sync is no longer running. It is published after the error
	 * marker on failure paths.
	 */
	private void publishStopped() {
		Synchronous synchronous = new Synchronous();
		synchronous.setRunning(false);
		doPublishProgress(synchronous);
	}

	private TaskListener dowloadFinanceListener = new TaskAdapter() {
		@Override
		public void onProgressUpdate(GenericTask task, Object[] param) {
			doPublishProgress(param);
		}

		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {
			if (result == TaskResult.OK) {
				enitFinanceTask();
			} else {
				doPublishProgress(new Synchronous(true));
				publishStopped();
			}
		}

		@Override
		public String getName() {
			return "dowloadFinance";
		}

	};

	private void enitFinanceTask() {
		// Starts an edit only if none is running. When one is running, this call does nothing.
		if (editFinanceTask == null
				|| editFinanceTask.getStatus() != AsyncTask.Status.RUNNING) {
			editFinanceTask = new EditFinanceTask(mContext);
			editFinanceTask.setmTaskListener(new TaskAdapter() {
				@Override
				public void onPostExecute(GenericTask task, TaskResult result) {
					// Cleared before the markers are published, so a listener that reacts to
					// running=false can start a new edit at once.
					editFinanceTask = null;
					// Failure publishes the error marker first. Both outcomes then publish
					// running=false.
					if (result != TaskResult.OK) {
						doPublishProgress(new Synchronous(true));
					}
					Synchronous synchronous = new Synchronous();
					synchronous.setRunning(false);
					doPublishProgress(synchronous);
					super.onPostExecute(task, result);
				}

				@Override
				public void onProgressUpdate(GenericTask task, Object... param) {
					doPublishProgress(param);
					super.onProgressUpdate(task, param);
				}

				@Override
				public String getName() {
					return "editFinanceTask";
				}

			});
			editFinanceTask.execute();
		}
	}

	@Override
	public TaskResult _doInBackground(TaskParams... params) {
		// Only publishes the start marker and starts the check. It returns null at once, and the
		// chained tasks finish on their own.
		Synchronous synchronous = new Synchronous();
		synchronous.setRunning(true);
		doPublishProgress(synchronous);
		checkFinance();
		return null;
	}
}
