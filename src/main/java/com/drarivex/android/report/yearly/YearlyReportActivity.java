/*
 * Builds one report per calendar year from the stored finance records and shows them in a
 * ReportPager, opening on the last year on a fresh start. The list is computed from the database
 * when there is no saved state, or restored from the saved bundle. Each page selection starts a
 * background poller that waits until the page's fragment is registered. The poller then marks that
 * fragment current on the pager and calls onSelected on the UI thread. When scrolling settles, the
 * neighbouring pages get onPrepare. A share button saves the current page's image on a worker
 * thread and passes it, with the page's text, to a Weibo send handler.
 */
package com.drarivex.android.report.yearly;

import android.content.Intent;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.weibo.net.WeiboException;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.drarivex.android.R;
import com.drarivex.android.assist.SendWeiboHandler;
import com.drarivex.android.db.FinanceProvider;
import com.drarivex.android.model.YearlyReportHolder;
import com.drarivex.android.runnable.SaveImageRunnable;
import com.drarivex.android.weibo.SendWeibo;
import com.drarivex.android.weibo.SendWeiboListener;
import com.pi.common.PiApplication;
import com.pi.common.preference.AppSharedPreference;
import com.pi.common.util.CachePathUtil;
import com.drarivex.android.util.DateTimeUtil;
import com.pi.common.util.FileUtil;
import com.drarivex.android.util.StringUtil;
import com.pi.common.util.ThreadPoolUtil;
import com.pi.common.weibo.WeiboUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

/**
 * year report Activity
 * @see ReportPagerAdapter new instance when this.onCreate
 * @see YearlyReportFragment new instance when above, and pass a report object parameter.
 *          it displays a YearReport object
 */
