/*
 * Gives two setUser overloads, one per user model, both handing off to
 * DisplayImagaUtil.showSmallAvatar, with center crop set in both constructors. For the app's own
 * User model the avatar url and gender are passed separately.
 */
package com.drarivex.android.ui.base;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.drarivex.android.model.User;
import com.pi.common.model.PiUser;
import com.pi.common.util.DisplayImagaUtil;

/**
 * A user's avatar thumbnail, or the gender placeholder when the user has no avatar.
 */
public class PiAvatarImageView extends ImageView {

	public PiAvatarImageView(Context context) {
		super(context);
		setScaleType(ScaleType.CENTER_CROP);
	}

	public PiAvatarImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.CENTER_CROP);
	}

	public void setUser(PiUser user) {
		DisplayImagaUtil.showSmallAvatar(this, user);
	}

	public void setUser(User user) {
		if (user == null) {
			// A null user is shown with a null url and gender code 1.
			DisplayImagaUtil.showSmallAvatar(this, null, 1);
		} else {
			DisplayImagaUtil.showSmallAvatar(this, user.getAvatarUrl(), user.getGender());
		}
	}
}
