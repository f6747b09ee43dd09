/*
 * Holds one finance category's id, name, class and a summed amount, with equality based on class
 * and id and a sort order by amount. A static helper reads the first id out of a comma-separated
 * list of category ids.
 */
package com.drarivex.android.model;

import com.drarivex.android.util.StringUtil;

public class FinanceCategory implements Comparable<FinanceCategory>{
	private int			mFinanceCategoryId	= 0;

	private String		mFinanceCategoryName;

	private int			mFinanceClass;

	private double		sumAmt;
	
	public int getFinanceTypeId() {
		return mFinanceCategoryId;
	}

	public void setFinanceTypeId(int financeTypeId) {
		this.mFinanceCategoryId = financeTypeId;
	}

	public int getFinanceClass() {
		return mFinanceClass;
	}

	public void setFinanceClass(int financeClass) {
		this.mFinanceClass = financeClass;
	}

	public String getFinanceCategoryName() {
		return mFinanceCategoryName;
	}

	public void setFinanceCategoryName(String name) {
		this.mFinanceCategoryName = name;
	}

	@Override
	public boolean equals(Object o) {
		boolean b = false;
		if (o instanceof FinanceCategory) {
			FinanceCategory financeType = (FinanceCategory) o;
			// Both the class and the id must match; the name and sumAmt are ignored, so two
			// entries with different totals can still be equal.
			if (financeType.getFinanceClass() == mFinanceClass && financeType.getFinanceTypeId() == this.mFinanceCategoryId) {
				b = true;
			}
		}
		return b;
	}

	@Override
	public String toString() {
		return getFinanceCategoryName();
	}

	public double getSumAmt() {
		return sumAmt;
	}

	public void setSumAmt(double sumAmt) {
		this.sumAmt = sumAmt;
	}

	@Override
	public int compareTo(FinanceCategory o) {
		// Sorts largest sum first: with this.sumAmt 3 and o.sumAmt 5 it returns 1, so this entry
		// sorts after o.
		return (o.sumAmt == sumAmt) ? 0:(o.sumAmt > sumAmt) ? 1 : -1;
	}

	/**
	 * Returns -1 for a null or empty string, or when every comma-separated piece is empty.
	 */
	public static int getFirstFinanceCategoryId(String category){
		int result = -1;
		if(!StringUtil.isEmpty(category)){
			// For ",,12,7" the split gives "", "", "12", "7"; the loop skips the empties and stops
			// at "12", so the result is 12.
			String[] finances = category.split(",");
			String finance = null;
			for(String f : finances){
				if(!StringUtil.isEmpty(f)){
					finance = f;
					break;
				}
			}
			if(finance != null){
				// A non-numeric piece such as "a" or " 12" makes Integer.valueOf throw
				// NumberFormatException out of this method.
				result = Integer.valueOf(finance);
			}
		}
		
		return result;
	}
}
