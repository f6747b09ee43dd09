/*
 * Finishes the activity behind a clicked view's context, optionally with the transition given at
 * construction.
 */
package com.drarivex.android.ui.listener;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;

/**
 * Closes the activity the clicked view belongs to, with the given transition (none given: the
 * activity's default).
 */
public class BackClickListener implements View.OnClickListener {

	private final int enterAnim;
	private final int exitAnim;
	private final boolean customAnim;

	public BackClickListener() {
		this.enterAnim = 0;
		this.exitAnim = 0;
		this.customAnim = false;
	}

	public BackClickListener(int enterAnim, int exitAnim) {
		this.enterAnim = enterAnim;
		this.exitAnim = exitAnim;
		this.customAnim = true;
	}

	@Override
	public void onClick(View v) {
		Context context = v.getContext();
		// Wrappers are unwrapped until an activity appears; if the chain ends without one, the
		// click does nothing.
		while (!(context instanceof Activity) && context instanceof ContextWrapper) {
			context = ((ContextWrapper) context).getBaseContext();
		}
		if (context instanceof Activity) {
			Activity activity = (Activity) context;
			activity.finish();
			// Without the two-argument constructor the activity's own closing transition is left
			// alone.
			if (customAnim) {
				activity.overridePendingTransition(enterAnim, exitAnim);
			}
		}
	}
}
