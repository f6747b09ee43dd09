/*
 * Shows one user's profile: name and avatar, the friend relationship with the signed-in user,
 * stats counts and that user's most recent finance entry. onCreate takes the user id from the
 * intent URI or from a passed-in user, draws the passed-in data at once, then starts
 * GetUserDetailInfoTask. That task's listener redraws the screen for the returned friend type and
 * then starts GetUserFinanceListTask, so the two loads run one after the other. The friend action
 * tasks post a request and, on success, rerun the detail load. On the signed-in user's own
 * profile, tapping the avatar leads through photo pick, crop, UploadAvatar and a GetImageTask
 * download. Background steps write the fields mDetailUser and mFinanceList, which the matching
 * listeners then read.
 */
package com.drarivex.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.drarivex.android.assist.PhotoListener;
import com.drarivex.android.db.FinanceCategoryProvider;
import com.drarivex.android.db.GetcaiDatabaseHelper;
import com.drarivex.android.map.baidu.FriendMapFinanceBaiduActivity;
import com.drarivex.android.map.google.FriendMapFinanceGoogleActivity;
import com.drarivex.android.model.Finance;
import com.drarivex.android.model.Shop;
import com.drarivex.android.model.User;
import com.drarivex.android.task.GenericTask;
import com.drarivex.android.task.GetImageTask;
import com.drarivex.android.task.TaskAdapter;
import com.drarivex.android.task.TaskParams;
import com.drarivex.android.task.TaskResult;
import com.drarivex.android.util.DateTimeUtil;
import com.pi.common.util.FileUtil;
import com.drarivex.android.util.GetcaiSettings;
import com.drarivex.android.util.ImageManageUtil;
import com.drarivex.android.util.LogUtil;
import com.drarivex.android.util.SavePathUtil;
import com.drarivex.android.util.StringUtil;
import com.pi.common.model.PiUser;
import com.pi.common.util.MapUtil;
import com.drarivex.api.AddFriendApi;
import com.drarivex.api.AgreeFriendApi;
import com.drarivex.api.FriendDetailApi;
import com.drarivex.api.FriendFinanceApi;
import com.drarivex.api.RemoveFriend;
import com.drarivex.api.UploadAvatarApi;

import java.util.List;

public class UserActivity extends Activity {

	/**
	 * Id of the profile shown here, used by the refresh button and every friend action. A numeric
	 * last URI path segment takes priority over the id of the passed-in user.
	 */
	private int userId;

	private ImageView ivTitleBarAvater;
	private TextView tvTitleBarUserName;
	/**
	 * llUpdateIcon is the refresh button. ivUpdateIcon inside it spins while a detail load runs.
	 */
	private View llUpdateIcon, ivUpdateIcon;

	private ImageView ivAvatar;
	private TextView tvUserName;
	private ImageView ivRelationShip;
	private View llStatsFinances;
	private View llStatsFriends;
	private View llStatsIcons;
	private TextView tvStatsFinancesCount;
	private TextView tvStatsFriendsCount;
	private TextView tvStatsIconsCount;

	private View llFinanceContainer;
	private TextView tvFinanceListEmpty;
	private ProgressBar pbFinanceListLoading;
	private TextView tvFinanceCategory;
	private TextView tvFinanceClass;
	private TextView tvFinanceAmt;
	private TextView tvFinanceTime;
	private TextView tvFinanceShop;
	private ImageView ivFinanceCategoryIcon;
	private LinearLayout llFinancePhoto;
	private ProgressBar pbAvater;

	private Button btFriendAccept;
	private Button btFriendRefuse;
	private View llRelationShip;
	private View pbRelationShip;
	private View llRelationShipContainer;
	private View ivPhotoIcon;
	private View llMapIcon;
	/**
	 * Written by GetUserDetailInfoTask's background step and read by its listener. It keeps its
	 * old value when a load fails.
	 */
	private User mDetailUser;

	/**
	 * Written by GetUserFinanceListTask and capped at FINANCE_LIST_SIZE entries. Only element 0 is
	 * displayed.
	 */
	private List<Finance> mFinanceList;

	/**
	 * Starts as the user from the intent extra and is replaced by the loaded detail user after a
	 * successful load. The finance list, map and photo detail screens receive whichever object it
	 * holds.
	 */
	private User mPassedInUser;

	/**
	 * Upper bound on how many finance entries are kept from the server response.
	 */
	private static int FINANCE_LIST_SIZE = 5;

	private FinanceCategoryProvider mFinanceCategoryProvider;

	private GetcaiDatabaseHelper getCaiDbHelper;
	private GetcaiApplication getcaiApp;

	private Animation refreshRotate;

