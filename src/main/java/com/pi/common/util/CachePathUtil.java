package com.pi.common.util;

import android.content.Context;

import com.drarivex.android.GetcaiApplication;

import java.io.File;

/**
 * The app's cache folders: the main folder is the app's external cache dir (the internal one when
 * there is no external storage), pictures go to its "pic" folder.
 */
public class CachePathUtil {

	private static CachePathUtil instance;

	public static synchronized CachePathUtil getInstance() {
		if (instance == null)
			instance = new CachePathUtil();
		return instance;
	}

	public File getMainPath() {
		Context context = GetcaiApplication.mContext;
		File dir = FileUtil.existSdCard() ? context.getExternalCacheDir() : null;
		if (dir == null)
			dir = context.getCacheDir();
		dir.mkdirs();
		return dir;
	}

	public File getPicPath() {
		File dir = new File(getMainPath(), "pic");
		dir.mkdirs();
		return dir;
	}

	/** Where a voice note of this name is kept: recorded ones for upload, and downloaded ones. */
	public File getUploadVoiceFile(String voiceName) {
		File dir = new File(getMainPath(), "voice");
		dir.mkdirs();
		return new File(dir, voiceName);
	}

	/** Empties the main folder, pictures included. */
	public void deleteCache() {
		File[] files = getMainPath().listFiles();
		if (files == null)
			return;
		for (File f : files)
			FileUtil.delFolder(f.getAbsolutePath());
	}
}
