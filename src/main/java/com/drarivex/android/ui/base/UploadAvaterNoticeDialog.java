/*
 * Shows a dialog, positioned through its LeftBottomPlacedDialog parent, that asks the user to
 * upload an avatar or change their username. The constructor inflates the layout and attaches the
 * click handlers. Each show() clears the upload choice and shows or hides the reason lines and
 * action buttons according to its two flags. After the dialog closes, the caller reads
 * getToUpload() to learn whether "upload now" was pressed. The other actions either store a
 * do-not-notify preference or open EditProfileActivity, and both leave the flag false.
 */
package com.drarivex.android.ui.base;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;

import com.drarivex.android.EditProfileActivity;
import com.drarivex.android.GetcaiApplication;
import com.drarivex.android.R;

public class UploadAvaterNoticeDialog extends LeftBottomPlacedDialog {
	private LayoutInflater inflater;
	private View mainView, tvUploadNow, tvNotNotify, tvNotUploadAvater,
			tvNotChangeUsername, tvChangeProfile;

	/**
	 * Only the upload-now click sets this to true, and every show() resets it to false, so it
	 * holds the choice made during the most recent showing.
	 */
	private Boolean toUpload = false;

	public UploadAvaterNoticeDialog(Context context) {
		super(context, true);

		// initView must run before initClick, because the listeners are attached to views that
		// initView looks up.
		initView();
		initClick();
	}

	private void initView() {
		inflater = LayoutInflater.from(getContext());
		// The layout is inflated with no parent and then handed to the dialog through addView.
		mainView = inflater.inflate(R.layout.dialog_upload_avater, null);
		tvUploadNow = mainView.findViewById(R.id.tv_upload_now);
		tvNotNotify = mainView.findViewById(R.id.tv_not_notify);
		tvNotUploadAvater = mainView.findViewById(R.id.tv_not_upload_avater);
		tvNotChangeUsername = mainView
				.findViewById(R.id.tv_not_change_username);
		tvChangeProfile = mainView.findViewById(R.id.tv_edit_now);
		addView(mainView);
	}

	private void initClick() {
		tvUploadNow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The flag is set before dismiss() so that it already holds the choice when the
				// dialog closes.
				toUpload = true;
				dismiss();
			}
		});
		tvNotNotify.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				toUpload = false;
				// Stores a preference through the application's shared utility so that later code
				// can suppress this notice.
				GetcaiApplication.spUtil.setUploadAvaterNotNotify(true);
				dismiss();
			}
		});
		tvChangeProfile.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The flag stays false, so a caller that checks getToUpload() after dismissal will
				// not start an upload for this path.
				dismiss();
				// start EditProfileActivity
				Intent intent = new Intent(getContext(),
						EditProfileActivity.class);
				getContext().startActivity(intent);
			}
		});
	}

	/**
	 * @param location
	 * 			show at the coordinate
	 * @param uploadAvater
	 * 			whether the avater still needs to be uploaded
	 * @param changeUsername
	 * 			whether the username still needs to be changed
	 */
	public void show(int location[], boolean uploadAvater, boolean changeUsername) {
		toUpload = false;

		if (changeUsername == true) {
			tvNotChangeUsername.setVisibility(View.VISIBLE);
		} else {
			tvNotChangeUsername.setVisibility(View.GONE);
		}
		if (uploadAvater == true) {
			tvNotUploadAvater.setVisibility(View.VISIBLE);
		} else {
			tvNotUploadAvater.setVisibility(View.GONE);
		}

		// The username change takes precedence. With uploadAvater=true and changeUsername=true,
		// both reason lines show, but only the edit button is visible and the upload button is
		// hidden.
		if (changeUsername == true) {
			tvChangeProfile.setVisibility(View.VISIBLE);
			tvUploadNow.setVisibility(View.GONE);
		} else {
			tvChangeProfile.setVisibility(View.GONE);
			// if no avater is set
			// then show the upload button
			if (uploadAvater == true) {
				tvUploadNow.setVisibility(View.VISIBLE);
			} else {
				tvUploadNow.setVisibility(View.GONE);
			}
		}

		super.show(location);
	}
	
	public Boolean getToUpload(){
		return toUpload;
	}
}
