/*
 * Static string helpers: building and checking "@name(id)" mentions, emails and number strings,
 * money and short-count formatting, clipboard copy, and image file names taken from URLs. Each
 * helper is independent and keeps no state.
 */
package com.drarivex.android.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.drarivex.android.GetcaiApplication;
import com.drarivex.android.model.Finance;
import com.drarivex.android.model.User;

import java.text.DecimalFormat;
import java.util.List;
import java.util.regex.Pattern;

public class StringUtil {

	public static String getAddString(User user){
		return getAddString(user.getUserName(), user.getUserId());
	}

	public static String getAddString(String userName, long userId){
		return "@"+userName+"("+userId+")";
	}
	
	public static String analyzingUrl(String url){
		String[] urls_ = url.split("/");
		if(url.contains(GetcaiSettings.GET_CAI_URL.GET_PRE_FINANCE_IMAGE))
			url = "s_"+urls_[urls_.length-2]+".jpg";
		else if(url.contains(GetcaiSettings.GET_CAI_URL.GET_AVATAR_URL))
			url = "a_"+urls_[urls_.length-2]+".jpg";
		else if(url.contains(GetcaiSettings.GET_CAI_URL.GET_FINANCE_IMAGE))
			url = urls_[urls_.length-2]+".jpg";
		return url;
	}
	
	
	
	/**
	 * Only null and "" count as empty; "  " does not.
	 */
	public static  boolean IsEmpty(String s){
		return s==null||s.equals("");
	}

	public static boolean isEmpty(CharSequence s){
		return s == null || IsEmpty(s.toString());
	}

	public static boolean compareString(String a, String b){
		return a == null ? b == null : a.equals(b);
	}

	public static String format(String format, Object... args){
		return String.format(format, args);
	}

	/** The tag FragmentPagerAdapter gives the fragment at position in the pager with this id. */
	public static String makeFragmentName(int viewId, int position){
		return "android:switcher:" + viewId + ":" + position;
	}

	/** 9999 and below as they are, then 1.2万 style. */
	public static String getShortNumberString(int n){
		// Example: 12345 gives 1.2345, formatted as "1.2万"; 10000 gives "1万"; negative numbers
		// take the first branch.
		if (n < 10000)
			return Integer.toString(n);
		return new DecimalFormat("0.#").format(n / 10000.0) + "万";
	}

	public static boolean validEmail(String email){
		return !IsEmpty(email) && checkEmail(email);
	}

	public static boolean isInteger(String s){
		// Trims before parsing, so " 42 " is true; "3.5" and values outside int range are false.
		return s != null && isNubmer(s.trim());
	}

	public static void copyString(String s){
		// Needs GetcaiApplication.mContext to be set; the clip is given a null label.
		ClipboardManager cm = (ClipboardManager) GetcaiApplication.mContext.getSystemService(Context.CLIPBOARD_SERVICE);
		cm.setPrimaryClip(ClipData.newPlainText(null, s));
	}
	/**
	 * Every id is prefixed with a comma and the first character is dropped afterwards: ids 3 and 7
	 * give ",3,7" and then "3,7". An empty list gives "".
	 */
	public static String getStringForList(List<Finance> finances){
		String s = "";
		for(Finance finance:finances){
			s+=","+finance.getFinanceId();
		}
		if(!IsEmpty(s)){
			s = s.substring(1);
		}
		return s;
	}
	
	public static Boolean checkEmail(String email){
		final Pattern EMAIL_ADDRESS_PATTERN = Pattern
				.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}" +
						"\\@" +
						"[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" +
						"(" +
						"\\." +
						"[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" +
						")+");
		return EMAIL_ADDRESS_PATTERN.matcher(email).matches();
	}
	
	public static String decryptPassword(String password){
		return password;
	}
	
	public static String encryptPassword(String password){
		return password;
	}
	
	/**
	 * Any failure, including the NullPointerException from a null obj, yields false.
	 */
	public static boolean isNubmer(Object obj) {
		boolean b = true;
		try {
			Integer.parseInt(obj.toString());
		} catch (Exception e) {
			b = false;
		}
		return b;

	}
	
	public static String formateDoubleToMoneyString(double f){
		// Always two decimals with no grouping, e.g. 3.456 gives "3.46".
		DecimalFormat df=new DecimalFormat("0.00");
		return df.format(f);
	}

	public static String formatDoubleToMoneyString(double f){
		return formateDoubleToMoneyString(f);
	}
	
	/**
	 * Takes the first non-empty comma-separated piece, e.g. ",5,7" gives 5. If every piece is
	 * empty, the whole input is parsed, so "" throws NumberFormatException.
	 */
	public static int getFirstFinanceCategoryId(String string){
		String[] strings = string.split(",");
		for(String str:strings){
			if(!StringUtil.IsEmpty(str)){
				string = str;
				break;
			}
		}
		return Integer.valueOf(string);
	}
	
	public static String fomateSumMoney(double d){
		// Adds thousands grouping, e.g. 1234567.8 gives "1,234,567.80".
		DecimalFormat df = new DecimalFormat("###,###,###,##0.00");
		return df.format(d);
	}
}
