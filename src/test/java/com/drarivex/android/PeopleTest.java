/*
 * Drives screens about other users through Host, while the other users and their records are
 * created directly through the API. register() makes a new account the current user, and me()
 * captures the current user's id, plain password and name. login() switches back to a captured
 * user after emptying the local finance table. record() stores a record locally with a small JPEG
 * in the picture cache and uploads it at once, so it lands on the server under whoever is current
 * at that moment. Feed notifications are checked by creating FeedService directly and reading the
 * shadow NotificationManager.
 */
package com.drarivex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.drarivex.android.db.FinanceProvider;
import com.drarivex.android.factory.UploadAddEditFinanceFactory;
import com.drarivex.android.model.Finance;
import com.drarivex.android.service.FeedService;
import com.drarivex.android.util.ServiceUtil;
import com.drarivex.api.AddFriendApi;
import com.drarivex.api.FriendDetailApi;
import com.drarivex.api.FriendFinanceApi;
import com.pi.common.PiApplication;
import com.pi.common.http.PiUrl;
import com.pi.common.model.PiComment;
import com.pi.common.preference.AppSharedPreference;
import com.pi.common.runnable.AddCommentRunnable;
import com.pi.common.runnable.AutoRegisterRunnable;
import com.pi.common.runnable.LoginRunnable;
import com.pi.common.util.CachePathUtil;
import com.pi.common.util.FileUtil;
import com.pi.common.util.NativeUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.Date;

/** Profiles, follow and friend requests, a user's records, friends' feed, channels, my feed, notifications. */
@RunWith(RobolectricTestRunner.class)
public class PeopleTest {

	@Test
	public void profileOfTheSecretaryFromMyFeed() throws Exception {
		Host host = new Host().startMain();
		// The secretary's entry in my feed is found by its text, the name followed by a colon.
		host.step("click tbtnMe").waitIdle(1500);
		host.step("click 得财小秘书:").waitIdle(1500);
		assertEquals(UserActivity.class, host.current().getClass());
		// On another user's profile the relationship icon shows and its progress bar is hidden.
		assertEquals(View.VISIBLE, host.find("iv_relationship").getVisibility());
		assertFalse(host.current().findViewById(R.id.pb_relationship).isShown());
		assertTrue(host.screen().contains("得财小秘书"));
		host.step("back").step("click ibtn_setting").step("click btn_my_profile").waitIdle(1000);
		assertEquals(UserActivity.class, host.current().getClass());
		// On my own profile neither the accept button nor the relationship icon shows.
		assertFalse(host.current().findViewById(R.id.bt_friend_relationship_accept).isShown());
		assertFalse(host.current().findViewById(R.id.iv_relationship).isShown());
	}

	@Test
	public void followingAUserShowsTheirPublicRecordsInTheFriendsFeed() throws Exception {
		Host host = new Host().startMain();
		// a is the user the app started with; b registers and becomes current, so both records
		// below belong to b.
		String[] a = me();
		String[] b = register();
		record(12.5, "午饭和同事", 2);
		// Only the record with shared 2 is expected in the friends feed; the one with shared 0
		// stays out.
		record(99, "私房钱", 0);
		login(a);
		host.step("click tbtnMe").step("click ibtn_setting").step("click btn_search_friend");
		// b's name, the third field from me(), finds b.
		host.step("type et_search_content " + b[2]).step("click btn_search").waitIdle(1000);
		((ListView) host.find("lv_user")).getChildAt(0).performClick();
		host.waitIdle(1500);
		assertEquals(UserActivity.class, host.current().getClass());
		// Once the request is sent, the button offers 删除好友.
		host.step("click 申请好友").waitIdle(1500);
		assertTrue(host.screen().contains("删除好友"));
		host.step("back").step("back").step("back");
		host.step("click tbtnFollowFeed").step("click tbtnFollowFeed").waitIdle(1500);
		String s = host.screen();
		assertTrue(s, s.contains("午饭和同事"));
		assertFalse(s, s.contains("私房钱"));
		host.step("click 午饭和同事").waitIdle(1000);
		assertEquals(PicDetailActivity.class, host.current().getClass());
	}

