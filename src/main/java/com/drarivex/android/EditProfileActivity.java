/*
 * Lets the signed-in user change name and gender, replace the avatar, bind Weibo or an email, and
 * change a bound email, all read from AppSharedPreference. onCreate shows the stored user at once
 * and shows it again when GetAccountProfileRunnable reports what 1, while onResume refreshes only
 * the binding rows. An avatar change starts in a PhotoListener chooser and returns through
 * onActivityResult. There, the camera's avatar result is uploaded directly, and camera or gallery
 * results go to the cropper first, then uploadAvatar. photoName is shared by the avatar click,
 * onActivityResult and uploadAvatar. Name and gender saves and email changes run as their own
 * tasks, and each updates the cached user only on success.
 */
package com.drarivex.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AutoCompleteTextView;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.drarivex.android.adapter.EmailAdapter;
import com.drarivex.android.assist.PhotoListener;
import com.drarivex.android.camera.CameraActivity;
import com.drarivex.android.camera.support.SupportCameraActivity;
import com.drarivex.android.factory.WeiboLoginFactory;
import com.drarivex.android.model.User;
import com.drarivex.android.task.EditAccountProfileTask;
import com.drarivex.android.task.EditEmailTask;
import com.drarivex.android.task.GenericTask;
import com.drarivex.android.task.TaskAdapter;
import com.drarivex.android.task.TaskParams;
import com.drarivex.android.task.TaskResult;
import com.drarivex.android.ui.base.ProgressDialog;
import com.drarivex.android.util.ImageManageUtil;
import com.drarivex.android.util.LogUtil;
import com.drarivex.android.util.SavePathUtil;
import com.drarivex.android.util.StringUtil;
import com.drarivex.api.UploadAvatarApi;
import com.pi.common.filters.GlFilterUtil;
import com.pi.common.preference.AppSharedPreference;
import com.pi.common.runnable.GetAccountProfileRunnable;
import com.pi.common.util.CachePathUtil;
import com.pi.common.util.FileUtil;
import com.pi.common.util.ThreadPoolUtil;

import java.io.File;

/**
 * Edits my name, avatar and gender, binds Weibo and an email, changes the email and leads to the
 * password change.
 */
public class EditProfileActivity extends Activity {

	private EditText etUsername;
	private ImageView ivAvatar;
	/**
	 * Exactly one of the pair is checked: showUser and the gender click listener always set both
	 * together.
	 */
	private CheckedTextView ctvMale, ctvFemale;
	private TextView tvBindEmail;
	/**
	 * Holds etEmail and its button; the email row toggles it only once an email is bound, and
	 * showBind hides it when none is.
	 */
	private View llEmailEdit;
	private AutoCompleteTextView etEmail;
	private ProgressDialog pd;

