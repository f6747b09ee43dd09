/*
 * Holds app-wide compile-time constants, either directly or in inner classes that only group them:
 * layout sizes, screen and tab indexes, storage and intent-extra keys, polling intervals, request
 * and result codes, and state codes. There are no methods and no mutable state. Callers read the
 * values by name, for example PiSetting.INTENT_REF.EMAIL_PASS_VALUE_TAG, which
 * ResetPasswordActivity reads to prefill its email field. The inner classes are not static, but
 * Java still lets them declare static final constants, so no instance of PiSetting or of any inner
 * class is needed to read a value.
 */
package com.drarivex.android;

/**
 * Pi中的常量变量
 * 
 */
public class PiSetting {

	/* 图片相关的常量 */
	/** 中等大小图片的宽度，单位为dp */
	public final static int IMAGE_FINANCE_MIDLLE_WIDTH_DP = 250;
	public final static int IAMGE_AVATAR_MIDLLE_DP = 100;

	/**
	 * BEGIN and END reuse 0 and 1, the same values held by FINANCE_ACTIVITY and FRIEND_ACTIVITY,
	 * so an int alone does not tell which group it came from; compare it only against constants of
	 * the group it was produced for.
	 */
	public final static int BEGIN = 0;
	public final static int END = 1;
	/**
	 * Screen indexes run from 0 to 9 and each is distinct; TabIndex orders feed and top the other
	 * way (Feed 3, TOP 2), so a screen index cannot be used as a tab index.
	 */
	public final static int FEED_ACTIVITY = 2;
	public final static int FRIEND_ACTIVITY = 1;
	public final static int FINANCE_ACTIVITY = 0;
	public final static int TOP_ACTIVITY = 3;
	public final static int MORE_ACTIVITY = 4;
	public final static int USER_DETAIL_ACTIVITY = 5;
	public final static int ADD_FINANCE_ACTIVITY = 6;
	public final static int SELF_MAP_FINANCE_ACTIVITY = 7;
	public final static int FRIEND_NEWS_MAP_FINANCE_ACTIVITY = 8;
	public final static int MONTH_PAY_REPORT_ACTIVITY = 9;

	/** 当前分享的模式 **/
	public class SharedMode {
		public final static int PRIVATE = 0;
		public final static int FRIEND = 1;
		public final static int PUBLIC = 2;
	}

	/** 图片的标识Key */
	public final static String AVATAR_IMAGE_KEY = "a_";
	/**
	 * Each image-key prefix is one letter followed by IMAGE_SPLIT_CHAR, so every prefix ends with
	 * the split character.
	 */
	public final static String MID_IMAGE_KEY = "m_";
	public final static String PRE_IMAGE_KEY = "s_";
	public final static String IMAGE_SPLIT_CHAR = "_";

	/** 图片上传相关 */
	public final static String IMAGE_UPLOAD_SPLIT_CHAR = ",";

	/** 图片的类型 */
	public final static String FILE_TYPE_KEY = ".jpg";

	public final static String UPDATE = "update";
	public final static String CREATE = "create";

	/** 循环获取服务器数据相关变量 */
	public final static int FEED_SPACE_TIME = 300000;
	/**
	 * FAST is 120 * 1000 = 120000 and SLOW is 60 * 1000 * 60 = 3600000, in the same unit as
	 * FEED_SPACE_TIME's 300000, which gives the order fast 120000 < space 300000 < slow 3600000.
	 */
	public final static int FEED_RUN_FAST_TIME = 120 * 1000;
	public final static int FEED_RUN_SLOW_TIME = 60 * 1000 * 60;
	/**
	 * 3600000 / 6 = 600000 with no remainder, which falls between FEED_SPACE_TIME and
	 * FEED_RUN_SLOW_TIME.
	 */
	public final static int FEED_RUN_HAS_PICAMERA_TIME = FEED_RUN_SLOW_TIME / 6;

	public final static String OPERATE_TYPE = "operate";

	/** 提交反馈，bugreport等中内容区域最大的长度 */
	public final static int MAX_FEEDBACK_LENGTH = 10000;

	public final static int MAX_USER_NAME_LENGTH = 10;

