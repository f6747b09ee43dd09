/*
 * Shows the "more" settings screen: two toggles saved to AppSharedPreference, buttons that open
 * reports, profile, search, password and login screens, the installed version name and an update
 * notice. onCreate calls initView before initClick because initClick uses the views it finds. The
 * update check runs last, as its callbacks write to tvNewVersion. Activity results are passed to a
 * shared Weibo instance for its authorisation callback.
 */
package com.drarivex.android;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.weibo.net.Weibo;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.drarivex.android.report.MonthPayReportActivity;
import com.drarivex.android.report.yearly.YearlyReportActivity;
import com.drarivex.android.ui.base.SendFeedBackView;
import com.drarivex.android.ui.base.SwipeRightActivity;
import com.drarivex.android.ui.listener.BackClickListener;
import com.drarivex.android.util.CheckUpdateUtil;
import com.drarivex.android.util.UiUtil;
import com.pi.common.model.CmVersion;
import com.pi.common.preference.AppSharedPreference;
import com.drarivex.android.util.StringUtil;

public class MoreActivity extends SwipeRightActivity {

	/**
	 * One static Weibo instance, used only to receive activity results in onActivityResult.
	 */
	private static Weibo weibo = Weibo.getInstance();

	private Button btnPayReport;
	private Button btnLocalPassword;
	private Button btnYearlyReport, btnMyProfile, btnSearchFriend;
	private TextView tvNewVersion, tvVersion;
	private CheckedTextView ctvPushNotification, ctvAutoPublicFinaceWithPhoto;
	private View llAvatarAttention, btnEditInfo, btnChangeUser;
	private SendFeedBackView sendFeedBackView;

