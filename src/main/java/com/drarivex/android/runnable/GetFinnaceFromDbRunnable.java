/*
 * Reads stored finances month by month, walking back from the newest finance time. It fills
 * financeList and dateList in step, so dateList.get(k) is the start of the month whose records are
 * financeList.get(k). Callers read both through the getters after code 1; before run they return
 * null.
 */
package com.drarivex.android.runnable;

import android.database.sqlite.SQLiteOpenHelper;

import com.drarivex.android.db.FinanceProvider;
import com.pi.common.PiApplication;
import com.drarivex.android.model.Finance;
import com.pi.common.runnable.BaseRunnable;
import com.drarivex.android.util.DateTimeUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class GetFinnaceFromDbRunnable extends BaseRunnable {
	private List<List<Finance>> financeList = null;
	private List<Date> dateList = null;

	public List<List<Finance>> getFinanceList() {
		return financeList;
	}

	public List<Date> getDateList() {
		return dateList;
	}

	@Override
	public void run() {
		obtainMessage(0);
		SQLiteOpenHelper getcaiDbHelper = PiApplication.piApplication.getDbHelper();
		FinanceProvider financeProvider = new FinanceProvider(getcaiDbHelper);
		Date endDate = new Date(financeProvider.getMaxFinanceTime());
		financeList = new ArrayList<List<Finance>>();
		dateList = new ArrayList<Date>();
		boolean hasMore = false;
		// walk back month by month until no older finance exists
		do {
			Date beginDate = DateTimeUtil.getThisMonthStartDate(endDate);
			List<Finance> monthFiancnes = financeProvider.getFinancesOfTimeSlot(beginDate, endDate);
			if (monthFiancnes.size() > 0) {
				financeList.add(monthFiancnes);
				dateList.add(beginDate);
				hasMore = true;
			} else if (financeProvider.extistByTheTime(beginDate) > 0) {
				// An empty month keeps the walk going while older records exist. For example, with
				// data in March and January only, the walk adds March, passes an empty February,
				// adds January and stops at December.
				hasMore = true;
			} else {
				hasMore = false;
			}
			endDate = DateTimeUtil.getLastMonthEndDate(endDate);
		} while (hasMore);
		obtainMessage(1);
	}

}
