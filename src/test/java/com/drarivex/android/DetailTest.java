/*
 * Drives the app end to end under Robolectric through Host steps and checks a record's detail
 * screen against both what shows on screen and what reached the server. Static helpers build the
 * state: addRecord writes a Finance straight into the local database and can sync it, and
 * serverNotes and serverLog read back what the server holds. commentAsOtherUser and the report
 * test swap the saved credentials in the AppSharedPreference singleton for a freshly registered
 * user, so they must restore id, password and name and log in again. Each test starts its own Host
 * with startMain before any helper that needs the current activity or the record list.
 */
package com.drarivex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.SpannableString;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.MapView;
import com.drarivex.android.db.FinanceProvider;
import com.drarivex.android.http.HttpGetResponse;
import com.drarivex.android.map.baidu.PicDetailBaiduMapActivity;
import com.drarivex.android.db.ShopProvider;
import com.drarivex.android.model.Finance;
import com.drarivex.android.model.Shop;
import com.drarivex.android.util.TextHelperUtil;
import com.drarivex.api.AddFriendApi;
import com.pi.common.PiApplication;
import com.pi.common.http.PiUrl;
import com.pi.common.model.PiComment;
import com.pi.common.preference.AppSharedPreference;
import com.pi.common.runnable.AddCommentRunnable;
import com.pi.common.runnable.AutoRegisterRunnable;
import com.pi.common.runnable.GetCommentListRunnable;
import com.pi.common.runnable.LoginRunnable;
import com.pi.common.util.CachePathUtil;
import com.pi.common.util.NativeUtil;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** A record's detail, comments, replies, resend, likes, report, save, Weibo share and its place on a map. */
@RunWith(RobolectricTestRunner.class)
public class DetailTest {

	/**
	 * Fixed values: class 0, category 1, amount 25.5 (which shows as "25.50"), shared 2, and a
	 * fixed latitude and longitude. The shop, when given, is stored in its own table as well. The
	 * record is read back by local id rather than returning f, so fields the sync stores, such as
	 * the server id checked later, are present.
	 */
	static Finance addRecord(Host host, String note, String pics, Shop shop, boolean sync) {
		Finance f = new Finance();
		f.setFinanceClass(0);
		f.setFinanceCategoryId(1);
		f.setFinanceAmt(25.5);
		f.setNote(note);
		f.setPicNameAll(pics);
		f.setShared(2);
		f.setTime(new Date());
		f.setFinanceTime(new Date());
		f.setLat(39.9);
		f.setLon(116.4);
		if (shop != null) {
			f.setShop(shop);
			new ShopProvider(PiApplication.piApplication.getDbHelper()).insertShop(shop);
		}
		new FinanceProvider(PiApplication.piApplication.getDbHelper()).insertFinance(f);
		// Tells the record list its data changed; the 300 ms wait lets it refresh before a test
		// clicks ll_finance_item.
		GetcaiApplication.financeFragment.addDataChanged();
		host.waitIdle(300);
		if (sync) {
			sync(host);
		}
		return new FinanceProvider(PiApplication.piApplication.getDbHelper()).queryFinance(f.getLocalId());
	}

	/**
	 * The upload runs from the current activity and needs real time, so the 1500 ms wait is what
	 * lets it finish before the server is queried.
	 */
	static void sync(Host host) {
		((GetcaiApplication) PiApplication.piApplication).doEditFinanceTask(host.current());
		host.waitIdle(1500);
	}

	static Shop shop(int id, String name) {
		Shop s = new Shop();
		s.setShopId(id);
		s.setShopName(name);
		return s;
	}

	static String commentAsOtherUser(long financeId, String note) throws Exception {
		AppSharedPreference p = AppSharedPreference.getInstance();
		String id = p.getUserId(), pw = p.getPassword(), name = p.getUserName();
		new AutoRegisterRunnable(PiApplication.mContext).run();
		String at = "@" + p.getUserName() + "(" + p.getUserId() + ")";
		PiComment c = new PiComment();
		c.setCommentNote(note);
		AddCommentRunnable.postComment(financeId, c);
		p.setUserId(id);
		p.setPassword(pw);
		p.setUserName(name);
		// The stored password is kept encrypted, so it is decrypted before logging the original
		// user back in.
		new LoginRunnable(Long.parseLong(id), NativeUtil.decrypt(pw), null).run();
		return at;
	}

