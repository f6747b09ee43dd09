/*
 * Robolectric tests of the layers the app's screens and jobs use: the stored account and cookies
 * across a restart, the old preference format's upgrade, finance and shop queries on the local
 * database, money and date formatting, user levels and photo file names. Tests that touch the
 * network share one server started before the class runs. Each database test first clears the
 * current user's data so that counts and sums depend only on the rows it inserts.
 */
package com.drarivex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.drarivex.android.db.FinanceProvider;
import com.drarivex.android.db.ShopProvider;
import com.drarivex.android.model.Finance;
import com.drarivex.android.model.FinanceCategory;
import com.drarivex.android.model.Shop;
import com.drarivex.android.model.User;
import com.drarivex.android.model.YearlyReportHolder;
import com.drarivex.android.preference.AppSharedPreferenceV1;
import com.drarivex.android.runnable.SearchShopFromLocalRunnable;
import com.drarivex.android.util.DateTimeUtil;
import com.drarivex.android.util.StringUtil;
import com.pi.common.PiApplication;
import com.pi.common.preference.AppSharedPreference;
import com.pi.common.preference.PersistentCookieStore;
import com.pi.common.util.FileUtil;
import com.pi.common.util.NativeUtil;
import com.pi.common.util.UserLevelUtil;

import org.apache.http.impl.cookie.BasicClientCookie;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** The core the jobs rest on: stored account and cookies, local queries, formatting, levels, photo names. */
@RunWith(RobolectricTestRunner.class)
public class CoreTest {

	@BeforeClass
	public static void startServer() {
		// Started once for the whole class, before any test runs.
		Host.server();
	}

	private static Date at(String s) throws Exception {
		return DateTimeUtil.getDate(s);
	}

	/**
	 * The note carries the time, so every record made here differs in time and note.
	 */
	private static Finance finance(String time, int category, int financeClass, double amt) throws Exception {
		Finance f = new Finance();
		f.setTime(at(time));
		f.setFinanceCategoryId(category);
		f.setFinanceClass(financeClass);
		f.setFinanceAmt(amt);
		f.setNote("n" + time);
		return f;
	}

	/**
	 * Nulls the singleton by reflection, so the next getInstance reads everything back from
	 * storage as after a process restart.
	 */
	private static void restartPreferences() throws Exception {
		Field f = AppSharedPreference.class.getDeclaredField("mInstance");
		f.setAccessible(true);
		f.set(null, null);
	}

	@Test
	public void accountAndCookiesSurviveARestartAndCredentialsAreStoredEncrypted() throws Exception {
		User user = new User();
		user.setUserId(42);
		user.setPassword("s3cret");
		user.setUserName("小王");
		PiApplication.doSetUser(user);
		AppSharedPreference.getInstance().setLocalPassword("1234");
		PersistentCookieStore store = new PersistentCookieStore(RuntimeEnvironment.getApplication());
		BasicClientCookie csrf = new BasicClientCookie("csrftoken", "tok123");
		csrf.setDomain("127.0.0.1");
		csrf.setPath("/");
		csrf.setExpiryDate(new Date(System.currentTimeMillis() + 3600000));
		store.addCookie(csrf);

		restartPreferences();
		AppSharedPreference pref = AppSharedPreference.getInstance();
		assertEquals("42", pref.getUserId());
		assertEquals(42, pref.validUserId());
		assertEquals("s3cret", NativeUtil.decrypt(pref.getPassword()));
		assertEquals("小王", pref.getUserName());
		assertEquals("1234", pref.getLocalPassword());
		// A fresh cookie store must find the csrftoken cookie added above.
		assertEquals("tok123", new PersistentCookieStore(RuntimeEnvironment.getApplication()).getCsrfToken());

		SharedPreferences raw = RuntimeEnvironment.getApplication().getSharedPreferences("pi_app", Context.MODE_PRIVATE);
		// No raw stored value may contain the account password, and none may equal the local
		// password as typed.
		for (Object v : raw.getAll().values()) {
			assertFalse(String.valueOf(v).contains("s3cret"));
			assertNotEquals("1234", String.valueOf(v));
		}
		// A string that was never encrypted decrypts to null.
		assertNull(NativeUtil.decrypt("not-encrypted"));

		// An empty local password reads back as null, and clear leaves no valid user id, so
		// validUserId gives 0.
		pref.setLocalPassword("");
		assertNull(pref.getLocalPassword());
		pref.clear();
		assertEquals(0, pref.validUserId());
	}

