/*
 * Robolectric tests of account flows, checked against what the server answers to the app's own API
 * classes. Each test builds screens through Host and drives them with step strings such as "click
 * <view>" and "type <view> <text>". It then checks toasts, the current activity, stored
 * preferences and the server's answers. Accounts that must exist beforehand are made through the
 * same register and auto-register requests another phone would send, with clock-based addresses so
 * reruns do not collide. Tests that act as a new phone set a fresh ANDROID_ID or clear
 * AppSharedPreference before launching.
 */
package com.drarivex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.widget.ImageView;

import com.drarivex.android.http.HttpAuthException;
import com.drarivex.android.service.IRemoteBinder;
import com.drarivex.android.service.PiSSOInfo;
import com.drarivex.android.service.RemoteService;
import com.drarivex.android.ui.base.DialogResetPasswordEmailSent;
import com.drarivex.api.GetUseridAPI;
import com.drarivex.api.LoginApi;
import com.pi.common.api.GetUserDetailApi;
import com.pi.common.model.PiUser;
import com.pi.common.model.PiUser.FriendType;
import com.pi.common.preference.AppSharedPreference;
import com.pi.common.runnable.AutoRegisterRunnable;
import com.pi.common.runnable.FollowUserRunnable;
import com.pi.common.runnable.GetAccountProfileRunnable;
import com.pi.common.runnable.LoginRunnable;
import com.pi.common.util.NativeUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Password after auto-register, single sign-on, email login and register, Weibo, follow, profile, email and password. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	/**
	 * Reads the app's own string resource, so assertions compare with exactly the text the screens
	 * and toasts use.
	 */
	private static String str(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	private static String uniqueEmail(String name) {
		return name + System.nanoTime() % 100000000 + "@example.com";
	}

	/** An account made by email through the app's own register request, as another phone would. */
	static int emailAccount(String email, String password) throws Exception {
		new Host();
		// The local part of the address becomes the user name, which later tests look for on the
		// Me page; the trimmed response body is parsed as the new user id.
		return Integer.parseInt(new LoginApi().registerUser(email.split("@")[0], email, password, 0).trim());
	}

	private static boolean logsIn(int userId, String password) throws Exception {
		try {
			// A refused login surfaces as HttpAuthException; any other exception is not caught and
			// fails the test.
			new LoginApi().validUser(userId, password);
			return true;
		} catch (HttpAuthException e) {
			return false;
		}
	}

	private static Host open(Host host, Class<?> screen) {
		return host.open(new Intent(host.current(), screen), -1).waitIdle(500);
	}

	@Test
	public void autoRegisteredPasswordCanBeSet() throws Exception {
		// A first launch auto-registers an account; "abc" is too short, so only the length toast
		// appears and nothing is changed.
		Host host = new Host().launch().waitIdle(2500).step("click ll_password").step("type et_password abc").step("click tv_ok");
		assertEquals(str(R.string.check_password_legth), ShadowToast.getTextOfLatestToast());
		host.step("type et_password newpass1").step("click tv_ok").waitIdle(1500);
		// The new password must show on screen, be stored encrypted (decrypt gives it back) and be
		// accepted by the server for the stored user id.
		assertTrue(host.screen().contains("newpass1"));
		assertEquals("newpass1", NativeUtil.decrypt(AppSharedPreference.getInstance().getPassword()));
		assertTrue(logsIn(AppSharedPreference.getInstance().validUserId(), "newpass1"));
	}

	/** 切换用户 logs in by 得财号 (a wrong password refused) and by email; the Me page shows who logged in. */
	@Test
	public void changeUserLogsInByIdAndByEmail() throws Exception {
		String a = uniqueEmail("ida"), b = uniqueEmail("mailb");
		// Both accounts are made on the server before the app signs in; the prefixes differ so
		// that the contains checks below can tell A from B.
		int idA = emailAccount(a, "secret12"), idB = emailAccount(b, "secret34");
		Host host = new Host().startMain().step("click tbtnMe").step("click ibtn_setting").step("click 切换用户");
		// 切换用户 is the switch-user entry; the account is typed here by its numeric id, with a wrong
		// password first.
		host.step("type et_user_email_edit " + idA).step("type et_password_edit wrong123").step("click btn_signin").waitIdle(1500);
		assertEquals(str(R.string.login_status_invalid_password), ShadowToast.getTextOfLatestToast());
		// A refused password must leave the user on the login screen.
		assertEquals(LoginActivity.class, host.current().getClass());
		host.step("type et_password_edit secret12").step("click btn_signin").waitIdle(3000);
		assertEquals(idA, AppSharedPreference.getInstance().validUserId());
		assertEquals(a.split("@")[0], AppSharedPreference.getInstance().getUserName());
		host.step("click tbtnMe");
		assertTrue(host.screen().contains(a.split("@")[0]));
		// The second switch uses the email address instead of the id, and the Me page must then
		// show only B's name.
		host.step("click ibtn_setting").step("click 切换用户").step("type et_user_email_edit " + b)
				.step("type et_password_edit secret34").step("click btn_signin").waitIdle(3000).step("click tbtnMe");
		assertEquals(idB, AppSharedPreference.getInstance().validUserId());
		assertTrue(host.screen().contains(b.split("@")[0]));
		assertFalse(host.screen().contains(a.split("@")[0]));
	}

	/** The old register screen takes a free address typed after a taken one was checked, and keeps the password encrypted. */
	@Test
	public void registerWithAFreeAddressAfterATakenOneWasChecked() throws Exception {
		String taken = uniqueEmail("taken"), free = uniqueEmail("free");
		emailAccount(taken, "secret12");
		Host host = new Host().startMain().open(new Intent(RuntimeEnvironment.getApplication(), UserRegisterActivity.class), -1);
		// Focus moves on the email field mimic a user leaving it; the wait lets the check of the
		// taken address finish before the free one is typed.
		host.find("et_user_email_edit").requestFocus();
		host.step("type et_user_email_edit " + taken).find("et_password_edit").requestFocus();
		host.waitIdle(1500).find("et_user_email_edit").requestFocus();
		host.step("type et_user_email_edit " + free).step("type et_password_edit secret34").step("type et_username_edit free")
				.step("click btn_register").waitIdle(3000);
		// Registration succeeded only if the server now resolves the free address to a user id.
		assertTrue(new GetUseridAPI(free).getUserid() > 0);
		// The raw preference file named after the app must not hold the typed password as plain
		// text, while spUtil still returns it decrypted.
		String stored = RuntimeEnvironment.getApplication().getSharedPreferences(str(R.string.app_name), 0).getString("password", null);
		assertFalse(stored, "secret34".equals(stored));
		assertEquals("secret34", GetcaiApplication.spUtil.getPassword());
	}

	private static Host editProfile() throws Exception {
		// A started app moved to the Me tab and then to 编辑资料, the edit-profile screen.
		return new Host().startMain().step("click tbtnMe").step("click 编辑资料");
	}

	/**
	 * Binds a fresh address and returns it, so a test can go on to change it.
	 */
	private static String bind(Host host) throws Exception {
		String email = uniqueEmail("bind");
		host.step("click ll_bind_email").step("type et_email " + email).step("click btn_comfirm").waitIdle(1500);
		return email;
	}

	@Test
	public void bindEmail() throws Exception {
		// "bad@" fails the address pattern, so only the toast appears and no request is made.
		Host host = editProfile().step("click ll_bind_email").step("type et_email bad@").step("click btn_comfirm");
		assertEquals(str(R.string.email_parttern_error), ShadowToast.getTextOfLatestToast());
		String email = uniqueEmail("bind");
		host.step("type et_email " + email).step("click btn_comfirm").waitIdle(1500);
		assertEquals(str(R.string.bind_email_success), ShadowToast.getTextOfLatestToast());
		assertEquals(EditProfileActivity.class, host.current().getClass());
		assertTrue(host.screen().contains(email));
		// The server must now resolve the bound address to the signed-in user.
		assertEquals(AppSharedPreference.getInstance().validUserId(), new GetUseridAPI(email).getUserid());
	}

	@Test
	public void changeEmail() throws Exception {
		Host host = editProfile();
		String old = bind(host);
		// Submitting the address already bound is refused with check_email_old.
		host.step("click ll_bind_email").step("type et_email " + old).step("click btn_email");
		assertEquals(str(R.string.check_email_old), ShadowToast.getTextOfLatestToast());
		String email = uniqueEmail("edit");
		host.step("type et_email " + email).step("click btn_email").waitIdle(1500);
		assertEquals(str(R.string.edit_email_success), ShadowToast.getTextOfLatestToast());
		assertTrue(host.screen().contains(email));
		assertEquals(AppSharedPreference.getInstance().validUserId(), new GetUseridAPI(email).getUserid());
	}

	@Test
	public void changedPasswordIsTheOneThatLogsIn() throws Exception {
		Host host = editProfile().step("click 修改密码");
		String old = NativeUtil.decrypt(AppSharedPreference.getInstance().getPassword());
		int id = AppSharedPreference.getInstance().validUserId();
		// The server refuses a wrong old password, so the toast is the invalid-password one.
		host.step("type et_old_password wrongold").step("type et_new_password newpass2").step("type et_check_password newpass2")
				.step("click btn_save").waitIdle(1500);
		assertEquals(str(R.string.login_status_invalid_password), ShadowToast.getTextOfLatestToast());
		// The new-password field still holds newpass2; a different confirmation is refused on the
		// phone, which is why no wait follows.
		host.step("type et_old_password " + old).step("type et_check_password newpass3").step("click btn_save");
		assertEquals(str(R.string.check_password), ShadowToast.getTextOfLatestToast());
		host.step("type et_check_password newpass2").step("click btn_save").waitIdle(1500);
		assertEquals(str(R.string.edit_password_success), ShadowToast.getTextOfLatestToast());
		// After the change the server takes the new password and refuses the old one.
		assertTrue(logsIn(id, "newpass2"));
		assertTrue(!logsIn(id, old));
	}

	/** From a new phone's first screen: 已有账号 → 忘记密码. */
	@Test
	public void resetPasswordMailIsSent() throws Exception {
		String email = uniqueEmail("reset");
		emailAccount(email, "secret12");
		// 已有账号 leads to the login screen, from which 忘记密码 starts the reset.
		Host host = new Host().launch().waitIdle(2500).step("click btn_change_user");
		// An address the server does not know gets email_not_in_getcai; a registered one then gets
		// the sent-mail dialog showing the address.
		host.step("type et_user_email_edit " + uniqueEmail("nobody")).step("click tv_forget_password").step("click btn_comfirm").waitIdle(1500);
		assertEquals(str(R.string.email_not_in_getcai), ShadowToast.getTextOfLatestToast());
		host.step("type et_user_email_edit " + email).step("click btn_comfirm").waitIdle(1500);
		assertTrue(ShadowDialog.getLatestDialog() instanceof DialogResetPasswordEmailSent);
		assertTrue(host.screen().contains(email));
	}

	@Test
	public void passwordChangedThroughWeiboLogsIn() throws Exception {
		// A fresh device id makes this run act as a different phone from earlier tests.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID,
				"dev" + System.nanoTime());
		// Binding through 授权 must leave a Weibo uid stored for the current user.
		Host host = editProfile().step("click ll_bind_weibo").step("click 授权").waitIdle(1500);
		int id = AppSharedPreference.getInstance().validUserId();
		assertTrue(AppSharedPreference.getInstance().getWeiboUid() > 0);
		host.step("click tbtnMe").step("click 编辑资料").step("click 修改密码").step("click btn_weibo");
		assertEquals(EditPasswordWithWeiboActivity.class, host.current().getClass());
		// The Weibo path lets a new password be set after a second authorisation without typing
		// the old one.
		host.step("click btn_weibo").step("click 授权").waitIdle(1500);
		host.step("type et_new_password newpass4").step("type et_check_password newpass4").step("click btn_save").waitIdle(1500);
		assertEquals(str(R.string.edit_password_success), ShadowToast.getTextOfLatestToast());
		assertTrue(!(host.current() instanceof EditPasswordActivity));
		final List<Integer> what = new ArrayList<Integer>();
		LoginRunnable login = new LoginRunnable(id, "newpass4", null);
		// Records the what code of every message the runnable sends; idling the main looper
		// delivers them before the check, and this test expects 1 first for the new password.
		login.setHandler(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				what.add(msg.what);
			}
		});
		login.run();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Integer.valueOf(1), what.get(0));
	}

	@Test
	public void singleSignOnHandsTheStoredLoginToASiblingApp() throws Exception {
		new Host().startMain();
		AppSharedPreference pref = AppSharedPreference.getInstance();
		String id = pref.getUserId(), password = pref.getPassword();
		// Binds the app's own RemoteService the way a sibling app would; the info must carry the
		// stored user id and the stored, still encrypted, password.
		IBinder binder = Robolectric.setupService(RemoteService.class).onBind(new Intent());
		final PiSSOInfo info = IRemoteBinder.Stub.asInterface(binder).getPiSSOInfo();
		assertEquals(id, info.getLoginName());
		assertEquals(password, info.getPassword());

		// With this app's login cleared, a fake sibling service is registered for the intent so
		// that relaunching can only get its login from there.
		pref.clear();
		Intent sso = new Intent("com.drarivex.picamera.service.RemoteService").setPackage("com.drarivex.picamera");
		ResolveInfo ri = new ResolveInfo();
		ri.serviceInfo = new ServiceInfo();
		ri.serviceInfo.packageName = "com.drarivex.picamera";
		ri.serviceInfo.name = "com.drarivex.picamera.service.RemoteService";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(sso.getAction()), ri);
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(sso,
				new ComponentName(ri.serviceInfo.packageName, ri.serviceInfo.name), new IRemoteBinder.Stub() {
					@Override
					public PiSSOInfo getPiSSOInfo() {
						return info;
					}
				});
		// Landing on MainActivity with the same user id shows that the login came from the
		// sibling's binder.
		Host again = new Host().launch().waitIdle(1500);
		assertEquals(MainActivity.class, again.current().getClass());
		assertEquals(id, pref.getUserId());
	}

	/** Then 切换用户 by that Weibo from another account drops that account's records. */
	@Test
	public void weiboSignInBindsThenLogsInOnAnotherPhone() throws Exception {
		String other = uniqueEmail("other");
		emailAccount(other, "secret12");
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID,
				"dev" + System.nanoTime());
		Host host = new Host().launch().waitIdle(2500);
		AppSharedPreference pref = AppSharedPreference.getInstance();
		// A first launch auto-registers; binding Weibo through ll_import_from_weibo must keep that
		// same account.
		int first = pref.validUserId();
		host.step("click ll_import_from_weibo").step("click 授权").waitIdle(1500);
		assertTrue(host.current() instanceof FollowRandomUserActivity || host.current() instanceof MainActivity);
		assertEquals(first, pref.validUserId());
		long weiboUid = pref.getWeiboUid();
		assertTrue(weiboUid > 0);

		pref.clear();
		// After clearing, a relaunch auto-registers a different account; the Weibo import then
		// logs back into the first one.
		Host again = new Host().launch().waitIdle(2500);
		assertTrue(pref.validUserId() != first);
		again.step("click ll_import_from_weibo").step("click 授权").waitIdle(1500);
		assertEquals(MainActivity.class, again.current().getClass());
		assertEquals(first, pref.validUserId());
		assertEquals(weiboUid, pref.getWeiboUid());

		again.step("click tbtnMe").step("click ibtn_setting").step("click 切换用户").step("type et_user_email_edit " + other)
				.step("type et_password_edit secret12").step("click btn_signin").waitIdle(3000);
		// The 36.80 record is added while signed in as the other account; switching back by Weibo
		// must leave it off the finance list.
		again.step("click fl_add_finance").step("type et_add_finance_activity_amt 36.80").step("click btn_add_finance_save").waitIdle(1000);
		assertTrue(again.step("click tbtnFinance").screen().contains("36.80"));
		again.step("click tbtnMe").step("click ibtn_setting").step("click 切换用户").step("click ll_weibo").step("click 授权").waitIdle(3000);
		assertEquals(first, pref.validUserId());
		assertFalse(again.step("click tbtnFinance").screen().contains("36.80"));
	}

	/** A new account on the server, as another phone's first start makes it: its id and name. */
	private static String[] otherUser(long... follows) {
		// The runnables run synchronously and leave the new account in AppSharedPreference, so the
		// follows are made as that account and the returned id and name are read back from there.
		new AutoRegisterRunnable(RuntimeEnvironment.getApplication()).run();
		for (long id : follows)
			new FollowUserRunnable(id).run();
		AppSharedPreference pref = AppSharedPreference.getInstance();
		return new String[] { pref.getUserId(), pref.getUserName() };
	}

	@Test
	public void weiboSignUpOffersTheMostFollowedUsersToFollow() throws Exception {
		new Host();
		String[] a = otherUser(), b = otherUser();
		long ida = Long.parseLong(a[0]), idb = Long.parseLong(b[0]);
		// Two more accounts each follow a and b, making them the most followed; the preferences
		// are cleared afterwards because each otherUser call overwrote them.
		otherUser(ida, idb);
		otherUser(ida, idb);
		AppSharedPreference.getInstance().clear();
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID,
				"dev" + System.nanoTime());
		Host host = new Host().launch().waitIdle(2500);
		host.step("click ll_import_from_weibo").step("click 授权").waitIdle(1500);
		assertEquals(FollowRandomUserActivity.class, host.current().getClass());
		// Moves the main looper's clock four seconds on, so that delayed work on the follow screen
		// runs before the names are read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		host.waitIdle(1500);
		List<String> shown = Arrays.asList(host.screen().split("\n"));
		assertTrue(shown.toString(), shown.contains(a[1]) && shown.contains(b[1]));
		// After clicking b's name, following must leave a followed and b not, so the click removes
		// b from the selection.
		host.step("click " + b[1]).step("click 关注他们").waitIdle(3000);
		assertEquals(MainActivity.class, host.current().getClass());
		assertEquals(FriendType.FOLLOWED, new GetUserDetailApi(ida).getResult().getPiFriendType());
		assertFalse(FriendType.FOLLOWED == new GetUserDetailApi(idb).getResult().getPiFriendType());
	}

	@Test
	public void profileIsEditedOnTheServer() throws Exception {
		Host host = editProfile();
		assertEquals(EditProfileActivity.class, host.current().getClass());
		File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gallery.jpg");
		// The test photo is copied into the cache dir and handed back as the gallery result, and
		// the crop result follows with no data.
		Files.copy(AccountTest.class.getResourceAsStream("/RecordsTest/photo.jpg"), picture.toPath(), StandardCopyOption.REPLACE_EXISTING);
		host.step("click ll_avatar").step("click 从相册选择");
		shadowOf(host.current()).receiveResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(picture)));
		shadowOf(host.current()).receiveResult(new Intent("com.android.camera.action.CROP").setDataAndType(Uri.fromFile(picture), "image/*"),
				Activity.RESULT_OK, null);
		// A time-based suffix makes the name differ from any earlier run.
		String name = "新名" + System.nanoTime() % 10000;
		host.waitIdle(2500).step("type et_username " + name).step("click ctv_gender_male").step("click btn_comfirm").waitIdle(2500);
		assertEquals(str(R.string.edit_account_profile_success), ShadowToast.getTextOfLatestToast());
		assertEquals(MainActivity.class, host.current().getClass());
		assertTrue(host.screen().contains(name));
		Bitmap shown = ((BitmapDrawable) ((ImageView) host.find("iv_avatar")).getDrawable()).getBitmap();
		// The avatar shown must be a bitmap read from the app's cache/pic folder.
		assertTrue(shadowOf(shown).getDescription(), shadowOf(shown).getDescription().contains("/cache/pic/"));
		// Local name, avatar and account hash are emptied so that the profile read next can only
		// come from the server.
		AppSharedPreference.getInstance().setUserName("");
		AppSharedPreference.getInstance().setUserAvatar("");
		GetcaiApplication.spUtil.setAccountHash("");
		new GetAccountProfileRunnable().run();
		PiUser me = AppSharedPreference.getInstance().getMyUser();
		assertEquals(name, me.getUserName());
		// Gender 1 is what clicking ctv_gender_male must produce on the server.
		assertEquals(1, me.getGender());
		assertTrue(me.getAvatarUrl(), me.getAvatarUrl().startsWith("a_"));
	}
}
