package com.pi.common.util;

import android.text.TextUtils;
import android.widget.ImageView;

import com.drarivex.android.R;
import com.pi.common.http.PiUrl;
import com.pi.common.image.cache.FetcherHolder;
import com.pi.common.model.PiUser;

public class DisplayImagaUtil {

	/**
	 * The avatar thumbnail by its name, or the gender's placeholder when the user has none.
	 */
	public static void showSmallAvatar(ImageView iv, PiUser user) {
		if (user == null) {
			showSmallAvatar(iv, null, 1);
		} else {
			showSmallAvatar(iv, user.getAvatarUrl(), user.getGender());
		}
	}

	/**
	 * gender 0 is female, anything else male.
	 */
	public static void showSmallAvatar(ImageView iv, String avatarName, int gender) {
		if (TextUtils.isEmpty(avatarName)) {
			FetcherHolder.getSmallImageFetcher().loadImage(null, iv, false);
			iv.setImageResource(gender == 0 ? R.drawable.blank_girl : R.drawable.blank_boy);
		} else {
			FetcherHolder.getSmallImageFetcher().loadImage(PiUrl.PiImageType.AVATAR.getSmallImageUrl(avatarName), iv,
					true);
		}
	}

	public static void showSmallImage(PiUrl.PiImageType type, String picName, ImageView iv, boolean useMemoryCache) {
		if (TextUtils.isEmpty(picName)) {
			FetcherHolder.getSmallImageFetcher().loadImage(null, iv, false);
		} else {
			FetcherHolder.getSmallImageFetcher().loadImage(type.getSmallImageUrl(picName), iv, useMemoryCache);
		}
	}
}
