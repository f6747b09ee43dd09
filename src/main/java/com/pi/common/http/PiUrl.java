/*
 * Builds the server addresses the app calls by appending fixed paths to one root. It also maps a
 * record to the image folder its pictures live in, and turns an image file name into its large or
 * small image url.
 */
package com.pi.common.http;

import com.drarivex.android.util.GetcaiSettings;
import com.pi.common.model.PiCommonInfo;

/**
 * pi 接口地址，与 GetcaiSettings 共用同一个服务器根地址
 */
public class PiUrl {

	/**
	 * Every url below except API_FINANCE and GETCAI_PIC is BASE plus a fixed path, so changing the
	 * root moves them all.
	 */
	public final static String BASE = GetcaiSettings.GET_CAI_URL.GET_CAI_URI;

	public final static String API_FINANCE = GetcaiSettings.GET_CAI_URL.API_FINANCE;
	/** 接在 API_FINANCE + "1/{ts}/" 之后：记录多于 100 条时只返回条数 */
	public final static String CHECK_FINANCE_TOTAL = "?total=1";

	public final static String AUTO_REGISTER = BASE + "accounts/auto_register/";
	public final static String WEIBO_LOGIN = BASE + "accounts/weibo_login/";
	public final static String WEIBO_PASSWORD = BASE + "accounts/weibo_password/";
	public final static String RESET_PASSWORD = BASE + "accounts/reset_password/";
	public final static String API_USER = BASE + "api/user/";
	public final static String API_FOLLOW = BASE + "api/follow/";
	public final static String API_EVENT_FEED_LIST = BASE + "api/event_feed/list/";
	public final static String API_EVENT_FEED_CNT = BASE + "api/event_feed/cnt/";
	/** + 频道名（小写）+ "/" + page + "/"：频道里公开的带图记录 */
	public final static String API_CHANNEL_FEED = BASE + "api/channel/";
	/** 推荐关注的用户（微博注册后） */
	public final static String API_RANDOM_USER = BASE + "api/random_user/";
	public final static String API_TAG = BASE + "api/tag/";
	public final static String API_HOT_TAG = BASE + "api/tag/hot/";
	public final static String API_VERSION = BASE + "api/version/";
	public final static String API_CM_LOG = BASE + "api/log/cm/";
	public final static String API_SHARE_LOG = BASE + "api/log/share/";
	public final static String API_ACCUSE = BASE + "api/accuse/";

	/** 频道：第三个标签页选的频道，小写后即 API_CHANNEL_FEED 的路径 */
	public enum ChannelType {
		POPULAR, GIRL, FOOD, TRAVEL, FINANCE, ALL
	}

	/** 按文件名取图片 */
	public enum PiImageType {
		/**
		 * Each path is joined to BASE and a file name. For example, GETCAI with the name "abc"
		 * gives BASE + "image/getcai/abc/".
		 */
		GETCAI("image/getcai/"), AVATAR("image/avatarname/"), PICAMERA("image/picamera/");

		private final String path;

		private PiImageType(String path) {
			this.path = path;
		}

		public String getLargeImageUrl(String name) {
			return BASE + path + name + "/";
		}

		public String getSmallImageUrl(String name) {
			// The small url is the large url with "pre/" added, for example BASE +
			// "image/getcai/abc/pre/".
			return getLargeImageUrl(name) + "pre/";
		}
	}

	/** 文件上传地址（multipart，文件部分名为 file） */
	public static class UploadFileUrl {
		public final static String GETCAI_PIC = GetcaiSettings.GET_CAI_URL.API_IMAGE;
		public final static String VOICE = BASE + "api/voice/";
	}

	/** 相机应用拍的图在 PICAMERA 下，其余在 GETCAI 下 */
	public static PiImageType getImageType(PiCommonInfo info) {
		// The test is by enum name prefix, so any cm type whose name starts with "PIC" maps to
		// PICAMERA; a null info or a null type falls back to GETCAI.
		if (info != null && info.getCmType() != null && info.getCmType().name().startsWith("PIC")) {
			return PiImageType.PICAMERA;
		}
		return PiImageType.GETCAI;
	}
}
