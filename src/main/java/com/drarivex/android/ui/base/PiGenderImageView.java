/*
 * Maps a user's gender code to one of two icons and hides the view for any other code. Visibility
 * is set on every call, so a recycled view that showed an icon before is hidden for an unknown
 * code.
 */
package com.drarivex.android.ui.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.drarivex.android.R;
import com.pi.common.model.PiUser;

/**
 * The gender icon of a user (0 female, 1 male); hidden for other values.
 */
public class PiGenderImageView extends ImageView {

	public PiGenderImageView(Context context) {
		super(context);
	}

	public PiGenderImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setUser(PiUser user) {
		// A null user gets -1, which falls to the hidden branch.
		int gender = user == null ? -1 : user.getGender();
		if (gender == 0) {
			setImageResource(R.drawable.gender_female_icon);
			setVisibility(View.VISIBLE);
		} else if (gender == 1) {
			setImageResource(R.drawable.gender_male_icon);
			setVisibility(View.VISIBLE);
		} else {
			setVisibility(View.GONE);
		}
	}
}
