/*
 * Holds an image filling the frame with a centered progress view, and tracks one loading key (the
 * large-image url, or the save file name) so that only the newest request can hide the spinner or
 * mark the image loaded. Every load goes through startLoading, which clears the image and shows
 * the spinner, and ends in finishLoading from a callback, which does nothing if the key changed
 * meanwhile. endDownload and setImageBitmap drop the key, so late callbacks are ignored. The type
 * and name of the last by-name load are read back by PhotoSelectorItem.
 */
package com.drarivex.android.ui.base;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.drarivex.android.R;
import com.drarivex.android.task.BitmapTaskListener;
import com.drarivex.android.util.ImageDownloader;
import com.pi.common.http.PiUrl;
import com.pi.common.image.cache.FetcherHolder;
import com.pi.common.image.cache.ImageFetcher;

/**
 * A large picture with a spinner over it while it loads. Pictures by name go through the large
 * image fetcher; dowloadImage(file, url) is the older file-and-url download.
 */
public class ImageProgressView extends FrameLayout {

	private ImageView mImageView;
	private View mProgress;
	/**
	 * Type and name of the latest by-name request; both null after dowloadImage. The name is kept
	 * even when it is empty.
	 */
	private PiUrl.PiImageType mImageType;
	private String mImageName;
	/**
	 * Key of the newest request, or null when none is pending.
	 */
	private String mLoadingKey;
	/**
	 * Whether the newest request ended with a bitmap.
	 */
	private boolean mLoaded;

	public ImageProgressView(Context context) {
		super(context);
		init(context);
	}

	public ImageProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ImageProgressView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		mImageView = new ImageView(context);
		mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		addView(mImageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		// Inflated against this parent so the layout params from the layout file are kept, then
		// copied into frame params to center it.
		mProgress = LayoutInflater.from(context).inflate(R.layout.image_progress_view_progress_bar, this, false);
		LayoutParams lp = new LayoutParams(mProgress.getLayoutParams());
		lp.gravity = Gravity.CENTER;
		addView(mProgress, lp);
		mProgress.setVisibility(View.GONE);
	}

	public void dowloadFinanceImage(String imageName, boolean useMemoryCache) {
		loadByName(PiUrl.PiImageType.GETCAI, imageName, useMemoryCache);
	}

	public void dowloadPicameraImage(String imageName, boolean useMemoryCache) {
		loadByName(PiUrl.PiImageType.PICAMERA, imageName, useMemoryCache);
	}

	public void dowloadAvatarImage(String avatarName, boolean useMemoryCache) {
		loadByName(PiUrl.PiImageType.AVATAR, avatarName, useMemoryCache);
	}

	void loadByName(PiUrl.PiImageType type, String name, boolean useMemoryCache) {
		mImageType = type;
		mImageName = name;
		// An empty or null name clears the image and ends any pending load, but the type and name
		// set above stay.
		if (TextUtils.isEmpty(name)) {
			setImageBitmap(null);
			return;
		}
		final String url = type.getLargeImageUrl(name);
		// The same url already loaded or still loading is not started again, so repeated calls do
		// not blank the image. A finished failure has the spinner hidden and mLoaded false, so it
		// is retried.
		if (url.equals(mLoadingKey) && (mLoaded || mProgress.getVisibility() == View.VISIBLE)) {
			return;
		}
		// Each callback below carries the url captured here and is compared with the current key
		// in finishLoading.
		startLoading(url);
		FetcherHolder.getLargeImageFetcher().loadImage(url, mImageView, useMemoryCache,
				new ImageFetcher.LoadListener() {

					@Override
					public void onLoaded(ImageView imageView, Bitmap bitmap) {
						finishLoading(url, true);
					}

					@Override
					public void onFailed(ImageView imageView) {
						finishLoading(url, false);
					}
				});
	}

	/**
	 * Downloads url into saveFileName (kept as the file cache) and shows it.
	 */
	public void dowloadImage(final String saveFileName, String url) {
		mImageType = null;
		mImageName = null;
		// Here the file name is the key, so a callback from an earlier by-name url can never match
		// it.
		startLoading(saveFileName);
		ImageDownloader downloader = new ImageDownloader();
		downloader.setBitmapTaskListener(new BitmapTaskListener() {

			@Override
			public void onPostExecute(ImageDownloader.BitmapDownloaderTask task, Bitmap bitmap) {
				finishLoading(saveFileName, bitmap != null);
			}
		});
		downloader.dowloadWithPool(saveFileName, url, mImageView, 2);
		// If the image view already holds a drawable when the call returns and this is still the
		// newest request, the spinner is hidden now instead of waiting for the listener.
		if (mImageView.getDrawable() != null && saveFileName.equals(mLoadingKey)) {
			finishLoading(saveFileName, true);
		}
	}

	private void startLoading(String key) {
		mLoadingKey = key;
		mLoaded = false;
		mImageView.setImageDrawable(null);
		mProgress.setVisibility(View.VISIBLE);
	}

	private void finishLoading(String key, boolean success) {
		// A callback from an older request finds a different key and changes nothing.
		if (key.equals(mLoadingKey)) {
			mLoaded = success;
			mProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * Stops showing the pending download: its result will not be shown.
	 */
	public void endDownload() {
		// With no key, every callback still on its way fails the check in finishLoading.
		mLoadingKey = null;
		mImageView.setTag(R.id.image_url, null);
		mImageView.setTag(R.id.image_name, null);
		mProgress.setVisibility(View.GONE);
	}

	public Drawable getDrawable() {
		return mImageView.getDrawable();
	}

	public ImageView getImageView() {
		return mImageView;
	}

	public boolean isImageLoaded() {
		// The flag alone is not enough: the image view's drawable could have been cleared since
		// the load ended.
		return mLoaded && mImageView.getDrawable() != null;
	}

	public void setImageBitmap(Bitmap bitmap) {
		endDownload();
		mImageView.setImageBitmap(bitmap);
		// A null bitmap counts as not loaded.
		mLoaded = bitmap != null;
	}

	PiUrl.PiImageType getImageType() {
		return mImageType;
	}

	String getImageName() {
		return mImageName;
	}
}
