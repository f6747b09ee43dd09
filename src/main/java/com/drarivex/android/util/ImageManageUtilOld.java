/*
 * Static helpers that build Android bitmaps and drawables for the app's screens: category icons
 * from assets with a fallback icon, share-mode and relationship badges from resources, resized
 * copies compressed to files, and map thumbnails resolved through memory cache, disk cache and
 * download. Many methods reach resources through the application-wide GetcaiApplication.mContext,
 * so it must be set before they run. The map-thumbnail path returns a placeholder at once and
 * hands over the real bitmap later through a callback posted to the caller's thread. Pixel sizes
 * are converted from dp once, when the class loads.
 */
package com.drarivex.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.view.Window;

import com.drarivex.android.GetcaiApplication;
import com.drarivex.android.R;
import com.drarivex.android.assist.ThreadCallBack;
import com.pi.common.api.DownloadFile;
import com.pi.common.image.cache.FetcherHolder;
import com.pi.common.image.cache.ImageCache;
import com.pi.common.model.PiUser;
import com.pi.common.util.CachePathUtil;
import com.drarivex.android.util.ImageManageUtil;
import com.drarivex.android.util.LogUtil;
import com.pi.common.util.NativeUtil;
import com.drarivex.android.util.StringUtil;
import com.pi.common.util.ThreadPoolUtil;

import java.io.File;

public class ImageManageUtilOld {

	private static final int IMAGE_AVATAR_WIDTH_DP = 36;

	public static int BitmapCacheCount = 0;
	public static int RemoveCacheNum = 0;

	/**
	 * Draws child stretched over the whole of bitmap, then recycles child, so the caller must not
	 * use child afterwards. bitmap must be mutable for the Canvas to draw on it. If either
	 * argument is null, bitmap comes back untouched and child is not recycled.
	 */
	public static Bitmap CorverBitmap(Bitmap bitmap, Bitmap child) {
		if (bitmap == null || child == null)
			return bitmap;
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		Canvas c = new Canvas(bitmap);
		Paint p = new Paint();
		c.drawBitmap(child, null, new Rect(0, 0, w, h), p);
		child.recycle();
		return bitmap;
	}

	/**
	 * Placeholder that getDefauleBitmap returns for imageType 2; it stays null until something
	 * assigns it.
	 */
	public static Bitmap mDefaultBitmap = null;

	/**
	 * 36 dp converted to pixels a single time, at class load.
	 */
	public static int AVATAR_IMAGE_SIZE = ImageManageUtil.dip2pix(IMAGE_AVATAR_WIDTH_DP);

	public static int SHARE_WIDTH = ImageManageUtil.dip2pix(200);

	public static int SHARE_HEIGHT = ImageManageUtil.dip2pix(250);

	/**
	 * Returns the top edge, in pixels, of the window's visible display frame.
	 */
	public static final int getStatusBarHeight(Window window) {
		Rect frame = new Rect();
		window.getDecorView().getWindowVisibleDisplayFrame(frame);
		return frame.top;
	}

	public static Bitmap getBitmapFromRes(Context context, int id) {
		return BitmapFactory.decodeResource(context.getResources(), id);
	}

	/**
	 * Returns null when the normal icon can't be loaded. The pressed state goes in before the
	 * empty state set because a StateListDrawable uses the first entry that matches, and the empty
	 * set matches every state.
	 */
	public static Drawable getFinanceCategoryID(int finaceCategoryid) {

		StateListDrawable nature = null;

		Bitmap normal = getFinanceCateforyBitmapID(finaceCategoryid);
		Bitmap pressed = getFinanceCateforyBitmapIDPressed(finaceCategoryid);

		if (normal != null) {
			nature = new StateListDrawable();
			BitmapDrawable cateIcon = new BitmapDrawable(GetcaiApplication.mContext.getResources(), normal);
			if (pressed != null) {

				BitmapDrawable selectIcon = new BitmapDrawable(GetcaiApplication.mContext.getResources(), pressed);
				nature.addState(new int[] { android.R.attr.state_pressed, android.R.attr.state_enabled }, selectIcon);
			}
			nature.addState(new int[] {}, cateIcon);
		}

		return nature;
	}

