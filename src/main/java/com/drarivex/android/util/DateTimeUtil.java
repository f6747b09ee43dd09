/*
 * Formats and parses dates with fixed patterns, classifies a date relative to the current moment
 * (yesterday, this or last month, this or last year), builds relative labels from those checks,
 * and computes month and year boundaries. Every method creates its own SimpleDateFormat or
 * Calendar in the default locale and time zone, so no state is shared between calls. The relative
 * checks read the clock on each call. The boundary helpers all funnel into monthStartDate or
 * yearOrMonthStartDate, and each "end" is the following start minus one millisecond.
 */
package com.drarivex.android.util;

import android.content.Context;
import android.text.format.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateTimeUtil {
	/**
	 * The quoted 'T' matches a literal T between the date and the time.
	 */
	private static final String DATE_TIME_FORMAT_T = "yyyy-MM-dd'T'HH:mm:ss";
	private static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
	private static final String DATE_FORMAT = "yyyy-MM-dd";
	/**
	 * A 12-hour clock with an AM/PM marker whose text depends on the default locale.
	 */
	private static final String TIME_FORMAT = "a h:mm";
	private static final String DATE_TIME_FORMAT_JOIN = "yyyyMMddHHmmss";
	private static final String TIME_FILE_FORMAT = "yyyy_MM_dd_HH_mm_ss";
	
	public static final String getDateTiemForFileName(){
		Date date = new Date(System.currentTimeMillis());
		SimpleDateFormat dateFormat = new SimpleDateFormat(TIME_FILE_FORMAT);
		String str = dateFormat.format(date);
		return str;
	}
	
	public static final Date getDateForT(String dateString) throws ParseException
    {
        SimpleDateFormat df = new SimpleDateFormat(DATE_TIME_FORMAT_T);
        // Throws ParseException when the beginning of the text does not match the pattern.
        // Trailing characters after a match are ignored.
        return df.parse(dateString);

    }

    public static final Date getDate(String dateString) throws ParseException
    {
        SimpleDateFormat df = new SimpleDateFormat(DATE_TIME_FORMAT);
        return df.parse(dateString);
    }
    
    public static final String getDateJoinTime(Date date){
    	SimpleDateFormat df = new SimpleDateFormat(DATE_TIME_FORMAT_JOIN);
        return df.format(date);
    }

    public static final String getDateTime(Date date)
    {
        SimpleDateFormat df = new SimpleDateFormat(DATE_TIME_FORMAT);
        return df.format(date);
    }

    public static final String getDate(Date date)
    {
        SimpleDateFormat df = new SimpleDateFormat(DATE_FORMAT);
        return df.format(date);
    }

    public static final String getTime(Date date)
    {
        SimpleDateFormat df = new SimpleDateFormat(TIME_FORMAT);
        return df.format(date);
    }

    public static final boolean isYesterday(Date date)
    {
        Calendar currentDate = Calendar.getInstance();
        currentDate.setTimeInMillis(date.getTime());

        Calendar yesterdayDate = Calendar.getInstance();
        // Calendar.add rolls across year boundaries, so comparing YEAR together with DAY_OF_YEAR
        // still works when yesterday falls in the previous year.
        yesterdayDate.add(Calendar.DATE, -1);

        return yesterdayDate.get(Calendar.YEAR) == currentDate.get(Calendar.YEAR)
                && yesterdayDate.get(Calendar.DAY_OF_YEAR) == currentDate.get(Calendar.DAY_OF_YEAR);

    }

    public static final boolean isThisMonth(Date date)
    {
        Calendar currentDate = Calendar.getInstance();
        // Date.getMonth() is 0-based, the same as Calendar.MONTH, so the two compare directly.
        return isThisYear(date)
                && date.getMonth() == currentDate.get(Calendar.MONTH);

    }

    public static final boolean isLastMonth(Date date)
    {
        Calendar currentDate = Calendar.getInstance();
        // In January the right-hand side is -1, which no month matches, so a date this year is
        // never "last month" then.
        if (isThisYear(date))
            return date.getMonth() == currentDate.get(Calendar.MONTH) - 1;
        else if (isLastYear(date))
        {
            // For a date last year, this branch rejects that year's copy of the current month
            // minus one. The following add therefore matches only when the current month is
            // January: the calendar rolls back to December (11), and only a December date from
            // last year returns true.
            if (date.getMonth() == currentDate.get(Calendar.MONTH) - 1)
                return false;
            currentDate.add(Calendar.MONTH, -1);
            return date.getMonth() == currentDate.get(Calendar.MONTH);
        }
        return false;

    }

    public static final boolean isThisYear(Date date)
    {
        Calendar currentDate = Calendar.getInstance();
        // Date.getYear() counts from 1900, so 1900 is added before comparing it with
        // Calendar.YEAR.
        return date.getYear() + 1900 == currentDate.get(Calendar.YEAR);
    }

    public static final boolean isLastYear(Date date)
    {
        Calendar currentDate = Calendar.getInstance();
        currentDate.add(Calendar.YEAR, -1);
        return date.getYear() + 1900 == currentDate.get(Calendar.YEAR);
    }

    public static final String getRelativeDate(Date date)
    {
        String result;
        Calendar currentDate = Calendar.getInstance();
        if (DateUtils.isToday(date.getTime()))
        {
            // Minutes elapsed since the date. For example, 45 gives "半小时前" and 130 gives 130/60 =
            // 2, which gives "2小时前". A later time today produces a negative value, which falls
            // under the first branch.
            long deltaMinutes = (currentDate.getTime().getTime() - date
                    .getTime()) / (60000);
            if (deltaMinutes < 5)
                result = "刚刚";
            else if (deltaMinutes < 30)
                result = Long.toString(deltaMinutes) + "分钟前";
            else if (deltaMinutes < 60)
                result = "半小时前";
            else
                result = Long.toString(deltaMinutes / 60) + "小时前";
        }
        else if (isYesterday(date))
        {
            // Yesterday's label is the fixed prefix followed by the 12-hour time from getTime.
            result = "昨天" + getTime(date);
        }
        else
        {
            // Older dates combine getRelativeMonth with the day of the month, for example "上月5日".
            result = getRelativeMonth(date) + date.getDate() + "日";
        }

        return result;
    }

    public static final String getRelativeDate(Context context, Date date)
    {
        return getRelativeDate(date);
    }

    /** Date and minute, e.g. 2013-07-24 18:05. */
    public static final String getAccurateDate(Date date)
    {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(date);
    }

    public static final String getRelativeMonth(Date date)
    {
        String year, month;

        // The month check requires the same year, so the same month last year falls through to the
        // numbered month. Combined with the year part, that gives "去年" followed by the month
        // number.
        if (isThisMonth(date))
            month = "本月";
        else if (isLastMonth(date))
            month = "上月";
        else
            month = String.valueOf(date.getMonth() + 1) + "月";

        if (isThisYear(date))
            year = "";
        else if (isLastYear(date))
            year = "去年";
        else
            year = String.valueOf(date.getYear() + 1900) + "年";

        return year + month;
    }

    public static final Date monthStartDate(Date date, int second)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(date.getTime());
        calendar.set(Calendar.DATE, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        // The caller chooses the seconds value. 0 gives exact midnight on day 1, and Calendar's
        // lenient mode carries larger values into minutes.
        calendar.set(Calendar.SECOND, second);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    public static final Date lastMonthStartDate(Date date, int second)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Moving back one month before snapping is safe even on the 31st, because Calendar.add
        // clamps the day to the end of the shorter month.
        calendar.add(Calendar.MONTH, -1);
        Date dt = calendar.getTime();
        return monthStartDate(dt, second);
    }

    // 获取当前月 前后 第N个月 的第一天
    public static final Date nextMonthStartDate(Date date, int month, int second)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // A negative month moves backwards, and 0 gives the start of the date's own month.
        calendar.add(Calendar.MONTH, month);
        Date dt = calendar.getTime();
        return monthStartDate(dt, second);
    }

    /**
     * month is 1-based here and is converted to Calendar's 0-based field below. Every field below
     * the year is reset, so the time taken from getInstance does not leak through.
     */
    public static final Date yearOrMonthStartDate(int year, int month, int second)
    {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.YEAR, year);
        c.set(Calendar.MONTH, month - 1);
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, second);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }
    
    public static final String getMonthString(Date date){
    	return Integer.toString(date.getYear() + 1900)+'年'+Integer.toString(date.getMonth() + 1)+'月';
    }

    public static final Date getThisMonthStartDate(Date date){
    	return monthStartDate(date, 0);
    }

    /** Last millisecond of the month of date. */
    public static final Date getThisMonthEndDate(Date date){
    	// Subtracting 1 ms from the next month's start gives 23:59:59.999 on the last day,
    	// whatever the month's length.
    	return new Date(getNextMonthStartDate(date).getTime() - 1);
    }

    public static final Date getNextMonthStartDate(Date date){
    	return nextMonthStartDate(date, 1, 0);
    }

    public static final Date getLastMonthEndDate(Date date){
    	return new Date(getThisMonthStartDate(date).getTime() - 1);
    }

    public static final Date getNextYearStart(Date date){
    	Calendar c = Calendar.getInstance();
    	c.setTime(date);
    	// Month 1, seconds 0 gives midnight on the first day of the following year.
    	return yearOrMonthStartDate(c.get(Calendar.YEAR) + 1, 1, 0);
    }

    public static final Date getYearEnd(Date date){
    	return new Date(getNextYearStart(date).getTime() - 1);
    }

    /** 0-based month, as Calendar.MONTH. */
    public static final int getMonth(long timeMillis){
    	return getField(timeMillis, Calendar.MONTH);
    }

    /** Calendar.DAY_OF_WEEK: 1 is Sunday. */
    public static final int getDayOfWeek(long timeMillis){
    	return getField(timeMillis, Calendar.DAY_OF_WEEK);
    }

    public static final int getHour(long timeMillis){
    	return getField(timeMillis, Calendar.HOUR_OF_DAY);
    }

    private static int getField(long timeMillis, int field){
    	Calendar c = Calendar.getInstance();
    	c.setTimeInMillis(timeMillis);
    	// The field is read in the default time zone, so the same millisecond value can yield a
    	// different hour or day on another device setting.
    	return c.get(field);
    }
}
