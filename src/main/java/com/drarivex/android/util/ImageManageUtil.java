/*
 * Loads, caches, resizes and composes bitmaps for the app's views. Bitmaps from resources, assets
 * and local drawing are first looked up in the shared memory cache of the application's image
 * worker, and are added to it after decoding. The cache key is the resource id, the asset path or
 * a built key, so repeat calls return the same Bitmap object. File decodes go through getBitMap or
 * getBitmapNearestSize, which read the image bounds before choosing an inSampleSize for the real
 * decode. Avatars and finance photos are fetched through one shared ImageDownloader into the image
 * folder that SavePathUtil gives, and most file-path failures are written to the exception log
 * through LogUtil.
 */
package com.drarivex.android.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.pi.common.image.cache.ImageCache;
import com.drarivex.android.GetcaiApplication;
import com.drarivex.android.R;
import com.drarivex.android.db.FinanceCategoryProvider;
import com.drarivex.android.db.GetcaiDatabaseHelper;
import com.drarivex.android.model.FinanceCategory;
import com.drarivex.android.model.User;
import com.drarivex.api.DownloaderFile;
import com.pi.common.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class ImageManageUtil {
	/**
	 * Suffix for the keys that addDisplayBitmapForCache builds; each call takes the current value
	 * and then increments it.
	 */
	public static int BitmapCacheCount = 0;
	public static Bitmap mDefaultBitmap = null;
	/**
	 * Computed when the class loads through dip2pix, so GetcaiApplication.mContext must already be
	 * set by then; at density 2.0 this gives 36 * 2 + 0.5 = 72.5, truncated to 72.
	 */
	public static int AVATAR_IMAGE_SIZE = dip2pix(36);
	private static final int HARD_CACHE_CAPACITY = 30;
	public static byte[] lock = new byte[0];
	/**
	 * Shared by showAvater and JoinFinancePhotoVerticalWithBorder for both asynchronous and
	 * synchronous fetches.
	 */
	private static final ImageDownloader imageDownloader = new ImageDownloader();
	
	public static final ConcurrentHashMap<String, SoftReference<Bitmap>> mSoftBitmapCache = new ConcurrentHashMap<String, SoftReference<Bitmap>>(
	            HARD_CACHE_CAPACITY / 2);
	
	public static void addDisplayBitmapForCache(Bitmap bit)
	{
		// The counter suffix gives each bitmap its own key, so a later call never replaces an
		// earlier entry.
		GetcaiApplication.mImageWorker.getImageCache().addBitmapToCache("getcaiAppctionCacheCount" + Integer.toString((BitmapCacheCount++)),bit);
	
	}
	
	/**
	 * With no avatar URL, gender 0 or 1 picks a bundled placeholder, and any other gender leaves
	 * the view unchanged. Otherwise the image is downloaded into the shared image folder, and the
	 * gender is passed along with it.
	 */
	public static void showAvater(ImageView iv, User user)
	{
		if(StringUtil.IsEmpty(user.getAvatarUrl()))
		{
			// gender 0: female, 1: male
			if(user.getGender() == 0 )
			{
				iv.setImageBitmap(getBitmapFromRes(GetcaiApplication.mContext, R.drawable.blank_girl));
			}
			else if(user.getGender() == 1 )
			{
				iv.setImageBitmap(getBitmapFromRes(GetcaiApplication.mContext, R.drawable.blank_boy));
			}
		}
		else{
			// The avatar value becomes the local file name, e.g. "abc" is saved as "abc.jpg" in
			// the image folder, while the URL is built from the user id.
			String avaterFileName = user.getAvatarUrl() + ".jpg";
			String avaterUrl = GetcaiSettings.GET_CAI_URL.GET_AVATAR_URL + user.getUserId() + "/";
			String saveFileName = SavePathUtil.getInstance().getImagePath() + avaterFileName;
			imageDownloader.dowloadWithPool(saveFileName,avaterUrl, iv,user.getGender());
		}
	}
	
	public static Bitmap getBitmapFormRes(int id)
	{
		return getBitmapFromRes(GetcaiApplication.mContext, id);
	}
	
	/**
	 * The cache key is the decimal resource id, so a resource decodes only on its first call and
	 * later calls return the cached object.
	 */
	public static Bitmap getBitmapFromRes(Context context, int id)
	{
		ImageCache imageCache = GetcaiApplication.mImageWorker.getImageCache();
		Bitmap bit = imageCache.getBitmapFromMemCache(Integer.toString(id));
		if(bit == null)
		{
			bit = BitmapFactory.decodeResource(  
	    			  context.getResources(), id);  
			imageCache.addBitmapToCache(Integer.toString(id), bit);
		}
	    
	    return bit;
	}
	
	public static void addBitmapInCache(String fileName, Bitmap bitmap) throws Exception
	{
		 synchronized (lock)
		{
		}
	}
	
	/**
	 * A positive id loads "<prefix><id>.png", e.g. 7 gives "<prefix>7.png". Zero loads the "All"
	 * icon and a negative id loads the "None" icon. Each path falls back to the "None" icon when
	 * its asset cannot be loaded.
	 */
	public static Bitmap getFinanceCateforyID(int finaceCategoryid)
	{
		String fcPrefix = GetcaiApplication.mContext.getResources().getString(R.string.finance_category_icon_prefix) + "%d" + ".png";
		String fcPrefixOhter = GetcaiApplication.mContext.getResources().getString(R.string.finance_category_icon_prefix) + "%s" + ".png";
		Bitmap bitmap = null;
		if(finaceCategoryid > 0)
		{
			fcPrefix = String.format(fcPrefix, finaceCategoryid);
			bitmap = getBitmapForFinanceCategory(GetcaiApplication.mContext, fcPrefix);
		}
		else   if(finaceCategoryid == 0)
		{
			fcPrefixOhter = String.format(fcPrefixOhter, "All");
			bitmap = getBitmapForFinanceCategory(GetcaiApplication.mContext, fcPrefixOhter);
		}
		else 
		{
			fcPrefixOhter = String.format(fcPrefixOhter, "None");
			bitmap = getBitmapForFinanceCategory(GetcaiApplication.mContext, fcPrefixOhter);
		}
	
		return bitmap;
	}
	/**
	 * Maps each category type id returned by queryFinanceCategoriesByClass(-1) to its icon, then
	 * adds 0 for the "All" icon and -1 for the "None" icon. Those two puts run last, so they
	 * replace any category that has id 0 or -1.
	 */
	private static HashMap<Integer, Bitmap> getFinanceCateforyBitmaps()
	{
		HashMap<Integer, Bitmap> fcBitmaps = new HashMap<Integer, Bitmap>();
		
		GetcaiDatabaseHelper dbHelper = ((GetcaiApplication)GetcaiApplication.mContext.getApplicationContext()).getDbHelper();
		FinanceCategoryProvider fcProvider = new FinanceCategoryProvider(dbHelper);
		List<FinanceCategory> fianncaeCategorys = fcProvider.queryFinanceCategoriesByClass(-1);
		String fcPrefix = GetcaiApplication.mContext.getResources().getString(R.string.finance_category_icon_prefix) + "%d" + ".png";
		String file;
		for(FinanceCategory fc : fianncaeCategorys)
		{
			file = String.format(fcPrefix, fc.getFinanceTypeId());
			fcBitmaps.put(fc.getFinanceTypeId(), getBitmapForFinanceCategory(GetcaiApplication.mContext, file));
		}
		
		fcPrefix = GetcaiApplication.mContext.getResources().getString(R.string.finance_category_icon_prefix) + "%s" + ".png";
		file = String.format(fcPrefix, "All");
		fcBitmaps.put(0, getBitmapForFinanceCategory(GetcaiApplication.mContext, file));
		file = String.format(fcPrefix, "None");
		fcBitmaps.put(-1, getBitmapForFinanceCategory(GetcaiApplication.mContext, file));
		
		return fcBitmaps;
	}
	
	/**
	 * The result can still be null when the "None" asset is also missing.
	 */
	private static Bitmap getBitmapForFinanceCategory(Context context, String file)
	{
		Bitmap bitmap = getBitmapFromAsset(context, file);
		
		if(bitmap == null )
		{
			bitmap = getBitmapForNoneCategory(context);
		}
	
		return bitmap;
	}
	
	private static Bitmap getBitmapForNoneCategory(Context context)
	{
		String file = context.getResources().getString(R.string.finance_category_icon_prefix) + "None.png";
		return getBitmapFromAsset(context, file);
	}
	/**
	 * Returns null when the asset cannot be read or decoded, so callers must check the result.
	 */
	public static Drawable getDrawableFromAsset(Context context, String file){
		Bitmap bitmap = getBitmapFromAsset(context, file);
		Drawable drawable = null;
		if(bitmap != null)
		{
			drawable = new BitmapDrawable(bitmap);
		}
		
		return drawable;
	}
	/**
	 * The asset path is the cache key. Any exception is caught and logged, and the method then
	 * returns whatever bitmap it holds, null on a miss.
	 */
	public static Bitmap getBitmapFromAsset(Context context, String file) {
		Bitmap bitmap = null;
		try
		{
			ImageCache imageCache = GetcaiApplication.mImageWorker.getImageCache();
			bitmap = imageCache.getBitmapFromMemCache(file);
			// A cache hit returns early, before the asset is opened.
			if(bitmap != null) return bitmap;
			AssetManager as = context.getAssets();
			InputStream is = as.open(file);
			// The finally block closes the asset stream even when decoding throws.
			try {
				bitmap = BitmapFactory.decodeStream(is); // 要测试一下decodeStream 转过来的图片是不是和decodeFile转过来的一样，那样
			} finally {
				is.close();
			}
			// Only successful decodes are cached, so a failed asset is tried again on the next
			// call.
			if(bitmap != null)
			{
				imageCache.addBitmapToCache(file, bitmap);
			}
			
		}
		catch(Exception ex)
		{
			Log.i("GetDrawableFromAsset", ex.getMessage());
		}
		return bitmap;
	}
	/**
	 * Decodes fromFile with getBitMap's sampling for width and height, then writes it to toFile as
	 * JPEG at the given quality (0 to 100). Errors are logged, not thrown. The decoded bitmap
	 * belongs to this call only, so the finally block recycles it.
	 */
	public static void transImage(String fromFile, String toFile, int width,
			int height, int quality) {

		Bitmap bitmap = null;
		try {
			bitmap = getBitMap(fromFile, width, height);
			if (null != bitmap) {
				File myCaptureFile = new File(toFile);
				FileOutputStream out = new FileOutputStream(myCaptureFile);
				try {
					if (bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)) {
						out.flush();
					}
				} finally {
					out.close();
				}
			}
		} catch (FileNotFoundException e) {
			LogUtil.recordException("imageUtil", e );
		} catch (IOException ex) {
			LogUtil.recordException("imageUtil", ex );
		} 
		catch (Exception e) 
		{
			LogUtil.recordException("imageUtil", e );
		}finally {
			if(bitmap != null && !bitmap.isRecycled())
				bitmap.recycle();
		}
	}

	/**
	 * With an SD card present, the local file is decoded with sampling toward a width of 612. The
	 * method returns that bitmap when it is not null. With no card, or a null decode, the image is
	 * fetched through DownloaderFile and its result is returned.
	 */
	public static Bitmap getBitmap(String fileName, String url) throws Exception {
		Bitmap bitmap;
		if (FileUtil.existSdCard()) { // 有sdcard
				bitmap = getBitMap(fileName, 612, 0);
				if (bitmap != null) {
					addBitmapInCache(fileName, bitmap);
					return bitmap;
				}
		} 
		DownloaderFile dowloader = new DownloaderFile(fileName, url);
    	bitmap = dowloader.getResult();
    
		return bitmap;
	}
	/**
	 * Scales to exactly w×h, so the aspect ratio can change, and writes the result as JPEG to
	 * toFile. When the sizes already match, the argument object itself is returned.
	 */
	public static Bitmap resizeImage(Bitmap bitmap, String toFile, int w, int h, int quality){
		// falls back to the original bitmap if scaling fails
		Bitmap resizedBitmap = bitmap;

		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int newWidth = w;
		int newHeight = h;
		try{
			if(width == newWidth && height == newHeight)
			{

				resizedBitmap = bitmap;
			}
			else{
				// Each axis gets its own factor, e.g. 400×300 to 200×200 gives 0.5 across and
				// about 0.667 down.
				float scaleWidth = ((float) newWidth) / width;
				float scaleHeight = ((float) newHeight) / height;
				// CREATE A MATRIX FOR THE MANIPULATION
				Matrix matrix = new Matrix();
				// RESIZE THE BIT MAP
				matrix.postScale(scaleWidth, scaleHeight);
				// "RECREATE" THE NEW BITMAP
				resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);

			}
			File myCaptureFile = new File(toFile);
			FileOutputStream out = new FileOutputStream(myCaptureFile);
			try {
				if (resizedBitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)) {
					out.flush();
				}
			} finally {
				out.close();
			}


		}
		catch (FileNotFoundException e) {
			LogUtil.recordException("imageUtil", e);
		} catch (IOException ex) {
			LogUtil.recordException("imageUtil", ex);
		} catch (Exception ex) {
			LogUtil.recordException("imageUtil", ex);
		}finally{
			System.gc();
		}

		return resizedBitmap;
	}

	/**
	 * Types 0 to 3 map to their relationship icons; any other value returns null.
	 */
	public static Bitmap getFriendTypeBitmap(int friendType) {
		Bitmap bit = null;
		switch (friendType) {
		case 0:
			bit = getBitmapFormRes(R.drawable.relationship_0);
			break;
		case 1:
			bit = getBitmapFormRes(R.drawable.relationship_1);
			break;
		case 2:
			bit = getBitmapFormRes(R.drawable.relationship_2);
			break;
		case 3:
			bit = getBitmapFormRes(R.drawable.relationship_3);
			break;
		default:
			break;
		}
		return bit;
	}

	/**
	 * Values outside 0 to 2 get the transparent drawable rather than null.
	 */
	public static Bitmap getShareBitmap(int share) {
		Bitmap bit = null;
		switch (share) {
		case 0:// private
			bit = getBitmapFromRes(GetcaiApplication.mContext, R.drawable.share_mode_private);
			break;
		case 1:// friend
			bit = getBitmapFromRes(GetcaiApplication.mContext, R.drawable.share_mode_friend);
			break;
		case 2:// public
			bit = getBitmapFromRes(GetcaiApplication.mContext, R.drawable.share_mode_public);
			break;
		default:
			bit = getBitmapFromRes(GetcaiApplication.mContext, R.drawable.transparent);
			break;
		}
		return bit;
	}


	/**
	 * Types outside 1 to 5 get the unset emotion icon, so callers get a placeholder instead of
	 * null.
	 */
	public static Bitmap getDefauleEmotion(int emotionType)
	{
		Bitmap bit = getEmotion(emotionType);
		if(bit == null)
		{
			bit = getBitmapFromRes(GetcaiApplication.mContext, R.drawable.finance_emotion_unset);
		}
		return bit;
	}
	/**
	 * Types 1 to 5 map to the small emotion icons; any other value returns null.
	 */
	public static Bitmap getEmotion(int emotionType) {
		Bitmap bit = null;
		switch (emotionType) {
		case 1:
			bit = getBitmapFromRes(GetcaiApplication.mContext, R.drawable.emotion_icn_smile_extrasmall);
			break;
		case 2:
			bit = getBitmapFromRes(GetcaiApplication.mContext, R.drawable.emotion_icn_wink_extrasmall);
			break;
		case 3:
			bit = getBitmapFromRes(GetcaiApplication.mContext, R.drawable.emotion_icn_gasp_extrasmall);
			break;
		case 4:
			bit = getBitmapFromRes(GetcaiApplication.mContext, R.drawable.emotion_icn_sad_extrasmall);
			break;
		case 5:
			bit = getBitmapFromRes(GetcaiApplication.mContext, R.drawable.emotion_icn_heart_extrasmall);
			break;
		default:
			break;
		}
		return bit;
	}

	/**
	 * Uses two passes: a bounds-only decode, then a real decode with inSampleSize set to the
	 * integer ratio of the source to the target. When both width and height are non-zero, the
	 * width ratio replaces the height ratio. E.g. a 2448×3264 file with width 612 gives 4, which
	 * decodes to about 612×816. When both are zero, the sample is 1 and the file decodes at full
	 * size. The input stream is opened first, so a missing file throws FileNotFoundException to
	 * the caller.
	 */
	public static Bitmap getBitMap(String fileFullName, int width, int height)
			throws Exception {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		// CREATE FILE INPUT STREAM FOR THE IMAGE
		FileInputStream fileInputStream = new FileInputStream(new File(fileFullName));
		Bitmap bm = null;
		// With inJustDecodeBounds set, this call fills only outWidth and outHeight and returns no
		// pixels.
		BitmapFactory.decodeFile(fileFullName, opts);
		// CALCULATE SCALE FACTOR
		int be = 1;
		// A target larger than the source gives a ratio below 1, which truncates to 0 and is
		// clamped to 1, so the image is never upscaled here.
		if (height != 0) {
			be = (int) ((float) opts.outHeight / height);
			if (be <= 0) {
				be = 1;
			}
		} 
		if (width != 0) {
			be = (int) ((float) opts.outWidth / width);
			if (be <= 0) {
				be = 1;
			}
		}
		// BitmapFactory rounds the sample down to a power of two, e.g. 3 is decoded as 2.
		opts.inSampleSize = be;

		// This flag must be cleared here, or the next decode would return only bounds again.
		opts.inJustDecodeBounds = false;
		// READ THE INPUT STREAM INTO A BITMAP
		bm = BitmapFactory.decodeStream(fileInputStream, null, opts);
		if (bm != null) {
			addBitmapInCache(fileFullName, bm);
		}
		fileInputStream.close();
		return bm;
	}
	
	/**
	 * The canvas is as wide as the widest bitmap and as tall as all of them together; null entries
	 * are skipped. E.g. 100×50 and 80×30 give 100×80, with the second bitmap drawn at x 10, y 50.
	 * When no entry is non-null, createBitmap gets 0×0 and throws IllegalArgumentException.
	 */
	public static Bitmap JoinBitmapVertical(List<Bitmap> bitmaps)
	{
		Bitmap bitmap = null;
		ImageCache imageCache = GetcaiApplication.mImageWorker.getImageCache();
		int height = 0;
		int width = 0;
		
		for(Bitmap b : bitmaps)
		{
			if(b != null)
			{
				if(b.getWidth() > width) width = b.getWidth();
				height +=  b.getHeight();
			}
		
		}
		
		bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		
		Canvas c = new Canvas(bitmap);
		Paint paint = new Paint();
		int top = 0;
		for(Bitmap b : bitmaps)
		{
			if(b != null){
				c.drawBitmap(b, (width - b.getWidth()) / 2, top, paint);
				
				top += b.getHeight();
			}
		}
		
		// The fixed key means each call replaces the previous composed bitmap in the cache.
		imageCache.addBitmapToCache("composebitmap", bitmap);
		
		return bitmap;
		
	}

	/**
	 * Uses the same stacked, centred layout as JoinBitmapVertical, but stretches border over each
	 * image's rectangle. Each source bitmap is recycled once it is drawn, so callers must not use
	 * them afterwards. border must be non-null whenever any entry is non-null.
	 */
	public static Bitmap JoinBitmapVerticalWithBorder(List<Bitmap> bitmaps, Bitmap border)
	{
		Bitmap bitmap = null;
		int height = 0;
		int width = 0;
		
		for(Bitmap b : bitmaps)
		{
			if(b != null)
			{
				if(b.getWidth() > width) width = b.getWidth();
				height +=  b.getHeight();
			}
		
		}
		
		bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		
		// The result goes into the cache under a counter key before drawing starts; drawing then
		// fills the same object in place.
		ImageManageUtil.addDisplayBitmapForCache(bitmap);
		
		Canvas c = new Canvas(bitmap);
		Paint paint = new Paint();
		int top = 0;
		for(Bitmap b : bitmaps)
		{
			if(b != null){
				int left = (width - b.getWidth()) / 2;
				c.drawBitmap(b, null, new Rect(left, top, left + b.getWidth(), top + b.getHeight()), paint);
				c.drawBitmap(border, null, new Rect(left, top, left + b.getWidth(), top + b.getHeight()), paint);
				top += b.getHeight();
				b.recycle();
			}
		}
		return bitmap;
		
	}
	
	/**
	 * photoUrl holds ";"-separated entries, and the first ","-field of each entry is the image
	 * name, e.g. "a,x;b,y" yields a and b. Each image is fetched synchronously to "<name>.jpg" in
	 * the image folder, and failed fetches are left out of the join.
	 */
	public static Bitmap JoinFinancePhotoVerticalWithBorder(int financeId, String photoUrl, Bitmap border)
	{
		ApplicationUtil.displayBriefMemory();
		List<String> imageNames = new ArrayList<String>();
		String[] names = photoUrl.split(";");

		for(String s: names)
		{
			String[] t = s.split(",");
			imageNames.add(t[0]);
		}
		List<Bitmap> bitmaps = new ArrayList<Bitmap>();
		for(String  name : imageNames)
		{
			String fileName = name + ".jpg";

			String url = GetcaiSettings.GET_CAI_URL.GET_FINANCE_IMAGE + financeId + "/" + name + "/";
			String saveFileName = SavePathUtil.getInstance().getImagePath() + fileName;
			Bitmap b = imageDownloader.getSynchroBitmap(saveFileName, url, 0, 0);
			
			if(b != null)
				bitmaps.add(b);
			
		}
		
		Bitmap bitmap = JoinBitmapVerticalWithBorder(bitmaps, border);
		
		return bitmap;
		
	}
	/**
	 * Adding 0.5 before truncating rounds to the nearest pixel, e.g. 13 dip at density 1.5 gives
	 * 19.5 + 0.5 = 20.
	 */
	public static final int dip2pix(float dip) {
		float mScale = GetcaiApplication.mContext.getResources()
				.getDisplayMetrics().density;
		return (int) (dip * mScale + 0.5f);
	}

	public static final int getScreenWidth() {
		int width = GetcaiApplication.mContext.getResources()
				.getDisplayMetrics().widthPixels;
		return width;
	}


	public static final int getScreenHeight() {
		return GetcaiApplication.mContext.getResources().getDisplayMetrics().heightPixels;
	}

	public static final int getStatusBarHeight(Window window) {
		return ImageManageUtilOld.getStatusBarHeight(window);
	}

	public static Bitmap getBitmapFromAsset(String file) {
		return getBitmapFromAsset(GetcaiApplication.mContext, file);
	}

	/** The bundled icon of a mail domain, e.g. "qq.com"; null when there is none. */
	public static Bitmap getEmailIconBitmap(String domain) {
		// Goes through getBitmapFromAsset, so the icon is cached under its full asset path.
		return getBitmapFromAsset(GetcaiApplication.mContext.getString(R.string.mail_icon_prefix) + domain + ".png");
	}

	/** The emotion drawable "emotion_<name>", or the unset icon when there is none. */
	public static Bitmap getEmotionBitmap(String name) {
		Context context = GetcaiApplication.mContext;
		// getIdentifier returns 0 when there is no drawable with that name, and the unset icon is
		// used then.
		int id = context.getResources().getIdentifier("emotion_" + name, "drawable", context.getPackageName());
		return getBitmapFromRes(context, id != 0 ? id : R.drawable.finance_emotion_unset);
	}

	/** A grey width×height tile marked as removed, shown for a picture that is gone. */
	public static Bitmap getImageRemovedSmallBitmap(int width, int height) {
		// The key includes the size, so each size is drawn once and later served from the cache.
		// Callers share the returned object.
		String key = "imageRemoved_" + width + "x" + height;
		ImageCache imageCache = GetcaiApplication.mImageWorker.getImageCache();
		Bitmap bitmap = imageCache.getBitmapFromMemCache(key);
		if (bitmap != null)
			return bitmap;
		bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bitmap);
		c.drawColor(Color.LTGRAY);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.DKGRAY);
		paint.setTextAlign(Paint.Align.CENTER);
		// The text size is a quarter of the height. Placing the baseline at (height + textSize) /
		// 2 roughly centres it, e.g. an 80×40 tile gets size 10 and baseline y 25.
		paint.setTextSize(height / 4f);
		c.drawText(GetcaiApplication.mContext.getString(R.string.pic_removed_mark), width / 2f, (height + paint.getTextSize()) / 2f, paint);
		imageCache.addBitmapToCache(key, bitmap);
		return bitmap;
	}

	public static Bitmap getBitmap(File file, int width, int height) throws Exception {
		return getBitMap(file.getAbsolutePath(), width, height);
	}

	/** The file scaled and centre-cropped to width×height; null when it cannot be read. */
	public static Bitmap getMatrixBitmap(File file, int width, int height) {
		try {
			// The shorter side is sampled down to no less than the larger target side, which
			// leaves enough pixels to cover both dimensions before cropping.
			Bitmap bitmap = getBitmapNearestSize(file.getAbsolutePath(), Math.max(width, height));
			return bitmap == null ? null : getMatrixBitmap(bitmap, width, height, true);
		} catch (Exception e) {
			LogUtil.recordException("imageUtil", e);
			return null;
		}
	}

	/** bitmap scaled to cover width×height and centre-cropped; the source is left as it is. */
	public static Bitmap getMatrixBitmap(Bitmap bitmap, int width, int height, boolean filter) {
		// The larger ratio makes the scaled image cover the whole target. The source region is the
		// target divided by that scale, clamped to the source and centred. E.g. 400×200 to 100×100
		// gives scale 0.5 and a 200×200 region at x 100, which scales to 100×100.
		float scale = Math.max((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
		int w = Math.min(bitmap.getWidth(), Math.round(width / scale));
		int h = Math.min(bitmap.getHeight(), Math.round(height / scale));
		Matrix matrix = new Matrix();
		matrix.postScale(scale, scale);
		return Bitmap.createBitmap(bitmap, (bitmap.getWidth() - w) / 2, (bitmap.getHeight() - h) / 2, w, h, matrix, filter);
	}

	/** Decodes with the largest power-of-two sample that keeps the shorter side at least size. */
	public static Bitmap getBitmapNearestSize(String fileName, int size) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(fileName, opts);
		int shorter = Math.min(opts.outWidth, opts.outHeight);
		int sample = 1;
		// E.g. shorter side 1000 and size 200 tries 500 and 250, both at least 200, then stops
		// before 125, giving sample 4. A size of 0 or less keeps sample 1, which is a full-size
		// decode.
		while (size > 0 && shorter / (sample * 2) >= size)
			sample *= 2;
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = sample;
		return BitmapFactory.decodeFile(fileName, opts);
	}

	/**
	 * Uses the view's current size; before layout that size is 0, which the overload raises to 1.
	 */
	public static Bitmap getBitmapFromView(View view) {
		return getBitmapFromView(view, view.getWidth(), view.getHeight());
	}

	/** Draws the laid-out view into a new width×height bitmap. */
	public static Bitmap getBitmapFromView(View view, int width, int height) {
		// Math.max keeps both sides at least 1, because createBitmap rejects zero sizes.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(width, 1), Math.max(height, 1), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}
}
