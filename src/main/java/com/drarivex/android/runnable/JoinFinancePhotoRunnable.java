/*
 * Builds one tall image from all of a finance record's photos, stacked top to bottom inside a
 * rounded, shadowed frame on white, and saves it to a given file. run calls
 * JoinFinancePhotoVerticalWithBorder, which turns the photo list into large-image URLs and cache
 * paths. JoinBitmapVerticalWithBorder then fetches each photo through downloadBitmap, from the
 * cache or by download, and draws it.
 */
package com.drarivex.android.runnable;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import com.drarivex.android.GetcaiApplication;
import com.drarivex.android.R;
import com.drarivex.android.util.ImageManageUtilOld;
import com.pi.common.api.DownloadFile;
import com.pi.common.http.PiUrl;
import com.drarivex.android.model.Finance;
import com.pi.common.runnable.BaseRunnable;
import com.pi.common.util.CachePathUtil;
import com.pi.common.util.FileUtil;
import com.drarivex.android.util.ImageManageUtil;
import com.drarivex.android.util.LogUtil;
import com.drarivex.android.util.StringUtil;

import java.io.File;
import java.util.ArrayList;

public class JoinFinancePhotoRunnable extends BaseRunnable {
	private String mFileName;
	private Finance finance;

	public JoinFinancePhotoRunnable(Finance finance, String fileName) {
		mFileName = fileName;
		this.finance = finance;
	}

	// 执行具体的下载任务
	@Override
	public void run() {

		obtainMessage(0);
		try {
			// With no photo names the computed height is negative and createBitmap throws, so the
			// caller receives code 3, unlogged.
			Bitmap result = JoinFinancePhotoVerticalWithBorder(finance.getPicNameAll());
			ImageManageUtilOld.resizeImage(result, mFileName, result.getWidth(),
					result.getHeight(), 80);
			if (result != null && !result.isRecycled()) {
				result.recycle();
			}
			obtainMessage(1);
		} catch (Exception e) {
			/**
			 * 由于可能产生图片障碍，这个问题可能不能忽略
			 */
			obtainMessage(3);
		}
	}

	public static Bitmap JoinBitmapVerticalWithBorder(
			ArrayList<String> bitmapUrls, ArrayList<String> fileNames) {
		int spacing = 3;
		int wid = 612;
		// Each photo is a 612-pixel square with 3 pixels between rows: three photos give 3 * 612 +
		// 2 * 3 = 1842.
		int hei = wid * bitmapUrls.size() + (bitmapUrls.size() - 1) * spacing;

		// The two extra pixels on the right and bottom leave room for the shadow, which is drawn
		// with a 2-pixel offset.
		Bitmap oriBmp = Bitmap.createBitmap(wid + 2, hei + 2,
				Bitmap.Config.ARGB_8888);
		RectF rectf = new RectF(0, 0, wid, hei);

		Canvas c = new Canvas(oriBmp);
		c.drawARGB(0, 0, 0, 0);
		Paint p = new Paint();
		p.setAntiAlias(true);

		p.setColor(GetcaiApplication.mContext.getResources().getColor(R.color.shared_image_bg));
		// This rounded rectangle acts as a mask: under SRC_IN, the photos drawn next keep only
		// pixels that are already painted, which clips their corners.
		c.drawRoundRect(rectf, 5, 5, p);

		p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

		int top = 0;
		for (int i = 0; i < bitmapUrls.size(); i++) {
			String fileName = fileNames.get(i);
			Bitmap bitmap = downloadBitmap(fileName, bitmapUrls.get(i), wid,
					wid);
			// A photo that fails to load is skipped without advancing top, so later photos move up
			// and the unused bottom keeps the background colour.
			if (bitmap != null) {
				c.drawBitmap(bitmap, null, new Rect(0, top, wid, top + wid), p);
				top += (wid + spacing);
				bitmap.recycle();
			}
		}

		// DST_OVER paints behind existing pixels: first the shadowed frame, then drawPaint fills
		// every remaining transparent pixel with white.
		p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
		p.setShadowLayer(2, 2, 2,GetcaiApplication.mContext.getResources().getColor(R.color.shared_image_shadow));
		c.drawRoundRect(rectf, 5, 5, p);
		p.setColor(Color.WHITE);
		p.setShadowLayer(0, 0, 0, 0);

		c.drawPaint(p);
		return oriBmp;
	}

	public static Bitmap JoinFinancePhotoVerticalWithBorder(String photoUrl) {
		String[] photoSplits = photoUrl.split(";");
		ArrayList<String> photoUrls = new ArrayList<String>();
		ArrayList<String> fileNameS = new ArrayList<String>();
		for (int i = 0; i < photoSplits.length; i++) {

			// Empty segments, such as one after a trailing ';', are skipped; large images are
			// cached under the bare name, without the 's_' prefix FlipImageRunable uses.
			if (!StringUtil.isEmpty(photoSplits[i])) {
				String name = photoSplits[i].split(",")[0];
				String url = PiUrl.PiImageType.GETCAI.getLargeImageUrl(name);
				String fileName = FileUtil.formatFileName(name);
				StringBuilder builder = new StringBuilder(
						CachePathUtil.getInstance().getPicPath()
								.getAbsolutePath());
				builder.append(File.separatorChar);
				String saveFileName = builder.append(fileName).toString();
				photoUrls.add(url);
				fileNameS.add(saveFileName);
			}
		}

		return JoinBitmapVerticalWithBorder(photoUrls, fileNameS);
	}

	public static Bitmap downloadBitmap(String fullFileName, String url,
			int width, int height) {
		Bitmap bitmap = null;
		try {
			File file = new File(fullFileName);
			// A cached file is decoded at the smaller of width and height and returned even if the
			// result is null; only an exception falls through to a fresh download to the same
			// path.
			if (file.exists()) {
				int width2 = Math.min(width, height);
				bitmap = ImageManageUtil.getBitmapNearestSize(fullFileName,
						width2);
				return bitmap;
			}
		} catch (Exception e) {
			LogUtil.recordException("downloadBitmap", e);
		}
		try {
			DownloadFile downloaderFile = new DownloadFile();
			downloaderFile.downloadFile(url, fullFileName);
			int width2 = Math.min(width, height);
			bitmap = ImageManageUtil.getBitmapNearestSize(fullFileName, width2);
		} catch (Exception e) {
			LogUtil.recordException("downloadBitmap", e);
		}

		return bitmap;

	}
}
