package com.drarivex.android;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RatingBar;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import com.pi.common.PiApplication;
import com.pi.common.image.cache.FetcherHolder;

import server.GetcaiServer;

/**
 * The host's part under Robolectric: starts the server stand-in once and points the app's server
 * setting at it, launches the app as a phone would, follows the screens it opens and finishes, and
 * runs steps such as "click btnSave", "type etAmount 12", "pick lvShops 0", "back", "dialog 确定",
 * "wait 2000", "print", "png shot.png", "restart", "newphone". The phone has a GPS fix when the app
 * starts (-Dgetcai.location=LAT,LON, by default in the city of the server's venue table), and with
 * {@link CameraWithPicture} its camera takes a picture of the test JPEG.
 */
public class Host {
	private static GetcaiServer server;
	private final List<ActivityController<?>> stack = new ArrayList<ActivityController<?>>();
	private final List<Integer> requestCodes = new ArrayList<Integer>();
	public final StringBuilder out = new StringBuilder();

	public static synchronized GetcaiServer server() {
		if (server == null) {
			server = GetcaiServer.start(0);
			System.setProperty("getcai.server", server.baseUrl());
		}
		return server;
	}

	/** Statics that a new process starts without; Robolectric keeps classes loaded between tests. */
	private static final String[] PROCESS_STATE = { "com.pi.common.preference.AppSharedPreference.mInstance",
			"com.pi.common.util.CachePathUtil.instance", "com.pi.common.voice.AudioPlayer.instance",
			"com.pi.common.location.PiLocationListener.instance", "com.pi.common.PiApplication.mUser",
			"com.pi.common.PiApplication.mCommentHandler", "com.pi.common.PiApplication.mDialogCropPhotoTransit",
			"com.pi.common.image.cache.FetcherHolder.sSmallImageFetcher",
			"com.pi.common.image.cache.FetcherHolder.sLargeImageFetcher",
			"com.drarivex.android.GetcaiApplication.mGetcaiDbHelper", "com.drarivex.android.GetcaiApplication.RandomUsers",
			"com.drarivex.android.GetcaiApplication.mainActivity", "com.drarivex.android.GetcaiApplication.moreActivity",
			"com.drarivex.android.GetcaiApplication.autoRegisterActivity",
			"com.drarivex.android.GetcaiApplication.BaiduMapManager", "com.drarivex.android.GetcaiApplication.financeFragment",
			"com.drarivex.android.GetcaiApplication.followFeedFragment",
			"com.drarivex.android.util.ServiceUtil.mFeedServiceBinder", "com.drarivex.android.util.ServiceUtil.mConn",
			"com.drarivex.android.util.CheckUpdateUtil.apkUrl" };

	public Host() {
		server();
		newProcess();
		PiApplication.mImageWorker = FetcherHolder.getSmallImageFetcher();
	}

	/** Clears what a new process starts without (called for each test's application, and for a restart). */
	public static void newProcess() {
		System.setProperty("robolectric.bindRealServices", "true");
		// a window takes its own size and is kept inside the screen, as on a phone
		System.setProperty("robolectric.windowManager.useRequestedSize", "true");
		try {
			for (String f : PROCESS_STATE) {
				int dot = f.lastIndexOf('.');
				Field field = Class.forName(f.substring(0, dot)).getDeclaredField(f.substring(dot + 1));
				field.setAccessible(true);
				field.set(null, null);
			}
			Field pending = Class.forName("com.drarivex.android.util.ServiceUtil").getDeclaredField("mPendingListeners");
			pending.setAccessible(true);
			((List<?>) pending.get(null)).clear();
			// the feed threads of the process that ended end with it (those of every test's sandbox)
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				if (t.getClass().getName().equals("com.drarivex.android.service.FeedService$FeedThread")) {
					t.getClass().getMethod("setRunning", boolean.class).invoke(t, false);
					t.interrupt();
					t.join(10000);
				}
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		GetcaiApplication.getUnsentComments().clear();
		PiApplication.isLoginRuning = false;
		PiApplication.setLoginSuccess(false);
	}

	/** The host's camera, taking a picture of the test JPEG. */
	@Implements(Camera.class)
	public static class CameraWithPicture extends ShadowCamera {
		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			try {
				InputStream in = Host.class.getResourceAsStream("/RecordsTest/photo.jpg");
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] b = new byte[8192];
				for (int n; (n = in.read(b)) > 0;) {
					out.write(b, 0, n);
				}
				jpeg.onPictureTaken(out.toByteArray(), null);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** Gives the phone a GPS fix, unless it has one already: -Dgetcai.location=LAT,LON. */
	private static void locate(Application app) {
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		if (lm.getLastKnownLocation(LocationManager.GPS_PROVIDER) == null) {
			String[] ll = System.getProperty("getcai.location", "31.2304,121.4737").split(",");
			Location l = new Location(LocationManager.GPS_PROVIDER);
			l.setLatitude(Double.parseDouble(ll[0].trim()));
			l.setLongitude(Double.parseDouble(ll[1].trim()));
			l.setAccuracy(10);
			l.setTime(System.currentTimeMillis());
			shadowOf(lm).simulateLocation(l);
		}
	}

	/** Ends the app's process: its screens close and its statics are gone; the application starts again. */
	private void endProcess() {
		while (!stack.isEmpty()) {
			ActivityController<?> c = stack.remove(stack.size() - 1);
			requestCodes.remove(requestCodes.size() - 1);
			if (!c.get().isDestroyed()) {
				c.pause().stop().destroy();
			}
		}
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			d.dismiss();
		}
		shadowOf(Looper.getMainLooper()).idle();
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
		}
	}

