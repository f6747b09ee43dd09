/*
 * Shows up to two 14 dp icons in a row, one for each product a user is marked as using. Both start
 * hidden. setUser chooses which to show: fixed choices for user ids 8 and 9, and the user's flags
 * for everyone else. The 3 dp gap before the second icon is kept only when the first icon is
 * visible.
 */
package com.drarivex.android.ui.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.drarivex.android.R;
import com.pi.common.model.PiUser;
import com.drarivex.android.util.ImageManageUtil;

public class ProductUsageView extends LinearLayout {
	private ImageView ivPicamera;
	private ImageView ivGetcai;
	private PiUser mUser;

	public ProductUsageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public ProductUsageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ProductUsageView(Context context) {
		super(context);
		init();
	}

	private void init() {
		setOrientation(HORIZONTAL);
		int size = ImageManageUtil.dip2pix(14);
		ivPicamera = new ImageView(getContext());
		ivGetcai = new ImageView(getContext());
		ivPicamera.setImageResource(R.drawable.use_picamera);
		ivGetcai.setImageResource(R.drawable.use_getcai);
		addView(ivPicamera, size, size);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
		lp.leftMargin = ImageManageUtil.dip2pix(3);
		addView(ivGetcai, lp);

		ivPicamera.setVisibility(View.GONE);
		ivGetcai.setVisibility(View.GONE);
	}

	/**
	 * user must be non-null, because getUserId is read straight away.
	 */
	public void setUser(PiUser user) {
		mUser = user;
		if (mUser.getUserId() == 8) {
			ivPicamera.setVisibility(View.VISIBLE);
			ivGetcai.setVisibility(View.GONE);
		} else if (mUser.getUserId() == 9) {
			ivPicamera.setVisibility(View.GONE);
			ivGetcai.setVisibility(View.VISIBLE);
			((LinearLayout.LayoutParams) ivGetcai.getLayoutParams()).leftMargin = 0;
		} else {

			ivPicamera.setVisibility(View.GONE);
			ivGetcai.setVisibility(View.GONE);
			if (mUser.isUserPicamera())
				ivPicamera.setVisibility(View.VISIBLE);
			if (mUser.isUseGetcai())
				ivGetcai.setVisibility(View.VISIBLE);
			// With the first icon gone, the second would otherwise sit 3 dp from the left edge, so
			// its margin drops to 0. For example, a user with only the second flag set shows that
			// icon flush left.
			if (ivPicamera.getVisibility() == View.GONE)
				((LinearLayout.LayoutParams) ivGetcai.getLayoutParams()).leftMargin = 0;
			else
				((LinearLayout.LayoutParams) ivGetcai.getLayoutParams()).leftMargin = ImageManageUtil
						.dip2pix(3);

		}
	}
}
