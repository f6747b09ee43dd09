/*
 * Writes a bitmap to a file on a background thread through ImageManageUtilOld.resizeImage at the
 * bitmap's own size. It sends code 0, then code 1 on success or code 3 with a logged exception.
 */
package com.drarivex.android.runnable;

import android.graphics.Bitmap;

import com.drarivex.android.util.ImageManageUtilOld;
import com.pi.common.runnable.BaseRunnable;
import com.drarivex.android.util.LogUtil;

public class SaveImageRunnable extends BaseRunnable {
	private String  mFileName;
	private Bitmap mBitmap;

    public SaveImageRunnable(Bitmap bmp ,String fileName)
    {
        mFileName = fileName;
        mBitmap = bmp;
    }

    @Override
    public void run() 
    {
		obtainMessage(0);
		try {
			ImageManageUtilOld.resizeImage(mBitmap, mFileName,mBitmap.getWidth(), mBitmap.getHeight(),80);
			// The bitmap is recycled after saving, so the caller must not draw it again.
			mBitmap.recycle();
			obtainMessage(1);
		} catch (Exception e) {
				obtainMessage(3);
				LogUtil.recordException(this.toString(), e);
		}
    }
}
