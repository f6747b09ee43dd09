package com.drarivex.android.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.LruCache;
import android.widget.ImageView;

import com.drarivex.android.R;
import com.drarivex.android.assist.Synchronous;
import com.drarivex.android.task.BitmapTaskListener;
import com.drarivex.api.DowloadImage;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads an image from url into the file saveFileName (which then serves as its disk cache) on
 * a small thread pool, keeps decoded bitmaps in a memory cache, and shows them in an ImageView.
 * gender picks the placeholder shown meanwhile: 0 girl, 1 boy, anything else none.
 */
public class ImageDownloader {

	private static final ExecutorService POOL = Executors.newFixedThreadPool(3);
	private static final LruCache<String, Bitmap> sCache = new LruCache<String, Bitmap>(
			(int) (Runtime.getRuntime().maxMemory() / 16)) {
		@Override
		protected int sizeOf(String key, Bitmap bitmap) {
			return bitmap.getRowBytes() * bitmap.getHeight();
		}
	};

	private BitmapTaskListener mBitmapTaskListener;

	public void setBitmapTaskListener(BitmapTaskListener listener) {
		mBitmapTaskListener = listener;
	}

	/**
	 * url null: saveFileName is a local picture and is only decoded (off the UI thread).
	 */
	public void dowloadWithPool(String saveFileName, String url, ImageView imageView, int gender) {
		imageView.setTag(R.id.image_name, saveFileName);
		Bitmap bitmap = sCache.get(cacheKey(saveFileName, 0, 0));
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			if (mBitmapTaskListener != null) {
				mBitmapTaskListener.onPostExecute(null, bitmap);
			}
			return;
		}
		Bitmap placeholder = getPlaceholder(gender);
		if (placeholder != null) {
			imageView.setImageBitmap(placeholder);
		} else {
			imageView.setImageDrawable(null);
		}
		new BitmapDownloaderTask(saveFileName, url, imageView, 0, 0).executeOnExecutor(POOL);
	}

	/**
	 * The bitmap if it is cached or on disk already; else starts the download (the listener gets
	 * the result) and returns the placeholder for gender.
	 */
	public Bitmap downloadGetBitmap(String saveFileName, String url, int gender, int width, int height) {
		Bitmap bitmap = sCache.get(cacheKey(saveFileName, width, height));
		if (bitmap == null && new File(saveFileName).exists()) {
			bitmap = decodeFile(saveFileName, width, height);
			if (bitmap != null) {
				sCache.put(cacheKey(saveFileName, width, height), bitmap);
			}
		}
		if (bitmap != null) {
			return bitmap;
		}
		new BitmapDownloaderTask(saveFileName, url, null, width, height).executeOnExecutor(POOL);
		return getPlaceholder(gender);
	}

	/**
	 * Blocking: from the memory cache, the file, or downloaded into the file. width/height 0 keep
	 * the full size; otherwise the picture is scaled down by powers of two to about that size.
	 */
	public Bitmap getSynchroBitmap(String saveFileName, String url, int width, int height) {
		return getSynchroBitmap(saveFileName, url, width, height, null);
	}

	private Bitmap getSynchroBitmap(String saveFileName, String url, int width, int height,
			BitmapDownloaderTask task) {
		String key = cacheKey(saveFileName, width, height);
		Bitmap bitmap = sCache.get(key);
		if (bitmap != null) {
			return bitmap;
		}
		File file = new File(saveFileName);
		if (file.exists()) {
			bitmap = decodeFile(saveFileName, width, height);
		}
		if (bitmap == null && url != null) {
			File part = new File(saveFileName + "." + Thread.currentThread().getId() + ".part");
			try {
				if (file.getParentFile() != null) {
					file.getParentFile().mkdirs();
				}
				DowloadImage dowloadImage = task == null ? new DowloadImage(part.getAbsolutePath(), url)
						: new DowloadImage(part.getAbsolutePath(), url, task);
				dowloadImage.handleHttpGet();
				if (part.length() > 0 && part.renameTo(file)) {
					bitmap = decodeFile(saveFileName, width, height);
				}
			} catch (Exception e) {
				LogUtil.recordException("ImageDownloader " + url, e);
			} finally {
				part.delete();
			}
		}
		if (bitmap != null) {
			sCache.put(key, bitmap);
		}
		return bitmap;
	}

	private static String cacheKey(String saveFileName, int width, int height) {
		return saveFileName + "#" + width + "x" + height;
	}

	private static Bitmap getPlaceholder(int gender) {
		if (gender == 0) {
			return ImageManageUtil.getBitmapFormRes(R.drawable.blank_girl);
		} else if (gender == 1) {
			return ImageManageUtil.getBitmapFormRes(R.drawable.blank_boy);
		}
		return null;
	}

	private static Bitmap decodeFile(String path, int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		int sample = 1;
		if (width > 0 && height > 0) {
			while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
				sample *= 2;
			}
		}
		options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * One download; DowloadImage reports its progress through doPublishProgress.
	 */
	public class BitmapDownloaderTask extends AsyncTask<Void, Object, Bitmap> {

		private final String saveFileName;
		private final String url;
		private final ImageView imageView;
		private final int width;
		private final int height;

		BitmapDownloaderTask(String saveFileName, String url, ImageView imageView, int width, int height) {
			this.saveFileName = saveFileName;
			this.url = url;
			this.imageView = imageView;
			this.width = width;
			this.height = height;
		}

		public void doPublishProgress(Synchronous synchronous) {
			publishProgress(synchronous);
		}

		@Override
		protected void onPreExecute() {
			if (mBitmapTaskListener != null) {
				mBitmapTaskListener.onPreExecute(this);
			}
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			return getSynchroBitmap(saveFileName, url, width, height, this);
		}

		@Override
		protected void onProgressUpdate(Object... values) {
			if (mBitmapTaskListener != null) {
				mBitmapTaskListener.onProgressUpdate(this, values);
			}
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (imageView != null && bitmap != null && saveFileName.equals(imageView.getTag(R.id.image_name))) {
				imageView.setImageBitmap(bitmap);
			}
			if (mBitmapTaskListener != null) {
				mBitmapTaskListener.onPostExecute(this, bitmap);
			}
		}

		@Override
		protected void onCancelled() {
			if (mBitmapTaskListener != null) {
				mBitmapTaskListener.onCancelled(this);
			}
		}
	}
}
