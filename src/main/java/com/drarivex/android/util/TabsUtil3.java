/*
 * Sets a tab's indicator from its label text alone, leaving out the drawable.
 */
package com.drarivex.android.util;

import android.graphics.drawable.Drawable;
import android.widget.TabHost;

public class TabsUtil3 {
	public static void setTabIndicator(TabHost.TabSpec tab, String string, Drawable indicator) {
		tab.setIndicator(string);
	}
}
