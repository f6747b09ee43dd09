/*
 * Toast wrapper that shows a text view just under the top of a given parent view and as wide as
 * that parent. The constructor builds the toast and registers a layout listener on the parent.
 * Each layout pass resizes the text and moves the toast to the parent's top. Show, Cancel and
 * setText chain on the same toast.
 */
package com.drarivex.android.util;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;
import android.widget.Toast;

import com.drarivex.android.R;

public class CustomToast {

	private Toast mToast;
	private View mParentView;
	private LayoutInflater mInflater;
	private TextView mFinancePushMessage;
	private Context mContext;
	/**
	 * Starts true, so Show works before the first layout pass, using the default width and
	 * position.
	 */
	private Boolean isReady = true;
	/**
	 * These match Toast.LENGTH_SHORT and Toast.LENGTH_LONG, which are 0 and 1, and go straight to
	 * setDuration.
	 */
	public static final int LENGTH_SHORT = 0;
	public static final int LENGTH_LONG = 1;

	public CustomToast(View view) {
		mParentView = view;
		mContext = mParentView.getContext();
		// Get Toast
		mToast = new Toast(mContext);
		mInflater = LayoutInflater.from(mContext);
		mFinancePushMessage = (TextView) mInflater.inflate(
				R.layout.finance_push_message, null);
		mFinancePushMessage.setGravity(Gravity.CENTER_HORIZONTAL);
		mToast.setView(mFinancePushMessage);
		// Vertical margin of 0.5% of the screen height, with no horizontal margin.
		mToast.setMargin(0, (float) 0.005);

		// 判断framelayout的位置以及宽高
		mParentView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						// Runs on every layout of the parent, not just once, keeping the text 10
						// px narrower than the parent and the toast offset to its top.
						mFinancePushMessage.setWidth(mParentView.getWidth() - 10);
						mToast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL,
								0, mParentView.getTop());
						isReady = true;
					}
				});
	}

	public CustomToast setText(String text) {
		mFinancePushMessage.setText(text);
		return this;
	}


	public CustomToast Show(int length) {
		mToast.setDuration(length);
		if(isReady) { mToast.show(); }
		return this;
	}

	public CustomToast Cancel(){
		mToast.cancel();
		return this;
	}

	public Toast getToast() {
		if(isReady) {
			return mToast;
		}
		return null;
	}

	public void setToast(Toast toast) {
		mToast = toast;
	}

}