	@Test
	public void refusedFriendRequestLeavesNoFriendship() throws Exception {
		Host host = new Host().startMain();
		String[] a = me();
		String[] b = register();
		// Sent while b is current, so a receives b's request.
		new AddFriendApi(Integer.parseInt(a[0])).halderHttpPost();
		login(a);
		host.step("click tbtnMe").waitIdle(1500);
		host.step("click " + b[2] + ":").waitIdle(1500);
		assertEquals(UserActivity.class, host.current().getClass());
		// Refusing returns the button to 申请好友 and leaves friend type 0 from a's side.
		host.step("click 拒绝").waitIdle(1500);
		assertTrue(host.screen().contains("申请好友"));
		assertEquals(0, new FriendDetailApi(Integer.parseInt(b[0])).getUserInfo().getFriendType());
	}

	@Test
	public void aUsersRecordsAsListAndMap() throws Exception {
		Host host = new Host().startMain();
		String[] a = me();
		String[] b = register();
		record(30, "晚餐", 2);
		new AddFriendApi(Integer.parseInt(a[0])).halderHttpPost();
		login(a);
		host.step("click tbtnMe").waitIdle(1500);
		host.step("click " + b[2] + ":").waitIdle(1500);
		// The stats row opens b's record list, where the amount shows with two decimals.
		host.step("click ll_user_stats_finances").waitIdle(1500);
		assertEquals(FriendFinanceListActivity.class, host.current().getClass());
		assertTrue(host.screen(), host.screen().contains("30.00"));
		// The map view's tip shows the same amount.
		host.step("click ll_map_icon").waitIdle(1500);
		assertTrue(host.current().getClass().getSimpleName().startsWith("FriendMapFinance"));
		assertEquals("30.00", ((TextView) host.find("tv_map_tip_amt")).getText().toString());
	}

	@Test
	public void channelChoiceIsStoredAndShown() throws Exception {
		Host host = new Host().startMain();
		// The channel picker is reached from the tbtnTop tab.
		host.step("click tbtnTop").step("click ll_channel_clickable");
		assertEquals(ChannelSelectorActivity.class, host.current().getClass());
		host.step("click 美食").waitIdle(1000);
		assertEquals(MainActivity.class, host.current().getClass());
		// The choice is stored as FOOD, and its name is shown in the header.
		assertEquals(PiUrl.ChannelType.FOOD, AppSharedPreference.getInstance().getChannelType());
		assertEquals("美食", ((TextView) host.find("tv_channel")).getText().toString());
	}

	@Test
	public void publicRecordsWithPhotosShowUnderTheirChannels() throws Exception {
		Host host = new Host().startMain();
		// Category 1 is listed under 美食 and category 3 under 旅行, as the checks below show.
		record(731.46, "牛排", 2, 1);
		record(842.57, "机票", 2, 3);
		host.step("click tbtnTop").waitIdle(1500);
		String s = host.screen();
		assertTrue(s, s.contains("731.46") && s.contains("842.57"));
		host.step("click ll_channel_clickable").step("click 美食").waitIdle(1500);
		s = host.screen();
		assertTrue(s, s.contains("731.46") && !s.contains("842.57"));
		// From here the viewer is a new user rather than the author, and the travel channel still
		// lists the record.
		register();
		host.step("click ll_channel_clickable").step("click 旅行").waitIdle(1500);
		s = host.screen();
		assertTrue(s, s.contains("842.57") && !s.contains("731.46"));
		host.step("click 842.57").waitIdle(1000);
		assertEquals(PicDetailActivity.class, host.current().getClass());
	}

	@Test
	public void aCommentOnMyRecordShowsInMyFeedAndBadge() throws Exception {
		Host host = new Host().startMain();
		String[] a = me();
		record(8, "奶茶", 2);
		// The first of a's records on the server gives the id the comment is posted to.
		long financeId = new FriendFinanceApi(Long.parseLong(a[0]), 1, 20, 0).getResult().get(0).getId();
		host.step("click tbtnMe").waitIdle(1500);
		register();
		PiComment comment = new PiComment();
		comment.setCommentNote("看起来不错");
		// Posted as b, the new current user, straight to the server.
		AddCommentRunnable.postComment(financeId, comment);
		login(a);
		// Creating the service makes it check the feed; notification 1010115 being present shows
		// it found the comment.
		Robolectric.buildService(FeedService.class).create();
		host.waitIdle(1500);
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(shadowOf(nm).getNotification(1010115));
		host.step("click tbtnFollowFeed").waitIdle(500);
		// The badge on the Me tab counts the one new item.
		assertEquals("1", ((TextView) host.find("tbtnMe").findViewById(R.id.tab_tv_count)).getText().toString());
		host.step("click tbtnMe").step("click tbtnMe").waitIdle(1500);
		assertTrue(host.screen(), host.screen().contains("看起来不错"));
		// Opening the Me tab clears the badge.
		assertFalse(host.find("tbtnMe").findViewById(R.id.tab_tv_count).isShown());
		// The feed line puts the mention label in front of the comment text.
		host.step("click 在评论中提到了你：看起来不错").waitIdle(1000);
		assertEquals(PicDetailActivity.class, host.current().getClass());
	}

