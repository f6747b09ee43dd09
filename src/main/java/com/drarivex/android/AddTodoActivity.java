package com.drarivex.android;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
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
import com.drarivex.android.model.Shop;
import com.drarivex.android.model.UserFinance;
import com.drarivex.android.task.AddTodoTask;
import com.drarivex.android.task.GenericTask;
import com.drarivex.android.task.TaskAdapter;
import com.drarivex.android.task.TaskListener;
import com.drarivex.android.task.TaskResult;
import com.drarivex.android.ui.base.AtTipsWindow;

public class AddTodoActivity extends Activity {

	private ImageButton addUser;
	private EditText etTodoNote;
	private TextView tv_chars;
	private Button btnSave;
	private UserFinance mUserFinance;
	private Shop shop;
	private AddTodoTask addTodoTask; 
	/**
	 * Becomes 1 only when the intent has a "SHOP" extra and no "finance_pass_value_tag" extra;
	 * addTodo reads it to choose which id to send.
	 */
	private int todoType = 0; // 0代表账目todo 1代表店铺todo
	private AtTipsWindow tipsWindown;
	private InputMethodManager imm;
	private ColorStateList charsColors;
	
	/**
	 * Refreshes the counter after every edit, using the text that onTextChanged stored just
	 * before.
	 */
	private TextWatcher noteWatcher = new TextWatcher() {

		private CharSequence temp;

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			temp = s;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			
			// Within the limit the counter shows count over 140 in the original colors; past it,
			// it shows the overflow as a negative number in red, e.g. 143 characters gives 140 -
			// 143 = -3.
			if(temp.length()<=140){
				tv_chars.setText(temp.length() + "/140");
				// charsColors is captured in initView before any edit, so this restores the
				// layout's own color after a red state.
				tv_chars.setTextColor(charsColors);
			}else{
				int outLen = 140-temp.length();
				tv_chars.setText(String.valueOf(outLen));
				tv_chars.setTextColor(Color.RED);
			}
		}
	};
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_todo_activity);
		Bundle bundle = getIntent().getExtras();
		
		// The finance extra wins when both keys are present. Views and listeners are set up only
		// inside this branch, so without extras nothing is wired.
		if(bundle!=null){
			if(bundle.containsKey("finance_pass_value_tag")){
				mUserFinance = (UserFinance) bundle.getSerializable("finance_pass_value_tag");
			}else if(bundle.containsKey("SHOP")){
				todoType = 1;
				shop = (Shop) bundle.getSerializable("SHOP");
			}
			
			initView();
			initListener();
		}
	}
	
	private void initView() {
		btnSave = (Button)findViewById(R.id.btn_save);
		tv_chars = (TextView)findViewById(R.id.tv_chars);
		charsColors = tv_chars.getTextColors();
		addUser = (ImageButton) findViewById(R.id.add_user);
		etTodoNote = (EditText) findViewById(R.id.et_note);
		
		imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);  
	}
	
	private void initListener() {
		etTodoNote.addTextChangedListener(noteWatcher);
		btnSave.setOnClickListener(new OnClickListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View arg0) {
				addTodo();
			}
		});
		
		
		addUser.setOnClickListener(new OnClickListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				imm.hideSoftInputFromWindow(etTodoNote.getWindowToken(), 0);
				
				tipsWindown = new AtTipsWindow(AddTodoActivity.this);
				tipsWindown.setTipSelect(new UserTipsListener(AddTodoActivity.this,etTodoNote));
				tipsWindown.init();
				
				int[] location = new int[2];
				v.getLocationInWindow(location);
				// 显示窗口
				tipsWindown.show(new int[]{location[0]+v.getWidth()/2,((View)v.getParent()).getHeight() + 5});
			}
		});
		
	}

	@SuppressWarnings("deprecation")
	private void addTodo() {
		String note = etTodoNote.getText().toString();
		
		// A new task starts only when none exists or the previous one is not RUNNING, so repeated
		// taps while a send is in progress do not post the note twice.
		if (addTodoTask == null
				|| addTodoTask.getStatus() != AsyncTask.Status.RUNNING) {
			if(todoType == 0){
				addTodoTask = new AddTodoTask(mUserFinance.getFinance().getFinanceId(), 0, null,note);
			}else{
				addTodoTask = new AddTodoTask(0, shop.getShopId(), null,note);
			}
			addTodoTask.setmTaskListener(todoTaskListener);
			addTodoTask.execute();
		}
	}

	private TaskListener todoTaskListener = new TaskAdapter() {

		@SuppressWarnings("deprecation")
		@Override
		public void onPreExecute(GenericTask senderTask) {
			imm.hideSoftInputFromWindow(etTodoNote.getWindowToken(), 0);
			// The screen closes when the task starts while the task keeps running; the toasts use
			// the application context so they can still appear after the activity is gone.
			finish();
			Toast.makeText(getApplicationContext(),
					getString(R.string.sending_todo),
					Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onPostExecute(GenericTask senderTask,
				TaskResult result) {
			// Any result other than OK shows the network error message.
			if (result == TaskResult.OK) {
				Toast.makeText(getApplicationContext(),
						getString(R.string.todo_sent),
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(
						getApplicationContext(),
						getString(R.string.login_status_network_or_connection_error),
						Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public String getName() {
			return "todoTaskListener";
		}
	};
}
