/*
 * Posts a comment on a finance entry passed in the intent, optionally prefilled as a reply to a
 * user. onCreate reads both extras, then initView wires the character counter, the send button and
 * the at-user popup. Sending runs an AddCommentTask whose listener closes the screen at once and
 * shows result toasts. On failure the listener hands the comment to the application for later. In
 * either case it then signals the application's comment handler with what = 1.
 */
package com.drarivex.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.drarivex.android.assist.UserTipsListener;
import com.drarivex.android.model.Finance;
import com.drarivex.android.model.User;
import com.drarivex.android.task.AddCommentTask;
import com.drarivex.android.task.GenericTask;
import com.drarivex.android.task.TaskAdapter;
import com.drarivex.android.task.TaskResult;
import com.drarivex.android.ui.base.AtTipsWindow;
import com.drarivex.android.util.StringUtil;

public class CommentActivity extends Activity {

	EditText et_comment;
	TextView tv_chars;
	Button but_send;
	ImageButton addUser;
	private View llBottomBar;
	private InputMethodManager imm;
	private AddCommentTask commentTask;
	private User mUser;
	private Finance mFinance;
	private AtTipsWindow tipsWindown;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.comment_activity);
		Bundle bundle = getIntent().getExtras();
		if(bundle!=null){
			// The two extras are read independently, and either may come back null.
			mUser = (User) bundle.getSerializable("USER_PASS_VALUE_TAG");
			mFinance = (Finance) bundle.getSerializable("finance_pass_value_tag");
		}
		
		initView();
	}

	private TextWatcher commentWatcher = new TextWatcher() {

		private CharSequence temp;
		// Captured on the first change, before any red is applied, so later edits can restore the
		// layout's own color.
		private ColorStateList defaultColors;

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			temp = s;
		}

		@SuppressLint("ResourceAsColor")
		@SuppressWarnings("unused")
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@SuppressLint("ResourceAsColor")
		@Override
		public void afterTextChanged(Editable s) {
			if(defaultColors == null){
				defaultColors = tv_chars.getTextColors();
			}
			// A 30-character comment shows "30/140"; 141 characters gives 141 - 140 = 1, shown as
			// "-1" in red.
			if(temp.length()<=140){
				tv_chars.setText(temp.length() + "/140");
				tv_chars.setTextColor(defaultColors);
			}else{
				int outLen = temp.length()-140;
				tv_chars.setText("-" + outLen);
				tv_chars.setTextColor(Color.RED);
			}
		}
	};

	private void initView() {
		but_send = (Button) findViewById(R.id.btn_send);

		et_comment = (EditText) findViewById(R.id.et_comment);
		tv_chars = (TextView) findViewById(R.id.tv_chars);
		addUser = (ImageButton) findViewById(R.id.add_user);
		llBottomBar = findViewById(R.id.ll_bottom_bar);
		// The watcher is added before the reply prefill below, so setting that text updates the
		// counter straight away.
		et_comment.addTextChangedListener(commentWatcher);
		
		if (mUser != null) {
			// The prefill is the reply string, the StringUtil text for the user and a colon; the
			// cursor goes to its end so typing continues after it.
			String username = StringUtil.getAddString(mUser);
			username = getString(R.string.reply) + username+":";
			et_comment.setText(username);
			et_comment.setSelection(username.length());
		}
		
		but_send.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				comment();
			}
		});

		addUser.setOnClickListener(new OnClickListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				tipsWindown = new AtTipsWindow(CommentActivity.this);
				tipsWindown.setTipSelect(new UserTipsListener(CommentActivity.this, et_comment));
				tipsWindown.init();
				int[] location = new int[2];
				v.getLocationInWindow(location);
				// 显示窗口
				tipsWindown.show(new int[]{location[0]+v.getWidth()/2,llBottomBar.getHeight()});
			}
		});
		imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);  
	}

	@SuppressWarnings("deprecation")
	private void comment() {
		String comment = et_comment.getText().toString();
		// Empty text, as judged by StringUtil.IsEmpty, sends nothing; a prefilled reply is not
		// empty and would be sent as is.
		if (StringUtil.IsEmpty(comment)) {
			return;
		}
		
		// Only one comment task runs at a time; taps while it is RUNNING are ignored.
		if (commentTask == null
				|| commentTask.getStatus() != AsyncTask.Status.RUNNING) {
			commentTask = new AddCommentTask(mFinance.getFinanceId(), comment);
			commentTask.setmTaskListener(postComment);
			commentTask.execute();
		}
	}

	TaskAdapter postComment = new TaskAdapter() {

		@SuppressWarnings("deprecation")
		@Override
		public void onPreExecute(GenericTask senderTask) {
			imm.hideSoftInputFromWindow(et_comment.getWindowToken(), 0);
			// The screen closes as the send starts; the toasts use the application context so they
			// outlive it.
			finish();
			Toast.makeText(getApplicationContext(),
					getString(R.string.sending_comment),
					Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onPostExecute(GenericTask senderTask,
				TaskResult result) {
			if (result == TaskResult.OK) {
				Toast.makeText(getApplicationContext(),
						getString(R.string.comment_sent),
						Toast.LENGTH_SHORT).show();
			} else {
				// The finance id and text come from the sending task rather than from activity
				// fields, which belong to a screen that has already finished.
				GetcaiApplication.addUnsentComment(((AddCommentTask) senderTask).getFinanceId() , ((AddCommentTask) senderTask).getNote());
				Toast.makeText(
						getApplicationContext(),
						getString(R.string.login_status_network_or_connection_error),
						Toast.LENGTH_SHORT).show();
			}
			
			// The notification runs for both outcomes; when no handler is registered, no message
			// is sent.
			Handler handler = GetcaiApplication.getCommentHandler();
			if(handler!=null){
				Message msg = new Message();
				msg.what = 1;
				msg.setTarget(handler);
				msg.sendToTarget();
			}
		}

		@Override
		public String getName() {
			return "postcomment";
		}
	};
}