	@Test
	public void newFollowersAloneAreCountedButNotNotified() throws Exception {
		Host host = new Host().startMain();
		String[] a = me();
		host.step("click tbtnMe").waitIdle(1500);
		register();
		// b follows a, with no comment involved.
		new AddFriendApi(Integer.parseInt(a[0])).halderHttpPost();
		login(a);
		Robolectric.buildService(FeedService.class).create();
		host.waitIdle(1500);
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// A new follower alone raises no notification but still counts in the badge.
		assertNull(shadowOf(nm).getNotification(1010115));
		host.step("click tbtnFollowFeed");
		assertEquals("1", ((TextView) host.find("tbtnMe").findViewById(R.id.tab_tv_count)).getText().toString());
	}

	@Test
	public void quietHoursAsCoded() {
		// The five cases pin which day and hour ServiceUtil treats as quiet, each at half past the
		// hour.
		assertTrue(ServiceUtil.isNoPrompt(at(2024, 6, 2, 9)));
		assertTrue(ServiceUtil.isNoPrompt(at(2024, 6, 3, 23)));
		assertFalse(ServiceUtil.isNoPrompt(at(2024, 6, 3, 9)));
		assertFalse(ServiceUtil.isNoPrompt(at(2024, 6, 7, 23)));
		assertFalse(ServiceUtil.isNoPrompt(at(2024, 6, 8, 0)));
	}

	private static long at(int year, int month, int day, int hour) {
		Calendar c = Calendar.getInstance();
		// month is 1-based here and 0-based in Calendar, hence month - 1; minutes are 30 and
		// seconds 0, but milliseconds keep the current value.
		c.set(year, month - 1, day, hour, 30, 0);
		return c.getTimeInMillis();
	}

	private static String[] me() {
		AppSharedPreference pref = AppSharedPreference.getInstance();
		// Index 0 is the id, 1 the plain password and 2 the user name; the tests index these
		// arrays in that order.
		return new String[] { pref.getUserId(), NativeUtil.decrypt(pref.getPassword()), pref.getUserName() };
	}

	private static String[] register() {
		// Runs on the test thread, so the new account is already current when me() reads it.
		new AutoRegisterRunnable(RuntimeEnvironment.getApplication()).run();
		return me();
	}

	private static void login(String[] user) {
		// Emptying the finance table first keeps the previous user's records out of the next
		// user's lists.
		PiApplication.piApplication.getDbHelper().getWritableDatabase().delete("finance", null, null);
		AppSharedPreference pref = AppSharedPreference.getInstance();
		pref.setUserId(user[0]);
		// Stored encrypted, the same form in which the preferences keep it elsewhere.
		pref.setPassword(NativeUtil.encrypt(user[1]));
		pref.setUserName(user[2]);
		// Logs in with the same id and password so the session matches the preferences.
		new LoginRunnable(Long.parseLong(user[0]), user[1], null).run();
	}

	private static void record(double amount, String note, int shared) throws Exception {
		record(amount, note, shared, 1);
	}

	private static void record(double amount, String note, int shared, int category) throws Exception {
		Finance f = new Finance();
		f.setFinanceAmt(amount);
		f.setFinanceCategoryId(category);
		f.setNote(note);
		f.setLat(39.9);
		f.setLon(116.4);
		f.setShared(shared);
		// nanoTime keeps picture names apart between records.
		String pic = "p" + System.nanoTime();
		// The name list stored on the record is the picture name followed by ,0.
		f.setPicNameAll(pic + ",0");
		f.setTime(new Date());
		FileOutputStream os = new FileOutputStream(new File(CachePathUtil.getInstance().getPicPath(), FileUtil.formatFileName(pic)));
		// A 4x4 JPEG is written to the cache so the record has a picture file to upload.
		Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, os);
		os.close();
		new FinanceProvider(PiApplication.piApplication.getDbHelper()).insertFinance(f);
		// Uploads pending local records, this one included, as the current user.
		new UploadAddEditFinanceFactory(RuntimeEnvironment.getApplication()).handler();
	}
}