	/**
	 * Uses the same id rules as getFinanceCateforyBitmapID with a _pressed suffix; when the
	 * pressed asset is missing, the fallback is the plain None icon, not a pressed one.
	 */
	public static Bitmap getFinanceCateforyBitmapIDPressed(int finaceCategoryid) {
		String fcPrefix = "Image/Category_Icon_%d_pressed.png";
		String fcPrefixOhter = "Image/Category_Icon_%s_pressed.png";
		Bitmap bitmap = null;

		if (finaceCategoryid > 0) {
			fcPrefix = StringUtil.format(fcPrefix, finaceCategoryid);
			bitmap = getBitmapForFinanceCategory(GetcaiApplication.mContext, fcPrefix);
		} else if (finaceCategoryid == 0) {
			fcPrefixOhter = StringUtil.format(fcPrefixOhter, "All");
			bitmap = getBitmapForFinanceCategory(GetcaiApplication.mContext, fcPrefixOhter);
		} else {
			fcPrefixOhter = StringUtil.format(fcPrefixOhter, "None");
			bitmap = getBitmapForFinanceCategory(GetcaiApplication.mContext, fcPrefixOhter);
		}

		return bitmap;
	}

	/**
	 * A positive id is formatted into the path, so 7 gives Image/Category_Icon_7.png; 0 gives
	 * Category_Icon_All.png and any negative id gives Category_Icon_None.png.
	 */
	public static Bitmap getFinanceCateforyBitmapID(int finaceCategoryid) {
		String fcPrefix = "Image/Category_Icon_%d.png";
		String fcPrefixOhter = "Image/Category_Icon_%s.png";
		Bitmap bitmap = null;

		if (finaceCategoryid > 0) {
			fcPrefix = StringUtil.format(fcPrefix, finaceCategoryid);
			bitmap = getBitmapForFinanceCategory(GetcaiApplication.mContext, fcPrefix);
		} else if (finaceCategoryid == 0) {
			fcPrefixOhter = StringUtil.format(fcPrefixOhter, "All");
			bitmap = getBitmapForFinanceCategory(GetcaiApplication.mContext, fcPrefixOhter);
		} else {
			fcPrefixOhter = StringUtil.format(fcPrefixOhter, "None");
			bitmap = getBitmapForFinanceCategory(GetcaiApplication.mContext, fcPrefixOhter);
		}

		return bitmap;
	}

	/**
	 * Falls back to the None icon when the named asset can't be loaded, so the result is null only
	 * if that icon also fails.
	 */
	private static Bitmap getBitmapForFinanceCategory(Context context, String file) {
		Bitmap bitmap = ImageManageUtil.getBitmapFromAsset(file);
		if (bitmap == null)
			bitmap = getBitmapForNoneCategory(context);
		return bitmap;
	}

	private static Bitmap getBitmapForNoneCategory(Context context) {
		String file = "Image/Category_Icon_None.png";
		Bitmap bitmap = ImageManageUtil.getBitmapFromAsset(file);
		return bitmap;
	}

	public static Drawable getDrawableFromAsset(Context context, String file) {
		Bitmap bitmap = ImageManageUtil.getBitmapFromAsset(file);
		return bitmap != null ? new BitmapDrawable(context.getResources(), bitmap) : null;
	}

	/**
	 * 0, 1 and 2 pick the private, friend and public badges; any other value gets the transparent
	 * drawable, so callers still receive a bitmap.
	 */
	public static Bitmap getShareBitmap(int share) {
		Bitmap bitmap = null;
		switch (share) {
		case 0:
			bitmap = getBitmapFromRes(GetcaiApplication.mContext, R.drawable.share_mode_private);
			break;
		case 1:
			bitmap = getBitmapFromRes(GetcaiApplication.mContext, R.drawable.share_mode_friend);
			break;
		case 2:
			bitmap = getBitmapFromRes(GetcaiApplication.mContext, R.drawable.share_mode_public);
			break;
		default:
			bitmap = getBitmapFromRes(GetcaiApplication.mContext, R.drawable.transparent);
			break;
		}
		return bitmap;
	}

	/**
	 * FriendType values not listed here leave the result null.
	 */
	public static Bitmap getFriendTypeBitmap(PiUser.FriendType friendType) {
		Bitmap bitmap = null;
		switch (friendType) {
		case FOLLOWED:
			bitmap = getBitmapFormRes(R.drawable.relationship_1);
			break;
		case BEEN_FOLLOWED:
			bitmap = getBitmapFormRes(R.drawable.relationship_2);
			break;
		case IS_FRIEND:
			bitmap = getBitmapFormRes(R.drawable.relationship_3);
			break;
		}
		return bitmap;
	}

	public static Bitmap getBitmapFormRes(int id) {
		return getBitmapFromRes(GetcaiApplication.mContext, id);
	}

