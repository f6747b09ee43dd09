/*
 * Inline feedback box that steps through four states: a prompt, an edit area, a spinner while
 * sending, and a result line that plays an animation and then returns to the prompt. Tapping the
 * prompt opens the edit area. Tapping send hands the trimmed text to an AddFeedbackRunnable on the
 * shared thread pool, whose messages drive the state through SendHandler. setState is the one
 * place visibility changes, so each state shows exactly one of the four areas and clears the edit
 * text.
 */
package com.drarivex.android.ui.base;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.drarivex.android.R;
import com.pi.common.runnable.AddFeedbackRunnable;
import com.drarivex.android.util.StringUtil;
import com.pi.common.util.ThreadPoolUtil;

public class SendFeedBackView extends FrameLayout {
	private LinearLayout llFeedBack;
	private LinearLayout llFeedBackEdit;
	private RotateImageView pbFeedBack;
	private TextView tvFeedBack;
	private EditText etFeedBack;
	private Button btnFeedBack;

	/**
	 * alive is set once the views exist and on attach, and cleared on detach. Handler messages and results that
	 * arrive after detach are ignored.
	 */
	private boolean alive = false;
	private State mState = State.Ready;

	public SendFeedBackView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
		configureView();
	}

	public SendFeedBackView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
		configureView();
	}

	public SendFeedBackView(Context context) {
		super(context);
		init();
		configureView();
	}

	private void init() {
		View v = LayoutInflater.from(getContext()).inflate(
				R.layout.layout_feedback_view, null);
		addView(v, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		llFeedBack = (LinearLayout) v.findViewById(R.id.ll_feedback);
		llFeedBackEdit = (LinearLayout) v.findViewById(R.id.ll_feedback_edit);
		pbFeedBack = (RotateImageView) v.findViewById(R.id.pb_feedback);
		tvFeedBack = (TextView) v.findViewById(R.id.tv_feedback);

		etFeedBack = (EditText) v.findViewById(R.id.et_feedback);
		btnFeedBack = (Button) v.findViewById(R.id.btn_feedback_send);

		alive = true;
	}

	private void configureView() {
		llFeedBack.setOnClickListener(switchToEditClick);
		btnFeedBack.setOnClickListener(sendClick);
	}

	private View.OnClickListener switchToEditClick = new OnClickListener() {

		@Override
		public void onClick(View v) {
			setState(State.Editable);
		}
	};

	private View.OnClickListener sendClick = new OnClickListener() {

		@Override
		public void onClick(View v) {
			String content = etFeedBack.getText().toString().trim();
			// Blank or whitespace-only input shows a notice, clears the field and stays in the
			// edit state without sending.
			if (StringUtil.isEmpty(content)) {
				Toast.makeText(getContext(),
						R.string.send_feedback_empty_notice, Toast.LENGTH_SHORT)
						.show();
				etFeedBack.setText("");
				return;
			}

			AddFeedbackRunnable runnable = new AddFeedbackRunnable(content);
			// The handler is created here on the UI thread, so its messages come back on that
			// thread, where the views can be touched.
			runnable.setHandler(new SendHandler());
			ThreadPoolUtil.getInstance().runTask(runnable);
		}
	};

	private void showResult(String result) {
		if (alive) {
			tvFeedBack.setText(result);
			setState(State.PostsSending);

			// The result line shows in PostsSending, and the end of this notice animation sets
			// Ready again.
			Animation anim = AnimationUtils.loadAnimation(getContext(),
					R.anim.pull_to_refresh_notice);
			anim.setAnimationListener(new AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					setState(State.Ready);
				}
			});
			tvFeedBack.startAnimation(anim);
		}
	}

	private class SendHandler extends Handler {
		/**
		 * Overriding dispatchMessage handles every message here, skipping Message callbacks and
		 * handleMessage. Codes other than 0, 1 and 3 are ignored.
		 */
		@Override
		public void dispatchMessage(Message msg) {
			// 0: sending started, 1: sent, 3: failed
			if (alive)
				switch (msg.what) {
				case 0:
					setState(State.Sending);
					break;
				case 1:
					String result;
					result = getContext().getString(
							R.string.send_feedback_succeed);
					showResult(result);
					break;
				case 3:
					result = getContext().getString(
							R.string.network_or_connection_error);
					showResult(result);
					break;
				}
		}

	};

	private void setState(State state) {
		mState = state;
		// Because the text is cleared on every state change, leaving the edit state by a back
		// press discards whatever was typed.
		etFeedBack.setText("");
		llFeedBack.setVisibility(View.INVISIBLE);
		llFeedBackEdit.setVisibility(View.INVISIBLE);
		pbFeedBack.setVisibility(View.INVISIBLE);
		tvFeedBack.setVisibility(View.INVISIBLE);
		switch (mState) {
		case Ready:
			llFeedBack.setVisibility(View.VISIBLE);
			break;
		case Editable:
			llFeedBackEdit.setVisibility(View.VISIBLE);
			break;
		case Sending:
			pbFeedBack.setVisibility(View.VISIBLE);
			break;
		case PostsSending:
			tvFeedBack.setVisibility(View.VISIBLE);
			break;
		}
	}

	private enum State {
		Ready, Editable, Sending, PostsSending;
	}

	/**
	 * Returns true when it used the back press to close the edit area, so the caller should skip
	 * its own back handling. In every other state it returns false.
	 */
	public boolean onBackPressed() {
		if (mState == State.Editable) {
			setState(State.Ready);
			return true;
		}
		return false;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		alive = true;
	}

	@Override
	protected void onDetachedFromWindow() {
		alive = false;
		super.onDetachedFromWindow();
	}
}
