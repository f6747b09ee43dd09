/*
 * An Android screen where a user either registers or signs in with an email and password,
 * switching between the two modes in place. The Action field holds the mode. It decides what the
 * confirm button starts, whether the password is masked and how an email-availability result is
 * read. The email is checked with a CheckEmailTask when the field loses focus or the mode changes,
 * and the result shows as a right or wrong icon on the field. Confirm starts a LoginTask or
 * RegisterTask, whose listener opens a progress dialog before the work and closes it after. On
 * success the task stores the user in GetcaiApplication's static state, and the screen moves on,
 * first clearing the old user's data when the is_reset_user extra is set.
 */
package com.drarivex.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.method.PasswordTransformationMethod;
import android.text.method.SingleLineTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.drarivex.android.adapter.EmailAdapter;
import com.drarivex.android.http.HttpAuthException;
import com.drarivex.android.http.HttpRequestException;
import com.drarivex.android.model.User;
import com.drarivex.android.service.FeedService;
import com.drarivex.android.task.CheckEmailTask;
import com.drarivex.android.task.GenericTask;
import com.drarivex.android.task.TaskAdapter;
import com.drarivex.android.task.TaskListener;
import com.drarivex.android.task.TaskParams;
import com.drarivex.android.task.TaskResult;
import com.drarivex.android.util.ErrorCode;
import com.drarivex.android.util.GetcaiError;
import com.drarivex.android.util.LogUtil;
import com.drarivex.android.util.StringUtil;
import com.drarivex.api.GetUseridAPI;
import com.drarivex.api.LoginApi;

public class LoginAndRegisterActivity extends Activity{
	/**
	 * The screen opens in register mode. onCreate also calls turnToRegister, which sets this value
	 * again and lays out the views to match.
	 */
	private int Action = ActionRegister;
	private LinearLayout llLoginLabel;
	private LinearLayout llRegisterLabel;
	private AutoCompleteTextView etEmail;
	private EditText etPassword;
	private Button btnComfirm;
	private TextView tvChangeLoginRegister;
	private TextView tvRegisterLabel;
	private TextView tvLoginLabel;
	private ProgressDialog progressDialog;

