/*
 * Tests for app start from a clean state. A first launch registers an account on
 * AutoRegisterActivity, which shows the new user id, and btn_begin leads to the main screen. A
 * second launch goes straight to the main screen with the same id. Values stored in the older
 * preferences file, named after app_name, are moved into AppSharedPreference, that file is
 * emptied, and the stored password reads back as the original after NativeUtil.decrypt. With no
 * active network, a NetworkDialog appears; cancelling it ends the start and no account is created.
 */
package com.drarivex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.drarivex.android.ui.base.NetworkDialog;
import com.pi.common.preference.AppSharedPreference;
import com.pi.common.util.NativeUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The first start registers an account, a later start resumes it, offline asks for a network. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void firstStartRegistersThenSecondStartResumes() throws Exception {
		Host host = new Host().launch().waitIdle(2500);
		assertEquals(AutoRegisterActivity.class, host.current().getClass());
		String userId = AppSharedPreference.getInstance().getUserId();
		assertTrue(AppSharedPreference.getInstance().validUserId() > 0);
		assertTrue(host.screen().contains(userId));

		host.step("click btn_begin");
		assertEquals(MainActivity.class, host.current().getClass());

		Host again = new Host().launch();
		assertEquals(MainActivity.class, again.current().getClass());
		assertEquals(userId, AppSharedPreference.getInstance().getUserId());
	}

	/** A session stored by the older preference format is upgraded and resumed; upkeep saves the version. */
	@Test
	public void olderStoredSessionIsUpgradedAndResumed() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// Writes the session in the older format: a long user id and a plain password, under the
		// preferences file named after the app.
		app.getSharedPreferences(app.getString(R.string.app_name), Context.MODE_PRIVATE).edit()
				.putLong("userid_long", 7).putString("password", "pw7").commit();
		Host host = new Host().launch();
		assertEquals(MainActivity.class, host.current().getClass());
		AppSharedPreference pref = AppSharedPreference.getInstance();
		assertEquals(7, pref.validUserId());
		assertEquals("pw7", NativeUtil.decrypt(pref.getPassword()));
		assertTrue(app.getSharedPreferences(app.getString(R.string.app_name), Context.MODE_PRIVATE).getAll().isEmpty());
		host.waitIdle(1000);
		// The version code is saved only after the start's background upkeep has run, which is why
		// the wait comes first.
		assertEquals(1, pref.getVersionCode());
	}

	@Test
	public void offlineStartShowsTheNetworkDialog() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		Host host = new Host().launch();
		assertTrue(ShadowDialog.getLatestDialog() instanceof NetworkDialog);
		ShadowDialog.getLatestDialog().cancel();
		host.waitIdle(300);
		assertTrue(host.current() == null || host.current().isFinishing());
		// Cancelling the network dialog ends the start with no registered account, so validUserId
		// stays 0.
		assertEquals(0, AppSharedPreference.getInstance().validUserId());
	}
}
