/*
 * Collects a display name of at most 10 characters, a gender choice and an avatar picture, and
 * saves them to the account. Name and gender go through EditAccountProfileTask; on success the
 * stored user is updated, the main screen is opened unless already open, FeedService is started
 * and this screen closes. The avatar follows a separate path: tapping it starts a PhotoListener
 * pick, and onActivityResult hands each result back to the listener and triggers cropping. The
 * last result runs UploadAvatar, which uploads the file and reloads the picture. The photoName
 * field links these steps, naming the one file picked, uploaded and reloaded.
 */
package com.drarivex.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextPaint;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.drarivex.android.assist.PhotoListener;
import com.drarivex.android.model.User;
import com.drarivex.android.service.FeedService;
import com.drarivex.android.task.EditAccountProfileTask;
import com.drarivex.android.task.GenericTask;
import com.drarivex.android.task.TaskAdapter;
import com.drarivex.android.task.TaskListener;
import com.drarivex.android.task.TaskParams;
import com.drarivex.android.task.TaskResult;
import com.pi.common.util.FileUtil;
import com.drarivex.android.util.GetcaiSettings;
import com.drarivex.android.util.ImageDownloader;
import com.drarivex.android.util.ImageManageUtil;
import com.drarivex.android.util.LogUtil;
import com.drarivex.android.util.SavePathUtil;
import com.drarivex.android.util.StringUtil;
import com.drarivex.api.UploadAvatarApi;

public class CompleteProfileActivity extends Activity {
	
	private ImageView ivAvater;
	private ImageView ivGenderGirl;
	private ImageView ivGenderBoy;
	private Button btnSave;
	private TextView tvSkip;
	
	/**
	 * 1 when the boy view is chosen, 0 for the girl view; the start value of 0 matches the girl
	 * view that initView draws as pressed.
	 */
	private int gender = 0;
	private String userName;
	private EditText etUserName;
	private InputMethodManager imm;
	/**
	 * Replaced on each avatar tap and then shared by the pick, upload and reload steps, each
	 * adding ".jpg" for the file.
	 */
	private String photoName;
	
	private ProgressDialog progressDialog;
	private PhotoListener photoListener;
	private UploadAvatar uploadTask;
	
