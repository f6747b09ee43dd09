/*
 * Serializable report data: one year number plus a list of per-month incoming and outgoing totals.
 * The month is kept as an index that getDisplayMonth uses to look up a short month name.
 * generateRandomData builds sample years that end with the current year, each with twelve months
 * of random amounts.
 */
package com.drarivex.android.model;

import com.drarivex.android.util.DateTimeUtil;

import java.io.Serializable;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class YearlyReportHolder implements Serializable{
	private static final long serialVersionUID = 6855551085881131136L;

	public static class MonthlyReportHolder implements Serializable{
		private static final long serialVersionUID = -6778999317760499368L;
		
		public int	month;
		public double	incoming;
		public double	outgoing;

		/**
		 * Note the argument order: outgoing comes before incoming, the reverse of the field order.
		 */
		public MonthlyReportHolder(Date month, double outgoing, double incoming) {
			setMonth(month);
			this.incoming = incoming;
			this.outgoing = outgoing;
		}
		
		public MonthlyReportHolder(int month, double outgoing, double incoming) {
			this.month = month;
			this.incoming = incoming;
			this.outgoing = outgoing;
		}

		public String getDisplayMonth(){
			// The month index picks from the locale's short month names, so 0 gives the first
			// month; an index outside the array throws ArrayIndexOutOfBoundsException.
			return new DateFormatSymbols().getShortMonths()[this.month];
		}
		
		public int getMonth() {
			return month;
		}

		public void setMonth(Date month) {
			this.month = DateTimeUtil.getMonth(month.getTime());
		}
		
		public void setMonth(int month) {
			this.month = month;
		}

		public double getOutgoing() {
			return outgoing;
		}

		public void setOutgoing(double outgoing) {
			this.outgoing = outgoing;
		}

		public double getIncoming() {
			return incoming;
		}

		public void setIncoming(double incoming) {
			this.incoming = incoming;
		}
	}

	private int								year;
	private ArrayList<MonthlyReportHolder>	months;

	public YearlyReportHolder(Date year, ArrayList<MonthlyReportHolder> months) {
		setYear(year);
		setMonths(months);
	}

	public YearlyReportHolder(int year, ArrayList<MonthlyReportHolder> months) {
		setYear(year);
		setMonths(months);
	}
	
	public int getYear() {
		return year;
	}

	/**
	 * Only the calendar year of the date is kept, taken in the default time zone and locale
	 * calendar.
	 */
	public void setYear(Date year) {
		Calendar c = Calendar.getInstance();
		c.setTime(year);
		this.year = c.get(Calendar.YEAR);
	}
	
	public void setYear(int year) {
		this.year = year;
	}

	public ArrayList<MonthlyReportHolder> getMonths() {
		return months;
	}

	public void setMonths(ArrayList<MonthlyReportHolder> months) {
		this.months = months;
	}

	public static ArrayList<YearlyReportHolder> generateRandomData(int years) {
		// One range, from 1000 to just under 11000, is picked per call and shared by every month
		// of every generated year.
		int range = (int) (1000 + 10000 * Math.random());
		ArrayList<YearlyReportHolder> list = new ArrayList<YearlyReportHolder>();
		
		Calendar yearCalendar = Calendar.getInstance();
		yearCalendar.setTime(new Date());
		// The calendar first steps back the given number of years, and each pass adds one before
		// use. With years = 3 the list covers two years ago, last year and the current year, in
		// that order.
		yearCalendar.add(Calendar.YEAR, -years);
		
		for (int i = 0; i < years; i++) {
			yearCalendar.add(Calendar.YEAR, 1);
			ArrayList<MonthlyReportHolder> months = new ArrayList<MonthlyReportHolder>();
			for (int k = 0; k < 12; k++) {
				// k runs 0 to 11, which matches the zero-based index getDisplayMonth expects; each
				// amount is a whole number below range.
				months.add(new MonthlyReportHolder(k, (int) (range * Math.random()), (int) (range * Math.random())));
			}
			list.add(new YearlyReportHolder(yearCalendar.getTime(), months));
		}
		return list;
	}

}
