/*
 * Drives the More screen and its settings page through Host steps, and checks both what is shown
 * and what AppSharedPreference stores. A step names a view by its id or its visible text. more()
 * opens the settings page from the main screen, digits presses keypad buttons one by one, and
 * records reads how many rows the record list holds. The local-password test uses two Host
 * instances so the lock is seen on a fresh launch. The version test sets system properties and
 * clears them in finally, since they stay set for later tests in the same JVM.
 */
package com.drarivex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Checkable;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.pi.common.preference.AppSharedPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The More screen (local password, settings, feedback, update, user search, change user) and donate. */
@RunWith(RobolectricTestRunner.class)
public class MoreTest {

	private static Host more() throws Exception {
		return new Host().startMain().step("click tbtnMe").step("click ibtn_setting");
	}

	/**
	 * Each character maps to the keypad button btn_password_<char>, so d may hold only characters
	 * that have such a button. The final wait lets any screen change started by the last press
	 * finish.
	 */
	private static Host digits(Host host, String d) throws Exception {
		for (char c : d.toCharArray()) {
			host.step("click btn_password_" + c);
		}
		return host.waitIdle(1000);
	}

	/**
	 * Counts the rows the list's adapter exposes; the lock test expects 0 while locked and more
	 * than 0 once unlocked.
	 */
	private static int records(Host host) {
		return ((ExpandableListView) host.current().findViewById(R.id.lv_finance)).getAdapter().getCount();
	}

