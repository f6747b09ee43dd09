/*
 * Keeps HTTP cookies in memory, keyed by name, domain and path, and mirrors each one as a
 * hex-encoded serialized entry in the "cookies" preferences file. Every change goes to the map and
 * the file under the instance lock and is committed at once. reload() rebuilds the map from the
 * file, and the constructor calls it, so a new instance starts with what was saved. The same file
 * also holds a separate token entry, which clear() wipes along with the cookies.
 */
package com.pi.common.preference;

import android.content.Context;
import android.content.SharedPreferences;

import com.pi.common.PiApplication;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;

/**
 * The session cookies (sessionid, csrftoken), kept in the "cookies" preferences file so that they
 * outlive the process and are shared with the feed service. Every instance reads and writes the
 * same file; reload() rereads it.
 */
public class PersistentCookieStore implements CookieStore {

	private static final String FILE_NAME = "cookies";
	private static final String COOKIE_PREFIX = "cookie_";
	private static final String TOKEN = "token";
	private static final String CSRF_TOKEN = "csrftoken";

	private final SharedPreferences mPreferences;
	/**
	 * LinkedHashMap keeps insertion order, which decides which csrftoken cookie getCsrfToken finds
	 * first.
	 */
	private final Map<String, Cookie> mCookies = new LinkedHashMap<String, Cookie>();

	public PersistentCookieStore(Context context) {
		mPreferences = context.getSharedPreferences(FILE_NAME, Context.MODE_MULTI_PROCESS);
		reload();
	}

	/** The store the app's http clients use (PiApplication.persistentCookieStore), made if missing. */
	public static synchronized PersistentCookieStore getInstance() {
		if (PiApplication.persistentCookieStore == null) {
			// The store lives in a PiApplication field, so it is shared with anything that reads
			// that field directly.
			PiApplication.persistentCookieStore = new PersistentCookieStore(PiApplication.mContext);
		}
		return PiApplication.persistentCookieStore;
	}

	private static String keyOf(Cookie cookie) {
		// For example, name "sessionid", domain ".host" and path "/" give "sessionid@.host/",
		// stored under "cookie_sessionid@.host/"; a null domain or path appears as "null".
		return cookie.getName() + "@" + cookie.getDomain() + cookie.getPath();
	}

	/** Rereads the cookies from the file (another process may have changed them). */
	public synchronized void reload() {
		mCookies.clear();
		for (Map.Entry<String, ?> entry : mPreferences.getAll().entrySet()) {
			// The prefix check skips the token entry. Entries that fail to decode are left out of
			// the map but stay in the file.
			if (entry.getKey().startsWith(COOKIE_PREFIX) && entry.getValue() instanceof String) {
				Cookie cookie = decode((String) entry.getValue());
				if (cookie != null) {
					mCookies.put(entry.getKey().substring(COOKIE_PREFIX.length()), cookie);
				}
			}
		}
	}

	@Override
	public synchronized void addCookie(Cookie cookie) {
		if (cookie == null) {
			return;
		}
		String key = keyOf(cookie);
		SharedPreferences.Editor editor = mPreferences.edit();
		// A cookie that has already expired acts as a deletion of any stored cookie with the same
		// key.
		if (cookie.isExpired(new Date())) {
			mCookies.remove(key);
			editor.remove(COOKIE_PREFIX + key);
		} else {
			mCookies.put(key, cookie);
			// If encode returns null, putString with null removes the key, so the cookie is kept
			// only in memory.
			editor.putString(COOKIE_PREFIX + key, encode(cookie));
		}
		editor.commit();
	}

	@Override
	public synchronized List<Cookie> getCookies() {
		// Returns a copy, so callers can iterate it without holding the lock.
		return new ArrayList<Cookie>(mCookies.values());
	}

	@Override
	public synchronized boolean clearExpired(Date date) {
		boolean removed = false;
		SharedPreferences.Editor editor = mPreferences.edit();
		// Iterates over a copy of the keys because entries are removed from the map inside the
		// loop.
		for (String key : new ArrayList<String>(mCookies.keySet())) {
			if (mCookies.get(key).isExpired(date)) {
				mCookies.remove(key);
				editor.remove(COOKIE_PREFIX + key);
				removed = true;
			}
		}
		editor.commit();
		return removed;
	}

	/** Forgets all cookies and the token, in memory and in the file. */
	@Override
	public synchronized void clear() {
		mCookies.clear();
		mPreferences.edit().clear().commit();
	}

	/** The CSRF token: the one set with setToken, else the csrftoken cookie's value. */
	public String getToken() {
		// Reads only the preferences and takes no lock until it falls back to the synchronized
		// getCsrfToken.
		String token = mPreferences.getString(TOKEN, null);
		return token != null ? token : getCsrfToken();
	}

	public void setToken(String token) {
		mPreferences.edit().putString(TOKEN, token).commit();
	}

	/** The value of the csrftoken cookie, or null. */
	public synchronized String getCsrfToken() {
		for (Cookie cookie : mCookies.values()) {
			if (CSRF_TOKEN.equals(cookie.getName())) {
				return cookie.getValue();
			}
		}
		return null;
	}

	private static String encode(Cookie cookie) {
		BasicClientCookie copy = new BasicClientCookie(cookie.getName(), cookie.getValue());
		copy.setDomain(cookie.getDomain());
		copy.setPath(cookie.getPath());
		copy.setExpiryDate(cookie.getExpiryDate());
		copy.setSecure(cookie.isSecure());
		copy.setVersion(cookie.getVersion());
		copy.setComment(cookie.getComment());
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			Object data = cookie instanceof java.io.Serializable ? cookie : copy;
			// Where the platform's cookie class is not serializable, its fields are written instead.
			if (!(data instanceof java.io.Serializable))
				data = new Object[] { copy.getName(), copy.getValue(), copy.getDomain(), copy.getPath(),
						copy.getExpiryDate(), copy.isSecure(), copy.getVersion(), copy.getComment() };
			out.writeObject(data);
			out.close();
			StringBuilder hex = new StringBuilder();
			for (byte b : bytes.toByteArray()) {
				// Two lowercase hex digits per byte; the byte -1 becomes 255 after masking and is
				// written as "ff".
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			return null;
		}
	}

	private static Cookie decode(String hex) {
		try {
			// Each pair of hex digits becomes one byte, and an odd trailing digit is ignored.
			byte[] bytes = new byte[hex.length() / 2];
			for (int i = 0; i < bytes.length; i++) {
				bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
			}
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes));
			Object data = in.readObject();
			in.close();
			// The field order here must match the Object[] array built in encode.
			if (data instanceof Object[]) {
				Object[] fields = (Object[]) data;
				BasicClientCookie cookie = new BasicClientCookie((String) fields[0], (String) fields[1]);
				cookie.setDomain((String) fields[2]);
				cookie.setPath((String) fields[3]);
				cookie.setExpiryDate((Date) fields[4]);
				cookie.setSecure((Boolean) fields[5]);
				cookie.setVersion((Integer) fields[6]);
				cookie.setComment((String) fields[7]);
				return cookie;
			}
			// A stored object that is not a Cookie throws ClassCastException, which is caught, so
			// decode returns null.
			return (Cookie) data;
		} catch (Exception e) {
			return null;
		}
	}
}
