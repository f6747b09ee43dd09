/*
 * Builds the comment bar from layout_chat_input and never shows the keyboard and the emotion panel
 * together: opening one hides the other. The host is found by casting the view's Context to
 * CommentInputViewListener. send checks the trimmed text, fills a PiComment with time, user and
 * record id, and hands it over in the SENDING state. The emotion panel is created on first use and
 * reported to the host once. The activity forwards back presses and stray touches to this view.
 */
package com.pi.common.ui.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.drarivex.android.R;
import com.pi.common.model.PiComment;
import com.pi.common.model.PiCommonInfo;
import com.pi.common.model.PiUser;
import com.pi.common.preference.AppSharedPreference;

import java.util.Date;

/**
 * The comment bar under a post: text field (with "@" completion), emotion panel and send button.
 * The activity holding it implements CommentInputViewListener.
 */
public class CommentInputView extends LinearLayout {

	public interface CommentInputViewListener {
		PiCommonInfo getPiCommonInfoToComment();

		void onEmotionViewAdded(EmotionExtraView ev);

		void onRequestingPhoto(int requestCode);

		void onSendCommentButtonClick(PiComment comment);
	}

	/**
	 * Length is counted in Java chars, after trimming.
	 */
	private static final int MAX_LENGTH = 140;

	public PiAutoCompleteTextView etComment;
	private FrameLayout flBottomExtra;
	private EmotionExtraView evEmotion;

	public CommentInputView(Context context) {
		super(context);
		init(context);
	}

	public CommentInputView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		setOrientation(VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.layout_chat_input, this, true);
		etComment = (PiAutoCompleteTextView) findViewById(R.id.et_comment);
		flBottomExtra = (FrameLayout) findViewById(R.id.fl_bottom_extra);
		// Sized once here; it stays GONE until the emotion button opens it.
		flBottomExtra.getLayoutParams().height = EmotionExtraView.getExtraHeight();
		flBottomExtra.setVisibility(View.GONE);
		// Skipped in the layout editor preview.
		if (!isInEditMode()) {
			etComment.addDataSource(new PiAutoCompleteTextViewAtDataSource());
		}
		etComment.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				hideEmotion();
			}
		});
		findViewById(R.id.ibtn_emotion).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Acts as a toggle: an open panel gives way to the keyboard, and a closed one
				// opens while the keyboard is hidden.
				if (flBottomExtra.getVisibility() == View.VISIBLE) {
					hideEmotion();
					showKeyboard();
				} else {
					showEmotion();
				}
			}
		});
		findViewById(R.id.btn_send).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				send();
			}
		});
	}

	private CommentInputViewListener getListener() {
		// Returns null when the view sits in a Context that is not the listener; send then stops
		// after validating.
		if (getContext() instanceof CommentInputViewListener) {
			return (CommentInputViewListener) getContext();
		}
		return null;
	}

	private void send() {
		String note = etComment.getAllText().trim();
		// Input made only of whitespace trims to empty and is rejected here.
		if (note.length() == 0) {
			Toast.makeText(getContext(), "评论不能为空", Toast.LENGTH_SHORT).show();
			return;
		}
		if (note.length() > MAX_LENGTH) {
			Toast.makeText(getContext(), "评论最多140个字", Toast.LENGTH_SHORT).show();
			return;
		}
		CommentInputViewListener listener = getListener();
		if (listener == null) {
			return;
		}
		PiComment comment = new PiComment();
		comment.setCommentNote(note);
		comment.setCommentTime(new Date());
		comment.setCommentUser((PiUser) AppSharedPreference.getInstance().getMyUser());
		PiCommonInfo info = listener.getPiCommonInfoToComment();
		if (info != null) {
			// Without a record, the comment keeps whatever record id PiComment starts with.
			comment.setPicommonInfoId(info.getId());
		}
		comment.setStatus(PiComment.Status.SENDING);
		// The text stays in the field; the keyboard and panel are closed in onCommentSend.
		listener.onSendCommentButtonClick(comment);
	}

	/**
	 * After a comment went out: closes the keyboard and the emotion panel.
	 */
	public void onCommentSend() {
		hideKeyboard();
		hideEmotion();
	}

	/**
	 * The bar starts no activities of its own, so no result is its.
	 */
	public boolean onActivityResult_2(int requestCode, int resultCode, Intent data) {
		return false;
	}

	/**
	 * Back first closes an open emotion panel (true: handled).
	 */
	public boolean onBackPressed() {
		if (flBottomExtra.getVisibility() == View.VISIBLE) {
			hideEmotion();
			return true;
		}
		return false;
	}

	/**
	 * A touch no view took closes the keyboard and the emotion panel; true if one was open.
	 */
	public boolean onTouchEvent(MotionEvent event, Activity activity) {
		// Only the initial down event acts, so each gesture closes things once.
		if (event.getAction() != MotionEvent.ACTION_DOWN) {
			return false;
		}
		boolean wasOpen = flBottomExtra.getVisibility() == View.VISIBLE;
		hideEmotion();
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Returns true when this call hid the keyboard or the panel had been open, so the caller
		// can consume the touch.
		return imm.hideSoftInputFromWindow(etComment.getWindowToken(), 0) || wasOpen;
	}

	private void showEmotion() {
		hideKeyboard();
		// Created on first open and reused afterwards, so onEmotionViewAdded fires at most once
		// per view.
		if (evEmotion == null) {
			evEmotion = new EmotionExtraView((Activity) getContext(), etComment);
			flBottomExtra.addView(evEmotion, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			CommentInputViewListener listener = getListener();
			if (listener != null) {
				listener.onEmotionViewAdded(evEmotion);
			}
		}
		flBottomExtra.setVisibility(View.VISIBLE);
	}

	private void hideEmotion() {
		flBottomExtra.setVisibility(View.GONE);
	}

	private void showKeyboard() {
		etComment.requestFocus();
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(etComment, InputMethodManager.SHOW_IMPLICIT);
	}

	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(etComment.getWindowToken(), 0);
	}
}
