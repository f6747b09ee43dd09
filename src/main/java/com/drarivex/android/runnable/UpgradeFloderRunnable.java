/*
 * Moves the images of finance records that still await upload out of the old external-storage
 * folder and into the current picture cache. For each created or updated record, each picture
 * entry names a file. That file is copied into the cache path, decoded at up to 612x612 into the
 * large-image cache, then scaled to 150x150 into the small-image cache. Once every record is done,
 * the whole old folder is deleted. Message 0 is posted at start, 1 on success and 3 on any
 * exception.
 */
package com.drarivex.android.runnable;

import android.graphics.Bitmap;
import android.os.Environment;

import com.drarivex.android.db.FinanceProvider;
import com.pi.common.PiApplication;
import com.pi.common.http.PiUrl;
import com.pi.common.image.cache.FetcherHolder;
import com.drarivex.android.model.Finance;
import com.pi.common.runnable.BaseRunnable;
import com.pi.common.util.CachePathUtil;
import com.pi.common.util.FileUtil;
import com.drarivex.android.util.ImageManageUtil;
import com.drarivex.android.util.StringUtil;

import java.io.File;
import java.util.List;

public class UpgradeFloderRunnable extends BaseRunnable {

	private static final String APP_PATH = "getcai";
	private static final String IMAGE_PATH = APP_PATH + "/image/";
	private static final String IMAGE_ME_PATH = IMAGE_PATH + "me/";
	
	public UpgradeFloderRunnable() {
	}

	@Override
	public void run() {
		obtainMessage(0);
		try {
			FinanceProvider financeProvider = new FinanceProvider(PiApplication.piApplication.getDbHelper());
			List<Finance> uploadFinance = financeProvider.getCreateList();
			uploadFinance.addAll(financeProvider.getUpdateList());
			
			for (Finance finance : uploadFinance) {
				if (!StringUtil.isEmpty(finance.getPicNameAll())) {
					// Entries split on ';' and only the part before the first ',' is the photo
					// name. For example "a.jpg,x;;b.jpg" yields a.jpg and b.jpg, and the empty
					// middle entry is skipped.
					String[] imageNameArray = finance.getPicNameAll().split(";");
					for (int i =0;i < imageNameArray.length;i++) {
						String  imageName = imageNameArray[i];
						if (!StringUtil.isEmpty(imageName)) {
							String imagePhotoName = imageName.split(",")[0];
							String fileName = FileUtil.formatFileName(imagePhotoName);
							File src = new File(getMeImagePathFile(), fileName);
							File tag = new File(CachePathUtil.getInstance().getPicPath(), fileName);
							// 第一步，复制图片到新文件夹
							FileUtil.copyFile(src, tag);
							// 获取缩小后的大图bitmap
							Bitmap bit = ImageManageUtil.getBitmap(tag, 612, 612);
							String largeUrl = PiUrl.PiImageType.GETCAI.getLargeImageUrl(imagePhotoName);
							// 第二步，加入大图缓存
							FetcherHolder.getLargeImageFetcher().getImageCache().addBitmapToCache(largeUrl, bit, false);
							
							// 生成小图
							bit = ImageManageUtil.getMatrixBitmap(bit, 150, 150, true);
							String smallUrl = PiUrl.PiImageType.GETCAI.getSmallImageUrl(imagePhotoName);
							FetcherHolder.getSmallImageFetcher().getImageCache().addBitmapToCache(smallUrl, bit, false);
						}
					}
				}
			}
			
			// This deletion runs only after every image has been processed. An exception earlier
			// jumps to the catch and leaves the old folder in place.
			FileUtil.delFolder(getMainPathFile().getAbsolutePath());
			
			obtainMessage(1);
			   
		} catch (Exception e) {
			obtainMessage(3);
			e.printStackTrace();
		}     
	}
	
	public static File getMainPathFile() {
		File main = null;
		File externalPath = Environment.getExternalStorageDirectory();
		String mainPath = "getcai";
		main = new File(externalPath, mainPath);
		return main;
	}
	
	/**
	 * This is a subfolder of the tree returned by getMainPathFile, so run() deletes it together
	 * with that tree.
	 */
	public File getMeImagePathFile() {
		return new File(Environment.getExternalStorageDirectory(), IMAGE_ME_PATH);
	}
}