	@Test
	public void anOldInstallsAccountIsUpgradedWhenTheAppStarts() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// The old format keeps the user id as an int and the password in plain text in the file
		// named after the app.
		app.getSharedPreferences(app.getString(R.string.app_name), Context.MODE_PRIVATE).edit().putInt("userid", 77)
				.putString("password", "oldpw").putString("username", "老用户").commit();
		restartPreferences();
		Host host = new Host().launch();
		assertEquals(MainActivity.class, host.current().getClass());
		AppSharedPreference pref = AppSharedPreference.getInstance();
		assertEquals(77, pref.validUserId());
		// After the upgrade the password is stored encrypted, and the old store no longer
		// validates.
		assertEquals("oldpw", NativeUtil.decrypt(pref.getPassword()));
		assertEquals("老用户", pref.getUserName());
		assertFalse(new AppSharedPreferenceV1().validate());
	}

	@Test
	public void recordsAreFoundByMonthCategoryAndDateRangeLeavingRemovedOnesOut() throws Exception {
		PiApplication.piApplication.clearOldUserData();
		FinanceProvider provider = new FinanceProvider(PiApplication.piApplication.getDbHelper());
		List<Finance> all = new ArrayList<Finance>();
		all.add(finance("2013-01-31 23:59:59", 1, 0, 10.10));
		all.add(finance("2013-02-01 00:00:00", 1, 0, 19.99));
		all.add(finance("2013-02-10 12:00:00", 2, 0, 5.00));
		all.add(finance("2013-02-15 08:00:00", 101, 1, 1000.00));
		all.add(finance("2013-02-20 09:00:00", 1, 0, 0.01));
		all.add(finance("2013-02-28 23:59:59", 1, 0, 30.00));
		all.add(finance("2013-03-01 00:00:00", 1, 0, 7.00));
		for (Finance f : all) {
			provider.insertFinance(f);
		}
		// The 0.01 record of 20 February is deleted, so it must be missing from every result
		// below.
		provider.deleteFinance(all.get(4));

		Date feb = at("2013-02-14 10:00:00");
		Date start = DateTimeUtil.getThisMonthStartDate(feb);
		Date end = DateTimeUtil.getThisMonthEndDate(feb);
		assertEquals(at("2013-02-01 00:00:00"), start);

		// Of the seven rows, 31 January and 1 March fall outside and the deleted row is dropped,
		// leaving 19.99, 5.00, 1000.00 and 30.00; the newest, 28 February, comes first.
		List<Finance> month = provider.getFinancesOfTimeSlot(start, end);
		assertEquals(4, month.size());
		assertEquals(at("2013-02-28 23:59:59"), month.get(0).getTime());

		// With 1, 0 the newest food record (30.00) comes back; with 10, 1 only the one after it
		// (19.99).
		List<Finance> food = provider.queryFinanceByCategoryId(1, start, end, 1, 0);
		assertEquals(1, food.size());
		assertEquals(30.00, food.get(0).getFinanceAmt(), 0);
		food = provider.queryFinanceByCategoryId(1, start, end, 10, 1);
		assertEquals(1, food.size());
		assertEquals(19.99, food.get(0).getFinanceAmt(), 0);

		YearlyReportHolder.MonthlyReportHolder report = provider.getMonthlyReportHolder(start, end);
		// Outgoing is 19.99 + 5.00 + 30.00 = 54.99; the 1000.00 of class 1 counts as incoming.
		assertEquals(54.99, report.getOutgoing(), 0.001);
		assertEquals(1000.00, report.getIncoming(), 0.001);

		List<FinanceCategory> byCategory = provider.sumOutgoingByFinanceCategory(start, end);
		assertEquals(2, byCategory.size());
		double food2 = 0;
		for (FinanceCategory c : byCategory) {
			if (c.getFinanceTypeId() == 1) {
				food2 = c.getSumAmt();
				assertEquals("餐饮", c.getFinanceCategoryName());
			}
		}
		// Categories 1 and 2 give the two sums; category 1 is 19.99 + 30.00 = 49.99.
		assertEquals(49.99, food2, 0.001);
	}

	@Test
	public void monthSumOfOneClassLeavesTheOtherClassOut() throws Exception {
		PiApplication.piApplication.clearOldUserData();
		FinanceProvider provider = new FinanceProvider(PiApplication.piApplication.getDbHelper());
		provider.insertFinance(finance("2013-02-01 10:00:00", 1, 0, 19.99));
		provider.insertFinance(finance("2013-02-10 12:00:00", 2, 0, 5.00));
		provider.insertFinance(finance("2013-02-15 08:00:00", 101, 1, 1000.00));
		Date start = at("2013-02-01 00:00:00");
		Date end = at("2013-02-28 23:59:59");
		// Class 0 sums 19.99 + 5.00 = 24.99 and leaves the class 1 income out.
		assertEquals(24.99, provider.sumFinance(0, start, end), 0.001);
		assertEquals(1000.00, provider.sumFinance(1, start, end), 0.001);
	}

	@Test
	public void localShopSearchMatchesNamePrefixCategoryAndNearbyBox() throws Exception {
		PiApplication.piApplication.clearOldUserData();
		ShopProvider shops = new ShopProvider(PiApplication.piApplication.getDbHelper());
		shops.delete();
		FinanceProvider records = new FinanceProvider(PiApplication.piApplication.getDbHelper());
		// Category lists are comma-separated with a comma at each end. Shop 2 lies far north of
		// the search point, shop 3 is in category 2 only, and shop 4's name does not start with
		// the searched prefix.
		Object[][] rows = { { 1, "星巴克南京路", 31.2300, 121.4700, ",1,6," }, { 2, "星巴克远方", 32.0, 121.47, ",1," },
				{ 3, "星光超市", 31.2310, 121.4710, ",2," }, { 4, "大星巴克", 31.2300, 121.4700, ",1," },
				{ 5, "星巴克旁边", 31.2400, 121.4800, ",1," } };
		for (Object[] r : rows) {
			Shop s = new Shop();
			s.setShopId((Integer) r[0]);
			s.setShopName((String) r[1]);
			s.setShopLat((Double) r[2]);
			s.setShopLon((Double) r[3]);
			s.setFinanceCategoryList((String) r[4]);
			shops.insertShop(s);
			// The seconds digit is the shop id, so each shop's record gets its own time.
			Finance f = finance("2013-02-01 10:00:0" + r[0], 1, 0, 1);
			f.setShop(s);
			records.insertFinance(f);
		}
		// Shop 5 gets two more records, three in all against shop 1's one, and must be listed
		// first.
		for (int k = 0; k < 2; k++) {
			Finance again = finance("2013-02-02 10:00:0" + k, 1, 0, 1);
			again.setShop(shops.queryShop(5));
			records.insertFinance(again);
		}

		SearchShopFromLocalRunnable search = new SearchShopFromLocalRunnable("星", 1, 31.2350, 121.4750);
		final List<Message> got = new ArrayList<Message>();
		search.setHandler(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Copied because the looper recycles each message after dispatch.
				got.add(Message.obtain(msg));
			}
		});
		search.run();
		shadowOf(Looper.getMainLooper()).idle();
		// Only the last message is checked, and it must carry what 1 and the list of shops found.
		Message last = got.get(got.size() - 1);
		assertEquals(1, last.what);
		@SuppressWarnings("unchecked")
		List<Shop> found = (List<Shop>) last.obj;
		List<Integer> ids = new ArrayList<Integer>();
		for (Shop s : found) {
			ids.add(s.getShopId());
		}
		assertEquals(2, ids.size());
		assertEquals(Integer.valueOf(5), ids.get(0));
		assertEquals(Integer.valueOf(1), ids.get(1));
	}

	@Test
	public void moneyAndDatesAreFormattedAsShown() throws Exception {
		// Money strings keep two decimals; fomateSumMoney also groups thousands and drops the
		// third decimal of 1234567.891.
		assertEquals("12.50", StringUtil.formateDoubleToMoneyString(12.5));
		assertEquals("0.00", StringUtil.formatDoubleToMoneyString(0));
		assertEquals("19.99", StringUtil.formateDoubleToMoneyString(19.99));
		assertEquals("1,234,567.89", StringUtil.fomateSumMoney(1234567.891));

		Date t = DateTimeUtil.getDateForT("2013-07-24T18:05:12");
		assertEquals("2013-07-24 18:05:12", DateTimeUtil.getDateTime(t));
		assertEquals("2013-07-24", DateTimeUtil.getDate(t));
		assertEquals("2013-07-24 18:05", DateTimeUtil.getAccurateDate(t));
		assertEquals("20130724180512", DateTimeUtil.getDateJoinTime(t));
		assertEquals("2013年7月", DateTimeUtil.getMonthString(t));
		assertEquals("2013年7月24日", DateTimeUtil.getRelativeDate(t));
		// Month ends are 23:59:59.999, 999 ms past the parsed second.
		assertEquals(at("2013-07-31 23:59:59").getTime() + 999, DateTimeUtil.getThisMonthEndDate(t).getTime());
		assertEquals(at("2013-06-30 23:59:59").getTime() + 999, DateTimeUtil.getLastMonthEndDate(t).getTime());
		assertEquals(at("2014-01-01 00:00:00"), DateTimeUtil.getNextYearStart(t));
		// The month argument 12 gives December, while getMonth gives 6 for a July time, as
		// Calendar.MONTH counts from 0.
		assertEquals(at("2013-12-01 00:00:00"), DateTimeUtil.yearOrMonthStartDate(2013, 12, 0));
		assertEquals(6, DateTimeUtil.getMonth(t.getTime()));
	}

	@Test
	public void levelsDoubleTheirThresholdsAndPhotoNamesCarryUserAndTime() {
		// Level thresholds double from 100: below 100 is level 1, 100 is 2, 200 is 3 and 799 is
		// still 4 because level 5 starts at 800.
		assertEquals(1, UserLevelUtil.getLevel(0));
		assertEquals(1, UserLevelUtil.getLevel(99));
		assertEquals(2, UserLevelUtil.getLevel(100));
		assertEquals(3, UserLevelUtil.getLevel(200));
		assertEquals(4, UserLevelUtil.getLevel(799));
		UserLevelUtil.LevelInfo info = new UserLevelUtil.LevelInfo(250);
		// 250 points lie between the level 3 threshold of 200 and the next one, 400; negative
		// points still give level 1.
		assertEquals(200, info.getPointsCurrentLevel());
		assertEquals(400, info.getPointsNextLevel());
		assertEquals(1, new UserLevelUtil.LevelInfo(-5).getLevel());

		// A photo name is the user id and the millisecond time joined by an underscore;
		// formatFileName adds .jpg.
		assertEquals("42_1374660312000", FileUtil.getGetcaiPhotoName(42, 1374660312000L));
		assertEquals("42_1374660312000.jpg", FileUtil.formatFileName("42_1374660312000"));
		// Generated names are three digit groups of 8, 6 and 3 joined by underscores.
		assertTrue(FileUtil.getPhotoFileName().matches("\\d{8}_\\d{6}_\\d{3}"));
	}
}
