/*
 * Tests for the record screens that drive the app with Host step strings (click, type, longclick,
 * dialog), then check both the rendered screen text and the rows read back from the database. Each
 * test starts on the main screen and adds records through the add screen, which leads out to the
 * date wheel, tag, mention, photo and shop screens. Most tests end on two checks: the screen text,
 * as a newline-joined string, and the rows from rows(). waitIdle after a save gives the write and
 * the list refresh time to finish before the next step or assertion.
 */
package com.drarivex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import com.drarivex.android.db.FinanceProvider;
import com.drarivex.android.model.Finance;
import com.pi.common.PiApplication;
import com.pi.common.runnable.FollowUserRunnable;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kankan.wheel.widget.WheelView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Add, edit, delete, share mode, browse by month, photo, tags, mentions, shop. */
@RunWith(RobolectricTestRunner.class)
public class RecordsTest {

	/**
	 * Reads every stored record. The window runs from the epoch to Long.MAX_VALUE / 2, so it
	 * covers any record time. The tests rely on the newest record coming first: index 0 is the
	 * latest one and index 1 the one before it.
	 */
	private static List<Finance> rows() {
		return new FinanceProvider(PiApplication.piApplication.getDbHelper()).getFinancesOfTimeSlot(new Date(0),
				new Date(Long.MAX_VALUE / 2));
	}

	/**
	 * Reads the amount field exactly as it is shown, so the tests can see what the field kept or
	 * rewrote after each typed value.
	 */
	private static String amount(Host host) {
		return ((TextView) host.find("et_add_finance_activity_amt")).getText().toString();
	}

	@Test
	public void addOutgoingAndIncomingShowUnderTheMonthWithTotals() throws Exception {
		Host host = new Host().startMain();
		// The outgoing record is saved first, with category 交通 picked from the spinner and a note.
		// The add screen is then opened a second time and switched to incoming, and 100 is saved
		// with no category picked.
		host.step("click fl_add_finance").step("type et_add_finance_activity_amt 12.5");
		host.step("click sp_add_finance_activity_type").step("click 交通");
		host.step("type et_comment taxi home").step("click btn_add_finance_save").waitIdle(1000);
		host.step("click fl_add_finance").step("click tbtn_incoming").waitIdle(500);
		host.step("type et_add_finance_activity_amt 100").step("click btn_add_finance_save").waitIdle(1000);

		assertEquals(MainActivity.class, host.current().getClass());
		String screen = host.screen();
		// The month header prints both totals with two decimals: 12.5 shows as 12.50 and 100 as
		// 100.00.
		assertTrue(screen, screen.contains("本月\n支出\n12.50\n收入\n100.00"));
		// The incoming record was saved without a category and still shows as 工资, so that is the
		// category it gets by default.
		assertTrue(screen, screen.contains("收入 工资") && screen.contains("支出 交通") && screen.contains("taxi home"));
		List<Finance> rows = rows();
		assertEquals(2, rows.size());
		// Index 1 is the older, outgoing record, so it holds category id 3 (交通) and class 0. The
		// newer incoming record at index 0 has class 1.
		assertEquals(3, rows.get(1).getFinanceCategoryId());
		assertEquals(0, rows.get(1).getFinanceClass());
		assertEquals(1, rows.get(0).getFinanceClass());
	}

