/*
 * Abstract hooks for image loading: a default bitmap, a step that transforms a loaded bitmap, a
 * background-colour step and a notice when loading ends.
 */
package com.drarivex.android.assist;

import android.graphics.Bitmap;

public abstract class IHandlerImageBitmap {
	/** 
	 * 加载图片完成
	 */
	public abstract void loadBitmapEnd();
	/** 
	 * 设置背景色
	 */
	public abstract void setBackgroundColor();	
	/** 
	 * 获取默认图片 
	 */  
	public abstract Bitmap getDefaultBitmap();
	/** 
	 * 处理背景Bitmap 
	 */  
	public abstract Bitmap handlerBitmap(Bitmap bitmap);
}