public class YearlyReportActivity extends FragmentActivity {
	/**
	 * Bundle key under which the report list survives activity recreation.
	 */
	private static final String YEAR_REPORT_TAG = "year_report_tag";
	private FinanceProvider mFinanceProvider;
	private ReportPager mPager;
	private SendWeibo mSendWeibo;
	private LinearLayout llWeibo;
	private SelectFragmentThread selectFragmentThread;
	private ArrayList<YearlyReportHolder> yearReports;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.activity_in_right,
				R.anim.activity_out_left);
		setContentView(R.layout.activity_yearly_report);
		SQLiteOpenHelper getcaiDbHelper = PiApplication.piApplication.getDbHelper();
		mFinanceProvider = new FinanceProvider(getcaiDbHelper);
		// On a fresh start with no reports, a toast is shown and the activity closes before any
		// views are wired; super.finish skips the exit-animation override below.
		if (savedInstanceState == null) {
			yearReports = getYearlyReports();
			if (yearReports.size() == 0) {
				Toast.makeText(this, R.string.no_report, Toast.LENGTH_LONG).show();
				super.finish();
				return;
			}
		} else {
			// After recreation the restored list is reused and the database is not queried again.
			yearReports = (ArrayList<YearlyReportHolder>)savedInstanceState.getSerializable(YEAR_REPORT_TAG);
		}
		initView(savedInstanceState);
	}

	private void initView(Bundle savedInstanceState) {
		findViewById(R.id.discard).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});

		llWeibo = (LinearLayout) findViewById(R.id.ll_share_button);
		mPager = (ReportPager) findViewById(R.id.pager);
		mPager.setOnPageChangeListener(pageChangeListener);
		mPager.setAdapter(new ReportPagerAdapter(getSupportFragmentManager(),
				yearReports));
		// Only on a fresh start does the pager jump to the last page; Math.max keeps the index at
		// 0 for an empty adapter, and after restore the pager keeps its own position.
		if (savedInstanceState == null)
			mPager.setCurrentItem(Math.max(mPager.getAdapter().getCount() - 1, 0));
		selectFragment(mPager.getCurrentItem());
		llWeibo.setOnClickListener(shareWeiboClick);
		mSendWeibo = new SendWeibo(this);
		// The share button is shown only when checkSSO returns true.
		if(WeiboUtil.checkSSO()){
			llWeibo.setVisibility(View.VISIBLE);
		}
		else{
			llWeibo.setVisibility(View.GONE);
		}
	}

	private View.OnClickListener shareWeiboClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			
			mSendWeibo.setSendWeiboListener(new SendWeiboListener(){
				@Override
				public void sendWeibo() {
					// The photo name combines the user id and the current time and is saved under
					// the cache picture directory.
					String photoName = FileUtil.getGetcaiPhotoName(
							AppSharedPreference.getInstance().getMyUser().getUserId(), 
							System.currentTimeMillis());
					String weiboPhotoName = new StringBuilder(
							CachePathUtil.getInstance().getPicPath().getAbsolutePath())
							.append(File.separatorChar)
							.append(FileUtil.formatFileName(photoName)).toString();
					YearlyReportFragment fragment = getFragment(mPager.getCurrentItem());
					// The bitmap is written on a pool thread, and the handler receives the file
					// path and the page's share text.
					SaveImageRunnable saveImageRunnable = new SaveImageRunnable(fragment.getShareBitmap(), weiboPhotoName);
					saveImageRunnable.setHandler(new SendWeiboHandler(YearlyReportActivity.this, weiboPhotoName, fragment.getShareString()));
					ThreadPoolUtil.getInstance().runTask(saveImageRunnable);
				}
			});
			try {
				mSendWeibo.sendWeibo(YearlyReportActivity.this);
			} catch (WeiboException e) {
				e.printStackTrace();
				// The Weibo error message is shown briefly instead of propagating.
				Toast.makeText(YearlyReportActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
			}
		}
	};
	

	private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
		// Holds the last selected page; it stays 0 until onPageSelected first fires.
		private int selectedPosition = 0;

		@Override
		public void onPageScrollStateChanged(int state) {
			// Bounds are checked first, and each neighbour gets onPrepare only if its fragment is
			// currently registered.
			if (state == ViewPager.SCROLL_STATE_IDLE) {
				// Prepare the pages next to the current one.
				if (selectedPosition  + 1 < yearReports.size() 
						&& getFragment(selectedPosition + 1) != null)
					getFragment(selectedPosition + 1).onPrepare();
				if (selectedPosition - 1 >= 0
						&& getFragment(selectedPosition - 1) != null)
					getFragment(selectedPosition - 1).onPrepare();
			} 

		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			selectedPosition = position;
			selectFragment(position);
		}
	};

	private void selectFragment(int position) {
		// At most one poller should be live, so a running one is cancelled before a new one
		// starts.
		if (selectFragmentThread != null && selectFragmentThread.isAlive()) {
			selectFragmentThread.cancel();
		}
		selectFragmentThread = new SelectFragmentThread(position);
		selectFragmentThread.start();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The list is stored as a Serializable so onCreate can restore it without querying.
		outState.putSerializable(YEAR_REPORT_TAG, yearReports);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Polls until the fragment at the position exists, then selects it on the UI thread.
	 */
	private class SelectFragmentThread extends Thread {
		/**
		 * Volatile because it is written on the UI thread and read by this thread's loop.
		 */
		private volatile boolean canceled = false;
		private int position;

		public SelectFragmentThread(int p) {
			position = p;
		}

		@Override
		public void run() {
			// The loop ends once canceled is set, either by cancel() or by a successful selection
			// in the posted runnable.
			while (!canceled) {
				// Polls every 200 ms until the adapter's committed transaction makes the fragment
				// findable. The lookup runs on the UI thread.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// Checked on the UI thread, where cancel() is also called.
						if (!canceled && getFragment(position) != null) {
							mPager.setCurrentFragment(getFragment(position));
							getFragment(position).onSelected();
							// Ends the loop after one selection has been made.
							canceled = true;
						}
					}
				});

				try {
					// Waits 200 ms between posts; an interrupt is only logged and polling
					// continues.
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		public void cancel() {
			canceled = true;
		}

	}

	/**
	 * Returns null when no fragment carries the tag for this position, which callers check before
	 * use.
	 */
	public YearlyReportFragment getFragment(int position) {
		return (YearlyReportFragment) getSupportFragmentManager()
				.findFragmentByTag(
						StringUtil.makeFragmentName(mPager.getId(), position));

	}

	/**
	 * change screen transition
	 */
	@Override
	public void finish() {
		// Plays the reverse of the entry animation when leaving.
		super.finish();
		overridePendingTransition(R.anim.activity_in_left,
				R.anim.activity_out_right);
	}
	
	@Override
	protected void onDestroy() {
		// Stops the poller so it posts no further lookups after the activity is gone.
		if (selectFragmentThread != null) {
			selectFragmentThread.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The Weibo helper sees the result first, then the base class.
		mSendWeibo.OnActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Walks from the earliest to the latest finance time one year at a time, splitting each year
	 * into months. Each year's end is clamped to the latest time, and each month's end is clamped
	 * to its year's end, so the final year and month stop at the last record. If the earliest time
	 * is not before the latest, for example when both are equal, the list is empty.
	 */
	private ArrayList<YearlyReportHolder> getYearlyReports() {
		ArrayList<YearlyReportHolder> yearyearlyReportHolders = new ArrayList<YearlyReportHolder>();

		Date maxDate = new Date(mFinanceProvider.getMaxFinanceTime());
		Date minDate = new Date(mFinanceProvider.getMinFinanceTime());

		if (minDate.getTime() < maxDate.getTime()) {
			// 初始化起始时间段
			Date tempYearStart = minDate;
			Date tempYearEnd = new Date(Math.min(DateTimeUtil
					.getYearEnd(tempYearStart).getTime(), maxDate.getTime()));
			// Each pass adds one yearly report, and the pass ends once the year start is no longer
			// before the latest time.
			while (tempYearStart.before(maxDate)) {
				Date tempMonthStart = tempYearStart;
				Date tempMonthEnd = new Date(Math.min(DateTimeUtil
						.getThisMonthEndDate(tempMonthStart).getTime(),
						tempYearEnd.getTime()));
				ArrayList<YearlyReportHolder.MonthlyReportHolder> monthlyReportHolders = new ArrayList<YearlyReportHolder.MonthlyReportHolder>();
				// Months are added while their start is before the clamped year end, so a year cut
				// short by the latest time gets fewer months.
				while (tempMonthStart.before(tempYearEnd)) {
					YearlyReportHolder.MonthlyReportHolder monthlyReportHolder = mFinanceProvider
							.getMonthlyReportHolder(tempMonthStart,
									tempMonthEnd);
					monthlyReportHolders.add(monthlyReportHolder);
					tempMonthStart = DateTimeUtil
							.getNextMonthStartDate(tempMonthStart);
					tempMonthEnd = new Date(Math.min(DateTimeUtil
							.getThisMonthEndDate(tempMonthStart).getTime(),
							tempYearEnd.getTime()));
				}
				// Each yearly report is built with its clamped end date and its list of monthly
				// reports.
				YearlyReportHolder yearlyReportHolder = new YearlyReportHolder(
						tempYearEnd, monthlyReportHolders);
				yearyearlyReportHolders.add(yearlyReportHolder);
				tempYearStart = DateTimeUtil.getNextYearStart(tempYearStart);
				tempYearEnd = new Date(Math.min(DateTimeUtil
						.getYearEnd(tempYearStart).getTime(), maxDate.getTime()));
			}
		}
		return yearyearlyReportHolders;
	}


}