	@Test
	public void amountIsCappedAndUnreadableTextCleared() throws Exception {
		Host host = new Host().startMain().step("click fl_add_finance");
		// 123456789 is over the cap, so the field is rewritten to 9999999.99 and a toast starting
		// with 金额不能超过 is shown.
		host.step("type et_add_finance_activity_amt 123456789");
		assertEquals("9999999.99", amount(host));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("金额不能超过"));
		// A lone "." cannot be read as a number, so the field is cleared instead of keeping it.
		host.step("type et_add_finance_activity_amt .");
		assertEquals("", amount(host));
		host.step("click btn_add_finance_save");
		// Saving with an empty amount still stores a record, and its amount is 0.0.
		assertEquals(0.0, rows().get(0).getFinanceAmt(), 0.001);
	}

	@Test
	public void noteOverTheLimitAsFirstEditIsUndone() throws Exception {
		Host host = new Host().startMain().step("click fl_add_finance");
		StringBuilder note = new StringBuilder();
		// Builds a 141-character note, which the note field rejects as over its limit.
		for (int k = 0; k < 141; k++) {
			note.append('a');
		}
		host.step("type et_comment " + note);
		// The rejected note is undone, leaving the field empty, and the add screen stays open.
		assertEquals(FinanceAddActivity.class, host.current().getClass());
		assertEquals("", ((TextView) host.find("et_comment")).getText().toString());
	}

	@Test
	public void recordsGroupByMonthWithTheirOwnTotals() throws Exception {
		Host host = new Host().startMain();
		host.step("click fl_add_finance").step("type et_add_finance_activity_amt 30").step("click ll_date");
		((WheelView) host.find("wv_date")).setCurrentItem(300 - 40);
		host.step("click tv_ok").step("click btn_add_finance_save").waitIdle(1000);
		host.step("click fl_add_finance").step("type et_add_finance_activity_amt 7").step("click btn_add_finance_save")
				.waitIdle(1000);

		Calendar old = Calendar.getInstance();
		old.add(Calendar.DAY_OF_YEAR, -40);
		List<Finance> rows = rows();
		assertEquals(2, rows.size());
		Calendar saved = Calendar.getInstance();
		saved.setTime(rows.get(1).getTime());
		assertEquals(old.get(Calendar.DAY_OF_YEAR), saved.get(Calendar.DAY_OF_YEAR));
		// On a slow machine the list may keep its place while the new month comes in, so it is scrolled to the top.
		((ListView) host.find("lv_finance")).setSelection(0);
		String screen = host.waitIdle(300).screen();
		// The current month counts only the 7 record: outgoing 7.00 and incoming 0.00.
		assertTrue(screen, screen.contains("本月\n支出\n7.00\n收入\n0.00"));
		host.step("click 本月").waitIdle(300);
		// After the month header is clicked, the screen shows the 30.00 record from the earlier
		// month.
		assertTrue(host.screen(), host.screen().contains("30.00"));
	}

	@Test
	public void editChangesTheRow() throws Exception {
		Host host = new Host().startMain();
		host.step("click fl_add_finance").step("type et_add_finance_activity_amt 8").step("type et_comment coffee")
				.step("click btn_add_finance_save").waitIdle(1000);
		// A long-click on the row with the note coffee opens a dialog, and its 编辑 choice opens
		// FinanceEditActivity on that record.
		host.step("longclick coffee").step("dialog 编辑");
		assertEquals(FinanceEditActivity.class, host.current().getClass());
		host.step("type et_add_finance_activity_amt 9.5").step("type et_comment tea").step("click btn_add_finance_save")
				.waitIdle(1000);

		assertEquals(MainActivity.class, host.current().getClass());
		// The edited row shows 9.5 as 9.50 followed by the new note, and the old note is gone.
		assertTrue(host.screen(), host.screen().contains("9.50\ntea"));
		assertFalse(host.screen().contains("coffee"));
		assertEquals(9.5, rows().get(0).getFinanceAmt(), 0.001);
	}

	@Test
	public void deleteRemovesTheRow() throws Exception {
		Host host = new Host().startMain();
		host.step("click fl_add_finance").step("type et_add_finance_activity_amt 5").step("type et_comment bus")
				.step("click btn_add_finance_save").waitIdle(1000);
		// The 删除 choice in the same long-click dialog deletes the row from both the list and the
		// database.
		host.step("longclick bus").step("dialog 删除").waitIdle(500);

		assertFalse(host.screen(), host.screen().contains("bus"));
		assertEquals(0, rows().size());
	}

	@Test
	public void shareModeIsStoredAndPublicNeedsAPhoto() throws Exception {
		Host host = new Host().startMain();
		host.step("click fl_add_finance").step("type et_add_finance_activity_amt 5").step("click btn_add_finance_save")
				.waitIdle(1000);
		// The record has no photo, so the share-mode picker does not offer 公开. Picking the friend
		// option stores shared = 1.
		host.step("click iv_share_mode");
		assertFalse(host.screen(), host.screen().contains("公开"));
		host.step("click iv_share_mode_friend");
		assertEquals(1, rows().get(0).getShared());
	}

	@Test
	@Config(shadows = Host.CameraWithPicture.class)
	public void photoTakenAndCroppedIsAttached() throws Exception {
		Host host = new Host().startMain();
		host.step("click fl_add_finance").step("type et_add_finance_activity_amt 20").step("click iv_add_photo");
		// The camera shadow supplies a picture, so the shutter then crop steps return to the add
		// screen with a photo attached.
		host.step("click ibtn_shutter").waitIdle(500).step("click btn_crop").waitIdle(1500);

		assertEquals(FinanceAddActivity.class, host.current().getClass());
		host.step("click btn_add_finance_save").waitIdle(1000);
		String photo = rows().get(0).getPicNameAll();
		assertNotNull(photo);
		// The stored photo field holds one name with no comma or semicolon, then a comma and a 0
		// or 1 flag. SyncTest expects the flag to be 1 once the record is uploaded.
		assertTrue(photo, photo.matches("[^,;]+,[01]"));
	}

	@Test
	public void tagFromAddTagLandsInTheNote() throws Exception {
		Host host = new Host().startMain();
		host.step("click fl_add_finance").step("type et_add_finance_activity_amt 3").step("type et_comment lunch");
		// From the tag picker, tv_add_tag opens AddTagActivity. The same id there saves the typed
		// tag and returns to the add screen.
		host.step("click iv_tag").waitIdle(500).step("click tv_add_tag");
		assertEquals(AddTagActivity.class, host.current().getClass());
		host.step("type et_tag_name 午饭").step("click tv_add_tag").waitIdle(1500);

		assertEquals(FinanceAddActivity.class, host.current().getClass());
		host.step("click btn_add_finance_save").waitIdle(1000);
		// The new tag is added to the end of the note wrapped in #: lunch becomes lunch#午饭#.
		assertEquals("lunch#午饭#", rows().get(0).getNote());
	}

	@Test
	public void mentionOfAFollowedUserLandsInTheNote() throws Exception {
		Host host = new Host().startMain();
		// Runs the follow on this thread, so user 9 is already followed when the mention list
		// opens.
		new FollowUserRunnable(9).run();
		host.step("click fl_add_finance").step("type et_add_finance_activity_amt 3").step("click iv_at").waitIdle(1500).step("click 得财小秘书");
		host.step("click btn_add_finance_save").waitIdle(1000);

		String note = rows().get(0).getNote();
		// The picked mention is stored in the note as @, a name, then the user id in brackets:
		// (9).
		assertTrue(note, note.matches("@.+\\(9\\)"));
	}

	@Test
	public void shopPickedIsSavedWithTheRecord() throws Exception {
		Host host = new Host().startMain();
		host.step("click fl_add_finance").step("type et_add_finance_activity_amt 18").step("click et_add_finance_activity_shop")
				.waitIdle(1500);
		assertEquals(SearchShopActivity.class, host.current().getClass());
		// The shop search screen filters on the typed name, and tapping a result returns to the
		// add screen with that shop set.
		host.step("type et_shop_name 星巴克").step("click but_search").waitIdle(1500).step("click 星巴克(南京西路店)");
		assertEquals(FinanceAddActivity.class, host.current().getClass());
		host.step("click btn_add_finance_save").waitIdle(1000);

		Finance f = rows().get(0);
		// The saved record holds the picked shop, and the main list shows its name.
		assertNotNull(f.getShop());
		assertEquals("星巴克(南京西路店)", f.getShop().getShopName());
		assertTrue(host.screen(), host.screen().contains("星巴克(南京西路店)"));
	}
}