	/**
	 * Scales to exactly w by h without keeping the aspect ratio: 400 by 300 into 200 by 200 gives
	 * factors 0.5 and about 0.667. A bitmap already at that size is compressed as it is. On
	 * OutOfMemoryError, or any other error while scaling, the unscaled bitmap is returned and
	 * nothing is written. A compression error is only logged, and the scaled bitmap is still
	 * returned.
	 */
	public static Bitmap resizeImage(Bitmap bitmap, String toFile, int w, int h, int quality) {

		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		if (w != width || h != height) {
			float scaleWidth = ((float) w) / width;
			float scaleHeight = ((float) h) / height;
			Matrix matrix = null;
			try {
				matrix = new Matrix();
				matrix.postScale(scaleWidth, scaleHeight);
				Bitmap oldBitmap = bitmap;
				try {
					bitmap = Bitmap.createBitmap(oldBitmap, 0, 0, width, height, matrix, true);
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
					return oldBitmap;
				}
			} catch (Exception e) {
				LogUtil.recordException("imageUtil", e);
				return bitmap;
			}
		}

		try {
			NativeUtil.compressBitmap(bitmap, quality, toFile, true);
		} catch (Exception e) {
			LogUtil.recordException("imageUtil", e);
		}
		return bitmap;
	}

	/**
	 * Reuses the file at fullFileName if it exists, otherwise downloads it to that path; decoding
	 * always reads that path. Returns null when the download hands back no file.
	 */
	public static Bitmap getSynchroBitmapForMatrix(String fullFileName, String url, String bitmapCacheKey, int wight, int height) {

		File file = null;
		try {
			file = new File(fullFileName);
			if (!file.exists()) {
				DownloadFile downloaderFile = new DownloadFile();
				file = downloaderFile.downloadFile(url, fullFileName);
			}
		} catch (Exception e) {
			LogUtil.recordException("imageDownloader", e);
		}

		Bitmap bitmap = null;
		if (file != null)
			bitmap = ImageManageUtil.getMatrixBitmap(new File(fullFileName), wight, height);
		return bitmap;
	}

	public static Bitmap getSmallBitmapForMap(final String url, final int imageType, final int wight, final int height, final ThreadCallBack<Bitmap> callBack) {
		 // The Handler binds to the calling thread's Looper, so this must run on a thread that has
		 // one; the callback later runs on that same thread.
		 final Handler  hasHandler = new Handler();
		Bitmap bitmap = FetcherHolder.getSmallImageFetcher().getImageCache().getBitmapFromMemCache(url);
		// A memory-cache hit is returned at once and the callback is never called.
		if (bitmap == null) {
			bitmap = getDefauleBitmap(imageType);
			ThreadPoolUtil.getInstance().runTask(new Runnable() {
				public void run() {
					Bitmap bit = FetcherHolder.getSmallImageFetcher().getImageCache().getBitmapFromDiskCache(url);
					if (bit == null) {
						bit = downloadBitmap(url, 0, 0);
						// Storing the result in the small-image cache lets later calls for the
						// same url hit memory.
						FetcherHolder.getSmallImageFetcher().getImageCache().addBitmapToCache(url, bit, true);
					}
					// The callback fires only for a non-null result, so on failure the caller
					// keeps the placeholder.
					if(bit != null){
						callBack.setResult(bit);
						hasHandler.post(callBack);
					}
						
				}
			});
		}
		return bitmap;
	}
	
	/**
	 * 0 gives blank_girl, 1 gives blank_boy and 2 gives mDefaultBitmap; every other value gives
	 * null.
	 */
	private static Bitmap getDefauleBitmap(int imageType){
		Bitmap defaultBitmap = null;
		switch (imageType) {
		case 0:
			defaultBitmap = getBitmapFromRes(GetcaiApplication.mContext, R.drawable.blank_girl);
			break;
		case 1:
			defaultBitmap = getBitmapFromRes(GetcaiApplication.mContext, R.drawable.blank_boy);
			break;
		case 2:
			defaultBitmap = mDefaultBitmap;
		default:
			break;
		}
		
		return defaultBitmap;
	}

	/**
	 * The disk name is ImageCache.hashKeyForDisk of the url inside the picture path, so one url
	 * always maps to one file. An existing file that decodes is reused; otherwise the url is
	 * downloaded over it and decoded. Exceptions are printed and the result is null.
	 */
	private static Bitmap downloadBitmap(String url, int width, int height) {
		Bitmap bitmap = null;
		File file = new File(CachePathUtil.getInstance().getPicPath(), ImageCache.hashKeyForDisk(url));

		try {

			if (file.exists()) {
				bitmap = ImageManageUtil.getBitmap(file, width, height);
				if (bitmap != null)
					return bitmap;
			}

			DownloadFile downloaderFile = new DownloadFile();
			downloaderFile.downloadFile(url, file.getAbsolutePath());
			bitmap = ImageManageUtil.getBitmap(file, width, height);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}

}