	/**
	 * Mode codes compared against Action by the confirm, switch and email-check listeners.
	 */
	private static final int ActionLogin = 0;
	private static final int ActionRegister = 1;
	private InputMethodManager imm;
	/**
	 * The latest email check. register() reads it to refuse an email this check reported as
	 * unavailable.
	 */
	private CheckEmailTask checkEmail;
	/**
	 * Kept so that doLogin and register ignore taps while a task of the same kind is still
	 * RUNNING.
	 */
	private GenericTask loginTask;
	private GenericTask registerTask;
	/** Opened from More's "change user": the previous user's local data goes on success. */
	private boolean isResetUser;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_and_register_activity);
		// Without the extra this is false, so a successful login goes to SplashActivity.
		isResetUser = getIntent().getBooleanExtra("is_reset_user", false);

		// Order matters: the listeners and turnToRegister both use the views that initView looks
		// up.
		initView();
		initListener();
		turnToRegister();
	}

	private void initView() {
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		llLoginLabel = (LinearLayout) findViewById(R.id.ll_login_label);
		llRegisterLabel = (LinearLayout) findViewById(R.id.ll_register_label);
		etEmail = (AutoCompleteTextView) findViewById(R.id.et_user_email_edit);
		etPassword = (EditText) findViewById(R.id.et_password_edit);
		btnComfirm = (Button) findViewById(R.id.btn_comfirm);
		tvChangeLoginRegister = (TextView) findViewById(R.id.tv_login_register_change);
		tvRegisterLabel = (TextView) findViewById(R.id.tv_register_label);
		tvLoginLabel = (TextView) findViewById(R.id.tv_login_label);

		tvRegisterLabel.getPaint().setFakeBoldText(true);
		tvLoginLabel.getPaint().setFakeBoldText(true);
		tvChangeLoginRegister.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
	}

	private void initListener() {
		tvChangeLoginRegister.setOnClickListener(changeClickListener);
		etPassword.setOnEditorActionListener(passwordAction);
		etEmail.setOnFocusChangeListener(emailFocusChange);
		etEmail.setAdapter(new EmailAdapter(this));
		// Picking an email suggestion moves the cursor straight to the password field.
		etEmail.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				etPassword.requestFocus();
			}
		});
		btnComfirm.setOnClickListener(comfirmClick);
	}

	/**
	 * Confirm runs login or registration according to the current mode.
	 */
	private OnClickListener comfirmClick = new OnClickListener() {
		public void onClick(View v) {
			if (Action == ActionLogin) {
				doLogin();
			} else if (Action == ActionRegister) {
				register();
			}
		}
	};

	/**
	 * Gaining focus clears any icon. Losing focus with a non-empty email starts an async
	 * availability check when the pattern matches, or shows the wrong icon at once. An empty email
	 * leaves the icon as it was.
	 */
	private OnFocusChangeListener emailFocusChange = new OnFocusChangeListener() {
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus) {
				etEmail.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

			} else {
				String email = etEmail.getText().toString();
				if (!StringUtil.IsEmpty(email)) {
					if (StringUtil.checkEmail(email)) {

						checkEmail = new CheckEmailTask(email);
						checkEmail.setmTaskListener(checkEmailListener);
						checkEmail.execute();

					} else {
						etEmail.setCompoundDrawablesWithIntrinsicBounds(0, 0,
								R.drawable.wrong, 0);
					}
				}
			}
		}
	};

	private OnEditorActionListener passwordAction = new OnEditorActionListener() {
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			boolean result = false;
			// Only action id 6 acts as a confirm tap. Returning true consumes it, and any other id
			// falls through to the default editor handling.
			if (actionId == 6) {
				btnComfirm.performClick();
				result = true;
			}
			return result;
		}
	};

	private OnClickListener changeClickListener = new OnClickListener() {
		public void onClick(View v) {
			if (Action == ActionRegister) {
				turnToLogin();
			} else if (Action == ActionLogin) {
				turnToRegister();
			}
		}
	};

	/**
	 * "Available" is read in opposite ways per mode. Login wants an email that is taken, so not
	 * available shows right. Register wants a free email, so available shows right. A result other
	 * than OK leaves the icon cleared by onPreExecute.
	 */
	private TaskAdapter checkEmailListener = new TaskAdapter() {

		@Override
		public String getName() {
			return "checkEmailTask";
		}

		@Override
		public void onPreExecute(GenericTask task) {
			etEmail.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		}

		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {
			if (result == TaskResult.OK) {
				if (Action == ActionLogin) {
					if (!((CheckEmailTask) task).isAvailable()) {
						etEmail.setCompoundDrawablesWithIntrinsicBounds(0, 0,
								R.drawable.right, 0);
					} else {
						etEmail.setCompoundDrawablesWithIntrinsicBounds(0, 0,
								R.drawable.wrong, 0);
					}
				} else if (Action == ActionRegister) {
					if (((CheckEmailTask) task).isAvailable()) {
						etEmail.setCompoundDrawablesWithIntrinsicBounds(0, 0,
								R.drawable.right, 0);
					} else {
						etEmail.setCompoundDrawablesWithIntrinsicBounds(0, 0,
								R.drawable.wrong, 0);
					}
				}
			}
		}
	};

	/**
	 * loginSuccess runs before FeedService is started, so the service is started even on the reset
	 * path, where loginSuccess returns after resetting the application. A failure passes the
	 * LoginTask's error to loginFaile.
	 */
	private TaskListener loginListener = new TaskAdapter() {
		@Override
		public String getName() {
			return "LoginTask";
		}

		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {
			if (result == TaskResult.OK) {
				loginSuccess();
				Log.e(this.toString(), "login");
				startService(new Intent(LoginAndRegisterActivity.this,FeedService.class));
			} else {
				loginFaile(((LoginTask) task).getException());
			}
		}

		@Override
		public void onPreExecute(GenericTask task) {
			beginLogin();
		}

		// Shows any progress value as a short toast, using its toString text.
		public void onProgressUpdate(GenericTask task, Object param) {
			Toast.makeText(LoginAndRegisterActivity.this, param.toString(),
					Toast.LENGTH_SHORT).show();
		}
	};

	/**
	 * Listener for registration. A failure toasts the message RegisterTask stored for the error
	 * kind.
	 */
	private TaskListener taskListener = new TaskAdapter() {
		@Override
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
			} else {
				registerFail(((RegisterTask) task).getMsg());
			}
		}
	};

	/**
	 * Unmasks the password and switches the labels and button to register. If the email field has
	 * focus, no check is started here, because clearFocus below fires emailFocusChange, which runs
	 * the same check. Either way the email is checked again, since the meaning of "available"
	 * flips with the mode.
	 */
	private void turnToRegister() {
		Action = ActionRegister;

		llLoginLabel.setVisibility(View.GONE);
		llRegisterLabel.setVisibility(View.VISIBLE);

		etPassword.setTransformationMethod(SingleLineTransformationMethod.getInstance());

		tvChangeLoginRegister.setText(R.string.old_user_login);
		btnComfirm.setText(R.string.login_register_link);
		btnComfirm.setBackgroundResource(R.drawable.green_button_selector);

		if ((!etEmail.hasFocus())) {
			if (!StringUtil.IsEmpty(etEmail.getText().toString())) {
				String email = etEmail.getText().toString();
				if (StringUtil.checkEmail(email)) {
					checkEmail = new CheckEmailTask(email);
					checkEmail.setmTaskListener(checkEmailListener);
					checkEmail.execute();
				} else {
					etEmail.setCompoundDrawablesWithIntrinsicBounds(0, 0,
							R.drawable.wrong, 0);
				}
			}
		}
		etEmail.clearFocus();
		llRegisterLabel.requestFocus();
	}

	/**
	 * Mirror of turnToRegister for login mode: masks the password, uses the blue button and
	 * re-checks the email in the same way.
	 */
	private void turnToLogin() {
		Action = ActionLogin;

		llLoginLabel.setVisibility(View.VISIBLE);
		llRegisterLabel.setVisibility(View.GONE);

		etPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());

		tvChangeLoginRegister.setText(R.string.register_new_user);
		btnComfirm.setText(R.string.login_label_signin);
		btnComfirm.setBackgroundResource(R.drawable.blue_button_selector);

		if ((!etEmail.hasFocus())) {
			if (!StringUtil.IsEmpty(etEmail.getText().toString())) {
				String email = etEmail.getText().toString();
				if (StringUtil.checkEmail(email)) {
					checkEmail = new CheckEmailTask(email);
					checkEmail.setmTaskListener(checkEmailListener);
					checkEmail.execute();
				} else {
					etEmail.setCompoundDrawablesWithIntrinsicBounds(0, 0,
							R.drawable.wrong, 0);
				}
			}
		}
		etEmail.clearFocus();

		llLoginLabel.requestFocus();
	}

	/**
	 * Fields are read before the running-task guard. Both must be non-empty, and their values
	 * travel to LoginTask under the keys "email" and "password".
	 */
	private void doLogin() {
		String mUserEmail = etEmail.getText().toString();
		String mPassword = etPassword.getText().toString();

		if (loginTask != null && loginTask.getStatus() == AsyncTask.Status.RUNNING) {
			return;
		}

		if (StringUtil.IsEmpty(mUserEmail) || StringUtil.IsEmpty(mPassword)) {
			Toast.makeText(this, R.string.login_status_null_username_or_password,Toast.LENGTH_SHORT).show();
			return;
		}
		
		loginTask = new LoginTask();
		loginTask.setmTaskListener(loginListener);
		TaskParams params = new TaskParams();
		params.put("email", mUserEmail);
		params.put("password", mPassword);
		loginTask.execute(params);
	}

	/**
	 * Called from onPreExecute. It hides the keyboard and shows an indeterminate dialog that the
	 * user may cancel with back.
	 */
	private void beginLogin() {
		imm.hideSoftInputFromWindow(etEmail.getWindowToken(), 0);
		progressDialog = ProgressDialog.show(this, "", getString(R.string.logining), true);
		progressDialog.setCancelable(true);
		progressDialog.show();
	}

	/**
	 * Closes the dialog, then focuses and selects the field the error code blames so the user can
	 * retype it. Other codes, such as a network error, only show the toast.
	 */
	private void loginFaile(GetcaiError error) {
		progressDialog.dismiss();
		switch (error.getErrorCode()) {
		case Login_Invalid_Password:
			requestFocus(etPassword);
			break;
		case Login_Invalid_Username:
			requestFocus(etEmail);
			break;
		default:
			break;
		}
		Toast.makeText(this, error.getErrorMsg() , Toast.LENGTH_SHORT).show();
	}
	/**
	 * Selecting the whole text means the next keystrokes replace the rejected value.
	 */
	private void requestFocus(EditText et){
		et.requestFocus();
		Editable emailEdit = et.getText();
	    Selection.setSelection(emailEdit, 0, emailEdit.length());
	}

	/**
	 * On the reset path this returns without finish(), leaving screen teardown to
	 * resetApplication. Otherwise the user goes to SplashActivity and this screen closes.
	 */
	private void loginSuccess() {
		progressDialog.dismiss();
		if (isResetUser) {
			// ExitActivity closes the main and More screens and restarts the main screen.
			((GetcaiApplication) getApplication()).clearOldUserData();
			GetcaiApplication.resetApplication(this);
			return;
		}
		Intent intent = new Intent(LoginAndRegisterActivity.this, SplashActivity.class);
		startActivity(intent);
		finish();
	}

	private void register() {
		String password = etPassword.getText().toString();
		String email = etEmail.getText().toString();
		String userName = email.split("@")[0];
		if (userName.length() > 10)
			userName = userName.substring(0, 10);

		if (registerTask != null && registerTask.getStatus() == AsyncTask.Status.RUNNING) {
			return;
		}

		if (!StringUtil.checkEmail(email)) {
			Toast.makeText(this, getString(R.string.email_parttern_error), Toast.LENGTH_SHORT).show();
			return;
		}

		// Blocks only when the latest check was for this exact email and reported it unavailable.
		// A check made for a different email does not block.
		if (checkEmail != null && !checkEmail.isAvailable() && email.equals(checkEmail.getEmail())) {
			Toast.makeText(this, R.string.email_is_running, Toast.LENGTH_SHORT).show();
			return;
		}

		if (StringUtil.IsEmpty(email) || StringUtil.IsEmpty(password)) {
			Toast.makeText(this, R.string.login_status_null_username_or_password, Toast.LENGTH_SHORT).show();
			return;
		}

		registerTask = new RegisterTask();
		registerTask.setmTaskListener(taskListener);
		// RegisterTask reads these keys back; gender is read with getInt.
		TaskParams param = new TaskParams();
		param.put("username", userName);
		param.put("password", password);
		param.put("email", email);
		// 直接帮用户生成性别
		param.put("gender", 0);
		registerTask.execute(param);
	}

	private void beginRegister() {
		imm.hideSoftInputFromWindow(etEmail.getWindowToken(), 0);
		progressDialog = ProgressDialog.show(this, "",
				getString(R.string.registering), true);
		progressDialog.setCancelable(true);
		progressDialog.show();
	}

	/**
	 * Unlike loginSuccess, the reset path does not return. It finishes the static More and main
	 * screens if present, then still opens CompleteProfileActivity.
	 */
	private void registerSuccess(){
		progressDialog.dismiss();
		if (isResetUser) {
			// The previous user's screens close; CompleteProfileActivity opens a new main screen.
			((GetcaiApplication) getApplication()).clearOldUserData();
			if (GetcaiApplication.moreActivity != null)
				GetcaiApplication.moreActivity.finish();
			if (GetcaiApplication.mainActivity != null)
				GetcaiApplication.mainActivity.finish();
		}
		Intent intent = new Intent(LoginAndRegisterActivity.this, CompleteProfileActivity.class);
		startActivity(intent);
		finish();
	}

	private void registerFail(String msg){
		progressDialog.dismiss();
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Login happens in two network steps. GetUseridAPI first resolves the email to a user id, then
	 * LoginApi.validUser checks the password. The same HttpAuthException means a bad username in
	 * step one and a bad password in step two. Any other exception maps to a network error.
	 */
	private class LoginTask extends GenericTask {

		private GetcaiError ex;

		public GetcaiError getException() {
			return ex;
		}

		@Override
		public TaskResult _doInBackground(TaskParams... params) {
			// Only the first TaskParams is used, which matches the single params object doLogin
			// passes.
			TaskParams param = params[0];
			int userId;
			String userEmail;
			try {
				userEmail = param.getString("email");
				GetUseridAPI getUserApi = new GetUseridAPI(userEmail);
				userId = getUserApi.getUserid();
			} catch (Exception e) {
				LogUtil.recordException(this.toString(), e);
				if(e instanceof HttpAuthException){
					ex = new GetcaiError(LoginAndRegisterActivity.this, ErrorCode.Login_Invalid_Username);	
				}else{
					ex = new GetcaiError(LoginAndRegisterActivity.this, ErrorCode.Login_network_error);
				}
				
				return TaskResult.FAILED;
			}
			
			try {
				String password = param.getString("password");
				LoginApi login = new LoginApi();
				// The returned User gets the email, id and password from this request set on it
				// before it is stored.
				User user = login.validUser(userId, password);
				user.setEmail(userEmail);
				user.setUserId(userId);
				user.setPassword(password);

				// The login flags are set before the user is stored and userIsChange is raised.
				GetcaiApplication.getUserFlag = false;
				GetcaiApplication.islonginFlag = true;
				GetcaiApplication.setLoginSuccess(true);
				
				GetcaiApplication.doSetUser(user);
				GetcaiApplication.spUtil.setUserForLogin(user);
				GetcaiApplication.userIsChange=true;
				//返回结果
				return TaskResult.OK;
			} catch (Exception e) {
				if(e instanceof HttpAuthException){
					ex = new GetcaiError(LoginAndRegisterActivity.this, ErrorCode.Login_Invalid_Password);	
				}else{
					ex = new GetcaiError(LoginAndRegisterActivity.this, ErrorCode.Login_network_error);
				}
				
				LogUtil.recordException(this.toString(), e);
				return TaskResult.FAILED;
			}
		}

	}
	
	/**
	 * Registers the account, then signs in with the new id to get a full User. An
	 * HttpRequestException stores a network message. Any other failure stores a generic failure
	 * message, including an id that Integer.valueOf cannot parse.
	 */
	public class RegisterTask extends GenericTask {
		private String msg=null;
		
		
		public String getMsg() {
			return msg;
		}
		
		@Override
		public TaskResult _doInBackground(TaskParams... params) {
			TaskParams param = params[0];
			String userName = param.getString("username");
			String password = param.getString("password");
			String email = param.getString("email");
			
			try{
				int gender = param.getInt("gender");
				LoginApi login = new LoginApi();
				String userId = login.registerUser(userName, email, password, gender);
				// The returned id may carry newlines; for example "123\n" becomes "123" before it
				// is parsed as an int.
				userId = userId.replace("\n", "");
				User user = new User();
				user = login.validUser(Integer.valueOf(userId), password);
				
				// Marks the session as logged in before the new user is stored.
				GetcaiApplication.setLoginSuccess(true);
				GetcaiApplication.islonginFlag = true;
				
				// The locally known username, email, password, id and gender override those fields
				// on the User returned by validUser.
				user.setUserName(userName);
				user.setEmail(email);
				user.setPassword(password);
				user.setUserId(Integer.valueOf(userId));
				user.setGender(gender);
				
				GetcaiApplication.doSetUser(user);
				
				GetcaiApplication.spUtil.setUserForLogin(user);
				GetcaiApplication.userIsChange=true;
				return TaskResult.OK;
			}catch(Exception e){
				if(e instanceof HttpRequestException)
					msg = LoginAndRegisterActivity.this.getString(R.string.login_status_network_or_connection_error);
				else
					msg = LoginAndRegisterActivity.this.getString(R.string.register_status_failure);
				return TaskResult.FAILED;
			}
		}			
	}
}
