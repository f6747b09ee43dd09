package com.pi.common.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.pi.common.PiApplication;

/**
 * The app's one position source: start() asks android's LocationManager for updates from every
 * enabled provider, stop() ends them, getLocation() returns the best fix seen (or the last known
 * one).
 */
public class PiLocationListener implements LocationListener {

	/** A fix this much newer replaces an older one even when less accurate. */
	private static final long NEWER_MS = 2 * 60 * 1000;

	private static PiLocationListener instance;

	private Location mBest;
	private boolean mRunning;

	public static synchronized PiLocationListener getInstance() {
		if (instance == null) {
			instance = new PiLocationListener();
		}
		return instance;
	}

	private LocationManager getManager() {
		if (PiApplication.mContext == null) {
			return null;
		}
		return (LocationManager) PiApplication.mContext.getSystemService(Context.LOCATION_SERVICE);
	}

	/** Starts updates (again); without permission or providers it only keeps the last known fix. */
	public synchronized void start() {
		LocationManager manager = getManager();
		if (manager == null || mRunning) {
			return;
		}
		for (String provider : manager.getProviders(true)) {
			try {
				onLocationChanged(manager.getLastKnownLocation(provider));
				manager.requestLocationUpdates(provider, 30 * 1000, 10, this, Looper.getMainLooper());
				mRunning = true;
			} catch (SecurityException e) {
				// no permission for this provider
			} catch (IllegalArgumentException e) {
				// provider gone
			}
		}
	}

	public synchronized void stop() {
		LocationManager manager = getManager();
		if (manager != null) {
			manager.removeUpdates(this);
		}
		mRunning = false;
	}

	/** The best fix so far, else the newest last-known one of any provider, else null. */
	public synchronized PiLocation getLocation() {
		if (mBest == null) {
			LocationManager manager = getManager();
			if (manager != null) {
				for (String provider : manager.getAllProviders()) {
					try {
						onLocationChanged(manager.getLastKnownLocation(provider));
					} catch (SecurityException e) {
						// no permission for this provider
					}
				}
			}
		}
		return mBest == null ? null : new PiLocation(mBest);
	}

	@Override
	public synchronized void onLocationChanged(Location location) {
		if (location == null) {
			return;
		}
		if (mBest == null || location.getTime() - mBest.getTime() > NEWER_MS
				|| (location.getTime() >= mBest.getTime() - NEWER_MS
						&& (!location.hasAccuracy() || !mBest.hasAccuracy() || location.getAccuracy() <= mBest.getAccuracy()))) {
			mBest = location;
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
