/*
 * Bit helpers that use the mask 2<<bit, so bit 0 means the value 2.
 */
package com.drarivex.android.util;

public class BitUtil {
	public static int getIntToBitByRight(int bit) {
		return 2<<bit;
	}
	
	public static Boolean exist(int values,int bit) {
		int i = 2 << bit;
		return ((values & i) == i)? true : false;
	}
}
