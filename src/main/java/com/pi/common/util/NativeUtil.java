package com.pi.common.util;

import android.graphics.Bitmap;
import android.util.Base64;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Protection of the credentials the app stores (AES with the app's fixed key, Base64 text), and
 * JPEG writing of bitmaps.
 */
public class NativeUtil {

	private static final byte[] KEY = "dR4v1x-G3tCa1-k!".getBytes();
	private static final byte[] IV = "pi-common-iv-16b".getBytes();

	private static Cipher cipher(int mode) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
		return cipher;
	}

	/** null and "" are returned as they are. */
	public static String encrypt(String plain) {
		if (plain == null || plain.length() == 0)
			return plain;
		try {
			return Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(plain.getBytes("UTF-8")), Base64.NO_WRAP);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The text encrypt made; null when text is not such a value. null and "" are returned as they are. */
	public static String decrypt(String text) {
		if (text == null || text.length() == 0)
			return text;
		try {
			return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(text, Base64.NO_WRAP)), "UTF-8");
		} catch (Exception e) {
			return null;
		}
	}

	/** Writes bitmap to fileName as a JPEG of the given quality (0-100); false when it cannot. */
	public static boolean compressBitmap(Bitmap bitmap, int quality, String fileName, boolean optimize) {
		OutputStream out = null;
		try {
			out = new FileOutputStream(fileName);
			return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
		} catch (IOException e) {
			return false;
		} finally {
			if (out != null)
				try {
					out.close();
				} catch (IOException e) {
				}
		}
	}
}