	/**
	 * One downloader for the life of the activity, used to reload the avatar after an upload.
	 */
	private final ImageDownloader imageDownloader = new ImageDownloader();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.complete_profile_activity);
		initView();
		initListener();
		// Also opened as "edit profile": start from the stored name, gender and avatar.
		User me = GetcaiApplication.getUserForPre();
		if (me != null) {
			etUserName.setText(me.getUserName());
			(me.getGender() == 1 ? ivGenderBoy : ivGenderGirl).performClick();
			if (!StringUtil.IsEmpty(me.getAvatarUrl()))
				ImageManageUtil.showAvater(ivAvater, me);
		}
	}
	
	private void initView(){
		TextView tvCompleteProfileLabel = (TextView )findViewById(R.id.tv_complete_profile_label);
		
		TextPaint tp = tvCompleteProfileLabel.getPaint(); 
        tp.setFakeBoldText(true);
		
		imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		
		etUserName = (EditText)findViewById(R.id.et_username);
		ivAvater = (ImageView)findViewById(R.id.iv_user_avatar);
		ivGenderBoy = (ImageView)findViewById(R.id.iv_gender_boy);
		ivGenderGirl = (ImageView)findViewById(R.id.iv_gender_girl);
		btnSave = (Button)findViewById(R.id.btn_comfirm);
		tvSkip = (TextView)findViewById(R.id.tv_skip);
		tvSkip.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG );
		// These backgrounds mirror the starting gender of 0, with the girl view shown as pressed.
		ivGenderBoy.setBackgroundResource(R.drawable.border_sharp_rect_selector);
		ivGenderGirl.setBackgroundResource(R.drawable.border_sharp_rect_pressed);
		
		// Focus moves to the avatar so the name field does not hold focus when the screen opens.
		etUserName.clearFocus();
		ivAvater.requestFocus();
	}
	
	private void initListener(){
		
		ivGenderBoy.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				//设置用户信息
				gender=1;
				ivGenderBoy.setBackgroundResource(R.drawable.border_sharp_rect_pressed);
				ivGenderGirl.setBackgroundResource(R.drawable.border_sharp_rect_selector);
			}
		});
		
		ivGenderGirl.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				//设置用户信息
				gender=0;
				ivGenderBoy.setBackgroundResource(R.drawable.border_sharp_rect_selector);
				ivGenderGirl.setBackgroundResource(R.drawable.border_sharp_rect_pressed);
			}
		});
		
		btnSave.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				userName = etUserName.getText().toString();
				// A name longer than 10 characters gets a toast and starts no task; e.g. 11
				// characters is rejected and 10 is accepted.
				if(userName.length()>10){
					Toast.makeText(getApplicationContext(), R.string.username_can_not_be_more_than_10_words, Toast.LENGTH_SHORT).show();
					
				}else{
					
					// An empty name is sent as null; the success handler then leaves the stored
					// name unchanged.
					if(StringUtil.IsEmpty(userName)){
						userName = null;
					}
					EditAccountProfileTask task = new EditAccountProfileTask(-1,userName, gender);
					task.setmTaskListener(editAccountProfileListener); 
					task.execute(); 
				}
			}
		});
		
		// Skip opens the same main screen and feed service as a successful save, without saving
		// anything; as "edit profile" the main screen is already open below.
		tvSkip.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				imm.hideSoftInputFromWindow(etUserName.getWindowToken(), 0);
				if (GetcaiApplication.mainActivity == null)
					startActivity(new Intent(CompleteProfileActivity.this, MainActivity.class));
				startService(new Intent(CompleteProfileActivity.this,FeedService.class)); 
				finish();
			}
		});
		
		ivAvater.setOnClickListener(getPhotoClick);
	}
	
	@SuppressLint("SdCardPath")
	private View.OnClickListener getPhotoClick = new View.OnClickListener() {
		public void onClick(View v) {
			// Each tap makes a fresh "a_"-prefixed file name and a new PhotoListener bound to it.
			photoName = "a_" + FileUtil.getPhotoFileName();
			photoListener = new PhotoListener(CompleteProfileActivity.this, photoName,true);
			photoListener.doPickPhotoAction(computeBottomBarPopupLocation(v));
		}
	};
	
	TaskListener editAccountProfileListener = new TaskAdapter() {
		@Override
		public void onPreExecute(GenericTask senderTask) {
			
			imm.hideSoftInputFromWindow(etUserName.getWindowToken(), 0);
			
			// The dialog is indeterminate and stays up until onPostExecute dismisses it.
			progressDialog = ProgressDialog.show(CompleteProfileActivity.this, "", getString(R.string.message_loading), true);
		}

		@Override
		public void onPostExecute(GenericTask senderTask,
				TaskResult result) {
			
			progressDialog.dismiss();
			
			if (result == TaskResult.OK) {
				
				// The local user changes only after the server returns OK; the gender is always
				// written, while the name is written only when it is non-empty.
				User user = GetcaiApplication.getUserForPre();
				
				if(!StringUtil.IsEmpty(userName)){
					user.setUserName(userName);
				}
				
				user.setGender(gender);

				// The change flag is raised and the whole user is written back through spUtil.
				GetcaiApplication.userIsChange = true;
				GetcaiApplication.spUtil.setUser(user);
				
				Toast.makeText(CompleteProfileActivity.this, R.string.edit_account_profile_success, Toast.LENGTH_SHORT).show();
				
				if (GetcaiApplication.mainActivity == null)
					startActivity(new Intent(CompleteProfileActivity.this, MainActivity.class));
				startService(new Intent(CompleteProfileActivity.this,FeedService.class)); 
				finish();
				
			} else {
				// On failure the screen stays open so the user can try again.
				Toast.makeText(CompleteProfileActivity.this, R.string.login_status_network_or_connection_error,Toast.LENGTH_SHORT).show();
			}

			super.onPostExecute(senderTask, result);
		}

		@Override
		public String getName() {
			return "editAccountProfileListener";
		}
	};
	
	//::::::::::::::::::::::::::::::::::::::::::::头像处理:::::::::::::::::::::::::::::::::::::::::::
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (resultCode == RESULT_OK) {
			// When no listener exists, one is rebuilt from the current photoName so the result
			// still reaches the same file.
			if (photoListener == null)
				photoListener = new PhotoListener(CompleteProfileActivity.this, photoName,true);
			
			// For request codes 3032 and 3021 the data goes to the listener, which then starts
			// cropping; any other successful result goes to the listener and is followed by the
			// upload.
			if (requestCode == 3032 || requestCode == 3021) {
				super.onActivityResult(requestCode, resultCode, data);
				photoListener.onActivityResult(requestCode, data);
				photoListener.startCropImage();
			} else {
				photoListener.onActivityResult(requestCode, data);
				
				//开始上传图像
				uploadImage();
			}
		}
		
	};
	
	private void uploadImage() {
		// Only one upload runs at a time; a result that arrives while one is RUNNING starts
		// nothing.
		if((uploadTask == null) || (uploadTask.getStatus() != AsyncTask.Status.RUNNING)){
			uploadTask = new UploadAvatar();
			uploadTask.execute(); 
		}
	}
	
	/**
	 * Returns the view's horizontal center and bottom edge in window coordinates; e.g. a view at
	 * (100, 300) sized 80x80 gives {140, 380}.
	 */
	private int[] computeBottomBarPopupLocation(View view) {
		int[] location = new int[2];
		view.getLocationInWindow(location);

		location[0] += view.getWidth() / 2;
		location[1] += view.getHeight();

		return location;
	}
	
	@SuppressLint("SdCardPath")
	private class UploadAvatar extends GenericTask {
		
		/**
		 * The task registers its own listener, so callers only create it and call execute; the
		 * listener field is set before this body runs.
		 */
		public UploadAvatar() {
			setmTaskListener(listener); 
		}

		@Override
		public TaskResult _doInBackground(TaskParams... arg0) {
			
			// The path joins the image directory, photoName and ".jpg", the same file the reload
			// step later points at.
			String imgFullPath = SavePathUtil.getInstance().getImagePath() + photoName + ".jpg";
			
			try {
				UploadAvatarApi api = new UploadAvatarApi(CompleteProfileActivity.this, imgFullPath,photoName);
				
				// Any exception from the upload or the updates after it is logged and gives
				// FAILED. On success the in-memory user and the stored avatar value both become
				// photoName, and the change flag is raised.
				api.halderHttpPost();
				
				User user = GetcaiApplication.getUserForPre();
				user.setAvatarUrl(photoName);
				
				GetcaiApplication.spUtil.setAvatar(photoName);
				GetcaiApplication.userIsChange = true;
				
				return TaskResult.OK;
				
			}catch (Exception ex)
			{
				LogUtil.recordException(this.toString(), ex);
				return TaskResult.FAILED;
			}
		}
		
		private TaskAdapter listener = new TaskAdapter() {

			@Override
			public void onPreExecute(GenericTask senderTask) {
				super.onPreExecute(senderTask);
			}

			@SuppressWarnings("deprecation")
			@Override
			public void onPostExecute(GenericTask senderTask, TaskResult result) {
				
				// This runs for both OK and FAILED. Only on OK does it set the local avatar value; it
				// always reloads the picture from the avatar URL, which ends in the user id and a
				// slash: user id 42 gives GET_AVATAR_URL + "42/".
				if (result == TaskResult.OK)
					GetcaiApplication.getUserForPre().setAvatarUrl(photoName);
				String imageFileName = photoName + ".jpg";
				String url = GetcaiSettings.GET_CAI_URL.GET_AVATAR_URL + GetcaiApplication.getUserForPre().getUserId() + "/";
				String avatarFilePath = SavePathUtil.getInstance().getImagePath() + imageFileName;
				// The file path, URL, target view and stored gender are passed together to the
				// pooled download.
				imageDownloader.dowloadWithPool(avatarFilePath, url, ivAvater, GetcaiApplication.getUserForPre().getGender());							

				super.onPostExecute(senderTask, result);
			}

			@Override
			public String getName() {
				return "uploadAvater";
			}
		};
	}

}
