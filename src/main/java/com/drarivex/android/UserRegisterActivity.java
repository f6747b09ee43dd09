/*
 * Registration screen: collects email, password, an optional user name and a gender, checks the
 * email when its field loses focus, and runs RegisterTask to create the account. The email field's
 * focus listener starts a CheckEmailTask whose listener marks the field with a right or wrong
 * icon, and register() consults the latest check to refuse an email already reported unavailable.
 * RegisterTask calls LoginApi, parses the returned id, and stores the new user in
 * GetcaiApplication. taskListener then shows and dismisses the progress dialog, opening
 * MainActivity and starting FeedService on success, or toasting the task's message on failure.
 * Back and the login button both return to LoginActivity.
 */
package com.drarivex.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.drarivex.android.adapter.EmailAdapter;
import com.drarivex.android.http.HttpRequestException;
import com.drarivex.android.model.User;
import com.drarivex.android.service.FeedService;
import com.drarivex.android.task.CheckEmailTask;
import com.drarivex.android.task.GenericTask;
import com.drarivex.android.task.TaskAdapter;
import com.drarivex.android.task.TaskListener;
import com.drarivex.android.task.TaskParams;
import com.drarivex.android.task.TaskResult;
import com.drarivex.android.util.StringUtil;
import com.drarivex.api.LoginApi;

public class UserRegisterActivity extends Activity {

	private ProgressDialog progressDialog;

	private AutoCompleteTextView etEmail;
	private EditText etPassword;
	private EditText etUserName;
	private Button butRedister;
	private Button btnLogin;
	private CheckBox cbDisplayPassword;
	private TextView etRegisterPrompt;
	private ImageView ivGenderBoy;
	private ImageView ivGenderGirl;

	private GenericTask registerTask;
	/**
	 * Set by the gender icons: 1 for the boy icon, 0 for the girl icon.
	 */
	private int gender = 1;

	/**
	 * Latest email check; replaced each time the field loses focus with a well-formed email and
	 * set to null when the format is wrong, so register() and the listener only see the newest
	 * check.
	 */
	private CheckEmailTask checkEmail;

	private TaskListener taskListener = new TaskAdapter() {

		public String getName() {
			return "RegisterTask";
		}

		@Override
		public void onPreExecute(GenericTask task) {
			beginRegister();
		}

		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {
			if (result == TaskResult.OK) {
				registerSuccess();
				startService(new Intent(UserRegisterActivity.this,
						FeedService.class));
			} else {
				// The cast holds because taskListener is attached only to RegisterTask instances
				// created in register().
				registerFaile(((RegisterTask) task).getMsg());
			}
		}

		public void onProgressUpdate(GenericTask task, Object param) {
			updateProgress(param);
		}
	};

	private TaskAdapter checkEmailListener = new TaskAdapter() {
		public void onPostExecute(GenericTask task, TaskResult result) {
			// task == checkEmail ignores older checks that finish after a newer one has replaced
			// them.
			if (result == TaskResult.OK && task == checkEmail) {
				if (((CheckEmailTask) task).isAvailable())
					etEmail.setCompoundDrawablesWithIntrinsicBounds(0, 0,
							R.drawable.right, 0);
				else {
					etEmail.setCompoundDrawablesWithIntrinsicBounds(0, 0,
							R.drawable.wrong, 0);
				}
			}
		}

		@Override
		public String getName() {
			return "checkEmailTask";
		}
	};

	/**
	 * Shown from onPreExecute and dismissed by registerSuccess or registerFaile, which assume it
	 * already exists.
	 */
	private void beginRegister() {
		progressDialog = ProgressDialog.show(this, "",
				getString(R.string.registering), true);
		progressDialog.setCancelable(true);
		progressDialog.show();
	}

