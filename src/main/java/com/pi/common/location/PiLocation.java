package com.pi.common.location;

import android.location.Location;

import java.io.Serializable;

/**
 * A position fix with the map datum it is in.
 */
public class PiLocation implements Serializable {

	private static final long serialVersionUID = 1L;

	/** BAIDU = Baidu's shifted coordinates, GOOGLE = plain GPS/network (WGS-84) coordinates. */
	public enum LocationSource {
		BAIDU(1), GOOGLE(0);

		private final int sourceInt;

		LocationSource(int sourceInt) {
			this.sourceInt = sourceInt;
		}

		/** The value stored in loc_source. */
		public int getSourceInt() {
			return sourceInt;
		}
	}

	private final double latitude;
	private final double longitude;
	private final float accuracy;
	private final long time;
	private final LocationSource source;

	public PiLocation(double latitude, double longitude, float accuracy, long time, LocationSource source) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.accuracy = accuracy;
		this.time = time;
		this.source = source;
	}

	/** From an android fix, which is in plain GPS coordinates. */
	public PiLocation(Location location) {
		this(location.getLatitude(), location.getLongitude(), location.getAccuracy(), location.getTime(),
				LocationSource.GOOGLE);
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public float getAccuracy() {
		return accuracy;
	}

	public long getTime() {
		return time;
	}

	public LocationSource getSource() {
		return source;
	}
}
