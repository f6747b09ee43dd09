/*
 * Fetches a bitmap for a url and puts it into an ImageView, or reports the result to a listener. A
 * memory hit is served at once on the calling thread. Otherwise a pool thread reads the disk cache
 * file, downloads it first if it is missing, and decodes it with power-of-two subsampling. The
 * result is then posted back to the main thread, and the view's url tag decides whether the result
 * is still wanted.
 */
package com.pi.common.image.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.drarivex.android.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images by url into ImageViews: memory cache, then the disk cache file, then HTTP, on a
 * small thread pool. Decoded bitmaps are scaled down to about imageSize pixels on the longer edge.
 */
public class ImageFetcher {

	public interface LoadListener {
		void onLoaded(ImageView imageView, Bitmap bitmap);

		void onFailed(ImageView imageView);
	}

	/**
	 * Static, so every ImageFetcher instance shares these three worker threads.
	 */
	private static final ExecutorService POOL = Executors.newFixedThreadPool(3);
	private static Handler sMainHandler;

	private final ImageCache mImageCache;
	private final int mImageSize;

	public ImageFetcher(int imageSize, int memCacheSize) {
		mImageSize = imageSize;
		mImageCache = new ImageCache(memCacheSize);
	}

	public ImageCache getImageCache() {
		return mImageCache;
	}

	public void loadImage(String url, ImageView imageView) {
		loadImage(url, imageView, true, null);
	}

	public void loadImage(String url, ImageView imageView, boolean useMemoryCache) {
		loadImage(url, imageView, useMemoryCache, null);
	}

	/**
	 * useMemoryCache false neither reads nor fills the memory cache (the disk cache is still used).
	 * A view asked for another url meanwhile keeps that one: the stale result is dropped.
	 */
	public void loadImage(final String url, final ImageView imageView, final boolean useMemoryCache,
			final LoadListener listener) {
		// The tag is set before any early return, so a load still running for an earlier url sees
		// the mismatch and drops its result, even when the new url is null.
		imageView.setTag(R.id.image_url, url);
		if (url == null) {
			imageView.setImageDrawable(null);
			if (listener != null) {
				listener.onFailed(imageView);
			}
			return;
		}
		if (useMemoryCache) {
			Bitmap bitmap = mImageCache.getBitmapFromMemCache(url);
			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
				if (listener != null) {
					listener.onLoaded(imageView, bitmap);
				}
				return;
			}
		}
		// The handler is taken here, before the work moves to the pool thread.
		final Handler handler = getMainHandler();
		POOL.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = getBitmap(url, useMemoryCache);
				handler.post(new Runnable() {
					@Override
					public void run() {
						// The view may have been reused for another url while this bitmap loaded;
						// the check compares against the latest tag set by loadImage.
						if (!url.equals(imageView.getTag(R.id.image_url))) {
							return;
						}
						if (bitmap != null) {
							imageView.setImageBitmap(bitmap);
							if (listener != null) {
								listener.onLoaded(imageView, bitmap);
							}
						} else if (listener != null) {
							listener.onFailed(imageView);
						}
					}
				});
			}
		});
	}

	/**
	 * Blocking: the disk cache file, downloaded first if missing. Call off the main thread.
	 */
	public Bitmap getBitmap(String url, boolean useMemoryCache) {
		File file = mImageCache.getDiskCacheFile(url);
		Bitmap bitmap = null;
		if (file.exists()) {
			// A cached file that fails to decode leaves bitmap null, so the code below downloads
			// it again over the same file.
			bitmap = decodeFile(file, mImageSize);
		}
		if (bitmap == null && downloadToFile(url, file)) {
			bitmap = decodeFile(file, mImageSize);
		}
		if (bitmap != null && useMemoryCache) {
			// This is the memory-only overload, because the file is already on disk.
			mImageCache.addBitmapToCache(url, bitmap);
		}
		return bitmap;
	}

	private static synchronized Handler getMainHandler() {
		if (sMainHandler == null) {
			sMainHandler = new Handler(Looper.getMainLooper());
		}
		return sMainHandler;
	}

	public static Bitmap decodeFile(File file, int maxSize) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getAbsolutePath(), options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		int sample = 1;
		if (maxSize > 0) {
			int longer = Math.max(options.outWidth, options.outHeight);
			// Halves while the next halving still keeps the longer edge at or above maxSize.
			// Example: a 2000 px edge with maxSize 612 gives 2000/2 = 1000 ≥ 612, so sample 2;
			// then 2000/4 = 500 < 612 stops, and the image decodes at 1000 px.
			while (longer / (sample * 2) >= maxSize) {
				sample *= 2;
			}
		}
		// Fresh options, because the bounds-only flag must not carry over into the real decode.
		options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
	}

	/**
	 * GET into a temporary file renamed on success, so a broken download leaves no cache file.
	 */
	public static boolean downloadToFile(String url, File file) {
		// The thread id in the name keeps two pool threads that fetch the same url from writing to
		// the same partial file.
		File tmp = new File(file.getAbsolutePath() + "." + Thread.currentThread().getId() + ".part");
		HttpURLConnection conn = null;
		InputStream in = null;
		OutputStream out = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			// Any status other than 200 counts as failure, and no file is written.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}
			file.getParentFile().mkdirs();
			in = new BufferedInputStream(conn.getInputStream(), 8192);
			out = new FileOutputStream(tmp);
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			out.close();
			out = null;
			// The rename result is the return value, so the call reports success only once the
			// final cache file is in place.
			return tmp.renameTo(file);
		} catch (Exception e) {
			return false;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (Exception e) {
			}
			// This runs on every path; after a successful rename there is no temporary file left,
			// and after a failure the partial one is removed.
			tmp.delete();
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