	/**
	 * finish() removes this screen, so going back from MainActivity does not return to the
	 * registration form.
	 */
	private void registerSuccess() {
		progressDialog.dismiss();
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * Back is consumed and leads to LoginActivity, finishing this screen, instead of the default
	 * back behaviour.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean result = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent(this, LoginActivity.class);
			startActivity(intent);
			finish();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	private void registerFaile(String msg) {
		progressDialog.dismiss();
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();

	}

	private void updateProgress(Object param) {

	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_register_activity);

		etEmail = (AutoCompleteTextView) findViewById(R.id.et_user_email_edit);
		etRegisterPrompt = (TextView) findViewById(R.id.tv_prompt_register);
		btnLogin = (Button) findViewById(R.id.btn_login);
		ivGenderBoy = (ImageView) findViewById(R.id.iv_gender_boy);
		ivGenderGirl = (ImageView) findViewById(R.id.iv_gender_girl);
		gender = 1;
		ivGenderBoy.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				gender = 1;
				ivGenderBoy
						.setBackgroundResource(R.drawable.border_sharp_rect_pressed);
				ivGenderGirl
						.setBackgroundResource(R.drawable.border_sharp_rect_selector);
			}
		});

		ivGenderGirl.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				gender = 0;
				ivGenderBoy
						.setBackgroundResource(R.drawable.border_sharp_rect_selector);
				ivGenderGirl
						.setBackgroundResource(R.drawable.border_sharp_rect_pressed);
			}
		});

		// Suggestions appear after the first typed character; picking one moves focus to the
		// password field.
		etEmail.setThreshold(1);
		etEmail.setAdapter(new EmailAdapter(this));
		etEmail.setOnItemClickListener(new OnItemClickListener() {

			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				etPassword.requestFocus();
			}
		});
		etEmail.setOnFocusChangeListener(new OnFocusChangeListener() {

			public void onFocusChange(View v, boolean hasFocus) {

				if (hasFocus) {
					// Gaining focus clears the right/wrong mark; losing it validates the format
					// locally and starts a server check only for a well-formed email.
					etEmail.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				} else {
					String registerEmail = etEmail.getText().toString();
					if (StringUtil.checkEmail(registerEmail)) {
						checkEmail = new CheckEmailTask(registerEmail);
						checkEmail.setmTaskListener(checkEmailListener);
						checkEmail.execute();
					} else {
						checkEmail = null;
						etEmail.setCompoundDrawablesWithIntrinsicBounds(0, 0,
								R.drawable.wrong, 0);
					}
				}
			}
		});

		etPassword = (EditText) findViewById(R.id.et_password_edit);
		// The password starts visible; the checkbox masks it when checked and shows it again when
		// unchecked.
		etPassword.setTransformationMethod(HideReturnsTransformationMethod
				.getInstance());

		etUserName = (EditText) findViewById(R.id.et_username_edit);
		butRedister = (Button) findViewById(R.id.btn_register);
		cbDisplayPassword = (CheckBox) findViewById(R.id.cb_display_password);

		cbDisplayPassword
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							etPassword.setTransformationMethod(PasswordTransformationMethod
									.getInstance());
						} else {
							etPassword
									.setTransformationMethod(HideReturnsTransformationMethod
											.getInstance());
						}

					}

				});

		butRedister.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				register();
			}
		});

		etUserName.setOnFocusChangeListener(new OnFocusChangeListener() {

			public void onFocusChange(View v, boolean hasFocus) {

				if (hasFocus) {
					Editable digist = etUserName.getText();
					// Selects the whole name on focus so typing replaces it.
					Selection.setSelection(digist, 0, digist.length());
				}
			}
		});

		btnLogin.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(UserRegisterActivity.this,
						LoginActivity.class);
				startActivity(intent);
				finish();
			}
		});

		etUserName.setOnKeyListener(enterKeyListener);
		// Runs the boy icon's listener so gender and both icon backgrounds start out consistent.
		ivGenderBoy.performClick();
	}

    private OnKeyListener enterKeyListener = new OnKeyListener() {
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            boolean ret = false;
            // Both key-down and key-up of Enter or the D-pad centre are consumed, but register()
            // runs only on key-up, so one press registers once.
            if ((keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER)) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    register();
                }
                ret = true;
            }
            return ret;
        }
    };

    private void register() {

        String userName = etUserName.getText().toString();
        String password = etPassword.getText().toString();
        String email = etEmail.getText().toString();
        if (StringUtil.IsEmpty(userName)) {
            userName = email.split("@")[0];
            if (userName.length() > 10) {
                userName = userName.substring(0, 10);
            }
        } else {
            if (userName.length() > 10) {
                Toast.makeText(getApplicationContext(), R.string.username_can_not_be_more_than_10_words,
                        Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // The name checks above run even while a registration is in progress, but everything below
        // is skipped then, so a second tap cannot start a parallel task.
        if (registerTask == null
                || registerTask.getStatus() != AsyncTask.Status.RUNNING) {
            if (!StringUtil.checkEmail(email))
                Toast.makeText(this, getString(R.string.email_parttern_error),
                        Toast.LENGTH_SHORT).show();
			else if ((checkEmail != null && !checkEmail.isAvailable() && email.equals(checkEmail.getEmail()))) {
				// Refused only when the last check reported this exact email unavailable; an
				// edited email or a null check lets the request through to the server.
				Toast.makeText(this, R.string.email_is_running,
                        Toast.LENGTH_SHORT).show();
			} else {
				if (!StringUtil.IsEmpty(email) && !StringUtil.IsEmpty(password)) {
					// A new task object for each attempt, since an AsyncTask can execute only
					// once.
					registerTask = new RegisterTask();
					registerTask.setmTaskListener(taskListener);
					TaskParams param = new TaskParams();
					param.put("username", userName);
					param.put("password", password);
					param.put("email", email);
					param.put("gender", gender);
					registerTask.execute(param);
				}
				else {
					updateProgress(getString(R.string.login_status_null_username_or_password));
				}
			}
		}
	}

	public class RegisterTask extends GenericTask {

		private String msg = null;

		public String getMsg() {
			return msg;
		}

		@Override
		public TaskResult _doInBackground(TaskParams... params) {
			// Keys must match the ones register() puts: username, password, email and gender.
			TaskParams param = params[0];
			String userName = param.getString("username");
			String password = param.getString("password");
			String email = param.getString("email");
			int gender = 0;
			TaskResult result = TaskResult.FAILED;
			try {
				gender = param.getInt("gender");
				LoginApi login = new LoginApi();
				String res = login.registerUser(userName, email, password,
						gender);
				// The reply is parsed as the new user id after removing newlines, so "42\n"
				// becomes 42; a non-numeric reply throws NumberFormatException and ends in the
				// generic failure message.
				res = res.replace("\n", "");
				User user = new User();
				// The User returned by validUser for the new id and password gets the registration
				// values set on it below before being stored as the current user.
				user = login.validUser(Integer.valueOf(res), password);
				GetcaiApplication.setLoginSuccess(true);
				GetcaiApplication.islonginFlag = true;
				user.setUserName(userName);
				user.setEmail(email);
				user.setPassword(password);
				user.setUserId(Integer.valueOf(res));
				user.setGender(gender);
				GetcaiApplication.doSetUser(user);
				GetcaiApplication.spUtil.setUserForLogin(user);
				GetcaiApplication.userIsChange = true;
				result = TaskResult.OK;
			} catch (Exception e) {
				// Network errors get a connection message; anything else, including a reply that
				// is not a number, gets the generic registration failure message, which
				// taskListener toasts.
				if (e instanceof HttpRequestException) {
					msg = getString(R.string.login_status_network_or_connection_error);
				} else {
					msg = getString(R.string.register_status_failure);
				}
				result = TaskResult.FAILED;
			}
			return result;
		}

	}

}
