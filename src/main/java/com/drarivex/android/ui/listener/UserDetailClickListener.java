/*
 * Click handler that opens the user screen with the given user as an extra, ignoring further
 * clicks for one second after each accepted one.
 */
package com.drarivex.android.ui.listener;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.drarivex.android.UserActivity;
import com.pi.common.model.PiUser;

public class UserDetailClickListener implements View.OnClickListener {

	private PiUser mUser;
	private boolean clicked = false;

	public UserDetailClickListener(PiUser user) {
		mUser = user;
	}

	/**
	 * Subclass hook to adjust the intent before it is started; here it passes the intent through.
	 */
	protected Intent processIntent(Intent intent) {
		return intent;
	}
	
	@Override
	public void onClick(View v) {
		if (clicked) {
			return;
		}
		clicked = true;
		Context context = v.getContext();
		Intent intent = new Intent(context, UserActivity.class);
		intent.putExtra("USER_PASS_VALUE_TAG", mUser);
		context.startActivity(processIntent(intent));
		v.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				clicked = false;
			}
		}, 1000);
	}
}
