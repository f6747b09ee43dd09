/*
 * Twelve fixed colors addressed by index; MAGENTA sits at both 2 and 5, and any index past 11
 * throws.
 */
package com.drarivex.android.util;

import android.graphics.Color;

public class ColorUtil {

	public final static int[] CategoryColors = new int[] { Color.BLUE,
			Color.GREEN, Color.MAGENTA, Color.YELLOW, Color.CYAN, Color.MAGENTA,
			Color.RED, Color.rgb(50, 60, 130), Color.rgb(100, 60, 30),
			Color.rgb(50, 60, 30), Color.rgb(30, 100, 60),
			Color.rgb(150, 100, 50) };
}