	/**
	 * Upload flags: 1 means uploaded, 0 means not uploaded.
	 */
	public final static int UPLOADED = 1;
	public final static int NOT_UPLOAD = 0;
	/** default存放头像图片key的地方 **/
	public final static String AVATAR_URL_KEY = "avatar_url";
	public final static String PATH_KEY = "path";
	public final static String PHOTO_STORE_KEY = "photo_key";
	/** 从本地存放finance的类目 */
	public final static String FINANCE_CATEGORY = "finance_category";
	/** 从本地存放finance的金额 */
	public final static String FINANCE_MONEY = "finance_money";
	/** 本地存放正在上传的照片信息的list */
	public final static String PHOTO_NAME_LIST = "photo_name_list";
	/** 本地存放等待上传的图片信息list */
	public final static String PHOTO_UPLOAD_LIST = "photo_upload_list";
	public final static String BITMAP_KEY = "bitmap";
	public final static int FADE_IN_TIME = 300;
	public final static int MAX_SEND_MESSAGE = 0;
	public final static String DISPLAY_BITMAP_FOR_CACHE = "display_bitmap_for_cache";
	/**
	 * Ends with an underscore, so whatever is appended follows "Category_Icon_" directly.
	 */
	public final static String FINANCE_CATEGORY_ICON_PREFIX = "Image/Category_Icon_";
	public final static String FINANCE_DETAIL_ROUND = "finance_detail_round_";

	/** 需要提示的特殊字符 */
	public final static String PromptSpecialChar = "`'\"@%/()[]<>{}";
	/**
	 * Page size of 10 for map lists, much smaller than NETWORK_PRE_PAGE_COUNT's 100.
	 */
	public final static int PER_MAP_PAGE_COUNT = 10;
	public final static String LAT = "lat";
	public final static String LON = "lon";

	/** 设置界面相关 **/
	public final static String VERSION_NUM = "version_num";
	public final static String SHARE_SETTING = "share_setting";
	public final static String PUBLIC_FINANCE_NOT_NOTIFY = "public_finance_not_notify";
	public final static String AVATER_NOT_NOTIFY = "avater_not_notify";

	// 最大记账金额
	public final static Double MAX_FINANCE_AMT = 9999999.99D;

	// 从服务器端默认取的个数
	public final static int NETWORK_PRE_PAGE_COUNT = 100;

	public final static String FIRST_ENTER_FINANCE_DETAIL_DIALOG = "first_enter_finance_detail_dialog";

	public final static String IS_NEW = "is_new";
	public final static String MAX_TIMESTAMP = "max_timestamp";
	public final static String PAGE_NUM = "page_num";
	/**
	 * MIME type pattern that matches any image subtype.
	 */
	public static final String IMAGE_UNSPECIFIED = "image/*";
	/**
	 * A fully qualified class name held as a string, not as a type reference, so the compiler will
	 * not catch a rename of that class.
	 */
	public final static String PICAMERA_SERVICE_NAME = "com.drarivex.picamera.service.RemoteService";
	/**
	 * Log tags: "ping" is spelled out while the other three are single letters, and all four
	 * differ.
	 */
	public final static String CM_LOG_PING = "ping";
	public final static String CM_LOG_FEED = "f";
	public final static String CM_LOG_BEGIN = "b";
	public final static String CM_LOG_END_APPLICATION = "e";

	/** 错误日志文件名 */
	public final static String ERROR_LOG_FILE_NAME = "error.log";

	public final static String USER_FILE_NAME = "user_";
	public final static String TOP_FILE_NAME = "top_";
	public final static int SHARE_TYPE_WEIBO = 1;
	public final static int EMOTION_PER_PAGE_COUNT = 20;

	/** nearShopDialog的离线状态 */
	public final static int GET_SHOP_FROM_LOCAT = 0;
	/**
	 * Pairs with GET_SHOP_FROM_LOCAT: 0 reads shops locally, 1 reads them from the network, as the
	 * offline-state note above says.
	 */
	public final static int GET_SHOP_FROM_NET = 1;
	/**
	 * Both strings begin with "?", so each can only be the first parameter appended to a URL;
	 * appending both would produce two "?" characters.
	 */
	public final static String GET_LIST_REF = "?list=";
	public final static String FOR_TYPE_REF = "?for_type=1";

