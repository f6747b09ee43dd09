/*
 * Builds its spinner and message in code and sets their visibility from a three-value state; the
 * whole footer is the click target. Only the Error state reacts to a tap: it switches to Loading
 * first and then calls the listener, so a second tap during the retry is ignored. showError sets
 * the text before the state, because the Error state shows whatever text is already there.
 */
package com.drarivex.android.ui.base;

import android.app.Activity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A list footer: a spinner while more rows load, an error line that retries when tapped, or
 * nothing.
 */
public class ListFooterLoading extends LinearLayout {

	public enum State {
		Normal, Loading, Error
	}

	public interface OnErrorClickListener {
		void onErrorClick();
	}

	private ProgressBar pbLoading;
	private TextView tvMessage;
	private State mState = State.Normal;
	private OnErrorClickListener mErrorClickListener;

	public ListFooterLoading(Activity activity) {
		super(activity);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER);
		// Sizes are in dp converted by screen density; at density 2 the padding is 24 px, the
		// minimum height 96 px and the spinner 48 px square.
		int padding = (int) (12 * getResources().getDisplayMetrics().density);
		setPadding(padding, padding, padding, padding);
		setMinimumHeight((int) (48 * getResources().getDisplayMetrics().density));

		pbLoading = new ProgressBar(activity);
		int size = (int) (24 * getResources().getDisplayMetrics().density);
		addView(pbLoading, new LayoutParams(size, size));
		tvMessage = new TextView(activity);
		tvMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		tvMessage.setTextColor(0xFF777777);
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Half the padding as a gap between spinner and text.
		lp.leftMargin = padding / 2;
		addView(tvMessage, lp);
		setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mState == State.Error && mErrorClickListener != null) {
					setState(State.Loading);
					mErrorClickListener.onErrorClick();
				}
			}
		});
		// Starts with spinner and text both hidden.
		setState(State.Normal);
	}

	public void setOnErrorClickListener(OnErrorClickListener listener) {
		mErrorClickListener = listener;
	}

	public void setState(State state) {
		mState = state;
		switch (state) {
		case Loading:
			pbLoading.setVisibility(View.VISIBLE);
			tvMessage.setVisibility(View.VISIBLE);
			// Loading overwrites the text, so an earlier error message never shows beside the
			// spinner.
			tvMessage.setText("正在加载…");
			break;
		case Error:
			pbLoading.setVisibility(View.GONE);
			// Keeps the current text; calling setState(Error) directly shows whatever was set
			// last.
			tvMessage.setVisibility(View.VISIBLE);
			break;
		default:
			pbLoading.setVisibility(View.GONE);
			tvMessage.setVisibility(View.GONE);
			break;
		}
	}

	/**
	 * Shows the message and "tap to retry".
	 */
	public void showError(String message) {
		tvMessage.setText(message + "，点击重试");
		setState(State.Error);
	}
}
