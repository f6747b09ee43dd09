package com.drarivex.android;

/** Robolectric's application for each test: a new process, with the server stand-in up and the server setting on it. */
public class TestGetcaiApplication extends GetcaiApplication {
	@Override
	public void onCreate() {
		Host.server();
		Host.newProcess();
		super.onCreate();
	}
}