	public final static double NEAR_SHOP_PRECISION = 0.045;
	/**
	 * Hour-of-day bounds on a 0–23 scale: weekdays 8 to 23, weekends 1 to 10; the slow-feed window
	 * below, 1 to 7, overlaps the weekend range.
	 */
	public final static int NOTIFICATION_SOUND_MIN_HOUR = 8;
	public final static int NOTIFICATION_SOUND_MAX_HOUR = 23;
	public final static int FEED_SLOW_RUN_MIN_HOUR = 1;
	public final static int FEED_SLOW_RUN_MAX_HOUR = 7;
	public final static int NOTIFICATION_SOUND_MIN_HOUR_WEEKEND = 1;
	public final static int NOTIFICATION_SOUND_MAX_HOUR_WEEKEND = 10;
	/**
	 * Posting a notification again with this same id through NotificationManager replaces the
	 * earlier one instead of adding another.
	 */
	public final static int FEED_NOTIFICATION_ID = 1010115;

	/**
	 * Mixes string extra keys with int request codes; REQUEST_EDIT_AVATAR and
	 * REQUEST_FINANCE_ADD_PHOTO must stay distinct from each other and from any ActivityResultCode
	 * values checked in the same onActivityResult.
	 */
	public class INTENT_REF {
		public final static String IS_RESET_USER = "is_reset_user";
		public final static String SEARCH_USER_NAME_TAG = "search_user_name";
		public final static String USER_PASS_VALUE_TAG = "USER_PASS_VALUE_TAG";
		public final static String FINANCE_CATEGORY_TAG = "finance_category_tag";
		public final static String COMMENT_ID_PASS_VALUE_TAG = "comment_id_pass_value";
		public final static String PICOMMON_PASS_VALUE_TAG = "picommon_pass_value";
		public final static String TAB_INTENT = "tab_intent";
		public final static String FROM_URI = "from_uri";
		public final static String SAVE_FILE_PATH = "save_path";
		public final static String SAVE_FILE_NAME = "save_file_name";
		public final static String FILE_FULL_NAME = "file_full_name";
		public final static String FILE_SRC_NAME = "file_src_name";
		public final static String USE_MEMORY_CACHE_TAG = "use_memory_cache";
		public final static String NET_CHECK_RECEIVER = "new_check_receiver";
		public static final String WEIBO_REGISTER = "weibo_register";
		public static final int REQUEST_EDIT_AVATAR = 20121208;
		public static final int REQUEST_FINANCE_ADD_PHOTO = 20130724;
		public static final String EMAIL_PASS_VALUE_TAG = "email_pass_value_tag";
		public static final String REQUEST_CODE = "request_code";
		/**
		 * An action string rather than an extra key, named under the app's package so it does not
		 * collide with actions from other packages.
		 */
		public static final String SET_FEED_COUNT = "com.drarivex.android.intent.setFeedCount";

		public static final String ENDDATE = "end_date";
		public static final String STARTDATE = "start_date";
		public static final String SHOP = "SHOP";
		public static final String TAG_NAME = "tag_name";
	}

	/** 用于设置下载状态的图标状态 **/
	public class DownloadType {
		/**
		 * States run 0 to 3 in order; the lowercase begin is still the first state.
		 */
		public final static int begin = 0;
		public final static int PREPARE = 1;
		public final static int DOWNLOING = 2;
		public final static int END = 3;
	}

	public class ImageType {
		/**
		 * Gender image codes (0 to 2) share values with image kinds (AVATAR_TYPE 1, FINANCE_TYPE
		 * 2), so BOY equals AVATAR_TYPE and DEFAULT equals FINANCE_TYPE; keep the two uses apart.
		 */
		public final static int GIRL = 0;
		public final static int BOY = 1;
		public final static int DEFAULT = 2;
		public final static int AVATAR_TYPE = 1;
		public final static int FINANCE_TYPE = 2;
		public final static String BOY_FILE_NAME = "boy_file_name";
	}

	public class FinanceCategory {
		/**
		 * The string and int forms pair up: "All" with 0 and "None" with -1.
		 */
		public final static String FINANCE_CATEGORY_ALL_STR = "All";
		public final static String FINANCE_CATEGORY_NONE_STR = "None";
		public final static int FINANCE_CATEGORY_ALL_INT = 0;
		public final static int FINANCE_CATEGORY_NONE_INT = -1;
	}

	public class FINANCE_UPDATE_BIT {
		/**
		 * Positions 0 through 9, one per finance field and each distinct; if used as shifts with 1
		 * << n, the highest, FINANCE_TIME, gives 512, so all ten fit in an int.
		 */
		public final static int FINANCE_CATEGORY_ID_BIT = 0;
		public final static int FINANCE_AMT_BIT = 1;
		public final static int SHOP_ID_BIT = 2;
		public final static int FINANCE_NOTE_BIT = 3;
		public final static int SHARED_BIT = 4;
		public final static int CM_ID_BIT = 5;
		public final static int FINANCE_PHOTO_URL_BIT = 6;
		public final static int HIDE_LOC_BIT = 7;
		public final static int REMOVED_BIT = 8;
		public final static int FINANCE_TIME = 9;
	}