	/** The same phone: the app's process ends and the launcher starts it again, its data kept. */
	public Host restart() {
		endProcess();
		RuntimeEnvironment.getApplication().onCreate();
		return launch();
	}

	/** Another phone on the same server: the app's data (databases, preferences, files) is cleared, then the launcher. */
	public Host newPhone() {
		endProcess();
		Application app = RuntimeEnvironment.getApplication();
		PiApplication.piApplication.getDbHelper().close();
		File data = new File(app.getApplicationInfo().dataDir);
		File[] prefs = new File(data, "shared_prefs").listFiles();
		for (File f : prefs == null ? new File[0] : prefs) {
			String name = f.getName().replaceFirst("\\.xml$", "");
			SharedPreferences p = app.getSharedPreferences(name, 0);
			p.edit().clear().commit();
			app.deleteSharedPreferences(name);
		}
		delete(data);
		delete(app.getExternalCacheDir());
		delete(app.getExternalFilesDir(null));
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "phone" + System.nanoTime());
		app.onCreate();
		return launch();
	}

	/** Deletes what the folder holds. */
	private static void delete(File dir) {
		File[] files = dir == null ? null : dir.listFiles();
		for (File f : files == null ? new File[0] : files) {
			delete(f);
			f.delete();
		}
	}

	/** Starts the launcher activity, as tapping the app's icon does. */
	public Host launch() {
		Application app = RuntimeEnvironment.getApplication();
		locate(app);
		Intent i = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		if (i == null) {
			i = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		}
		open(i, -1);
		return waitIdle(1500);
	}

	/** A first start as a new user: registers through the splash, then begins on the main screen. */
	public Host startMain() throws Exception {
		launch().waitIdle(2500);
		return step("click btn_begin");
	}

	public Host open(Intent i, int requestCode) {
		if (i.getComponent() == null) {
			ResolveInfo ri = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(i, 0);
			if (ri == null) {
				out.append("no activity for ").append(i).append('\n');
				System.out.println("no activity for " + i);
				return this;
			}
			i.setComponent(new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name));
		}
		try {
			if (!stack.isEmpty()) {
				top().pause().stop();
			}
			@SuppressWarnings("unchecked")
			Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(i.getComponent().getClassName());
			stack.add(Robolectric.buildActivity(c, i).setup());
			requestCodes.add(requestCode);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		return this;
	}

	private ActivityController<?> top() {
		return stack.get(stack.size() - 1);
	}

	public Activity current() {
		return stack.isEmpty() ? null : top().get();
	}

	/** Opens what the app started and closes what it finished, until nothing changes. */
	public Host follow() {
		boolean changed = true;
		while (changed) {
			changed = false;
			for (int k = stack.size() - 2; k >= 0 && !changed; k--) {
				if (stack.get(k).get().isFinishing() || stack.get(k).get().isDestroyed()) {
					finish(k); // a finished screen in the background is destroyed at once, as on a phone
					changed = true;
				}
			}
			if (changed) {
				continue;
			}
			Activity cur = current();
			if (cur != null) {
				ShadowActivity.IntentForResult ifr = shadowOf(cur).getNextStartedActivityForResult();
				if (ifr != null) {
					if (shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() == ifr.intent) {
						shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
					}
					open(ifr.intent, ifr.requestCode);
					changed = true;
					continue;
				}
			}
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next != null) {
				open(next, -1);
				ShadowActivity.IntentForResult logged = current() == null ? null
						: shadowOf(current()).peekNextStartedActivityForResult();
				if (logged != null && logged.intent == next) { // the same start, logged for results too
					shadowOf(current()).getNextStartedActivityForResult();
				}
				changed = true;
				continue;
			}
			if (cur != null && (cur.isFinishing() || cur.isDestroyed())) {
				finish(stack.size() - 1); // the screens under it were closed above
				changed = true;
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
		return this;
	}

	private void finish(int k) {
		ActivityController<?> c = stack.remove(k);
		int requestCode = requestCodes.remove(k);
		Activity a = c.get();
		boolean wasTop = k == stack.size();
		if (!a.isDestroyed()) {
			c.pause().stop().destroy();
		}
		if (wasTop && !stack.isEmpty()) {
			Activity under = current();
			if (requestCode >= 0) {
				ShadowActivity sa = shadowOf(a);
				shadowOf(under).receiveResult(a.getIntent(),
						sa.getResultCode(), sa.getResultIntent());
			}
			top().restart().resume();
		}
	}

	/** Lets the main looper and background work run for the given time. */
	public Host waitIdle(long ms) {
		long end = System.currentTimeMillis() + ms;
		do {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			follow();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return this;
			}
		} while (System.currentTimeMillis() < end);
		return this;
	}

	/** The window shown on top: the latest showing dialog, else the current activity. */
	public View root() {
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (int k = dialogs.size() - 1; k >= 0; k--) {
			Dialog d = dialogs.get(k);
			if (d.isShowing() && d.getWindow() != null) {
				return d.getWindow().getDecorView();
			}
		}
		return current() == null ? null : current().getWindow().getDecorView();
	}

	/** A view by its id name or by its visible text, in the top window first. */
	public View find(String key) {
		View v = find(root(), key);
		if (v == null && current() != null) {
			v = find(current().getWindow().getDecorView(), key);
		}
		if (v == null) {
			throw new AssertionError("no view '" + key + "' on " + screen());
		}
		return v;
	}

	private static View find(View root, String key) {
		if (root == null) {
			return null;
		}
		int id = root.getResources().getIdentifier(key, "id", root.getContext().getPackageName());
		if (id != 0) {
			View v = root.findViewById(id);
			if (v != null && v.isShown()) {
				return v;
			}
		}
		return findText(root, key);
	}

	private static View findText(View v, String text) {
		if (!v.isShown()) {
			return null;
		}
		if (v instanceof TextView && text.equals(String.valueOf(((TextView) v).getText()).trim())) {
			return v;
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int k = 0; k < g.getChildCount(); k++) {
				View f = findText(g.getChildAt(k), text);
				if (f != null) {
					return f;
				}
			}
		}
		return null;
	}

	/** The view itself if it takes clicks, else its nearest ancestor that does. */
	private static View clickable(View v) {
		for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null) {
			if (p.isClickable() || p.isLongClickable()) {
				return p;
			}
		}
		return v;
	}

	/** A tap on a list row that has no click handler of its own: the list's item click. */
	private static boolean itemClick(View v) {
		for (View p = v; p != null && p.getParent() instanceof View; p = (View) p.getParent()) {
			if (p.isClickable() || p.isLongClickable()) {
				return false;
			}
			if (p.getParent() instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) p.getParent();
				int pos = list.getPositionForView(p);
				return list.performItemClick(p, pos, list.getItemIdAtPosition(pos)) || true;
			}
		}
		return false;
	}

	/** The activity's name and the texts that show, one a line. */
	public String screen() {
		StringBuilder s = new StringBuilder("[" + (current() == null ? "-" : current().getClass().getSimpleName()) + "]\n");
		texts(root(), s);
		return s.toString();
	}

	private static void texts(View v, StringBuilder s) {
		if (v == null || !v.isShown()) {
			return;
		}
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			if (t != null && t.toString().trim().length() > 0) {
				s.append(t.toString().trim()).append('\n');
			}
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int k = 0; k < g.getChildCount(); k++) {
				texts(g.getChildAt(k), s);
			}
		}
	}

	public void png(File f) throws Exception {
		View v = root();
		int w = Math.max(v.getWidth(), 1), h = Math.max(v.getHeight(), 1);
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		if (f.getAbsoluteFile().getParentFile() != null) {
			f.getAbsoluteFile().getParentFile().mkdirs();
		}
		FileOutputStream os = new FileOutputStream(f);
		b.compress(Bitmap.CompressFormat.PNG, 100, os);
		os.close();
	}

	/** Runs one step line; returns this for chaining. */
	public Host step(String line) throws Exception {
		line = line.trim();
		if (line.isEmpty() || line.startsWith("#")) {
			return this;
		}
		String[] p = line.split("\\s+", 3);
		String arg = line.length() > p[0].length() ? line.substring(p[0].length()).trim() : "";
		switch (p[0]) {
		case "click": {
			View v = find(arg);
			if (!itemClick(v)) {
				clickable(v).performClick();
			}
			break;
		}
		case "longclick":
			clickable(find(arg)).performLongClick();
			break;
		case "type": {
			View v = find(p[1]);
			if (v instanceof RatingBar) {
				((RatingBar) v).setRating(Float.parseFloat(p[2]));
			} else {
				((TextView) v).setText(p.length > 2 ? p[2] : "");
			}
			break;
		}
		case "pick": {
			AdapterView<?> list = (AdapterView<?>) find(p[1]);
			int pos = Integer.parseInt(p[2]);
			list.performItemClick(list.getAdapter().getView(pos, null, list), pos, list.getItemIdAtPosition(pos));
			break;
		}
		case "back":
			current().onBackPressed();
			break;
		case "dialog":
			clickable(find(arg)).performClick();
			break;
		case "wait":
			waitIdle(arg.isEmpty() ? 1500 : Long.parseLong(arg));
			break;
		case "print":
			out.append(screen());
			System.out.print(screen());
			break;
		case "png":
			png(new File(arg));
			break;
		case "restart":
			restart();
			break;
		case "newphone":
			newPhone();
			break;
		default:
			throw new IllegalArgumentException("unknown step: " + line);
		}
		return waitIdle(300);
	}

	public Host steps(List<String> lines) throws Exception {
		for (String l : lines) {
			step(l);
		}
		return this;
	}
}