	static List<String> shownNotes(Host host) {
		ListView lv = (ListView) host.find("lv");
		List<String> notes = new ArrayList<String>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			// Rows of the comment list that are not PiComment items are skipped, so only comment
			// texts are compared.
			if (lv.getAdapter().getItem(i) instanceof PiComment) {
				notes.add(((PiComment) lv.getAdapter().getItem(i)).getCommentNote());
			}
		}
		return notes;
	}

	static List<String> serverNotes(Finance f) {
		final List<String> notes = new ArrayList<String>();
		// The runnable runs on the test thread, but its handler is on the main looper. Without the
		// idle call the list would still be empty when it is returned. Only messages with what ==
		// 1 add notes, so any other reply yields an empty list.
		GetCommentListRunnable r = new GetCommentListRunnable(f, 0);
		r.setHandler(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 1) {
					for (PiComment c : (List<PiComment>) msg.obj) {
						notes.add(c.getCommentNote());
					}
				}
			}
		});
		r.run();
		shadowOf(Looper.getMainLooper()).idle();
		return notes;
	}

	static void photo(String name) throws Exception {
		Bitmap b = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		// Names match the pics strings given to addRecord, for example "p1,0;p2,0" refers to
		// p1.jpg and p2.jpg in the cache folder.
		FileOutputStream os = new FileOutputStream(new File(CachePathUtil.getInstance().getPicPath(), name + ".jpg"));
		b.compress(Bitmap.CompressFormat.JPEG, 90, os);
		os.close();
	}

	@Test
	public void recordWithTwoPhotosShowsThemAndItsFields() throws Exception {
		Host host = new Host().startMain();
		photo("p1");
		photo("p2");
		addRecord(host, "午饭", "p1,0;p2,0", shop(7, "老王面馆"), true);
		host.step("click ll_finance_item");
		String screen = host.screen();
		assertEquals(PicDetailActivity.class, host.current().getClass());
		assertTrue(screen, screen.contains("支出 餐饮") && screen.contains("25.50") && screen.contains("午饭")
				&& screen.contains("老王面馆"));
		ViewGroup photos = (ViewGroup) host.find("ll_finance_photo_selector");
		assertEquals(View.VISIBLE, photos.getChildAt(1).getVisibility());
		assertEquals(View.INVISIBLE, photos.getChildAt(2).getVisibility());
		assertTrue(host.find("ipv_photo_big").isShown());
	}

	@Test
	public void commentPostedShowsAndReachesServer() throws Exception {
		Host host = new Host().startMain();
		Finance f = addRecord(host, "晚饭", null, null, true);
		host.step("click ll_finance_item").step("type et_comment 好吃吗").step("click btn_send").waitIdle(1000);
		assertEquals("[好吃吗]", shownNotes(host).toString());
		assertEquals("[好吃吗]", serverNotes(f).toString());
	}

	@Test
	public void emptyOrOverlongCommentIsNotSent() throws Exception {
		Host host = new Host().startMain();
		Finance f = addRecord(host, "晚饭", null, null, true);
		// step trims the line to "type et_comment", which splits into two parts, so the field is
		// set to "" and the blank-comment toast is expected.
		host.step("click ll_finance_item").step("type et_comment   ").step("click btn_send");
		assertEquals("评论不能为空", ShadowToast.getTextOfLatestToast());
		StringBuilder s = new StringBuilder();
		// 141 characters, one more than the limit named in the expected toast.
		for (int i = 0; i < 141; i++) {
			s.append('字');
		}
		host.step("type et_comment " + s).step("click btn_send").waitIdle(800);
		assertEquals("评论最多140个字", ShadowToast.getTextOfLatestToast());
		assertTrue(shownNotes(host).isEmpty());
		assertTrue(serverNotes(f).isEmpty());
	}

	@Test
	public void replyNamesItsTarget() throws Exception {
		Host host = new Host().startMain();
		Finance f = addRecord(host, "晚饭", null, null, true);
		String other = commentAsOtherUser(f.getId(), "看起来不错");
		// The other user's row is found by its text; tapping it starts a reply, which prefills the
		// box with the mention and a space.
		host.step("click ll_finance_item").step("click 看起来不错");
		assertEquals(other + " ", ((TextView) host.find("et_comment")).getText().toString());
		((TextView) host.find("et_comment")).append("谢谢");
		host.step("click btn_send").waitIdle(1000);
		assertTrue(serverNotes(f).contains(other + " 谢谢"));
	}

	@Test
	public void commentOnUnsyncedRecordIsKeptAndResent() throws Exception {
		Host host = new Host().startMain();
		// Left unsynced, the record has no server id yet, so the comment can only be kept locally.
		// After sync the record is re-read to get its new id, and the stored comment must then be
		// on the server.
		Finance f = addRecord(host, "早饭", null, null, false);
		host.step("click ll_finance_item").step("type et_comment 记下了").step("click btn_send").waitIdle(1000);
		assertEquals("[记下了]", shownNotes(host).toString());
		sync(host);
		f = new FinanceProvider(PiApplication.piApplication.getDbHelper()).queryFinance(f.getLocalId());
		assertTrue(f.getId() > 0);
		assertEquals("[记下了]", serverNotes(f).toString());
	}

	@Test
	public void likeAddsOneCommentWithinItsLock() throws Exception {
		Host host = new Host().startMain();
		Finance f = addRecord(host, "晚饭", null, null, true);
		// Two quick taps must still produce a single comment, both on screen and on the server;
		// the 2500 ms wait outlasts the second tap.
		host.step("click ll_finance_item").step("click ibtn_like").step("click ibtn_like").waitIdle(2500);
		assertEquals("[[14]]", shownNotes(host).toString());
		assertEquals("[[14]]", serverNotes(f).toString());
	}

	@Test
	public void recordPlaceShowsOnAMap() throws Exception {
		Host host = new Host().startMain();
		// The record carries the coordinates addRecord sets, which the map screen is expected to
		// mark with at least one overlay.
		addRecord(host, "晚饭", null, null, false);
		host.step("click ll_finance_item").step("click ibtn_location").waitIdle(800);
		assertEquals(PicDetailBaiduMapActivity.class, host.current().getClass());
		assertTrue(((MapView) host.find("map_view")).getOverlays().size() > 0);
	}

	/**
	 * setResult keeps the raw body. The JSON array is filtered by each entry's "kind", and the
	 * "text" values are returned in server order.
	 */
	static List<String> serverLog(String kind) throws Exception {
		HttpGetResponse<String> get = new HttpGetResponse<String>() {
			@Override
			public void setResult(String data) {
				result = data;
			}
		};
		get.setUrl(PiUrl.BASE + "api/log/");
		JSONArray a = new JSONArray(get.getResult());
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < a.length(); i++) {
			if (kind.equals(a.getJSONObject(i).getString("kind"))) {
				texts.add(a.getJSONObject(i).getString("text"));
			}
		}
		return texts;
	}

	@Test
	public void reportOfAnotherUsersPictureReachesServer() throws Exception {
		Host host = new Host().startMain();
		AppSharedPreference p = AppSharedPreference.getInstance();
		String id = p.getUserId(), pw = p.getPassword(), name = p.getUserName();
		new AutoRegisterRunnable(PiApplication.mContext).run();
		String other = p.getUserName();
		photo("p3");
		// Created and synced while logged in as the other user, so the record belongs to them.
		Finance f = addRecord(host, "别人的晚饭", "p3,0", null, true);
		new AddFriendApi(Integer.parseInt(id)).halderHttpPost();
		// The local finance rows are dropped, so the record can be reached only through the other
		// user's profile, as a friend's record.
		PiApplication.piApplication.getDbHelper().getWritableDatabase().delete("finance", null, null);
		p.setUserId(id);
		p.setPassword(pw);
		p.setUserName(name);
		new LoginRunnable(Long.parseLong(id), NativeUtil.decrypt(pw), null).run();
		host.step("click tbtnMe").waitIdle(1500).step("click " + other + ":").waitIdle(1500);
		host.step("click ll_user_stats_finances").waitIdle(1500).step("click 25.50").waitIdle(1000);
		host.step("click ibtn_option").step("dialog 举报").waitIdle(1000);
		assertEquals("举报成功，谢谢！", ShadowToast.getTextOfLatestToast());
		// The log text expected is the record's server id followed by a space.
		assertEquals("[" + f.getId() + " ]", serverLog("accuse").toString());
	}

	@Test
	public void cachedPictureIsSavedToThePicturesFolder() throws Exception {
		Host host = new Host().startMain();
		// p5.jpg is never written, so there is no cached picture and saving must be disabled.
		addRecord(host, "没有缓存", "p5,0", null, false);
		host.step("click 没有缓存").waitIdle(1500).step("click ibtn_option");
		assertFalse(host.find("保存到相册").isEnabled());
		host.step("dialog 取消").step("back");
		photo("p4");
		addRecord(host, "晚饭", "p4,0", null, true);
		host.step("click 晚饭").waitIdle(1500).step("click ibtn_option");
		assertTrue(host.find("保存到相册").isEnabled());
		host.step("dialog 保存到相册").waitIdle(1500);
		assertEquals("图片已保存到相册", ShadowToast.getTextOfLatestToast());
		// The saved copy is expected under the public Pictures folder in a getcai subfolder, named
		// as the cached file.
		File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "getcai/p4.jpg");
		assertTrue(saved.length() > 0);
	}

	/**
	 * The camera shadow makes the shutter deliver the test JPEG, and native graphics gives real
	 * pixels for the check below.
	 */
	@Test
	@Config(shadows = Host.CameraWithPicture.class)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void recordSharedToWeiboFromAddScreenAndOptions() throws Exception {
		Host host = new Host().startMain();
		host.step("click fl_add_finance").step("type et_add_finance_activity_amt 20").step("click iv_add_photo");
		host.step("click ibtn_shutter").waitIdle(500).step("click btn_crop").waitIdle(1500);
		host.step("click fl_weibo").step("click 授权").step("click btn_add_finance_save").waitIdle(3000);
		String uid = AppSharedPreference.getInstance().getWeiboUid() + "/";
		List<String> shares = serverLog("share");
		assertEquals(1, shares.size());
		assertTrue(shares.get(0), shares.get(0).startsWith(uid));
		Bitmap joined = null;
		// Any cached file that decodes to a 614-pixel-wide bitmap is taken; the last one found
		// wins.
		for (File f : CachePathUtil.getInstance().getPicPath().listFiles()) {
			Bitmap b = BitmapFactory.decodeFile(f.getPath());
			joined = b != null && b.getWidth() == 614 ? b : joined;
		}
		// A pixel near the centre of that image must not be white, so the photo is drawn into it.
		int middle = joined.getPixel(306, 306);
		assertTrue(Integer.toHexString(middle), middle != Color.WHITE);
		host.step("click ll_finance_item").step("click ibtn_option").step("dialog 分享到微博").waitIdle(3000);
		shares = serverLog("share");
		assertEquals(2, shares.size());
		// The second share, made from the options dialog, must also start with the Weibo uid and
		// differ from the first.
		assertTrue(shares.get(1), shares.get(1).startsWith(uid) && !shares.get(1).equals(shares.get(0)));
	}

	@Test
	public void aNameTypedWithoutPickingAUserGetsNoProfileLink() {
		// A mention typed by hand, without picking a user, must get no link span.
		SpannableString note = TextHelperUtil.getModifiedString("lunch with @nobodypicked today");
		assertEquals(0, note.getSpans(0, note.length(), URLSpan.class).length);
	}
}
