/*
 * Base dialog that centers wrap-content content over a dimmed, full-screen window. The constructor
 * installs a container layout through the base setContentView. Both overridden setContentView
 * variants then add views into that container instead of replacing it, so subclasses share the
 * same frame. Calling setContentView twice stacks both views in the container.
 */
package com.drarivex.android.ui.base;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.drarivex.android.R;

public class CenterDialog extends Dialog {

	protected FrameLayout container;
	protected Window mWindow;
	protected LayoutInflater inflater;

	public CenterDialog(Context context) {
		super(context, R.style.tipsDialog);
		setCanceledOnTouchOutside(true);
		mWindow = getWindow();
		mWindow.setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		mWindow.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		mWindow.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		mWindow.getAttributes().dimAmount = 0.5f;

		// Must call super: the override would add to container, which is still null at this point.
		super.setContentView(R.layout.center_dialog_container);
		container = (FrameLayout) findViewById(R.id.fl_center_dialog_container);
		inflater = LayoutInflater.from(getContext());
	}

	@Override
	public void setContentView(int layoutResID) {
		// Inflated with a null parent, so the layout root's own params are dropped and
		// MATCH_PARENT inside the container applies instead.
		container.addView(inflater.inflate(layoutResID, null),
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		container.addView(view, params);

	}

	@Override
	public void dismiss() {
		try {
			// Any exception thrown while dismissing is swallowed.
			super.dismiss();
		} catch (Exception e) {
		}
	}

}
