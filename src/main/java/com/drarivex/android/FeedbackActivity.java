/*
 * Screen for writing and sending feedback. A text watcher keeps a character counter against a
 * 140-character limit. Send submits any non-empty text through AddFeedbackRunnable on the shared
 * thread pool. The handler hides the keyboard and closes the screen as soon as sending starts,
 * then reports the outcome with toasts.
 */
package com.drarivex.android;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pi.common.runnable.AddFeedbackRunnable;
import com.drarivex.android.util.StringUtil;
import com.pi.common.util.ThreadPoolUtil;

public class FeedbackActivity extends Activity {
    
	private Button btnSend;
    private EditText etFeedback;
    private TextView tvChars;
    private ColorStateList defaultCharsColors;
    private InputMethodManager imm;
    
    private AddFeedbackRunnable addFeedbackRunnable;
    
    private TextWatcher commentWatcher = new TextWatcher() {
		// temp holds the latest text from onTextChanged so that afterTextChanged can read its
		// length.
		private CharSequence temp;
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			temp = s;
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}
		
		@Override
		public void afterTextChanged(Editable s) {
			// Example: 100 characters shows "100/140" in the default colour; 150 characters gives
			// 140 - 150 = -10, shown in red.
			if (temp.length() <= 140) {
				tvChars.setTextColor(defaultCharsColors);
				tvChars.setText(new StringBuilder()
						.append(temp.length()).append("/").append(140)
						.toString());
			} else {
				// outLen is already negative here
				int outLen = 140 - temp.length();
				tvChars.setText("" + outLen);
				tvChars.setTextColor(Color.RED);
			}
		}
	};
	
	/**
	 * Case 0 closes the screen while the request is still running, so the later toasts use the
	 * application context, which outlives the activity.
	 */
	private Handler addFeedBackHandler = new Handler(){

		@Override
		public void dispatchMessage(Message msg) {
			switch(msg.what){
			case 0:
				imm.hideSoftInputFromWindow(etFeedback.getWindowToken(), 0);
				finish();
				Toast.makeText(getApplicationContext(), getString(R.string.sending_feedback), Toast.LENGTH_SHORT).show();
				break;
			case 1:
				Toast.makeText(getApplicationContext(), getString(R.string.feedback_sent), Toast.LENGTH_SHORT).show();
				break;
			case 4: 
				Toast.makeText(getApplicationContext(), getString(R.string.network_or_connection_error), Toast.LENGTH_SHORT).show();
				break;
			}
		}
		
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback_activity);
		
		initView();
	}
	
	private void initView(){
		 btnSend = (Button) findViewById(R.id.btn_send);
		 etFeedback = (EditText) findViewById(R.id.et_comment);
		 tvChars = (TextView) findViewById(R.id.tv_chars);
		 // The original counter colours are saved so they can be restored after the text drops
		 // back under the limit.
		 defaultCharsColors = tvChars.getTextColors();
		 etFeedback.addTextChangedListener(commentWatcher);

		 btnSend.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				feedback();
			}
		 });
		 
		 findViewById(R.id.discard).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		 });
		 imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	}
	
	
	private void feedback(){
		String feedback = etFeedback.getText().toString();

		// Empty text only shows a toast and nothing is sent.
		if(StringUtil.isEmpty(feedback)){
			Toast.makeText(this, getString(R.string.feedback_is_null), Toast.LENGTH_SHORT).show();
		}else{
			addFeedbackRunnable = new AddFeedbackRunnable(feedback);
			// The handler is attached before queuing so that the runnable's messages reach
			// addFeedBackHandler.
			addFeedbackRunnable.setHandler(addFeedBackHandler);
			ThreadPoolUtil.getInstance().runTask(addFeedbackRunnable);
		}
	}


}