	/**
	 * Set on each avatar tap, replaced by the camera-derived name on REQUEST_EDIT_AVATAR, and sent
	 * to the server as the avatar name by uploadAvatar.
	 */
	private String photoName;
	/**
	 * Null until the avatar row is first tapped, and while null onActivityResult ignores all
	 * picture results.
	 */
	private PhotoListener photoListener;
	/**
	 * Null until the Weibo row is tapped; kept so onActivityResult can pass the sign-in result
	 * back to it.
	 */
	private WeiboLoginFactory weiboLoginFactory;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_profile);
		etUsername = (EditText) findViewById(R.id.et_username);
		ivAvatar = (ImageView) findViewById(R.id.iv_avatar);
		ctvMale = (CheckedTextView) findViewById(R.id.ctv_gender_male);
		ctvFemale = (CheckedTextView) findViewById(R.id.ctv_gender_female);
		tvBindEmail = (TextView) findViewById(R.id.tv_bind_email);
		llEmailEdit = findViewById(R.id.ll_email_edit);
		etEmail = (AutoCompleteTextView) findViewById(R.id.et_email);
		etEmail.setAdapter(new EmailAdapter(this));
		initClick();
		showUser();

		// shows the stored profile at once and the server's when it comes
		GetAccountProfileRunnable runnable = new GetAccountProfileRunnable();
		runnable.setHandler(new Handler() {
			@Override
			public void dispatchMessage(Message msg) {
				// Only what 1 re-reads the stored user; any other message leaves the form as it
				// is.
				if (msg.what == 1)
					showUser();
			}
		});
		ThreadPoolUtil.getInstance().runTask(runnable);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// an email bound on BindEmailActivity shows when coming back
		showBind();
	}

	/**
	 * Gender 1 checks male; every other value, 0 included, checks female.
	 */
	private void showUser() {
		User me = AppSharedPreference.getInstance().getMyUser();
		etUsername.setText(me.getUserName());
		ctvMale.setChecked(me.getGender() == 1);
		ctvFemale.setChecked(me.getGender() != 1);
		ImageManageUtil.showAvater(ivAvatar, me);
		showBind();
	}

	private void showBind() {
		AppSharedPreference pref = AppSharedPreference.getInstance();
		// A positive Weibo uid means Weibo is already bound, so the bind row and its divider are
		// hidden; zero or less shows them.
		int weibo = pref.getWeiboUid() > 0 ? View.GONE : View.VISIBLE;
		findViewById(R.id.ll_bind_weibo).setVisibility(weibo);
		findViewById(R.id.v_bind_divider).setVisibility(weibo);
		String email = pref.getUserEmail();
		// With no email the row invites binding and the edit box is hidden; with one, the address
		// is shown and the box keeps whatever visibility it had.
		if (StringUtil.isEmpty(email)) {
			tvBindEmail.setText(R.string.sp_bind_email_title);
			llEmailEdit.setVisibility(View.GONE);
		} else {
			tvBindEmail.setText(email);
		}
	}

	private void initClick() {
		OnClickListener genderClick = new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Comparing the clicked view makes the pair behave like radio buttons: tapping the
				// already checked one leaves it checked.
				ctvMale.setChecked(v == ctvMale);
				ctvFemale.setChecked(v == ctvFemale);
			}
		};
		ctvMale.setOnClickListener(genderClick);
		ctvFemale.setOnClickListener(genderClick);

		findViewById(R.id.ll_avatar).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A fresh name for each tap; the REQUEST_CROP branch later uploads the image path
				// plus this name plus ".jpg".
				photoName = "a_" + FileUtil.getPhotoFileName();
				photoListener = new PhotoListener(EditProfileActivity.this, photoName, true) {
					@Override
					protected void doTakePhoto() {
						// 拍照用自己的相机，裁剪后存为头像
						Intent intent = new Intent(EditProfileActivity.this,
								GlFilterUtil.checkRealTimeFilterSupport() ? CameraActivity.class : SupportCameraActivity.class);
						// This request code returns through the REQUEST_EDIT_AVATAR branch of
						// onActivityResult, which uploads without the cropper.
						intent.setAction("com.pi.common.intent.action.editAvatar");
						startActivityForResult(intent, PiSetting.INTENT_REF.REQUEST_EDIT_AVATAR);
					}
				};
				int[] location = new int[2];
				v.getLocationInWindow(location);
				photoListener.doPickPhotoAction(location);
			}
		});

		// A Weibo not yet known binds to this account; the main screen then restarts.
		findViewById(R.id.ll_bind_weibo).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				weiboLoginFactory = new WeiboLoginFactory(EditProfileActivity.this, true);
				weiboLoginFactory.weiboLogin();
			}
		});

		findViewById(R.id.ll_bind_email).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without a bound email the tap opens BindEmailActivity; with one it shows or
				// hides the change-email box.
				if (StringUtil.isEmpty(AppSharedPreference.getInstance().getUserEmail())) {
					startActivity(new Intent(EditProfileActivity.this, BindEmailActivity.class));
				} else {
					llEmailEdit.setVisibility(llEmailEdit.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
				}
			}
		});

		findViewById(R.id.btn_email).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				editEmail();
			}
		});

		findViewById(R.id.ll_edit_password).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(EditProfileActivity.this, EditPasswordActivity.class));
			}
		});

		findViewById(R.id.ibtn_back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		findViewById(R.id.btn_comfirm).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
	}

	/** Checked as EditEmailActivity does: a valid address other than the stored one. */
	private void editEmail() {
		final String email = etEmail.getText().toString().trim();
		// An invalid address, or one equal to the stored email, stops here with a hint before any
		// network call.
		if (!StringUtil.checkEmail(email)) {
			Toast.makeText(this, R.string.register_label_email, Toast.LENGTH_SHORT).show();
			return;
		}
		if (email.equals(AppSharedPreference.getInstance().getUserEmail())) {
			Toast.makeText(this, R.string.check_email_old, Toast.LENGTH_SHORT).show();
			return;
		}
		EditEmailTask task = new EditEmailTask(email);
		task.setmTaskListener(new TaskAdapter() {
			@Override
			public String getName() {
				return "editEmail";
			}

			@Override
			public void onPostExecute(GenericTask task, TaskResult result) {
				// On OK the address is written to both preferences and the cached user, then the
				// box is cleared and hidden and showBind shows the new address.
				if (result == TaskResult.OK) {
					AppSharedPreference.getInstance().setUserEmail(email);
					GetcaiApplication.getUserForPre().setEmail(email);
					etEmail.setText("");
					llEmailEdit.setVisibility(View.GONE);
					showBind();
					Toast.makeText(EditProfileActivity.this, R.string.edit_email_success, Toast.LENGTH_SHORT).show();
				} else {
					// On failure the server's message is shown, or the network error text when
					// that message is empty.
					String msg = ((EditEmailTask) task).getErrorMsg();
					Toast.makeText(EditProfileActivity.this,
							StringUtil.isEmpty(msg) ? getString(R.string.login_status_network_or_connection_error) : msg,
							Toast.LENGTH_SHORT).show();
				}
			}
		});
		// An empty parameter array is enough because the task already holds the email.
		task.execute(new TaskParams[0]);
	}

	/** Sends name and gender as CompleteProfileActivity does; an empty name is left as it was. */
	private void save() {
		String name = etUsername.getText().toString().trim();
		// The limit counts Java chars after trimming, so an 11-character name is refused and
		// exactly 10 passes.
		if (name.length() > 10) {
			Toast.makeText(this, R.string.username_can_not_be_more_than_10_words, Toast.LENGTH_SHORT).show();
			return;
		}
		// Null marks the name as unchanged: an input of only spaces trims to "" and is sent as
		// null.
		final String userName = StringUtil.isEmpty(name) ? null : name;
		// Sent as 1 for male and 0 otherwise, the same rule showUser reads back.
		final int gender = ctvMale.isChecked() ? 1 : 0;
		EditAccountProfileTask task = new EditAccountProfileTask(-1, userName, gender);
		task.setmTaskListener(new TaskAdapter() {
			@Override
			public String getName() {
				return "editAccountProfile";
			}

			@Override
			public void onPreExecute(GenericTask task) {
				// The dialog is made in onPreExecute, so it already exists when onPostExecute
				// dismisses it.
				pd = new ProgressDialog(EditProfileActivity.this, getString(R.string.message_loading), null);
				pd.show();
			}

			@Override
			public void onPostExecute(GenericTask task, TaskResult result) {
				pd.dismiss();
				if (result == TaskResult.OK) {
					// Only on OK is the cached user changed: a null name keeps the old one, gender
					// is set, userIsChange is raised and spUtil stores the user.
					User user = GetcaiApplication.getUserForPre();
					if (userName != null)
						user.setUserName(userName);
					user.setGender(gender);
					GetcaiApplication.userIsChange = true;
					GetcaiApplication.spUtil.setUser(user);
					Toast.makeText(EditProfileActivity.this, R.string.edit_account_profile_success, Toast.LENGTH_SHORT).show();
					finish();
				} else {
					Toast.makeText(EditProfileActivity.this, R.string.login_status_network_or_connection_error, Toast.LENGTH_SHORT).show();
				}
			}
		});
		task.execute();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The Weibo factory sees every result whatever its code; picture handling follows only for
		// RESULT_OK once a PhotoListener exists.
		if (weiboLoginFactory != null) {
			weiboLoginFactory.OnActivityResult(requestCode, resultCode, data);
		}
		if (resultCode != RESULT_OK || photoListener == null)
			return;
		// The camera's time extra defaults to 0 when absent, and the upload reads the picture
		// folder file named from it.
		if (requestCode == PiSetting.INTENT_REF.REQUEST_EDIT_AVATAR) {
			// the camera saved the cropped picture as <my id>_<time>.jpg in the picture folder
			photoName = FileUtil.getGetcaiPhotoName(AppSharedPreference.getInstance().getMyUser().getUserId(),
					data.getLongExtra("pic_pass_value", 0));
			uploadAvatar(new File(CachePathUtil.getInstance().getPicPath(), FileUtil.formatFileName(photoName)).getPath());
			return;
		}
		// the camera or gallery picture goes to the cropper; the cropped one is uploaded
		photoListener.onActivityResult(requestCode, data);
		// Camera and gallery results start the crop, and its own REQUEST_CROP result then leads to
		// the upload.
		if (requestCode == PhotoListener.REQUEST_CAMERA || requestCode == PhotoListener.REQUEST_GALLERY) {
			photoListener.startCropImage();
		} else if (requestCode == PhotoListener.REQUEST_CROP) {
			// The path depends on photoName still being the one set at tap time.
			uploadAvatar(SavePathUtil.getInstance().getImagePath() + photoName + ".jpg");
		}
	}

	/** The upload CompleteProfileActivity makes: the file at path goes up as my avatar photoName. */
	private void uploadAvatar(final String path) {
		// The cached user, stored avatar and userIsChange change only after halderHttpPost returns
		// without throwing. Any exception is logged and turned into FAILED.
		GenericTask task = new GenericTask() {
			@Override
			public TaskResult _doInBackground(TaskParams... params) {
				try {
					new UploadAvatarApi(EditProfileActivity.this, path, photoName).halderHttpPost();
					GetcaiApplication.getUserForPre().setAvatarUrl(photoName);
					GetcaiApplication.spUtil.setAvatar(photoName);
					GetcaiApplication.userIsChange = true;
					return TaskResult.OK;
				} catch (Exception e) {
					LogUtil.recordException(toString(), e);
					return TaskResult.FAILED;
				}
			}
		};
		task.setmTaskListener(new TaskAdapter() {
			@Override
			public String getName() {
				return "uploadAvatar";
			}

			@Override
			public void onPostExecute(GenericTask task, TaskResult result) {
				if (result == TaskResult.OK) {
					// The avatar is redrawn from the stored user, which the background step has
					// just updated.
					ImageManageUtil.showAvater(ivAvatar, AppSharedPreference.getInstance().getMyUser());
				} else {
					Toast.makeText(EditProfileActivity.this, R.string.login_status_network_or_connection_error, Toast.LENGTH_SHORT).show();
				}
			}
		});
		task.execute();
	}
}
