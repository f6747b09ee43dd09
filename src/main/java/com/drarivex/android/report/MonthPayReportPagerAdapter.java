/*
 * Supplies one MonthPayReportFragment per date to a ViewPager, detaching pages it removes rather
 * than destroying them, so a revisited page is reattached by tag instead of rebuilt.
 * instantiateItem and destroyItem queue their work on one shared transaction. finishUpdate commits
 * that transaction and runs it at once, so a page can be found by tag as soon as an update pass
 * ends. The side is passed only to fragments created after setSide. The background goes to every
 * page that is added or reattached after setBackground.
 */
package com.drarivex.android.report;

import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.view.ViewGroup;

import com.drarivex.android.util.StringUtil;

import java.util.ArrayList;
import java.util.Date;

public class MonthPayReportPagerAdapter extends FragmentStatePagerAdapter {
	
	private FragmentTransaction mCurTransaction = null;
	private FragmentManager mFragmentManager;
	private ArrayList<Date> dates;
	private MonthPayReportFragment.Side mSide;
	private Bitmap backGround;
	
	public void setSide(MonthPayReportFragment.Side side) {
		this.mSide = side;
	}
	
	public void setBackground(Bitmap bkg) {
		this.backGround = bkg;
	}
	
	public MonthPayReportPagerAdapter(FragmentManager fm, ArrayList<Date> dates) {
		super(fm);
		mFragmentManager = fm;
		this.dates = dates;
	}

	@Override
	public Fragment getItem(int index) {
		return MonthPayReportFragment.newInstance(this.dates.get(index), index, mSide);
	}

	@Override
	public int getCount() {
		// A null list counts as zero pages instead of throwing.
		return (dates != null) ? dates.size() : 0;
	}
	
	@Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }
        // Detach keeps the fragment in the manager under its tag, which is what lets
        // instantiateItem find and reattach it later.
        mCurTransaction.detach((Fragment)object);
    }
	
	@Override
    public void finishUpdate(ViewGroup container) {
        if (mCurTransaction != null) {
            // Allowing state loss lets the commit go through even after the host has saved its
            // state; the field is cleared so the next pass opens a fresh transaction.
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

        // The tag depends only on the container id and position, so the same page always maps to
        // the same tag.
        final String name = StringUtil.makeFragmentName(container.getId(), position);
        Fragment fragment = mFragmentManager.findFragmentByTag(name);
        if (fragment != null) {
            mCurTransaction.attach(fragment);
        } else {
            fragment = getItem(position);
            mCurTransaction.add(container.getId(), fragment, StringUtil.makeFragmentName(container.getId(),
                    position));
        }
        
        if (fragment instanceof MonthPayReportFragment) {
        	((MonthPayReportFragment)fragment).setBackground(backGround);
        }
        return fragment;
    }

}