	/**
	 * Result codes are chained from 3021: CROP_PHOTO 3022, SETTING_WIRELESS 3023, TO_USER_ACTIVITY
	 * 3024, TO_COMMENT_ACTIVITY 3025, ADD_TAG_ACTIVITY 3026; inserting a member mid-chain shifts
	 * every later value.
	 */
	public class ActivityResultCode {
		/** 相册选择OK */
		public final static int PHOTO_PICKER_WITH_DATA = 3021;
		/** 裁剪OK */
		public final static int CROP_PHOTO = PHOTO_PICKER_WITH_DATA + 1;
		/** 设置网络OK */
		public final static int SETTING_WIRELESS = CROP_PHOTO + 1;
		/** 跳转到用户界面 */
		public final static int TO_USER_ACTIVITY = SETTING_WIRELESS + 1;
		/** 跳转到日志评论界面 */
		public final static int TO_COMMENT_ACTIVITY = TO_USER_ACTIVITY + 1;
		/** 添加tag对象的操作 **/
		public final static int ADD_TAG_ACTIVITY = TO_COMMENT_ACTIVITY + 1;

		/**
		 * Set directly to 3032, outside the 3021–3026 chain; adding six more chained members after
		 * ADD_TAG_ACTIVITY would make the sixth equal 3032.
		 */
		public final static int CAMERA_WITH_DATA = 3032;

	}

	/** 同步会话消息界面相关的常量 **/
	public class SynchronousType {
		/** 下载同步开始,下载吧不同步的内容下载下来 **/
		public final static int BEGIN_DOWNLOAD = 0;
		/** 正在下载 **/
		public final static int DOWLOADING = BEGIN_DOWNLOAD + 1;
		/** 同步结束 **/
		public final static int END_DOWNLOAD = DOWLOADING + 1;
		/** 上传同步开始 **/
		public final static int BEGIN_UPLOAD = END_DOWNLOAD + 1;
		/** 正在上传图片 **/
		public final static int UPLOAD_IMAGE = BEGIN_UPLOAD + 1;
		/** 上传正在进行中 **/
		public final static int UPLOADIND = UPLOAD_IMAGE + 1;

		/**
		 * The chain yields 0 to 6: download begin 0, downloading 1, download end 2, upload begin
		 * 3, image upload 4, uploading 5, END_UPLOAD 6.
		 */
		public final static int END_UPLOAD = UPLOADIND + 1;
	}

	public class DialogFinanceDetailGesture {
		public final static int SCROLL_DELAY_VERTICAL = 25;
		/**
		 * Derived as 25 * 3 = 75, so changing the vertical delay changes both delays.
		 */
		public final static int SCROLL_DELAY_HORIZONTAL = SCROLL_DELAY_VERTICAL * 3;
		public final static int DISMISS_DISTANCE_DIVIDER = 10;
	}

	/** activity Main底部标签 **/
	public class TabIndex {
		/** 好友 */
		public static final int FRIEND = 1;
		/** 日志 底部第三个标签 */
		public final static int Feed = 3;
		/** 更多 */
		public final static int MORE = 4;
		/** 现金流 */
		public static final int FINANCE = 0;
		/** 排行榜 */
		public final static int TOP = 2;
	}

	/**
	 * Keys for one picture's fields; every value in the group differs from every other.
	 */
	public class PicKey {
		public final static String PIC_CNT = "pic_cnt";
		public final static String PIC_ID = "pic_id";
		public final static String PIC_NOTE = "pic_note";
		public final static String PIC_NAME = "pic_name";
		public final static String PIC_TIME = "pic_time";
		public final static String PIC_LAT = "pic_lat";
		public final static String PIC_LON = "pic_lon";
		public final static String IS_REPIC = "is_repic";
		public final static String HAS_REPIC = "has_repic";
		public final static String HAS_COMMENT = "has_comment";
		public final static String ORIG_REPIC_ID = "orig_repic_id";
		public final static String REPIC_CNT = "repic_cnt";
		public final static String REPIC = "repic";
		public final static String LOC_SOURCE = "loc_source";
	}
}
