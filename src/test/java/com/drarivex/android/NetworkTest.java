/*
 * Calls the app's API classes and runnables directly against the server from Host.server(),
 * without any screen. Runnables report through a Handler; run() captures the messages they send on
 * the main looper and returns the last one, whose what code and obj the tests check. register()
 * creates a new account and makes it the current user in AppSharedPreference, so a test that
 * registers twice acts as the second user afterwards. The session lives in
 * PiApplication.persistentCookieStore, and staleSession() puts a bad session cookie in it so that
 * the next call must log in again with the stored credentials.
 */
package com.drarivex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.drarivex.android.db.FinanceProvider;
import com.drarivex.android.factory.UploadAddEditFinanceFactory;
import com.drarivex.android.http.HttpAuthException;
import com.drarivex.android.http.HttpException;
import com.drarivex.android.model.Feed;
import com.drarivex.android.model.Finance;
import com.drarivex.android.model.Review;
import com.drarivex.android.model.Shop;
import com.drarivex.android.model.Todo;
import com.drarivex.android.util.GetcaiSettings;
import com.drarivex.api.AddShopReviewApi;
import com.drarivex.api.AddTodoApi;
import com.drarivex.api.GetFinanceApi;
import com.drarivex.api.GetShopReviewList;
import com.drarivex.api.GetTodoListApi;
import com.drarivex.api.GetUseridAPI;
import com.drarivex.api.LoginApi;
import com.drarivex.api.ShopDetailApi;
import com.drarivex.api.ShopSuggestApi;
import com.pi.common.PiApplication;
import com.pi.common.api.AddCmLogApi;
import com.pi.common.api.AddTagApi;
import com.pi.common.api.GetEventFeedCntApi;
import com.pi.common.api.GetEventFeedListApi;
import com.pi.common.api.GetHotTagApi;
import com.pi.common.api.GetTagApi;
import com.pi.common.api.GetUserDetailApi;
import com.pi.common.api.PostFormApi;
import com.pi.common.api.ShareLogApi;
import com.pi.common.factory.UploadCommentFactory;
import com.pi.common.model.CmVersion;
import com.pi.common.model.PiComment;
import com.pi.common.model.PiUser;
import com.pi.common.model.Tag;
import com.pi.common.preference.AppSharedPreference;
import com.pi.common.runnable.AddCommentRunnable;
import com.pi.common.runnable.AutoRegisterRunnable;
import com.pi.common.runnable.BaseRunnable;
import com.pi.common.runnable.CmVersionRunnable;
import com.pi.common.runnable.EditPasswordRunnable;
import com.pi.common.runnable.WeiboLoginRunnable;
import com.pi.common.api.GetWPasswordApi;
import com.pi.common.runnable.FollowUserRunnable;
import com.pi.common.runnable.GetCommentListRunnable;
import com.pi.common.runnable.LoginRunnable;
import com.pi.common.util.NativeUtil;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** The wire layer against the server stand-in: accounts, session and re-login, records, comments, follows, feed, shops, todos, tags, version, logs. */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {

	@BeforeClass
	public static void startServer() {
		// Called once before the tests so the server is up before the first request.
		Host.server();
	}

	private static Message run(BaseRunnable r) {
		// A plain list is enough because the handler runs on the main looper, which this test
		// thread drives.
		final List<Message> got = new ArrayList<Message>();
		r.setHandler(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Copied with Message.obtain because the looper recycles a message once
				// handleMessage returns.
				got.add(Message.obtain(msg));
			}
		});
		// Runs on the test thread, so the runnable's work is finished before the looper is
		// drained.
		r.run();
		// Delivers the messages the runnable posted; without this the list would still be empty.
		shadowOf(Looper.getMainLooper()).idle();
		// Only the last message counts, so any earlier messages are ignored; if none was sent,
		// this throws.
		return got.get(got.size() - 1);
	}

	private static int register() {
		// Auto-registration must report what 1, and the new account is then the current user.
		assertEquals(1, run(new AutoRegisterRunnable(RuntimeEnvironment.getApplication())).what);
		return AppSharedPreference.getInstance().validUserId();
	}

	private static String password() {
		// The password is stored encrypted; the tests need the plain form to log in.
		return NativeUtil.decrypt(AppSharedPreference.getInstance().getPassword());
	}

	private static int login(int userId, String password) {
		return run(new LoginRunnable(userId, password, null)).what;
	}

	@Test
	public void loginKeepsTheCsrfTokenChecksTheSessionAndRefusesAWrongPassword() throws Exception {
		int me = register();
		String pw = password();
		String token = PiApplication.persistentCookieStore.getCsrfToken();
		assertNotNull(token);

		// A wrong password gives what 3 and clears the login flag.
		assertEquals(3, login(me, pw + "x"));
		assertFalse(PiApplication.isLoginSuccess());
		try {
			// The API layer signals the refusal itself with HttpAuthException.
			new LoginApi().validUser(me, "wrong");
			fail("a wrong password must be refused");
		} catch (HttpAuthException expected) {
		}

		assertEquals(1, login(me, pw));
		assertTrue(PiApplication.isLoginSuccess());
		String afterLogin = PiApplication.persistentCookieStore.getCsrfToken();
		// After login, the store's token and its CSRF token hold the same value.
		assertEquals(afterLogin, PiApplication.persistentCookieStore.getToken());
		boolean session = false;
		for (Cookie c : PiApplication.persistentCookieStore.getCookies()) {
			// The login must leave a sessionid cookie in the store.
			session |= c.getName().equals("sessionid");
		}
		assertTrue(session);
		assertEquals(me, new GetUserDetailApi(me).getResult().getUserId());
	}

	@Test
	public void aForbiddenAnswerDropsTheSessionAndTheNextRequestLogsInAgain() throws Exception {
		int me = register();
		new AddTagApi("旅行").handleHttpPost();
		// Same name, domain and path as the live session cookie, so it takes that cookie's place
		// in the store.
		BasicClientCookie stale = new BasicClientCookie("sessionid", "stale");
		stale.setDomain("127.0.0.1");
		stale.setPath("/");
		PiApplication.persistentCookieStore.addCookie(stale);
		try {
			// The server refuses the stale session with HttpAuthException.
			new GetTagApi(0).getResult();
			fail("a stale session must be refused");
		} catch (HttpAuthException expected) {
		}
		assertFalse(PiApplication.isLoginSuccess());
		// The refusal clears the login flag and drops the whole cookie store.
		assertNull(PiApplication.persistentCookieStore);

		// With no store left, this call logs in again on its own and then sees the tag added
		// earlier.
		List<Tag> tags = new GetTagApi(0).getResult();
		assertTrue(PiApplication.isLoginSuccess());
		assertEquals(1, tags.size());
		assertEquals("旅行", tags.get(0).getTagName());
		assertEquals(me, new GetUserDetailApi(me).getResult().getUserId());
	}

	private static void staleSession() {
		BasicClientCookie stale = new BasicClientCookie("sessionid", "stale");
		stale.setDomain("127.0.0.1");
		stale.setPath("/");
		PiApplication.persistentCookieStore.addCookie(stale);
		try {
			new GetTagApi(0).getResult();
			// Any exception is accepted here, since the callers only need the session to be gone.
			fail("a stale session must be refused");
		} catch (Exception expected) {
		}
	}

	@Test
	public void aChangedPasswordIsStoredAndUsedForTheNextLogin() throws Exception {
		int me = register();
		String pw = password();
		// A wrong old password gives what 5 and leaves the stored password alone.
		assertEquals(5, run(new EditPasswordRunnable("neu", pw + "x", null)).what);
		assertEquals(pw, password());
		assertEquals(1, run(new EditPasswordRunnable("neu", pw, null)).what);
		// A successful change stores the new password.
		assertEquals("neu", password());
		staleSession();
		// The re-login after the stale session uses the stored new password and succeeds.
		assertEquals(me, new GetUserDetailApi(me).getResult().getUserId());
		// The old password no longer works.
		assertEquals(3, login(me, pw));
	}

	@Test
	public void aWeiboAccountLogsInAgainWithItsWeiboPassword() throws Exception {
		Message m = run(new WeiboLoginRunnable(5551234L, "wtoken", false));
		assertEquals(1, m.what);
		// The first weibo login for this id carries the string false in obj.
		assertEquals("false", m.obj);
		AppSharedPreference pref = AppSharedPreference.getInstance();
		int me = pref.validUserId();
		assertTrue(pref.getWeiboLogin());
		GetWPasswordApi wp = new GetWPasswordApi(5551234L, "wtoken");
		wp.handleHttpPost();
		// The password the server gives for this weibo id matches the one stored, encrypted, in
		// the preferences.
		assertEquals(NativeUtil.decrypt(pref.getWeiboPassword()), wp.getWPassword());
		staleSession();
		assertEquals(me, new GetUserDetailApi(me).getResult().getUserId());
		// After the stale session, the same weibo id logs in as the same user, and obj is now the
		// string true.
		assertEquals("true", run(new WeiboLoginRunnable(5551234L, "wtoken", false)).obj);
		assertEquals(me, pref.validUserId());
		// An empty token is refused with what 3.
		assertEquals(3, run(new WeiboLoginRunnable(5551234L, "", false)).what);
	}

	@Test
	public void registerThenFindTheUserIdByEmailAndNoneForAnUnknownOne() throws Exception {
		// registerUser returns the new id as text, which may carry whitespace, hence the trim
		// below.
		String id = new LoginApi().registerUser("小李", "li@example.com", "pw123", 2);
		assertNotNull(id);
		int userId = Integer.parseInt(id.trim());
		// An unknown email yields -1 rather than an exception.
		assertEquals(userId, new GetUseridAPI("li@example.com").getUserid());
		assertEquals(-1, new GetUseridAPI("nobody@example.com").getUserid());
		// A taken email and a malformed one both give null instead of an id.
		assertNull(new LoginApi().registerUser("又一个", "li@example.com", "pw", 1));
		assertNull(new LoginApi().registerUser("坏邮箱", "not-an-email", "pw", 1));
		assertEquals(userId, new LoginApi().validUser(userId, "pw123").getUserId());
	}

	@Test
	public void aRecordGoesUpWithItsQueuedCommentAndComesBackUnchanged() throws Exception {
		register();
		// Clears local data so the finance table holds only this record.
		PiApplication.piApplication.clearOldUserData();
		FinanceProvider provider = new FinanceProvider(PiApplication.piApplication.getDbHelper());
		Finance f = new Finance();
		// A time with milliseconds shows whether the round trip keeps them.
		long time = 1374660312345L;
		f.setTime(new Date(time));
		f.setFinanceCategoryId(1);
		f.setFinanceAmt(19.99);
		f.setNote("午饭");
		provider.insertFinance(f);

		PiComment queued = new PiComment();
		queued.setCommentNote("好吃");
		// The record has not been uploaded yet; the runnable answers what 3 and holds the comment
		// as queued.
		assertEquals(3, run(new AddCommentRunnable(f, queued)).what);

		// Uploading the record gives it a server id.
		new UploadAddEditFinanceFactory(RuntimeEnvironment.getApplication()).handler();
		Finance up = provider.queryFinance(f.getLocalId());
		assertTrue(up.getId() > 0);
		// The queued comment goes up once, and a second run finds nothing left to send.
		assertEquals(1, new UploadCommentFactory().upload());
		assertEquals(0, new UploadCommentFactory().upload());

		// Fetches the user's records back from the server; only this one exists.
		JSONArray down = new GetFinanceApi(1, 0, RuntimeEnvironment.getApplication()).getResult();
		assertEquals(1, down.length());
		Finance back = Finance.format(down.getJSONObject(0));
		assertEquals(up.getId(), back.getId());
		// Compared to the millisecond, as set above.
		assertEquals(time, back.getTime().getTime());
		assertEquals(19.99, back.getFinanceAmt(), 0.001);
		assertEquals("午饭", back.getNote());

		Message list = run(new GetCommentListRunnable(up, 0));
		assertEquals(1, list.what);
		@SuppressWarnings("unchecked")
		List<PiComment> comments = (List<PiComment>) list.obj;
		assertEquals(1, comments.size());
		assertEquals("好吃", comments.get(0).getCommentNote());
		// The local record now counts the one comment.
		assertEquals(1, provider.queryFinance(f.getLocalId()).getCommentCnt());

		Finance unknown = new Finance();
		unknown.setId(999999);
		// An id the server does not know gives what 3.
		assertEquals(3, run(new GetCommentListRunnable(unknown, 0)).what);
	}

	@Test
	public void followingSomeoneReachesTheirFeedAndCount() throws Exception {
		// a registers first; after b registers, b is the current user for the follow calls.
		int a = register();
		String pwA = password();
		int b = register();
		// Following a succeeds, while following oneself or an unknown id gives what 3.
		assertEquals(1, run(new FollowUserRunnable(a)).what);
		assertEquals(3, run(new FollowUserRunnable(b)).what);
		assertEquals(3, run(new FollowUserRunnable(987654)).what);
		assertEquals(PiUser.FriendType.FOLLOWED, new GetUserDetailApi(a).getResult().getPiFriendType());

		// Logging back in as a shows the feed from a's side.
		assertEquals(1, login(a, pwA));
		GetEventFeedCntApi cnt = new GetEventFeedCntApi(RuntimeEnvironment.getApplication(), 0);
		// Counting from feed id 0 gives two items, and isAllFollow reports false.
		assertEquals(Integer.valueOf(2), cnt.getResult());
		assertFalse(cnt.isAllFollow());
		List<Feed> feeds = new GetEventFeedListApi(-1).getResult();
		assertEquals(2, feeds.size());
		// Newest first, so the first item is from b.
		assertEquals(b, feeds.get(0).getUser().getUserId());
		assertEquals(PiUser.FriendType.BEEN_FOLLOWED, new GetUserDetailApi(b).getResult().getPiFriendType());
		long newest = feeds.get(0).getFeedId();
		// Counting after the newest feed id gives 0, while listing from that id still returns one
		// item.
		assertEquals(Integer.valueOf(0), new GetEventFeedCntApi(RuntimeEnvironment.getApplication(), newest).getResult());
		assertEquals(1, new GetEventFeedListApi(newest).getResult().size());
	}

	@Test
	public void aShopIsFoundNearbyAndItsReviewsAverage() throws Exception {
		register();
		// PostFormApi takes the URL and then name/value pairs; the response body carries the new
		// shop_id.
		PostFormApi add = new PostFormApi(true, GetcaiSettings.GET_CAI_URL.GET_CAI_URI + "api/shop/", "shop_name",
				"老王面馆", "shop_lat", "31.23", "shop_lon", "121.47", "category", "1");
		add.handleHttpPost();
		int shopId = new JSONObject(add.getBody()).getInt("shop_id");

		// Searching near the shop's coordinates on page 1 finds it first, and page 2 is empty.
		List<Shop> near = new ShopSuggestApi(121.471, 31.231, "面馆", 1, 1).getShopList();
		assertEquals(shopId, near.get(0).getShopId());
		assertTrue(new ShopSuggestApi(121.471, 31.231, "面馆", 2, 1).getShopList().isEmpty());

		new AddShopReviewApi(shopId, 4, "不错").handleHttpPost();
		// A second user writes the second review.
		register();
		new AddShopReviewApi(shopId, 2, "一般").handleHttpPost();
		Shop shop = new ShopDetailApi(shopId).getResult();
		assertEquals("老王面馆", shop.getShopName());
		// The detail shows the current user's own rating and text, 2 and 一般, not the first user's
		// 4.
		assertEquals(2.0, shop.getUserRate(), 0);
		assertEquals("一般", shop.getUserRateDesc());
		List<Review> reviews = new GetShopReviewList(shopId, 1).getResult();
		assertEquals(2, reviews.size());
		// Reviews come newest first.
		assertEquals("一般", reviews.get(0).getReviewDesc());
		try {
			new AddShopReviewApi(424242, 3, "?").handleHttpPost();
			fail("a review of an unknown shop must fail");
		} catch (HttpException expected) {
		}
	}

	@Test
	public void todosTagsVersionAndLogs() throws Exception {
		int me = register();
		Date end = new Date(System.currentTimeMillis() + 86400000L);
		new AddTodoApi(0, 0, end, "买牛奶").handleHttpPost();
		List<Todo> todos = new GetTodoListApi(me, -1, 1).getResult();
		assertEquals(1, todos.size());
		assertEquals("买牛奶", todos.get(0).getTodoNote());

		new AddTagApi("咖啡").handleHttpPost();
		// Adding the same tag twice still leaves one tag for this user.
		new AddTagApi("咖啡").handleHttpPost();
		try {
			new AddTagApi("").handleHttpPost();
			fail("an empty tag must be refused");
		} catch (HttpException expected) {
		}
		List<Tag> mine = new GetTagApi(0).getResult();
		assertEquals(1, mine.size());
		// Asked with the tag's own id, the tag list comes back empty.
		assertTrue(new GetTagApi(mine.get(0).getTagId()).getResult().isEmpty());
		boolean hot = false;
		for (Tag t : new GetHotTagApi().getResult()) {
			hot |= t.getTagName().equals("咖啡");
		}
		assertTrue(hot);

		Message version = run(new CmVersionRunnable());
		assertEquals(1, version.what);
		// The version runnable passes a CmVersion in obj with a positive code.
		assertTrue(((CmVersion) version.obj).versionCode > 0);

		// The log calls are checked only for finishing without an exception.
		new AddCmLogApi(RuntimeEnvironment.getApplication(), "ping").handleHttpPost();
		new ShareLogApi("123/456", "", 1).handleHttpPost();
	}
}
