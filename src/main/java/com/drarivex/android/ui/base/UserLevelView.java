/*
 * Small badge that shows a numeric user level and stays hidden unless that level is above zero. It
 * starts GONE once its layout is inflated. setUser and setPoint turn a point total into a level
 * through UserLevelUtil, and setLevel writes the text and sets the visibility.
 */
package com.drarivex.android.ui.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.drarivex.android.R;
import com.pi.common.model.PiUser;
import com.pi.common.util.UserLevelUtil;

public class UserLevelView extends FrameLayout {

	private TextView tvLevel;

	public UserLevelView(Context context) {
		super(context);
		initView();
	}

	public UserLevelView(Context context, AttributeSet attrs){
		super(context,attrs);
		initView();
	}

	public UserLevelView(Context context,AttributeSet attrs,int defStyle){
		super(context,attrs,defStyle);
		initView();
	}

	private void initView() {
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
		addView(LayoutInflater.from(getContext()).inflate(
				R.layout.layout_user_level_view, null), lp);
		tvLevel = (TextView) findViewById(R.id.tv_level);
		// Hidden until a positive level arrives, so an unset badge takes no space in its parent.
		setVisibility(GONE);
	}

	public void setPoint(int point) {
		setLevel(UserLevelUtil.getLevel(point));
	}
	
	public void setLevel(int level) {
		tvLevel.setText(String.valueOf(level));
		// The text is written even for 0 or negative levels, but those keep the view GONE.
		if(level>0) {
			setVisibility(VISIBLE);
		} else {
			setVisibility(GONE);
		}
	}

	public void setUser(PiUser user) {
		setPoint(user.getUserPoint());
	}
}
