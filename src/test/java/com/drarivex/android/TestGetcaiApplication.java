package com.drarivex.android;

import android.app.Application;

import com.drarivex.android.util.LogUtil;
import com.pi.common.util.CachePathUtil;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/** Robolectric's application for each test: a new process, with the server stand-in up and the server setting on it. */
public class TestGetcaiApplication extends GetcaiApplication {
	@Override
	public void onCreate() {
		Host.server();
		Host.newProcess();
		try { // a new process has a new application object: the app's own fields start as a new one's
			TestGetcaiApplication fresh = new TestGetcaiApplication();
			for (Class<?> c = GetcaiApplication.class; c != Application.class; c = c.getSuperclass()) {
				for (Field f : c.getDeclaredFields()) {
					if (!Modifier.isStatic(f.getModifiers())) {
						f.setAccessible(true);
						f.set(this, f.get(fresh));
					}
				}
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
		super.onCreate();
		LogUtil.dir = new File(CachePathUtil.getInstance().getMainPath(), "log").getPath(); // as a new process resolves it
	}
}
