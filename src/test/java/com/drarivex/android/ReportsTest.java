/*
 * Tests for the monthly spending report and the yearly report. The records are inserted straight
 * through FinanceProvider on fixed 2023 dates rather than through the add screen. meWithRecords
 * starts the main screen, inserts four records and opens the Me tab, and each report test goes on
 * from there. page() reads the view of whichever month page the report's ViewPager currently
 * shows. The last test inserts nothing and checks that neither report opens.
 */
package com.drarivex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drarivex.android.db.FinanceProvider;
import com.drarivex.android.model.Finance;
import com.drarivex.android.report.MonthPayReportActivity;
import com.drarivex.android.report.yearly.YearlyReportActivity;
import com.pi.common.PiApplication;
import com.pi.common.util.CachePathUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

/** Monthly spending report with its category list, and the yearly report. */
@RunWith(RobolectricTestRunner.class)
public class ReportsTest {

	private static void record(int month, int day, int category, int financeClass, double amt) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(2023, month - 1, day, 12, 0);
		Finance f = new Finance();
		f.setFinanceTime(c.getTime());
		f.setFinanceCategoryId(category);
		f.setFinanceClass(financeClass);
		f.setFinanceAmt(amt);
		new FinanceProvider(PiApplication.piApplication.getDbHelper()).insertFinance(f);
	}

	/** February and April 2023, nothing in March: 餐饮 30 and 交通 10 out in April, 1000 in. */
	private static Host meWithRecords() throws Exception {
		Host host = new Host().startMain();
		record(2, 5, 1, 0, 5);
		record(4, 2, 1, 0, 30);
		record(4, 9, 3, 0, 10);
		record(4, 20, 101, 1, 1000);
		return host.step("click tbtnMe");
	}

	private static View page(Host host) {
		// Asks the report activity for the fragment at the pager's current item, so the lookups
		// that follow search only the page on screen.
		int item = ((ViewPager) host.find("pager")).getCurrentItem();
		return ((MonthPayReportActivity) host.current()).getFragment(item).getView();
	}

	@Test
	public void monthReportShowsCategoriesAndOpensTheirRecords() throws Exception {
		Host host = meWithRecords().step("click ll_pay_report").waitIdle(2500);
		String screen = host.screen();
		// The April page counts outgoing only, so the 1000 income is left out. 30 / 40 = 75.00%
		// for 餐饮 and 10 / 40 = 25.00% for 交通. February has a page, but March has none because it
		// has no records.
		assertTrue(screen, screen.contains("2023年4月\n本月支出\n40.00\n餐饮\n75.00%\n交通\n25.00%"));
		assertTrue(screen, screen.contains("2023年2月") && !screen.contains("2023年3月"));

		host.step("click ll_change_theme").step("click ll_underwater");
		// With the underwater theme, the pie chart background is a 160-pixel-high bitmap.
		assertEquals(160, ((BitmapDrawable) page(host).findViewById(R.id.ll_pie_chart).getBackground()).getBitmap().getHeight());

		host.step("click ll_turn_to_list").waitIdle(1500);
		ViewGroup rows = page(host).findViewById(R.id.ll_list_chart);
		assertEquals(2, rows.getChildCount());
		View traffic = rows.getChildAt(0);
		// The two category rows may come in either order, so the 交通 row is found by its name.
		if (!"交通".equals(((TextView) traffic.findViewById(R.id.tv_category_name)).getText().toString())) {
			traffic = rows.getChildAt(1);
		}
		traffic.performClick();
		host.waitIdle(500);
		screen = host.screen();
		assertEquals(CategoryFinanceListActivity.class, host.current().getClass());
		// The category list shows only April's 交通 record, with its time and amount.
		assertTrue(screen, screen.contains("2023年4月\n交通\n支出 交通\n2023-04-09 12:00\n10.00"));
		assertFalse(screen, screen.contains("30.00") || screen.contains("餐饮"));

		host.step("click 支出 交通");
		assertEquals(PicDetailActivity.class, host.current().getClass());
		assertTrue(host.screen().contains("10.00"));
	}

	@Test
	public void listFaceArrowsTurnTheMonth() throws Exception {
		Host host = meWithRecords().step("click ll_pay_report").waitIdle(2500);
		host.step("click ll_turn_to_list").waitIdle(1500);
		ViewPager pager = (ViewPager) host.find("pager");
		int item = pager.getCurrentItem();
		View pre = page(host).findViewById(R.id.iv_list_pre_month);
		assertEquals(View.VISIBLE, pre.getVisibility());
		pre.performClick();
		host.waitIdle(1500);
		// The list face's previous-month arrow moves the pager back by exactly one item.
		assertEquals(item - 1, pager.getCurrentItem());
	}

	@Test
	public void yearlyReportSumsIncomeAndOutgoingPerMonthAndShares() throws Exception {
		Host host = meWithRecords().step("click ll_yearly_report").waitIdle(1500);
		assertEquals(YearlyReportActivity.class, host.current().getClass());
		String screen = host.screen();
		// Each month shows income, then outgoing, then its name: February 0 and 5, March 0 and 0,
		// April 1000 and 40. The year totals are 1000.00 income and 45.00 outgoing, from 5 + 30 +
		// 10.
		assertTrue(screen, screen.contains("2023\n0\n5\nFeb\n0\n0\nMar\n1000\n40\nApr\n全年收入\n1000.00\n全年支出\n45.00"));

		// Sharing after 授权 keeps the yearly report open and writes exactly one .jpg into the
		// picture cache directory.
		host.step("click ll_share_button").waitIdle(500).step("click 授权").waitIdle(2000);
		assertEquals(YearlyReportActivity.class, host.current().getClass());
		String[] saved = CachePathUtil.getInstance().getPicPath().list();
		assertTrue(saved != null && saved.length == 1 && saved[0].endsWith(".jpg"));
	}

	@Test
	public void noRecordsGiveNoReport() throws Exception {
		Host host = new Host().startMain().step("click tbtnMe");
		host.step("click ll_pay_report");
		assertEquals(MainActivity.class, host.current().getClass());
		assertEquals(host.current().getString(R.string.no_report), ShadowToast.getTextOfLatestToast());
		// The toast record is reset, so the second check can only pass on a new toast shown for
		// the yearly report.
		ShadowToast.reset();
		host.step("click ll_yearly_report");
		assertEquals(MainActivity.class, host.current().getClass());
		assertEquals(host.current().getString(R.string.no_report), ShadowToast.getTextOfLatestToast());
	}
}
