/*
 * Gives MainActivity's pager a new fragment for each position: 0 finance, 1 follow feed, 2 top and
 * 3 me.
 */
package com.drarivex.android.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.drarivex.android.fragments.FinanceFragment;
import com.drarivex.android.fragments.FollowFeedFragment;
import com.drarivex.android.fragments.MeFragment;
import com.drarivex.android.fragments.TopFragment;

/**
 * The four pages of MainActivity, in the order of its tab buttons.
 */
public class HomeFragmentPagerAdapter extends FragmentPagerAdapter {

	public HomeFragmentPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		switch (position) {
		case 0:
			return new FinanceFragment();
		case 1:
			return new FollowFeedFragment();
		case 2:
			return new TopFragment();
		// Any position outside 0–2 yields MeFragment; getCount's 4 makes 3 the only such position
		// the pager asks for.
		default:
			return new MeFragment();
		}
	}

	@Override
	public int getCount() {
		return 4;
	}
}
