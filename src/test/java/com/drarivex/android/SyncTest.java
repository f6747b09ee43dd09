/*
 * Tests for two-way record sync. Records are added through the UI, and the result is checked
 * against both the local rows and the server's list from GetFinanceApi. A synced row has a
 * positive server id and an update bit of 0. A row saved offline keeps id 0 until a later sync
 * uploads it. Clearing local data and relaunching brings the rows back from the server with the
 * same ids. Edits and deletes made in the UI also reach the server.
 */
package com.drarivex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.drarivex.android.db.FinanceProvider;
import com.drarivex.android.model.Finance;
import com.drarivex.api.GetFinanceApi;
import com.pi.common.PiApplication;
import com.pi.common.api.CheckUploadFinanceFileApi;

import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Two-way sync of records with the server. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

	private static List<Finance> rows() {
		return new FinanceProvider(PiApplication.piApplication.getDbHelper()).getFinancesOfTimeSlot(new Date(0),
				new Date(Long.MAX_VALUE / 2));
	}

	/**
	 * Fetches the server's record list and returns the entry whose finance_id matches, or null
	 * when the server no longer lists it.
	 */
	private static JSONObject onServer(long financeId) throws Exception {
		GetFinanceApi api = new GetFinanceApi(1, 0, RuntimeEnvironment.getApplication());
		api.handleHttpGet();
		JSONArray all = api.getResult();
		for (int i = 0; i < all.length(); i++) {
			if (all.getJSONObject(i).getLong("finance_id") == financeId) {
				return all.getJSONObject(i);
			}
		}
		return null;
	}

	/**
	 * Adds one record through the add screen. The 2500 ms wait gives the upload time to finish
	 * before the caller checks ids or the server.
	 */
	private static Host add(Host host, String amount, String note) throws Exception {
		return host.step("click fl_add_finance").step("type et_add_finance_activity_amt " + amount)
				.step("type et_comment " + note).step("click btn_add_finance_save").waitIdle(2500);
	}

	@Test
	@Config(shadows = Host.CameraWithPicture.class)
	public void addedRecordsReachTheServerWithTheirPhotosAndGetServerIds() throws Exception {
		Host host = new Host().startMain();
		host.step("click fl_add_finance").step("type et_add_finance_activity_amt 20").step("type et_comment snap");
		host.step("click iv_add_photo").step("click ibtn_shutter").waitIdle(500).step("click btn_crop").waitIdle(1500);
		host.step("click btn_add_finance_save").waitIdle(2500);
		add(host, "4", "plain");

		List<Finance> rows = rows();
		assertEquals(2, rows.size());
		for (Finance f : rows) {
			// Each uploaded row has received a positive server id and has its update bit cleared
			// to 0, and the server keeps the same note.
			assertTrue(f.getId() > 0);
			assertEquals(0, f.getUpdateBit());
			assertEquals(f.getNote(), onServer(f.getId()).getString("finance_note"));
		}
		Finance snap = rows.get(1);
		String name = snap.getPicNameAll().split(",")[0];
		// After the upload the photo flag is 1, and the server stores the same photo name. The
		// file check for that name then returns an empty list.
		assertEquals(name + ",1", snap.getPicNameAll());
		assertEquals(name, onServer(snap.getId()).getString("finance_photo"));
		CheckUploadFinanceFileApi check = new CheckUploadFinanceFileApi(name);
		check.handleHttpGet();
		assertTrue(((List<?>) check.getResult()).isEmpty());
	}

	@Test
	public void afterLocalDataIsClearedASyncBringsTheRecordsBack() throws Exception {
		Host host = new Host().startMain();
		add(host, "6", "kept one");
		add(host, "7", "kept two");
		long first = rows().get(1).getId();

		((GetcaiApplication) RuntimeEnvironment.getApplication()).clearOldUserData();
		assertEquals(0, rows().size());
		host = new Host().launch().waitIdle(2500);

		List<Finance> rows = rows();
		assertEquals(2, rows.size());
		assertEquals(first, rows.get(1).getId());
		assertEquals("kept one", rows.get(1).getNote());
		assertTrue(host.screen(), host.screen().contains("kept two"));
	}

	@Test
	public void anEditAndADeleteReachTheServer() throws Exception {
		Host host = new Host().startMain();
		add(host, "8", "edit me");
		add(host, "9", "drop me");
		// Index 1 is the earlier record, edit me, and index 0 is the later one, drop me.
		long edited = rows().get(1).getId(), dropped = rows().get(0).getId();

		host.step("longclick edit me").step("dialog 编辑").step("type et_add_finance_activity_amt 10.5")
				.step("click btn_add_finance_save").waitIdle(2500);
		host.step("longclick drop me").step("dialog 删除").waitIdle(2500);

		assertEquals(10.5, onServer(edited).getDouble("finance_amt"), 0.001);
		JSONObject gone = onServer(dropped);
		// The deleted record either drops out of the server's list or stays listed with removed =
		// 1.
		assertTrue(gone == null || gone.getInt("removed") == 1);
		// After the delete only the edited row is left locally, and its change is synced, so its
		// update bit is 0.
		assertEquals(0, rows().get(0).getUpdateBit());
	}

	@Test
	public void aFailedUploadLeavesTheRecordMarkedForTheNextSync() throws Exception {
		Host host = new Host().startMain();
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Saves the current network info so it can be restored after the offline save.
		NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		add(host, "11", "offline");
		// Saved with no network, the record has no server id yet, so its id is 0.
		assertEquals(0, rows().get(0).getId());

		shadowOf(cm).setActiveNetworkInfo(online);
		// With the network back, opening the records tab leads to the upload: the row gets a
		// server id and the server holds its note.
		host.step("click tbtnFinance").waitIdle(2500);
		assertTrue(rows().get(0).getId() > 0);
		assertEquals("offline", onServer(rows().get(0).getId()).getString("finance_note"));
	}
}
