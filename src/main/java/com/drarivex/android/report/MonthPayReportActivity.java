/*
 * Shows a swipeable set of monthly spending reports, one page per calendar month whose total from
 * FinanceProvider is above zero, with a pie/list toggle, a background theme picker and a Weibo
 * share button. onCreate builds the month end dates from the database first and closes at once if
 * there are none. It then builds the views and attaches the listeners, and picks the starting
 * page. The current side and background are kept in fields and pushed to the adapter and to the
 * pages on each side of the current one whenever they change, so those pages are ready before they
 * are swiped to. Page selection reaches fragments through a polling thread, because a page's
 * fragment may not be added yet when it is selected.
 */
package com.drarivex.android.report;

import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.weibo.net.WeiboException;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.drarivex.android.GetcaiApplication;
import com.drarivex.android.R;
import com.drarivex.android.assist.SendWeiboHandler;
import com.drarivex.android.db.FinanceProvider;
import com.drarivex.android.report.MonthPayReportFragment.Side;
import com.drarivex.android.runnable.SaveImageRunnable;
import com.drarivex.android.ui.base.ChangeThemeDialog;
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

public class MonthPayReportActivity extends FragmentActivity {
	private Bitmap backGround;
	private Date startDate;
    private Date endDate;
	/**
	 * Starts on the pie side; turnToList switches it between PieSide and ListSide.
	 */
	private MonthPayReportFragment.Side side = Side.PieSide;
	private LinearLayout llChangeTheme;
	private ViewPager mPager;
	private ArrayList<Date> mEndDates;
	private MonthPayReportPagerAdapter mAdapter;
	private View btnShard;
	private LinearLayout llToList;
	private ImageView ivToList;
	private SendWeibo mSendWeibo;
	private ChangeThemeDialog changeThemeDialog;
	/**
	 * Only the most recent selection thread is kept; selectFragment cancels an alive one before
	 * starting the next.
	 */
	private SelectFragmentThread selectFragmentThread;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.month_pay_report_activity);
		overridePendingTransition(R.anim.activity_in_right, R.anim.activity_out_left);
		// Built before any view is set up, since an empty list ends the activity right away.
		mEndDates = getEndDates();
		if(mEndDates.size() == 0) {
			Toast.makeText(this, R.string.no_report, Toast.LENGTH_LONG).show();
			// Calls super.finish directly, so the overridden finish's exit animation is not
			// applied here.
			super.finish();
		} else {
			mSendWeibo = new SendWeibo(this);
			if(getIntent().getExtras() != null) {
	            // Both extras are optional; a missing or null start_date leaves startDate null,
	            // and the pager then opens on the last month.
	            if(getIntent().getExtras().containsKey("start_date") && getIntent().getExtras().getSerializable("start_date") != null) {
	                startDate = (Date)getIntent().getExtras().getSerializable("start_date");
	            }
	            if(getIntent().getExtras().containsKey("end_date") && getIntent().getExtras().getSerializable("end_date") != null) {
	                endDate = (Date)getIntent().getExtras().getSerializable("end_date");
	            }
	        }
			// initView must run first: initClick attaches listeners to views and to the dialog
			// that initView creates.
			initView();
			initClick();
			// Only on a fresh start; a restored activity keeps the pager's restored page.
			if(savedInstanceState == null) {
				boolean needSelect = true;
				int selection = mEndDates.size() - 1;
				if(startDate != null) {
					// A page matches when startDate lies between the first day of that page's
					// month and its end date, both inclusive. With end dates [Jan 31, Mar 31] and
					// startDate Mar 5, selection becomes 1. A February startDate matches no page,
					// so the default last index stays.
					for(int index = 0; index < mEndDates.size(); index++) {
						Date start = DateTimeUtil.getThisMonthStartDate(mEndDates.get(index));
						if(startDate.getTime() >= start.getTime() && startDate.getTime() <= mEndDates.get(index).getTime()) {
							selection = index;
							break;
						}
					}
				}
				// When the page changes, pageChangeListener calls selectFragment. When the pager
				// is already on the chosen page, selectFragment is called directly below instead.
				if(selection != mPager.getCurrentItem()) {
					needSelect = false;
				}
				mPager.setCurrentItem(selection);
				if(needSelect) {
					selectFragment(selection);
				}
			}
			// Records this screen by appending "9," to the application-wide visitActivity string.
			GetcaiApplication.visitActivity += "9,";
		}
	}
	
	private void initClick() {
		btnShard.setOnClickListener(shardWeibo);
		llToList.setOnClickListener(turnToList);
		llChangeTheme.setOnClickListener(changeThemeClick);
		changeThemeDialog.setOnDismissListener(changeThemeDismiss);
		// The share button shows only when WeiboUtil.checkSSO() returns true.
		if(WeiboUtil.checkSSO()) {
			btnShard.setVisibility(View.VISIBLE);
		} else {
			btnShard.setVisibility(View.GONE);
		}
	}
	
	private OnClickListener changeThemeClick = new OnClickListener() {

		@Override
		public void onClick(View v) {
			((ImageView)llChangeTheme.getChildAt(1)).setImageResource(R.drawable.arrow_up);
			changeThemeDialog.show(computePopupLocation(v));
		}
		
	};
	
	/**
	 * Returns the window position of the bottom centre of v. A view at (100, 40) that is 80 wide
	 * and 30 high gives (140, 70).
	 */
	private int[] computePopupLocation(View v) {
		int[] location = new int[2];
		v.getLocationInWindow(location);
		location[0] += v.getWidth() / 2;
		location[1] += v.getHeight();
		return location;
	}
	
	private OnClickListener shardWeibo = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The listener is replaced on each click, before sendWeibo is asked to run it.
			mSendWeibo.setSendWeiboListener(new SendWeiboListener() {
				
				@Override
				public void sendWeibo() {
					// The image file is named from the current user id and the current time,
					// inside the cache picture directory.
					String photoName = FileUtil.getGetcaiPhotoName(AppSharedPreference.getInstance().getMyUser().getUserId(), System.currentTimeMillis());
					String fileName = CachePathUtil.getInstance().getPicPath().getAbsolutePath() + File.separatorChar + FileUtil.formatFileName(photoName);
					MonthPayReportFragment fragment = getFragment(mPager.getCurrentItem());
					Bitmap bmp = fragment.getShareBitmap();
					String shareContent = fragment.getShareString();
					// The bitmap is written on a pool thread; SendWeiboHandler receives the file
					// path and the share text.
					SaveImageRunnable saveImageRunnable = new SaveImageRunnable(bmp, fileName);
					saveImageRunnable.setHandler(new SendWeiboHandler(MonthPayReportActivity.this, fileName, shareContent));
					ThreadPoolUtil.getInstance().runTask(saveImageRunnable);
				}
				
			});
			try {
				mSendWeibo.sendWeibo(MonthPayReportActivity.this);
			} catch (WeiboException e) {
				e.printStackTrace();
				Toast.makeText(MonthPayReportActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
			}
		}
		
	};
	
	private OnClickListener turnToList = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The icon shows the side the next tap switches to.
			if(side == Side.ListSide) {
				side = Side.PieSide;
				ivToList.setImageResource(R.drawable.turn_to_list_chart_icon);
			} else if(side == Side.PieSide) {
				side = Side.ListSide;
				ivToList.setImageResource(R.drawable.turn_to_pie_chart_icon);
			}
			// The adapter stores the side for pages it creates later. The neighbouring pages get
			// it through onPrepare, and only the current page is switched with turnToSide.
			mAdapter.setSide(side);
			int selectedPosition = mPager.getCurrentItem();
			if(selectedPosition + 1 < mEndDates.size() && getFragment(selectedPosition + 1) != null) {
				getFragment(selectedPosition + 1).onPrepare(side, backGround);
			}
			if(selectedPosition - 1 >= 0 && getFragment(selectedPosition - 1) != null) {
				getFragment(selectedPosition - 1).onPrepare(side, backGround);
			}
			getFragment(selectedPosition).turnToSide(side);
		}
		
	};
	
	private DialogInterface.OnDismissListener changeThemeDismiss = new OnDismissListener() {
		
		@Override
		public void onDismiss(DialogInterface dialog) {
			((ImageView)llChangeTheme.getChildAt(1)).setImageResource(R.drawable.arrow_down);
			// A null background means none was picked, so only the arrow is reset.
			Bitmap back = ((ChangeThemeDialog)dialog).getBackground();
			if(back != null) {
				backGround = back;
				int selectedPosition = mPager.getCurrentItem();
				// The current page gets the background directly, the adapter keeps it for pages
				// created later, and the neighbours get it through onPrepare.
				getFragment(selectedPosition).setBackground(backGround);
				mAdapter.setBackground(backGround);
				if(selectedPosition + 1 < mEndDates.size() && getFragment(selectedPosition + 1) != null) {
					getFragment(selectedPosition + 1).onPrepare(side, backGround);
				}
				if(selectedPosition - 1 >= 0 && getFragment(selectedPosition - 1) != null) {
					getFragment(selectedPosition - 1).onPrepare(side, backGround);
				}
			}
		}
	};
	
	private void initView() {
		llChangeTheme = (LinearLayout)findViewById(R.id.ll_change_theme);
		findViewById(R.id.discard).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				MonthPayReportActivity.this.finish();
			}
		});
		btnShard = findViewById(R.id.ll_share_button);
		llToList = (LinearLayout)findViewById(R.id.ll_turn_to_list);
		// Child 0 of the toggle layout is the icon that turnToList swaps.
		ivToList = (ImageView)llToList.getChildAt(0);
		// Page index i shows the month that ends at mEndDates.get(i).
		mAdapter = new MonthPayReportPagerAdapter(getSupportFragmentManager(), mEndDates);
		mAdapter.setSide(side);
		mPager = (ViewPager)findViewById(R.id.pager);
		mPager.setAdapter(mAdapter);
		mPager.setOnPageChangeListener(pageChangeListener);
		changeThemeDialog = new ChangeThemeDialog(this);
	}
	
	@Override
    public void finish() {
        super.finish();
        // Plays the reverse of the entry animation when leaving.
        overridePendingTransition(R.anim.activity_in_left, R.anim.activity_out_right);
    }
	
	private OnPageChangeListener pageChangeListener = new OnPageChangeListener() {
		private int selectedPosition = 0;
		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			selectedPosition = position;
			selectFragment(position);
			// As in the toggle and theme handlers, the neighbours on both sides are prepared with
			// the current side and background.
			if(selectedPosition + 1 < mEndDates.size() && getFragment(selectedPosition + 1) != null) {
				getFragment(selectedPosition + 1).onPrepare(side, backGround);
			}
			if(selectedPosition - 1 >= 0 && getFragment(selectedPosition - 1) != null) {
				getFragment(selectedPosition - 1).onPrepare(side, backGround);
			}
		}
		
	};
	
	private void selectFragment(int position) {
		// Cancelling only sets the old thread's flag. Its check already queued on the UI thread
		// then finds the flag set, so the old position is not notified after a newer selection.
		if(selectFragmentThread == null || !selectFragmentThread.isAlive()) {
			selectFragmentThread = new SelectFragmentThread(position);
			selectFragmentThread.start();
		} else {
			selectFragmentThread.cancel();
			selectFragmentThread = new SelectFragmentThread(position);
			selectFragmentThread.start();
		}
	}
	
	// Polls until the fragment at the position exists, then notifies it on the UI thread
	private class SelectFragmentThread extends Thread {
		private volatile boolean canceled = false;
		private int position;
		public SelectFragmentThread(int position) {
			this.position = position;
		}
		public void run() {
			// Posts a check to the UI thread about every 200 ms until the fragment is found or the
			// thread is cancelled. The lookup and onSelected run on the UI thread.
			while(!canceled) {
				MonthPayReportActivity.this.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// Checked on the UI thread, where cancel() is also called.
						if(!canceled && getFragment(position) != null) {
							getFragment(position).onSelected();
							// Setting the flag ends the loop after the current sleep. Checks still
							// queued test the flag first, so each thread calls onSelected at most
							// once.
							canceled = true;
						}
					}
				});
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		public void cancel() {
			canceled = true;
		}
	};
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Adds a fixed key and value, so outState always has at least one entry before the
		// superclass saves its state.
		outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
	    super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onDestroy() {
		// Stops the polling so it no longer posts checks after the activity is destroyed.
		if(selectFragmentThread != null) {
			selectFragmentThread.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Passes the result to SendWeibo first, then to the default handling.
		mSendWeibo.OnActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	public MonthPayReportFragment getFragment(int position) {
		FragmentManager fragmentManager = this.getSupportFragmentManager();
	    // Finds the fragment by the tag StringUtil.makeFragmentName builds from the pager id and
	    // the position. The result is null when that page's fragment has not been added.
	    MonthPayReportFragment fragment = (MonthPayReportFragment)fragmentManager.findFragmentByTag(StringUtil.makeFragmentName(mPager.getId(), position));
	    return fragment;
	}
	
	/**
	 * Walks month by month from the earliest to the latest finance time. With min Jan 10 and max
	 * Mar 15, the windows are Jan 10 to Jan's end, Feb 1 to Feb's end, and Mar 1 to Mar 15, since
	 * the last end is capped at max. Each window whose sumFinance is above zero adds its end date.
	 * If min is not before max, the list stays empty.
	 */
	private ArrayList<Date> getEndDates() {
		ArrayList<Date> dates = new ArrayList<Date>();
    	FinanceProvider financeProvider = new FinanceProvider(PiApplication.piApplication.getDbHelper());
    	Date maxDate = new Date(financeProvider.getMaxFinanceTime());
    	Date minDate = new Date(financeProvider.getMinFinanceTime());
		if(minDate.getTime() < maxDate.getTime()) {
			Date startDate = minDate;
			Date endDate = new Date(Math.min(DateTimeUtil.getThisMonthEndDate(startDate).getTime(), maxDate.getTime()));
			while(startDate.before(maxDate)) {
				if(financeProvider.sumFinance(0, startDate, endDate) > 0) {
					dates.add(endDate);
				}
				// The next window starts at the month after endDate. The loop stops once that
				// start is no longer before maxDate.
				startDate = DateTimeUtil.getNextMonthStartDate(endDate);
				endDate = new Date(Math.min(DateTimeUtil.getThisMonthEndDate(startDate).getTime(), maxDate.getTime()));
			}
    	}
		return dates;
	}
}
