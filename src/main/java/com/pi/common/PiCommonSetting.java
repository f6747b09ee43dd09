package com.pi.common;

/**
 * App-wide settings shared by the common library: which client this build is and the debug switch.
 */
public class PiCommonSetting {

	/** Debug logging; on when the system property pi.debug is "true". */
	public static boolean DEV_DEBUG = Boolean.getBoolean("pi.debug");

	/** The client this build is, set by the application at start. */
	public static CmType APP_CM_TYPE = CmType.GETCAI_ANDROID;

	/**
	 * The client that made a record; the int is the cm_id stored locally and sent to the server.
	 */
	public enum CmType {
		GETCAI_ANDROID(0), GETCAI_IOS(1), PICMAERA_ANDROID(2), PICAMERA_IOS(3);

		private final int value;

		CmType(int value) {
			this.value = value;
		}

		public int get() {
			return value;
		}
	}

	/** Unknown values read as GETCAI_ANDROID. */
	public static CmType getCmType(int value) {
		for (CmType type : CmType.values()) {
			if (type.get() == value) {
				return type;
			}
		}
		return CmType.GETCAI_ANDROID;
	}
}
