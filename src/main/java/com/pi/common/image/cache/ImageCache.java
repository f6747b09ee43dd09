package com.pi.common.image.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import com.pi.common.util.CachePathUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

/**
 * Bitmap cache in two levels: a memory LruCache sized in bytes, and files in the picture cache
 * folder named by hashKeyForDisk(key).
 */
public class ImageCache {

	private final LruCache<String, Bitmap> mMemoryCache;

	public ImageCache(int memCacheSize) {
		mMemoryCache = new LruCache<String, Bitmap>(memCacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return bitmap.getRowBytes() * bitmap.getHeight();
			}
		};
	}

	/**
	 * MD5 of the key in hex, so any url or path gives a safe file name.
	 */
	public static String hashKeyForDisk(String key) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] bytes = digest.digest(key.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : bytes) {
				String hex = Integer.toHexString(0xFF & b);
				if (hex.length() == 1) {
					sb.append('0');
				}
				sb.append(hex);
			}
			return sb.toString();
		} catch (Exception e) {
			return String.valueOf(key.hashCode());
		}
	}

	public File getDiskCacheFile(String key) {
		return new File(CachePathUtil.getInstance().getPicPath(), hashKeyForDisk(key));
	}

	/**
	 * Memory only, for bitmaps that are cheap to make again (resources, assets).
	 */
	public void addBitmapToCache(String key, Bitmap bitmap) {
		if (key != null && bitmap != null) {
			mMemoryCache.put(key, bitmap);
		}
	}

	/**
	 * Writes the bitmap to the disk cache unless its file is already there; addToMemory also keeps
	 * it in memory.
	 */
	public void addBitmapToCache(String key, Bitmap bitmap, boolean addToMemory) {
		if (key == null || bitmap == null) {
			return;
		}
		if (addToMemory) {
			mMemoryCache.put(key, bitmap);
		}
		File file = getDiskCacheFile(key);
		if (file.exists()) {
			return;
		}
		File tmp = new File(file.getAbsolutePath() + ".tmp");
		OutputStream out = null;
		try {
			file.getParentFile().mkdirs();
			out = new BufferedOutputStream(new FileOutputStream(tmp), 8192);
			if (bitmap.hasAlpha()) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			} else {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			}
			out.close();
			out = null;
			tmp.renameTo(file);
		} catch (Exception e) {
			tmp.delete();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
				}
			}
		}
	}

	public Bitmap getBitmapFromMemCache(String key) {
		if (key == null) {
			return null;
		}
		return mMemoryCache.get(key);
	}

	public Bitmap getBitmapFromDiskCache(String key) {
		if (key == null) {
			return null;
		}
		File file = getDiskCacheFile(key);
		if (!file.exists()) {
			return null;
		}
		return BitmapFactory.decodeFile(file.getAbsolutePath());
	}

	public void clearMemoryCache() {
		mMemoryCache.evictAll();
	}
}