	/**
	 * Directory holding avatar files. An upload reads photoPath + photoName + ".jpg", and the
	 * following download writes to the same path.
	 */
	private final String photoPath = SavePathUtil.getInstance().getImagePath();
	/**
	 * Base name of the avatar photo being picked. It is saved in onSaveInstanceState so it
	 * survives recreation of the activity while the camera or gallery is in front.
	 */
	private String photoName;
	private PhotoListener photoListener;
	/**
	 * Kept so uploadImage can refuse to start a second upload while one is still running.
	 */
	private GenericTask uploadTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_activity);
		getcaiApp = (GetcaiApplication) getApplication();
		getCaiDbHelper = getcaiApp.getDbHelper();
		mFinanceCategoryProvider = new FinanceCategoryProvider(getCaiDbHelper);
		initViews();

		Bundle extras = getIntent().getExtras();
		// The caller may pass a PiUser under this key. toUser turns it into a User, or returns
		// null when the extra is absent.
		if (extras != null)
			mPassedInUser = toUser((PiUser) extras.getSerializable("USER_PASS_VALUE_TAG"));
		// Example: a data URI whose last segment is "42" gives userId 42 even when a different
		// user was passed in. A non-empty segment must parse as a decimal int for Integer.valueOf.
		String userIdStr = null;
		Uri data = getIntent().getData();
		if (data != null) {
			userIdStr = data.getLastPathSegment();
		}
		// With no id in the URI, the passed-in user's id is used. If there is neither a URI id nor
		// a passed-in user, finish() is called.
		if (StringUtil.IsEmpty(userIdStr)) {
			if (extras != null && mPassedInUser != null)
				userId = (int) mPassedInUser.getUserId();
			else
				finish();
		} else {
			userId = Integer.valueOf(userIdStr);
		}
		// Draws the already-known name and avatar before the network load, so the screen is not
		// blank while it runs.
		if (mPassedInUser != null)
			showPassedInUserBasicInfo();
		// Only the detail load starts here. Its onPostExecute starts the finance list load.
		GetUserDetailInfoTask mGetUserDetailInfoTask = new GetUserDetailInfoTask(userId);
		mGetUserDetailInfoTask.setmTaskListener(GetUserDetailInfoListener);
		mGetUserDetailInfoTask.execute();

		llMapIcon.setOnClickListener(toMapClick);
		llStatsFinances.setOnClickListener(StatsFinancesOnClick);
	}

	/** Newer callers pass a PiUser; this screen works on the older User. */
	private static User toUser(PiUser piUser) {
		// A value that is already a User, or null, comes back as the same reference. Any other
		// PiUser is copied into a new User with only id, name, email, gender and avatar URL set.
		if (piUser == null || piUser instanceof User)
			return (User) piUser;
		User user = new User();
		user.setUserId(piUser.getUserId());
		user.setUserName(piUser.getUserName());
		user.setEmail(piUser.getEmail());
		user.setGender(piUser.getGender());
		user.setAvatarUrl(piUser.getAvatarUrl());
		return user;
	}

	/**
	 * Accept and refuse buttons stay hidden until the detail load knows the relationship. A user
	 * whose id equals the signed-in user's (from getUserForPre) gets the photo icon and no
	 * relationship area; anyone else gets the relationship area instead.
	 */
	private void showPassedInUserBasicInfo() {
		tvTitleBarUserName.setText(mPassedInUser.getUserName());
		tvUserName.setText(mPassedInUser.getUserName());
		btFriendAccept.setVisibility(View.GONE);
		btFriendRefuse.setVisibility(View.GONE);
		if (mPassedInUser.getUserId() == GetcaiApplication.getUserForPre().getUserId()) {
			llRelationShipContainer.setVisibility(View.GONE);
			ivPhotoIcon.setVisibility(View.VISIBLE);
			ivRelationShip.setVisibility(View.GONE);
		} else {
			// user 9 is the secretary account
			if (mPassedInUser.getUserId() == 9) {
				llRelationShipContainer.setVisibility(View.GONE);
				ivRelationShip.setImageBitmap(ImageManageUtil.getBitmapFormRes(R.drawable.secretary_icon));
				ivRelationShip.setVisibility(View.VISIBLE);
			} else
				llRelationShipContainer.setVisibility(View.VISIBLE);
			ivPhotoIcon.setVisibility(View.GONE);
		}
		ImageManageUtil.showAvater(ivAvatar, mPassedInUser);
		ImageManageUtil.showAvater(ivTitleBarAvater, mPassedInUser);
		// Only on one's own profile does tapping the avatar start a new photo. If there is no
		// avatar URL yet, the upload placeholder replaces whatever showAvater drew.
		if (mPassedInUser.getUserId() == GetcaiApplication.getUserForPre().getUserId()) {
			ivAvatar.setOnClickListener(getPhotoClick);
			if (StringUtil.IsEmpty(mPassedInUser.getAvatarUrl()))
				ivAvatar.setImageResource(R.drawable.img_avatar_upload);
		}
	}

	/**
	 * Returns the window x of the view's horizontal centre and the y of its bottom edge, used to
	 * anchor the photo picker popup. Example: a view at (100, 300) that is 80 wide and 40 high
	 * gives {140, 340}.
	 */
	private int[] computeBottomBarPopupLocation(View v) {
		int[] location = new int[2];
		v.getLocationInWindow(location);
		return new int[] { location[0] + v.getWidth() / 2, location[1] + v.getHeight() };
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("photo_key", photoName);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		Log.e(this.toString(), "onRestoreInstanceState");
		super.onRestoreInstanceState(savedInstanceState);
		photoName = savedInstanceState.getString("photo_key");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK is handled, so a cancelled pick or crop does nothing. If the activity was
		// recreated, photoListener is null and is rebuilt from the restored photoName.
		if (resultCode == RESULT_OK) {
			if (photoListener == null)
				photoListener = new PhotoListener(UserActivity.this, photoName, true);
			// For request codes 3032 and 3021 the result goes to the listener and cropping starts.
			// Any other code is treated as the final image and goes straight to upload.
			if (requestCode == 3032 || requestCode == 3021) {
				super.onActivityResult(requestCode, resultCode, data);
				photoListener.onActivityResult(requestCode, data);
				photoListener.startCropImage();
			} else {
				photoListener.onActivityResult(requestCode, data);
				uploadImage();
			}
		}
	}

	private void uploadImage() {
		// A new UploadAvatar starts only when none exists or the previous one is no longer
		// RUNNING. A tap during an upload is therefore dropped.
		if (uploadTask == null || uploadTask.getStatus() != AsyncTask.Status.RUNNING) {
			uploadTask = new UploadAvatar();
			uploadTask.execute();
		}
	}

	private void initViews() {
		// title bar
		ivTitleBarAvater = (ImageView) findViewById(R.id.iv_title_bar_avater);
		tvTitleBarUserName = (TextView) findViewById(R.id.tv_title_bar_user_name);
		llUpdateIcon = findViewById(R.id.ll_update_icon);
		ivUpdateIcon = findViewById(R.id.iv_update_icon);
		// title bar ended

		// user info
		ivAvatar = (ImageView) findViewById(R.id.iv_user_avatar);
		tvUserName = (TextView) findViewById(R.id.tv_user_name);
		ivRelationShip = (ImageView) findViewById(R.id.iv_relationship);
		llStatsFinances = findViewById(R.id.ll_user_stats_finances);
		tvStatsFinancesCount = (TextView) findViewById(R.id.tv_user_stats_finances_count);
		llStatsFriends = findViewById(R.id.ll_user_stats_friends);
		tvStatsFriendsCount = (TextView) findViewById(R.id.tv_user_stats_friends_count);
		llStatsIcons = findViewById(R.id.ll_user_stats_icons);
		tvStatsIconsCount = (TextView) findViewById(R.id.tv_user_stats_icons_count);
		// user info ended

		// last finance
		pbFinanceListLoading = (ProgressBar) findViewById(R.id.pb_user_finance_list_loading);
		tvFinanceListEmpty = (TextView) findViewById(R.id.tv_user_finance_list_empty);
		llFinanceContainer = findViewById(R.id.ll_last_finance);
		tvFinanceCategory = (TextView) findViewById(R.id.tv_finance_category);
		tvFinanceClass = (TextView) findViewById(R.id.tv_finance_class);
		tvFinanceAmt = (TextView) findViewById(R.id.tv_finance_amt);
		tvFinanceTime = (TextView) findViewById(R.id.tv_finance_time);
		tvFinanceShop = (TextView) findViewById(R.id.tv_finance_shop);
		ivFinanceCategoryIcon = (ImageView) findViewById(R.id.iv_finance_category_icon);
		llFinancePhoto = (LinearLayout) findViewById(R.id.ll_finance_photo);
		// last finance ended

		// relationship
		pbAvater = (ProgressBar) findViewById(R.id.pb_user_avatar);
		btFriendAccept = (Button) findViewById(R.id.bt_friend_relationship_accept);
		btFriendRefuse = (Button) findViewById(R.id.bt_friend_relationship_refuse);
		// llRelationShip is the parent of the accept button and is hidden while a friend request
		// runs. llRelationShipContainer is the parent of pbRelationShip and is shown or hidden as
		// a whole.
		llRelationShip = (View) btFriendAccept.getParent();
		pbRelationShip = findViewById(R.id.pb_relationship);
		llRelationShipContainer = (View) pbRelationShip.getParent();
		ivPhotoIcon = findViewById(R.id.iv_photo_icon);
		llMapIcon = findViewById(R.id.ll_map_icon);
		// relationship ended

		refreshRotate = AnimationUtils.loadAnimation(this, R.anim.refresh_rotate);

		// Refresh is the only click listener set in initViews. The other listeners are attached in
		// onCreate or after loading.
		llUpdateIcon.setOnClickListener(refreshClick);
	}

	/**
	 * Reruns the full detail load, which in turn reloads the finance entry.
	 */
	private View.OnClickListener refreshClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			GetUserDetailInfoTask mGetUserDetailInfoTask = new GetUserDetailInfoTask(userId);
			mGetUserDetailInfoTask.setmTaskListener(GetUserDetailInfoListener);
			mGetUserDetailInfoTask.execute();
		}
	};

	/**
	 * Fetches the profile for one id into mDetailUser. Any exception is logged and reported as
	 * FAILED.
	 */
	class GetUserDetailInfoTask extends GenericTask {
		private int mUserId;

		public GetUserDetailInfoTask(int userId) {
			super();
			mUserId = userId;
		}

		@Override
		public TaskResult _doInBackground(TaskParams... params) {
			TaskResult result;
			try {
				FriendDetailApi mFriendDetailApi = new FriendDetailApi(mUserId);

				mDetailUser = mFriendDetailApi.getUserInfo();
				result = TaskResult.OK;
			} catch (Exception e) {
				LogUtil.recordException(this.toString(), e);
				result = TaskResult.FAILED;
			}
			return result;
		}
	}

	private TaskAdapter GetUserDetailInfoListener = new TaskAdapter() {

		// Shows the spinners, hides the buttons and starts an endless spin of the refresh icon.
		// Refresh is disabled so a second load cannot be started from it while this one runs.
		@Override
		public void onPreExecute(GenericTask task) {
			llRelationShipContainer.setVisibility(View.VISIBLE);
			pbAvater.setVisibility(View.VISIBLE);
			pbRelationShip.setVisibility(View.VISIBLE);
			llRelationShip.setVisibility(View.GONE);
			refreshRotate.setRepeatCount(Animation.INFINITE);
			ivUpdateIcon.startAnimation(refreshRotate);
			llUpdateIcon.setEnabled(false);
		}

		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {
			pbAvater.setVisibility(View.GONE);
			pbRelationShip.setVisibility(View.GONE);
			llRelationShip.setVisibility(View.VISIBLE);
			llUpdateIcon.setEnabled(true);
			// A repeat count of 0 lets the current rotation end instead of stopping it mid-turn.
			refreshRotate.setRepeatCount(0);
			if (result == TaskResult.OK && mDetailUser != null) {
				// The id sent by the server is replaced with the activity's userId, which the
				// own-profile check below relies on.
				mDetailUser.setUserId(userId);
				if (mPassedInUser == null || (mDetailUser.getUserName() != null && mDetailUser.getUserName() != mPassedInUser.getUserName())) {
					tvTitleBarUserName.setText(mDetailUser.getUserName());
					tvUserName.setText(mDetailUser.getUserName());
				}
				ImageManageUtil.showAvater(ivAvatar, mDetailUser);
				ImageManageUtil.showAvater(ivTitleBarAvater, mDetailUser);
				// Own profile: no relationship controls. Without an avatar URL, the upload
				// placeholder is shown and the photo icon is hidden too.
				if (mDetailUser.getUserId() == GetcaiApplication.getUserForPre().getUserId()) {
					llRelationShipContainer.setVisibility(View.GONE);
					ivPhotoIcon.setVisibility(View.VISIBLE);
					ivRelationShip.setVisibility(View.GONE);
					if (StringUtil.IsEmpty(mDetailUser.getAvatarUrl())) {
						ivAvatar.setImageBitmap(ImageManageUtil.getBitmapFormRes(R.drawable.img_avatar_upload));
						ivPhotoIcon.setVisibility(View.GONE);
					}
				} else {
					ivRelationShip.setVisibility(View.VISIBLE);
					// Friend type 0 shows only the accept button, wired to ApplyFriendClick. Types
					// 1 and 3 show only the refuse button, wired to RemoveFriendClick. Type 2
					// shows both, wired to accept and refuse. Any other value hides both.
					// INVISIBLE keeps the button's space in the layout.
					switch (mDetailUser.getFriendType()) {
					case 0:
						btFriendAccept.setVisibility(View.VISIBLE);
						btFriendRefuse.setVisibility(View.INVISIBLE);
						btFriendAccept.setText("申请好友");
						btFriendAccept.setOnClickListener(ApplyFriendClick);
						ivRelationShip.setImageBitmap(ImageManageUtil.getBitmapFormRes(R.drawable.relationship_0));
						break;
					case 1:
						btFriendAccept.setVisibility(View.INVISIBLE);
						btFriendRefuse.setVisibility(View.VISIBLE);
						btFriendRefuse.setText("删除好友");
						btFriendRefuse.setOnClickListener(RemoveFriendClick);
						ivRelationShip.setImageBitmap(ImageManageUtil.getBitmapFormRes(R.drawable.relationship_1));
						break;
					case 2:
						btFriendAccept.setVisibility(View.VISIBLE);
						btFriendRefuse.setVisibility(View.VISIBLE);
						btFriendAccept.setText("同意");
						btFriendRefuse.setText("拒绝");
						btFriendAccept.setOnClickListener(AcceptFriendClick);
						btFriendRefuse.setOnClickListener(RefuseFriendClick);
						ivRelationShip.setImageBitmap(ImageManageUtil.getBitmapFormRes(R.drawable.relationship_2));
						break;
					case 3:
						btFriendAccept.setVisibility(View.INVISIBLE);
						btFriendRefuse.setVisibility(View.VISIBLE);
						btFriendRefuse.setText("删除好友");
						btFriendRefuse.setOnClickListener(RemoveFriendClick);
						ivRelationShip.setImageBitmap(ImageManageUtil.getBitmapFormRes(R.drawable.relationship_3));
						break;

					default:
						btFriendAccept.setVisibility(View.INVISIBLE);
						btFriendRefuse.setVisibility(View.INVISIBLE);
						break;
					}
					// user 9 is the secretary account
					if (mDetailUser.getUserId() == 9) {
						// Runs after the switch, so for this id the container with the buttons
						// just set up is hidden again and the relationship image is overridden.
						llRelationShipContainer.setVisibility(View.GONE);
						ivRelationShip.setImageBitmap(ImageManageUtil.getBitmapFormRes(R.drawable.secretary_icon));
					} else
						llRelationShipContainer.setVisibility(View.VISIBLE);
					ivPhotoIcon.setVisibility(View.GONE);
				}
				tvStatsFinancesCount.setText(Integer.toString(mDetailUser.getFinanceCnt()));
				tvStatsFriendsCount.setText(Integer.toString(mDetailUser.getFriendCnt()));
				// The third count is always shown as 0.
				tvStatsIconsCount.setText(Integer.toString(0));

				// From here on, intents carry the fully loaded user, including friend type and
				// counts.
				mPassedInUser = mDetailUser;
				// The counts are enabled only for friend types 2 and 3 and disabled for every
				// other type, including one's own profile.
				if (mDetailUser.getFriendType() == 3 || mDetailUser.getFriendType() == 2) {
					tvStatsFinancesCount.setEnabled(true);
					tvStatsFriendsCount.setEnabled(true);
					tvStatsIconsCount.setEnabled(true);
				} else {
					tvStatsFinancesCount.setEnabled(false);
					tvStatsFriendsCount.setEnabled(false);
					tvStatsIconsCount.setEnabled(false);
				}
			} else {
				// On failure the relationship area is hidden, but the finance load below still
				// starts.
				Toast.makeText(getApplicationContext(), R.string.login_status_network_or_connection_error, Toast.LENGTH_SHORT).show();
				llRelationShipContainer.setVisibility(View.GONE);
			}
			// Uses mPassedInUser's id when there is one. After a successful load that id equals
			// userId, because of the earlier setUserId call.
			GetUserFinanceListTask mGetUserFinanceListTask = new GetUserFinanceListTask(mPassedInUser != null ? (int) mPassedInUser.getUserId() : userId);
			mGetUserFinanceListTask.setmTaskListener(GetUserFinanceListListener);
			mGetUserFinanceListTask.execute();
		}

		@Override
		public String getName() {
			return "GetUserDetailInfo";
		}

	};

	/**
	 * Each friend action builds a new task for the activity's userId. The task attaches its own
	 * listener in its constructor.
	 */
	private View.OnClickListener ApplyFriendClick = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			ApplyFriendTask api = new ApplyFriendTask(userId);
			api.execute();
		}
	};

	private View.OnClickListener AcceptFriendClick = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			AgreeFriendTask api = new AgreeFriendTask(userId);
			api.execute();
		}
	};

	private View.OnClickListener RefuseFriendClick = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			RefuseFriendTask api = new RefuseFriendTask(userId);
			api.execute();
		}
	};

	private View.OnClickListener RemoveFriendClick = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			Log.e(this.toString(), "RemoveFriendClick");
			RemoveFriendTask api = new RemoveFriendTask(userId);
			api.execute();
		}
	};

	/**
	 * Sends a friend request to one user, then reloads the profile so the buttons reflect the new
	 * state.
	 */
	class ApplyFriendTask extends GenericTask {

		private int userId;

		public ApplyFriendTask(int userId) {
			super();
			this.userId = userId;
			this.setmTaskListener(listener);
		}

		@Override
		public TaskResult _doInBackground(TaskParams... params) {
			TaskResult result;
			try {
				AddFriendApi Api = new AddFriendApi(userId);
				Api.halderHttpPost();
				// The application-wide flag is set only after the post returns without an
				// exception. An exception skips it and gives FAILED.
				GetcaiApplication.toUpdateFriendList = true;
				result = TaskResult.OK;
			} catch (Exception e) {
				LogUtil.recordException(this.toString(), e);
				result = TaskResult.FAILED;
			}
			return result;
		}

		/**
		 * While the request runs, both buttons ignore taps and the progress bar replaces them.
		 * Both are restored whatever the result.
		 */
		private TaskAdapter listener = new TaskAdapter() {
			@Override
			public void onPreExecute(GenericTask task) {
				btFriendAccept.setClickable(false);
				btFriendRefuse.setClickable(false);
				llRelationShip.setVisibility(View.GONE);
				pbRelationShip.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPostExecute(GenericTask task, TaskResult result) {
				btFriendAccept.setClickable(true);
				btFriendRefuse.setClickable(true);
				llRelationShip.setVisibility(View.VISIBLE);
				pbRelationShip.setVisibility(View.GONE);
				// On success the detail reload redraws the buttons for the new friend type. On
				// failure only a toast is shown.
				if (result == TaskResult.OK) {
					GetUserDetailInfoTask mGetUserDetailInfoTask = new GetUserDetailInfoTask(userId);
					mGetUserDetailInfoTask.setmTaskListener(GetUserDetailInfoListener);
					mGetUserDetailInfoTask.execute();
				} else {
					Toast.makeText(getApplicationContext(), R.string.login_status_network_or_connection_error, Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public String getName() {
				return "ApplyFriendTask";
			}

		};
	}

	/**
	 * Accepts a pending request from the user. It differs from RefuseFriendTask only in the second
	 * AgreeFriendApi argument.
	 */
	class AgreeFriendTask extends GenericTask {

		private int userId;

		public AgreeFriendTask(int userId) {
			super();
			this.userId = userId;
			this.setmTaskListener(listener);
		}

		@Override
		public TaskResult _doInBackground(TaskParams... params) {
			TaskResult result;
			try {
				// Second argument 0 here, 1 in RefuseFriendTask.
				AgreeFriendApi Api = new AgreeFriendApi(userId, 0);
				Api.halderHttpPost();
				GetcaiApplication.toUpdateFriendList = true;
				result = TaskResult.OK;
			} catch (Exception e) {
				LogUtil.recordException(this.toString(), e);
				result = TaskResult.FAILED;
			}
			return result;
		}

		private TaskAdapter listener = new TaskAdapter() {
			@Override
			public void onPreExecute(GenericTask task) {
				btFriendAccept.setClickable(false);
				btFriendRefuse.setClickable(false);
				llRelationShip.setVisibility(View.GONE);
				pbRelationShip.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPostExecute(GenericTask task, TaskResult result) {
				btFriendAccept.setClickable(true);
				btFriendRefuse.setClickable(true);
				llRelationShip.setVisibility(View.VISIBLE);
				pbRelationShip.setVisibility(View.GONE);
				if (result == TaskResult.OK) {
					GetUserDetailInfoTask mGetUserDetailInfoTask = new GetUserDetailInfoTask(userId);
					mGetUserDetailInfoTask.setmTaskListener(GetUserDetailInfoListener);
					mGetUserDetailInfoTask.execute();
				} else {
					Toast.makeText(getApplicationContext(), R.string.login_status_network_or_connection_error, Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public String getName() {
				return "AgreeFriendTask";
			}

		};
	}

	/**
	 * Declines a pending request through the same API as AgreeFriendTask, with the second argument
	 * set to 1.
	 */
	class RefuseFriendTask extends GenericTask {

		private int userId;

		public RefuseFriendTask(int userId) {
			super();
			this.userId = userId;
			this.setmTaskListener(listener);
		}

		@Override
		public TaskResult _doInBackground(TaskParams... params) {
			TaskResult result;
			try {
				AgreeFriendApi Api = new AgreeFriendApi(userId, 1);
				Api.halderHttpPost();
				GetcaiApplication.toUpdateFriendList = true;
				result = TaskResult.OK;
			} catch (Exception e) {
				LogUtil.recordException(this.toString(), e);
				result = TaskResult.FAILED;
			}
			return result;
		}

		private TaskAdapter listener = new TaskAdapter() {
			@Override
			public void onPreExecute(GenericTask task) {
				btFriendAccept.setClickable(false);
				btFriendRefuse.setClickable(false);
				llRelationShip.setVisibility(View.GONE);
				pbRelationShip.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPostExecute(GenericTask task, TaskResult result) {
				btFriendAccept.setClickable(true);
				btFriendRefuse.setClickable(true);
				llRelationShip.setVisibility(View.VISIBLE);
				pbRelationShip.setVisibility(View.GONE);
				if (result == TaskResult.OK) {
					GetUserDetailInfoTask mGetUserDetailInfoTask = new GetUserDetailInfoTask(userId);
					mGetUserDetailInfoTask.setmTaskListener(GetUserDetailInfoListener);
					mGetUserDetailInfoTask.execute();
				} else {
					Toast.makeText(getApplicationContext(), R.string.login_status_network_or_connection_error, Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public String getName() {
				return "RefuseFriendTask";
			}

		};
	}

	/**
	 * Removes an existing friend, then reloads the profile.
	 */
	class RemoveFriendTask extends GenericTask {

		private int userId;

		public RemoveFriendTask(int userId) {
			super();
			this.userId = userId;
			this.setmTaskListener(listener);
		}

		@Override
		public TaskResult _doInBackground(TaskParams... params) {
			TaskResult result;
			try {
				RemoveFriend Api = new RemoveFriend(userId);
				Api.halderHttpPost();
				GetcaiApplication.toUpdateFriendList = true;
				result = TaskResult.OK;
			} catch (Exception e) {
				LogUtil.recordException(this.toString(), e);
				result = TaskResult.FAILED;
			}
			return result;
		}

		private TaskAdapter listener = new TaskAdapter() {
			@Override
			public void onPreExecute(GenericTask task) {
				btFriendAccept.setClickable(false);
				btFriendRefuse.setClickable(false);
				llRelationShip.setVisibility(View.GONE);
				pbRelationShip.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPostExecute(GenericTask task, TaskResult result) {
				btFriendAccept.setClickable(true);
				btFriendRefuse.setClickable(true);
				llRelationShip.setVisibility(View.VISIBLE);
				pbRelationShip.setVisibility(View.GONE);
				if (result == TaskResult.OK) {
					GetUserDetailInfoTask mGetUserDetailInfoTask = new GetUserDetailInfoTask(userId);
					mGetUserDetailInfoTask.setmTaskListener(GetUserDetailInfoListener);
					mGetUserDetailInfoTask.execute();
				} else {
					Toast.makeText(getApplicationContext(), R.string.login_status_network_or_connection_error, Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public String getName() {
				return "RefuseFriendTask";
			}

		};

	}

	/**
	 * Loads the user's finance entries into mFinanceList. A null result or any other exception is
	 * logged and gives FAILED.
	 */
	class GetUserFinanceListTask extends GenericTask {
		private int mUserId;

		public GetUserFinanceListTask(int userId) {
			super();
			mUserId = userId;
		}

		@Override
		public TaskResult _doInBackground(TaskParams... params) {
			TaskResult result;
			try {
				// The three trailing arguments are fixed for every load from this screen.
				FriendFinanceApi mFriendFinanceApi = new FriendFinanceApi(mUserId, 1, 1, 1L);

				mFinanceList = (List<Finance>) mFriendFinanceApi.getResult();

				// Example: 8 entries returned gives subList(0, 5), a view of the first five. Five
				// or fewer are kept as they are.
				if (mFinanceList.size() > FINANCE_LIST_SIZE) {
					mFinanceList = mFinanceList.subList(0, FINANCE_LIST_SIZE);
				}
				result = TaskResult.OK;
			} catch (Exception e) {
				LogUtil.recordException(this.toString(), e);
				result = TaskResult.FAILED;
			}
			return result;
		}
	}

	private TaskAdapter GetUserFinanceListListener = new TaskAdapter() {

		// Shows the loading bar and hides both the empty text and the entry until the result
		// arrives.
		@Override
		public void onPreExecute(GenericTask task) {
			pbFinanceListLoading.setVisibility(View.VISIBLE);
			tvFinanceListEmpty.setVisibility(View.GONE);
			llFinanceContainer.setVisibility(View.GONE);
			super.onPreExecute(task);
		}

		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {
			if (pbFinanceListLoading.getVisibility() == View.VISIBLE)
				pbFinanceListLoading.setVisibility(View.GONE);
			// Only a successful, non-empty list is drawn, and only its first entry.
			if (result == TaskResult.OK && mFinanceList != null && mFinanceList.size() > 0) {
				if (tvFinanceListEmpty.getVisibility() == View.VISIBLE)
					tvFinanceListEmpty.setVisibility(View.GONE);
				if (llFinanceContainer.getVisibility() == View.GONE)
					llFinanceContainer.setVisibility(View.VISIBLE);
				Finance finance = mFinanceList.get(0);
				// The category name comes from the local database provider, looked up by the
				// entry's category id.
				tvFinanceCategory.setText(mFinanceCategoryProvider.queryFinanceCategory(finance.getFinanceCategoryId()).getFinanceCategoryName());
				String shopName = "";
				Shop shop = finance.getShop();
				if (shop != null)
					shopName = shop.getShopName();
				// The shop line shows the at-prefix string plus the shop name. It is hidden when
				// there is no shop or the name is empty.
				if (!StringUtil.IsEmpty(shopName)) {
					tvFinanceShop.setText(getString(R.string.text_main_at) + shopName);
					tvFinanceShop.setVisibility(View.VISIBLE);
				} else
					tvFinanceShop.setVisibility(View.GONE);
				// Class 0 is drawn as outgoing. Every other value is drawn as incoming, with the
				// matching amount colour.
				if (finance.getFinanceClass() == 0) {
					tvFinanceClass.setText(R.string.outgoing);
					tvFinanceAmt.setTextColor(getResources().getColor(R.color.outgoing_text));
				} else {
					tvFinanceClass.setText(R.string.incoming);
					tvFinanceAmt.setTextColor(getResources().getColor(R.color.incoming_text));
				}
				tvFinanceAmt.setText(StringUtil.formateDoubleToMoneyString(finance.getFinanceAmt()));
				tvFinanceTime.setText(DateTimeUtil.getRelativeDate(finance.getFinanceTime()));
				// Example: category id 12 loads the asset named prefix + "12.png". When that asset
				// yields null, the built-in none icon is used.
				Drawable categoryIcon = ImageManageUtil.getDrawableFromAsset(UserActivity.this, getString(R.string.finance_category_icon_prefix) + Integer.toString(finance.getFinanceCategoryId()) + ".png");
				if (categoryIcon != null)
					ivFinanceCategoryIcon.setImageDrawable(categoryIcon);
				else
					ivFinanceCategoryIcon.setImageResource(R.drawable.finance_category_none);
				if (finance.getFinancePhoto() != null) {
					llFinancePhoto.setVisibility(View.VISIBLE);
					// The photo field holds entries separated by ';', and only the text before the
					// first ',' of each entry is used as the image name. Example: "abc,1;def,2"
					// shows children 0 and 1 and hides 2 to 4. Only five slots exist, so a sixth
					// name is never shown.
					String[] names = finance.getFinancePhoto().split(";");
					// llFinancePhoto must have at least five ImageView children, or getChildAt
					// returns null here.
					for (int i = 0; i < 5; i++) {
						ImageView iv = (ImageView) llFinancePhoto.getChildAt(i);
						if (i < names.length) {
							String name = names[i].split(",")[0];
							String fileName = "s_" + name + ".jpg";
							// The URL is GET_FINANCE_IMAGE + financeId + "/" + name + "/" +
							// GET_PRE_FINANCE_IMAGE. mImageWorker loads it into the slot.
							String url = GetcaiSettings.GET_CAI_URL.GET_FINANCE_IMAGE + finance.getFinanceId() + "/" + name + "/" + GetcaiSettings.GET_CAI_URL.GET_PRE_FINANCE_IMAGE;
							String saveFileName = photoPath + fileName;
							iv.setVisibility(View.VISIBLE);
							GetcaiApplication.mImageWorker.loadImage(url, iv);
						} else {
							iv.setVisibility(View.GONE);
						}
					}
				} else
					llFinancePhoto.setVisibility(View.GONE);
				// The click reads mFinanceList at tap time and attaches the current mPassedInUser
				// before opening the detail screen.
				llFinanceContainer.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(UserActivity.this, PicDetailActivity.class);
						Finance finance = mFinanceList.get(0);
						finance.setUser(mPassedInUser);
						intent.putExtra("picommon_pass_value", finance);
						startActivity(intent);
					}
				});
			} else {
				// Only FAILED shows a toast. A successful but empty list just shows the empty
				// text.
				if (result == TaskResult.FAILED)
					Toast.makeText(getApplicationContext(), R.string.login_status_network_or_connection_error, Toast.LENGTH_SHORT).show();
				tvFinanceListEmpty.setVisibility(View.VISIBLE);
				llFinanceContainer.setVisibility(View.GONE);
			}
			super.onPostExecute(task, result);
		}

		@Override
		public String getName() {
			return "GetUserFinanceList";
		}
	};

	/**
	 * Each tap creates a fresh "a_"-prefixed file name and a new PhotoListener. onActivityResult
	 * and the upload both use that name.
	 */
	private View.OnClickListener getPhotoClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			photoName = "a_" + FileUtil.getPhotoFileName();
			photoListener = new PhotoListener(UserActivity.this, photoName, true);
			photoListener.doPickPhotoAction(computeBottomBarPopupLocation(v));
		}
	};

	/**
	 * Opens the finance list only when the shown count parses to more than 0. The count text is
	 * the one written by the detail load.
	 */
	private View.OnClickListener StatsFinancesOnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String FinanceFriendCnt = tvStatsFinancesCount.getText().toString();
			if(Integer.parseInt(FinanceFriendCnt) > 0) {
				Intent intent = new Intent(UserActivity.this, FriendFinanceListActivity.class);
				intent.putExtra("USER_PASS_VALUE_TAG", mPassedInUser);
				startActivity(intent);
			}
		}
	};
	
	/**
	 * Opens the Google map screen when MapUtil.checkGoogleMap() is true, otherwise the Baidu one.
	 * Both receive the current user and the value 0.
	 */
	private View.OnClickListener toMapClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(UserActivity.this, MapUtil.checkGoogleMap() ? FriendMapFinanceGoogleActivity.class
					: FriendMapFinanceBaiduActivity.class);
			intent.putExtra("USER_PASS_VALUE_TAG", mPassedInUser);
			intent.putExtra("picommon_pass_value", 0);
			startActivity(intent);
		}
	};

	/**
	 * Uploads the cropped avatar, then downloads it again for display. The avatar progress bar
	 * stays up from the start of the upload until the download's listener hides it.
	 */
	private class UploadAvatar extends GenericTask {
		private TaskAdapter listener = new TaskAdapter() {
			@Override
			public void onPreExecute(GenericTask task) {
				if (pbAvater.getVisibility() == View.GONE)
					pbAvater.setVisibility(View.VISIBLE);
				super.onPreExecute(task);
			}

			@Override
			public void onPostExecute(GenericTask task, TaskResult result) {
				// On failure the progress bar is hidden and no download starts.
				if (result != TaskResult.OK) {
					pbAvater.setVisibility(View.GONE);
					super.onPostExecute(task, result);
					return;
				}
				GetcaiApplication.getUserForPre().setAvatarUrl(photoName);
				String fileName = photoName + ".jpg";
				// Download URL is GET_AVATAR_URL + the signed-in user's id + "/". The image is
				// saved under photoPath + photoName + ".jpg".
				String url = GetcaiSettings.GET_CAI_URL.GET_AVATAR_URL + GetcaiApplication.getUserForPre().getUserId() + "/";
				String saveFileName = photoPath + fileName;
				GetImageTask getImage = new GetImageTask(saveFileName, url);
				getImage.setmTaskListener(new DownloadAvaterListener());
				getImage.execute();
				super.onPostExecute(task, result);
			}

			@Override
			public String getName() {
				return "uploadAvater";
			}

		};

		public UploadAvatar() {
			this.setmTaskListener(listener);
		}

		/**
		 * After a successful post, the new photoName is recorded on the in-memory signed-in user
		 * and in spUtil, and userIsChange is set. An exception leaves all three untouched and
		 * gives FAILED.
		 */
		@Override
		public TaskResult _doInBackground(TaskParams... params) {
			TaskResult result;
			String fileName = photoPath + photoName + ".jpg";
			try {
				UploadAvatarApi uploadAvatarApi = new UploadAvatarApi(UserActivity.this, fileName, photoName);
				uploadAvatarApi.halderHttpPost();
				User user = GetcaiApplication.getUserForPre();
				user.setAvatarUrl(photoName);
				GetcaiApplication.spUtil.setAvatar(photoName);
				GetcaiApplication.userIsChange = true;
				result = TaskResult.OK;
			} catch (Exception e) {
				LogUtil.recordException(this.toString(), e);
				result = TaskResult.FAILED;
			}
			return result;
		}

	}

	/**
	 * Shows a downloaded avatar in both the title bar and the profile. The progress bar is hidden
	 * whatever the result of the download.
	 */
	public class DownloadAvaterListener extends TaskAdapter {
		@Override
		public void onPreExecute(GenericTask task) {
			if (pbAvater.getVisibility() == View.GONE)
				pbAvater.setVisibility(View.VISIBLE);
			super.onPreExecute(task);
		}

		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {
			// The cast holds because this listener is attached only to the GetImageTask created in
			// UploadAvatar.
			if (result == TaskResult.OK) {
				Bitmap bit = ((GetImageTask) task).getBitmap();
				ivTitleBarAvater.setImageBitmap(bit);
				ivAvatar.setImageBitmap(bit);
			}
			if (pbAvater.getVisibility() == View.VISIBLE)
				pbAvater.setVisibility(View.GONE);
		}

		@Override
		public String getName() {
			return "dowloadImage";
		}

	}

}
