/*
 * Supplies one YearlyReportFragment per yearly report to a ViewPager, detaching pages it removes
 * rather than destroying them, so a revisited position is reattached by tag. instantiateItem and
 * destroyItem add to one shared transaction, which finishUpdate commits and executes at once. This
 * lets the activity look fragments up by tag right after a pager update.
 */
package com.drarivex.android.report.yearly;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.view.ViewGroup;

import com.drarivex.android.model.YearlyReportHolder;
import com.drarivex.android.util.StringUtil;

import java.util.ArrayList;

public class ReportPagerAdapter extends FragmentStatePagerAdapter {
	private FragmentTransaction mCurTransaction = null;
	private FragmentManager mFragmentManager;
	private ArrayList<YearlyReportHolder> yearReports;

	public ReportPagerAdapter(FragmentManager fm,
			ArrayList<YearlyReportHolder> yearReports) {
		super(fm);
		mFragmentManager = fm;
		this.yearReports = yearReports;
	}

	@Override
	public Fragment getItem(int index) {
		return YearlyReportFragment.newInstance(yearReports.get(index), index);
	}

	@Override
	public int getCount() {
		// A null list yields zero pages.
		return (yearReports != null) ? yearReports.size() : 0;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		if (mCurTransaction == null) {
			mCurTransaction = mFragmentManager.beginTransaction();
		}
		// Detach keeps the fragment registered under its tag, so it can be found again instead of
		// rebuilt.
		mCurTransaction.detach((Fragment) object);
	}

	@Override
	public void finishUpdate(ViewGroup container) {
		if (mCurTransaction != null) {
			// The commit is allowed even after state is saved; the field is cleared before
			// executing so the next pass begins a new transaction.
			mCurTransaction.commitAllowingStateLoss();
			mCurTransaction = null;
			mFragmentManager.executePendingTransactions();
		}
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		if (mCurTransaction == null) {
			mCurTransaction = mFragmentManager.beginTransaction();
		}

		// The tag is built from the container id and position, matching the tag the activity's
		// lookup builds from the pager id.
		final String name = StringUtil.makeFragmentName(container.getId(),
				position);
		Fragment fragment = mFragmentManager.findFragmentByTag(name);
		if (fragment != null) {
			mCurTransaction.attach(fragment);
		} else {
			// Only when no fragment carries this tag is a new one created and added under it.
			fragment = getItem(position);
			mCurTransaction.add(container.getId(), fragment, StringUtil
					.makeFragmentName(container.getId(), position));
		}
		return fragment;
	}

}
