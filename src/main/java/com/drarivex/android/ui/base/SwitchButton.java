/*
 * A Button that keeps an on/off state. toggle stores the state, disables the button, and passes
 * the new value to an optional listener.
 */
package com.drarivex.android.ui.base;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class SwitchButton extends Button {

	public SwitchButton(Context c) {
		super(c);
	}

	public SwitchButton(Context context, AttributeSet attr) {
		super(context, attr);
		this.setClickable(true);
		this.setClickable(true);
	}

	private boolean mSelected = false;

	/**
	 * The button stays disabled after each toggle until setEnabled(true) is called on it. The
	 * listener is optional.
	 */
	public void toggle(boolean On) {
		mSelected = On;

		setEnabled(false);

		if (mOnToggleListener != null) {
			mOnToggleListener.onToggle(On);
		}

	}

	public Boolean getOnOff() {
		return mSelected;
	}

	private onToggleListener mOnToggleListener;

	public void setOnToggleListener(onToggleListener onToggleListener) {
		this.mOnToggleListener = onToggleListener;
	}

	public interface onToggleListener {
		public abstract void onToggle(boolean on);
	}

}