	private static String str(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	@Test
	public void localPasswordLocksTheRecordsUntilTheRightOneIsGiven() throws Exception {
		// A record is saved first so that an unlocked list has something to show.
		Host host = new Host().startMain().step("click fl_add_finance").step("type et_add_finance_activity_amt 12.5")
				.step("click btn_add_finance_save").waitIdle(1000);
		host.step("click tbtnMe").step("click ibtn_setting").step("click 本地密码").step("click btn_open_local_password");
		// The new password is entered twice, and the second entry confirms it.
		digits(host, "1234");
		digits(host, "1234");
		assertEquals("1234", AppSharedPreference.getInstance().getLocalPassword());

		host.step("click btn_edit_local_password");
		digits(host, "5678");
		// A confirmation that differs leaves the stored password at 1234.
		digits(host, "5670");
		assertEquals("1234", AppSharedPreference.getInstance().getLocalPassword());
		digits(host, "5678");
		digits(host, "5678");
		assertEquals("5678", AppSharedPreference.getInstance().getLocalPassword());

		// A fresh launch with a password set shows the password prompt instead of the records.
		Host again = new Host().launch().waitIdle(1000);
		assertTrue(again.screen().contains(str(R.string.input_local_password)));
		digits(again, "1234");
		// The old password is refused, and the list stays empty behind the prompt.
		assertTrue(again.screen().contains(str(R.string.input_local_password_error)));
		assertEquals(0, records(again));
		digits(again, "5678");
		// Once the right digits are given, the host's root view is the activity's own decor view,
		// so no lock window remains above it.
		assertEquals(again.current().getWindow().getDecorView(), again.root());
		assertTrue(records(again) > 0);

		again.step("click tbtnMe").step("click ibtn_setting").step("click 本地密码");
		// Closing the lock asks for the current password first; afterwards no password is stored.
		digits(again, "5678").step("click btn_close_local_password");
		assertNull(AppSharedPreference.getInstance().getLocalPassword());
	}

	@Test
	public void settingsAreStoredAndShownAgain() throws Exception {
		// Both options start checked, so one click each turns them off.
		Host host = more().step("click ctv_push_notification").step("click ctv_auto_public_finance_with_photo");
		assertFalse(AppSharedPreference.getInstance().getPushNotifcation());
		assertFalse(AppSharedPreference.getInstance().getAutoPublicFinanceWithPhoto());
		// Leaving and reopening the page shows that the boxes are filled from the stored values,
		// not from leftover view state.
		host.step("click discard").step("click ibtn_setting");
		assertFalse(((Checkable) host.find("ctv_push_notification")).isChecked());
		assertFalse(((Checkable) host.find("ctv_auto_public_finance_with_photo")).isChecked());
		host.step("click ctv_push_notification");
		assertTrue(AppSharedPreference.getInstance().getPushNotifcation());
	}

	@Test
	public void feedbackIsSentAndEmptyTextRefused() throws Exception {
		// Text made only of spaces counts as empty and is refused with a toast.
		Host host = more().step("click ll_feedback").step("type et_feedback   ").step("click btn_feedback_send");
		assertEquals(str(R.string.send_feedback_empty_notice), ShadowToast.getTextOfLatestToast());
		host.step("type et_feedback 很好用").step("click btn_feedback_send").waitIdle(1000);
		assertEquals(str(R.string.send_feedback_succeed), ((TextView) host.current().findViewById(R.id.tv_feedback)).getText());

		// The separate feedback activity has its own empty check and its own messages.
		host.open(new Intent(host.current(), FeedbackActivity.class), -1).step("click btn_send");
		assertEquals(str(R.string.feedback_is_null), ShadowToast.getTextOfLatestToast());
		host.step("type et_comment 记账很方便").step("click btn_send").waitIdle(1000);
		assertEquals(str(R.string.feedback_sent), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void newerVersionOffersTheDownload() throws Exception {
		Host host = more();
		assertEquals(View.GONE, host.current().findViewById(R.id.tv_new_version).getVisibility());
		// Set before the page is reopened, so the version answer read on that visit reports 2.0.
		System.setProperty("getcai.version.code", "2");
		System.setProperty("getcai.version.name", "2.0");
		try {
			host.step("click discard").step("click ibtn_setting").waitIdle(1000);
			assertTrue(host.screen().contains("2.0"));
			host.find("tv_new_version").performClick();
			Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			// The download link is built from the server base URL and the version name.
			assertEquals(Host.server().baseUrl() + "download/getcai-2.0.apk", view.getDataString());
		} finally {
			System.clearProperty("getcai.version.code");
			System.clearProperty("getcai.version.name");
		}
	}

	@Test
	public void searchFindsUsersByName() throws Exception {
		// A partial name finds the user whose name contains it.
		Host host = more().step("click 搜索用户").step("type et_search_content 小秘书").step("click btn_search").waitIdle(1000);
		assertTrue(host.screen().contains("得财小秘书"));
		host.step("type et_search_content zzzqqq").step("click btn_search").waitIdle(1000);
		assertTrue(host.find("tv_no_user_found").isShown());
		assertFalse(host.screen().contains("得财小秘书"));
	}

	@Test
	public void changeUserLogsInAnotherAndClearsTheOldData() throws Exception {
		// nanoTime modulo 100000000 makes a repeated address across runs unlikely while keeping it
		// short.
		String email = "change" + System.nanoTime() % 100000000 + "@example.com";
		int id = AccountTest.emailAccount(email, "secret12");
		Host host = new Host().startMain().step("click fl_add_finance").step("type et_add_finance_activity_amt 9")
				.step("click btn_add_finance_save").waitIdle(1000);
		assertTrue(records(host) > 0);
		host.step("click tbtnMe").step("click ibtn_setting").step("click 切换用户");
		host.step("type et_user_email_edit " + email).step("type et_password_edit secret12").step("click btn_signin").waitIdle(3000);
		assertEquals(MainActivity.class, host.current().getClass());
		assertEquals(id, AppSharedPreference.getInstance().validUserId());
		// The new user's session starts with an empty record list; the record added before the
		// switch is gone.
		assertEquals(0, records(host));
	}

	@Test
	public void donateCopiesTheAddress() throws Exception {
		new Host().startMain().step("click tbtnMe").step("click ll_btc_donate");
		ClipboardManager cm = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
		// Clicking the donate row puts the address string on the clipboard and shows a toast.
		assertEquals(str(R.string.btc_address), cm.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals(str(R.string.copy_btc_address), ShadowToast.getTextOfLatestToast());
	}
}
