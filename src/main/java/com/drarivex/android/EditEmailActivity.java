/*
 * Lets the user change their email. The save button checks the typed address, rejects one equal to
 * the stored user's current email, and otherwise starts an EditEmailTask. The task's result comes
 * back to taskListener, which shows a success toast, the task's own error message, or a generic
 * network error.
 */
package com.drarivex.android;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.Toast;

import com.drarivex.android.adapter.EmailAdapter;
import com.drarivex.android.task.EditEmailTask;
import com.drarivex.android.task.GenericTask;
import com.drarivex.android.task.TaskAdapter;
import com.drarivex.android.task.TaskListener;
import com.drarivex.android.task.TaskParams;
import com.drarivex.android.task.TaskResult;
import com.drarivex.android.util.StringUtil;

public class EditEmailActivity extends Activity{
	
	private AutoCompleteTextView etEmail;
	private Button butSave;
	 
	private EditEmailTask editEmailTask;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.edit_email_activity);
		super.onCreate(savedInstanceState);
		// The views must be looked up before intitClick, which attaches the adapter and the click
		// listener to them.
		intitView();
		intitClick();
	}

	private void intitClick() {
		etEmail.setAdapter(new  EmailAdapter(this));
		butSave.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only one request runs at a time: a tap while the task is RUNNING is ignored. A
				// finished task is replaced by a new instance, because an AsyncTask can execute
				// only once.
				if (editEmailTask==null || editEmailTask.getStatus() != AsyncTask.Status.RUNNING) {
					String  email = etEmail.getText().toString();
					if (!StringUtil.checkEmail(email)) {
						Toast.makeText(EditEmailActivity.this, R.string.register_label_email, Toast.LENGTH_SHORT).show();

					}else if (email.equals(GetcaiApplication.getUserForPre().getEmail())) {
						Toast.makeText(EditEmailActivity.this, R.string.check_email_old, Toast.LENGTH_SHORT).show();
					}
					else {
						editEmailTask =  new EditEmailTask(email);
						editEmailTask.setmTaskListener(taskListener);
						editEmailTask.execute(new TaskParams[0]);
					}
				}
			}
		});
	}
	private void intitView() {
		butSave = (Button) findViewById(R.id.but_save);
		etEmail = (AutoCompleteTextView) findViewById(R.id.et_new_email);
	}
	private TaskListener taskListener = new  TaskAdapter() {
		public String getName() {
			return  "editEmail";
		};
		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {
			if (result == TaskResult.OK) {
				Toast.makeText(EditEmailActivity.this, R.string.edit_email_success, Toast.LENGTH_SHORT).show();
			}else {
    			// Any non-OK result ends up here. If the task's message is empty, the generic
    			// connection-error string is shown instead.
    			String msg = ((EditEmailTask) task).getErrorMsg();
    			if (!StringUtil.IsEmpty(msg)) {
    				Toast.makeText(EditEmailActivity.this, msg,
    						Toast.LENGTH_SHORT).show();
    			}else {
    				Toast.makeText(EditEmailActivity.this, R.string.login_status_network_or_connection_error,
    						Toast.LENGTH_SHORT).show();
				}
			}
			
		};
	};
}