	private View.OnClickListener pushNotificationClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Flips the current state, saves it, then shows it, so the preference and the view
			// stay equal.
			boolean newChecked = ctvPushNotification.isChecked() ? false : true;
			AppSharedPreference.getInstance().setPushNotification(newChecked);
			ctvPushNotification.setChecked(newChecked);
		}
	};

	private View.OnClickListener autoPublicFinanceWithPhotoClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			boolean newChecked = ctvAutoPublicFinaceWithPhoto.isChecked() ? false : true;
			AppSharedPreference.getInstance().setAutoPublicFinanceWithPhoto(newChecked);
			ctvAutoPublicFinaceWithPhoto.setChecked(newChecked);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Slides in from the right; finish() plays the reverse pair on the way out.
		overridePendingTransition(R.anim.activity_in_right, R.anim.activity_out_left);
		// Static reference to this screen, cleared in onDestroy.
		GetcaiApplication.moreActivity = this;
		setContentView(R.layout.more_activity);
		getWindow().addFlags(LayoutParams.FLAG_DIM_BEHIND);
		// Dims the window behind to 75 percent.
		getWindow().getAttributes().dimAmount = 0.75f;
		initView();
		initClick();
		// Appends this screen's marker "4," to the shared visit trail string.
		GetcaiApplication.visitActivity += "4,";
		CheckUpdateUtil.checkUpdate(checkUpdateListener);
	}

	private void initClick() {
		btnYearlyReport.setOnClickListener(yearlyReportOnClickListener);
		btnPayReport.setOnClickListener(payReportOnClickListener);
		btnSearchFriend.setOnClickListener(toSearchFriendActivity);
		btnEditInfo.setOnClickListener(editInfoOnClickListener);
		btnLocalPassword.setOnClickListener(localPasswordClickListener);
		btnMyProfile.setOnClickListener(toMyProfile);
		btnChangeUser.setOnClickListener(toChangeUser);
		ctvAutoPublicFinaceWithPhoto.setOnClickListener(autoPublicFinanceWithPhotoClick);
		// The push toggle's initial state is read here, while the auto-publish toggle's is read in
		// initView.
		ctvPushNotification.setChecked(AppSharedPreference.getInstance().getPushNotifcation());
		ctvPushNotification.setOnClickListener(pushNotificationClick);
	}

	private void initView() {
		initTouchView();
		ctvPushNotification = (CheckedTextView) findViewById(R.id.ctv_push_notification);
		btnPayReport = (Button) findViewById(R.id.btn_pay_report);
		btnYearlyReport = (Button) findViewById(R.id.btn_yearly_report);
		btnEditInfo = findViewById(R.id.btn_edit_info);
		btnSearchFriend = (Button) findViewById(R.id.btn_search_friend);
		ctvAutoPublicFinaceWithPhoto = (CheckedTextView) findViewById(R.id.ctv_auto_public_finance_with_photo);
		ctvAutoPublicFinaceWithPhoto.setChecked(AppSharedPreference.getInstance().getAutoPublicFinanceWithPhoto());
		sendFeedBackView = (SendFeedBackView) findViewById(R.id.v_send_feed_back);
		btnLocalPassword = (Button) findViewById(R.id.btn_local_password);
		btnMyProfile = (Button) findViewById(R.id.btn_my_profile);
		llAvatarAttention = findViewById(R.id.ll_avatar_attention);
		btnChangeUser = findViewById(R.id.btn_change_user);
		tvVersion = (TextView) findViewById(R.id.tv_version);
		tvNewVersion = (TextView) findViewById(R.id.tv_new_version);

		findViewById(R.id.discard).setOnClickListener(new BackClickListener());

		UiUtil.replaceEdgeGlow(findViewById(R.id.sv));
		// The version stays null if the package lookup fails, and the version label is then
		// hidden.
		String version = null;
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		if (version != null) {
			tvVersion.setText(version);
			tvVersion.setVisibility(View.VISIBLE);
		} else {
			tvVersion.setVisibility(View.GONE);
		}
	}

	private View.OnClickListener toChangeUser = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(MoreActivity.this, LoginActivity.class);
			// Opens the login screen with the reset flag set to true.
			intent.putExtra("is_reset_user", true);
			MoreActivity.this.startActivity(intent);
		}
	};

	private View.OnClickListener toMyProfile = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(MoreActivity.this, UserActivity.class);
			// Passes the stored current user to the profile screen.
			intent.putExtra("USER_PASS_VALUE_TAG", AppSharedPreference.getInstance().getMyUser());
			MoreActivity.this.startActivity(intent);
		}
	};

	View.OnClickListener toSearchFriendActivity = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(MoreActivity.this, SearchUserActivity.class);
			startActivity(intent);
		}
	};

	View.OnClickListener editInfoOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(MoreActivity.this, EditProfileActivity.class);
			startActivity(intent);
		}
	};
	View.OnClickListener yearlyReportOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(MoreActivity.this, YearlyReportActivity.class);
			startActivity(intent);
		}
	};
	View.OnClickListener payReportOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(MoreActivity.this, MonthPayReportActivity.class);
			startActivity(intent);
		}
	};
	View.OnClickListener localPasswordClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(MoreActivity.this, LocalPasswordActivity.class);
			startActivity(intent);
		}
	};

	/**
	 * Shows the avatar prompt only while the stored user's avatar URL is empty; run on each
	 * onResume, so it updates after returning from profile editing.
	 */
	private void checkStates() {
		if (StringUtil.isEmpty(AppSharedPreference.getInstance().getMyUser().getAvatarUrl())) {
			llAvatarAttention.setVisibility(View.VISIBLE);
		} else {
			llAvatarAttention.setVisibility(View.GONE);
		}
	}

	@Override
	public void onBackPressed() {
		// The feedback view gets the first chance to consume Back; the activity closes only if it
		// does not.
		if (!sendFeedBackView.onBackPressed()) {
			super.onBackPressed();
		}
	}

	@Override
	public void finish() {
		super.finish();
		// Called after super.finish() so the slide-out replaces the default exit animation.
		overridePendingTransition(R.anim.activity_in_left, R.anim.activity_out_right);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every result is forwarded to the Weibo instance before the default handling.
		weibo.authorizeCallBack(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onResume() {
		// Resets the window height to fill the screen before the avatar prompt is rechecked.
		getWindow().getAttributes().height = LayoutParams.MATCH_PARENT;
		checkStates();
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		GetcaiApplication.moreActivity = null;
	}

	/**
	 * Only onNewVersionAvailable shows the notice; the check starting, failing or finding nothing
	 * hides it.
	 */
	private CheckUpdateUtil.CheckUpdateListener checkUpdateListener = new CheckUpdateUtil.CheckUpdateListener() {

		@Override
		public void onNoNewVersionFound() {
			tvNewVersion.setVisibility(View.GONE);
		}

		@Override
		public void onNewVersionAvailable(CmVersion cmVersion) {
			tvNewVersion.setVisibility(View.VISIBLE);
			tvNewVersion.setPaintFlags(8);
			// Shows the new version name in the notice; tapping it starts the APK download.
			tvNewVersion.setText(String.format(getString(R.string.new_version_available), cmVersion.versionName));
			tvNewVersion.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CheckUpdateUtil.performDownloadApk();
				}
			});
		}

		@Override
		public void onCheckFailed() {
			tvNewVersion.setVisibility(View.GONE);
		}

		@Override
		public void onCheckBegin() {
			tvNewVersion.setVisibility(View.GONE);
		}
	};

}
