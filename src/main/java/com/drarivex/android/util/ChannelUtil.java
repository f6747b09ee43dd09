/*
 * Maps each channel type to its icon, tab image and name resources, and lists the channels in
 * display order. Every mapping switches on the enum with POPULAR sharing the default branch, so
 * any value not listed falls back to the popular resources. A null type throws
 * NullPointerException at the switch.
 */
package com.drarivex.android.util;

import com.drarivex.android.GetcaiApplication;
import com.drarivex.android.R;
import com.pi.common.http.PiUrl;

import java.util.ArrayList;
import java.util.List;

public class ChannelUtil {

	/**
	 * Checked-state selector for the channel icon; e.g. FOOD gives the food checked selector, and
	 * an unlisted type gives the popular one.
	 */
	public static int getCheckedDrawableResource(PiUrl.ChannelType ct) {
		int resId;
		switch (ct) {
		case GIRL:
			resId = R.drawable.channel_icon_girl_checked_selector;
			break;
		case FOOD:
			resId = R.drawable.channel_icon_food_checked_selector;
			break;
		case TRAVEL:
			resId = R.drawable.channel_icon_travel_checked_selector;
			break;
		case FINANCE:
			resId = R.drawable.channel_icon_finance_checked_selector;
			break;
		case ALL:
			resId = R.drawable.channel_icon_all_checked_selector;
			break;
		// POPULAR is named here but shares the default branch, so it resolves the same way as any
		// unlisted type.
		case POPULAR:
		default:
			resId = R.drawable.channel_icon_popular_checked_selector;
			break;
		}
		return resId;
	}
	
	/**
	 * Unchecked counterpart of getCheckedDrawableResource, with the same fallback to popular.
	 */
	public static int getUncheckedDrawableResource(PiUrl.ChannelType ct) {
		int resId;
		switch (ct) {
		case GIRL:
			resId = R.drawable.channel_icon_girl_unchecked_selector;
			break;
		case FOOD:
			resId = R.drawable.channel_icon_food_unchecked_selector;
			break;
		case TRAVEL:
			resId = R.drawable.channel_icon_travel_unchecked_selector;
			break;
		case FINANCE:
			resId = R.drawable.channel_icon_finance_unchecked_selector;
			break;
		case ALL:
			resId = R.drawable.channel_icon_all_unchecked_selector;
			break;
		case POPULAR:
		default:
			resId = R.drawable.channel_icon_popular_unchecked_selector;
			break;
		}
		return resId;
	}
	
	/**
	 * Tab image for the unselected state, with the same branch order and popular fallback.
	 */
	public static int getChannelTabNormalResource(PiUrl.ChannelType ct) {
		int resId;
		switch (ct) {
		case GIRL:
			resId = R.drawable.channel_tab_icon_girl_normal;
			break;
		case FOOD:
			resId = R.drawable.channel_tab_icon_food_normal;
			break;
		case TRAVEL:
			resId = R.drawable.channel_tab_icon_travel_normal;
			break;
		case FINANCE:
			resId = R.drawable.channel_tab_icon_finance_normal;
			break;
		case ALL:
			resId = R.drawable.channel_tab_icon_all_normal;
			break;
		case POPULAR:
		default:
			resId = R.drawable.channel_tab_icon_popular_normal;
			break;
		}
		return resId;
	}
	/**
	 * Tab image for the selected state, matching getChannelTabNormalResource case by case.
	 */
	public static int getChannelTabCheckedResource(PiUrl.ChannelType ct) {
		int resId;
		switch (ct) {
		case GIRL:
			resId = R.drawable.channel_tab_icon_girl_checked;
			break;
		case FOOD:
			resId = R.drawable.channel_tab_icon_food_checked;
			break;
		case TRAVEL:
			resId = R.drawable.channel_tab_icon_travel_checked;
			break;
		case FINANCE:
			resId = R.drawable.channel_tab_icon_finance_checked;
			break;
		case ALL:
			resId = R.drawable.channel_tab_icon_all_checked;
			break;
		case POPULAR:
		default:
			resId = R.drawable.channel_tab_icon_popular_checked;
			break;
		}
		return resId;
	}
	
	/**
	 * String resource id for the channel label, which getChannelName resolves.
	 */
	public static int getChannelNameResource(PiUrl.ChannelType ct) {
		int resId;
		switch (ct) {
		case GIRL:
			resId = R.string.channel_name_girl;
			break;
		case FOOD:
			resId = R.string.channel_name_food;
			break;
		case TRAVEL:
			resId = R.string.channel_name_travel;
			break;
		case FINANCE:
			resId = R.string.channel_name_finance;
			break;
		case ALL:
			resId = R.string.channel_name_all;
			break;
		case POPULAR:
		default:
			resId = R.string.channel_name_popular;
			break;
		}
		return resId;
	}
	
	/**
	 * Resolves the label through the application context, so GetcaiApplication.mContext must be
	 * set before the first call.
	 */
	public static String getChannelName(PiUrl.ChannelType ct) {
		return GetcaiApplication.mContext.getResources().getString(getChannelNameResource(ct));
	}
	
	/**
	 * Builds a new list on each call, POPULAR first and ALL last, so callers may change it without
	 * affecting one another.
	 */
	public static List<PiUrl.ChannelType> getChannels() {
		List<PiUrl.ChannelType> channels = new ArrayList<PiUrl.ChannelType>();
		channels.add(PiUrl.ChannelType.POPULAR);
		channels.add(PiUrl.ChannelType.GIRL);
		channels.add(PiUrl.ChannelType.FOOD);
		channels.add(PiUrl.ChannelType.TRAVEL);
		channels.add(PiUrl.ChannelType.FINANCE);
		channels.add(PiUrl.ChannelType.ALL);
		return channels;
	}
}
