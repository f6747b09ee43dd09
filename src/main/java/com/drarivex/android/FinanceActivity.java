/*
 * Shows the user's finance records grouped by month in a pinned-header expandable list, with an
 * avatar and name header, buttons to add a record, start a synchronization or open a map, and a
 * panel that reports synchronization progress. initData walks backward one month at a time through
 * FinanceProvider and fills mFinances, mDates and positionHashMap, whose indices must stay
 * aligned. The application's synchronization task reports through halderShardData: while it runs,
 * rows are marked as uploading, and when it ends the data is reloaded and each expanded group gets
 * its statistics refreshed by a GetStatTask. onActivityResult handles add and edit results, photo
 * picking and cropping, and the avatar upload.
 */
package com.drarivex.android;

import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupCollapseListener;
import android.widget.ExpandableListView.OnGroupExpandListener;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.drarivex.android.adapter.FinanceExpandableListAdapter;
import com.drarivex.android.assist.PhotoListener;
import com.drarivex.android.assist.Synchronous;
import com.drarivex.android.database.FinanceProvider;
import com.drarivex.android.database.GetcaiDbHelper;
import com.drarivex.android.model.Finance;
import com.drarivex.android.model.User;
import com.drarivex.android.model.UserFinance;
import com.drarivex.android.task.GenericTask;
import com.drarivex.android.task.GetFriendListTask;
import com.drarivex.android.task.GetStatTask;
import com.drarivex.android.task.TaskAdapter;
import com.drarivex.android.task.TaskParams;
import com.drarivex.android.task.TaskResult;
import com.drarivex.android.ui.base.BaseActivity;
import com.drarivex.android.ui.base.FinancePinnedHeaderExpandableListView;
import com.drarivex.android.ui.base.ISynchonous;
import com.drarivex.android.ui.base.UploadAvaterNoticeDialog;
import com.drarivex.android.util.DateTimeUtil;
import com.drarivex.android.util.FileUtil;
import com.drarivex.android.util.LogUtil;
import com.drarivex.android.util.SavePathUtil;
import com.drarivex.android.util.StringUtil;
import com.drarivex.api.UploadAvatarApi;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class FinanceActivity extends BaseActivity implements ISynchonous {

	/**
	 * Read once when the activity is constructed and handed to SetUser in initListeners.
	 */
	private final String photoPath = SavePathUtil.getInstance().getImagePath();
	private ImageView ivAvater;
	private TextView tvUserName;
	private PhotoListener photoListener;
	/**
	 * Kept in the saved instance state, so a photo pick or crop result that arrives after the
	 * activity is recreated still finds its file name.
	 */
	private String photoName;
	private UploadAvatar uploadTask;
	private UploadAvaterNoticeDialog uploadAvaterNoticeDialog;

	private GetcaiApplication getcaiApplication;
	private GetcaiDbHelper getcaiDbHelper;

	private FinancePinnedHeaderExpandableListView mListView;
	private View AddBtn, MapBtn, ivNoFinance;
	private static final int ADD_CODE = 1, EDIT_CODE = 2;
	/**
	 * Recorded on a child click so that the EDIT_CODE result replaces exactly that entry.
	 */
	private int clickedGroupPosition, clickedChildPosition;
	private FinanceExpandableListAdapter mFinanceListAdapter;
	private FinanceProvider mFinanceProvider;
	/**
	 * The outer index is the month group and matches the same index in mDates, newest month first;
	 * initData clears and refills these same list objects instead of replacing them.
	 */
	private List<List<Finance>> mFinances = new ArrayList<List<Finance>>();
	private List<Date> mDates = new ArrayList<>();
	private Animation refreshRotate, upLoadingAnim;
	private View UpdateBtn, ivUpdateBtn;
	private BaseActivity.SetUser setUser;
	/**
	 * 同步界面
	 */
	private View llSychronous;
	private TextView tvSynchState;
	private ProgressBar pbSynchProgress;
	private int currentUploadingId, preUploadingId;
	/**
	 * Maps a finance id to {group index, child index} in mFinances; it is rebuilt on every
	 * initData and read by endScroll and showUpLoading.
	 */
	private HashMap<Integer, Integer[]> positionHashMap = new HashMap<>();
	/**
	 * Group positions are stored as decimal strings, and the collapse listener parses them back to
	 * compare.
	 */
	private List<String> expandedGroups = new ArrayList<>();
	private boolean synchRunning = false;
	/**
	 * Set when the user hides the progress panel, so that showSynchronous leaves it hidden until
	 * onResume, onActivityResult or the update button clear it.
	 */
	private boolean manualHideSynch = false;

	/**
	 * Only clears its own firstTime flag on the first layout pass of the avatar and has no other
	 * effect.
	 */
	private OnGlobalLayoutListener avaterChangeListener = new OnGlobalLayoutListener() {

		private Boolean firstTime = true;

		@Override
		public void onGlobalLayout() {
			if (firstTime) {
				firstTime = false;
			}
		}
	};

	/**
	 * If the notice dialog reports that the user chose to upload, a new "a_"-prefixed photo name
	 * is generated and the picker opens anchored under the avatar.
	 */
	private DialogInterface.OnDismissListener avaterUploadNoticeDissmiss = new OnDismissListener() {

		@Override
		public void onDismiss(DialogInterface dialog) {
			if (((UploadAvaterNoticeDialog) dialog).getToUpload()) {
				photoName = "a_" + FileUtil.getPhotoFileName();
				photoListener = new PhotoListener(FinanceActivity.this,
						photoName, true);
				photoListener.doPickPhotoAction(computeAvaterDialogPopupPosition());
			}
		}
	};

	/**
	 * Records each expanded group once; the scroll listener that drives the pinned header and the
	 * upload icons is attached only on the first expand, so it is absent until a group has been
	 * opened.
	 */
	private OnGroupExpandListener groupFirstExpandListener = new OnGroupExpandListener() {
		private boolean first = true;

		@Override
		public void onGroupExpand(int groupPosition) {
			if (!expandedGroups.contains(Integer.toString(groupPosition))) {
				expandedGroups.add(Integer.toString(groupPosition));
			}
			if (first) {
				mListView.setOnScrollListener(listScroll);
				first = false;
			}
		}
	};

	/**
	 * Installed once a synchronization finishes; besides recording the group, it starts a
	 * statistics refresh for the group just expanded.
	 */
	private OnGroupExpandListener groupSecondExpandListener = new OnGroupExpandListener() {

		@Override
		public void onGroupExpand(int groupPosition) {
			groupFirstExpandListener.onGroupExpand(groupPosition);

			FinanceActivity.this.refreshFinanceStat(groupPosition);
		}
	};

	private OnGroupCollapseListener groupFirstCollapseListener = new OnGroupCollapseListener() {

		@Override
		public void onGroupCollapse(int groupPosition) {
			int count = expandedGroups.size();
			// Removes only the first match; the break is required because removing shifts the
			// list, so the cached count would overrun it.
			for (int i = 0; i < count; i++) {
				if (Integer.valueOf(expandedGroups.get(i)) == groupPosition) {
					expandedGroups.remove(i);
					break;
				}
			}
		}
	};
	/**
	 * Returns the window point at the horizontal centre of the avatar's bottom edge, e.g. an
	 * avatar at (20, 100) sized 80x80 gives (60, 180).
	 */
	private int[] computeAvaterDialogPopupPosition() {
		int []lucations = new int[2];
		ivAvater.getLocationInWindow(lucations);
		
		return new int[]{lucations[0]+ivAvater.getWidth()/2,lucations[1]+ivAvater.getHeight()};
	}
	private OnScrollListener listScroll = new OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			switch (scrollState) {
			case OnScrollListener.SCROLL_STATE_IDLE:
				endScroll();
				break;
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			FinancePinnedHeaderExpandableListView list = (FinancePinnedHeaderExpandableListView) view;
			// The flat index of the first visible row is turned into a packed group and child; the
			// child is -1 when that row is a group header, and the pinned header is configured
			// from both values.
			long flatPos = list.getExpandableListPosition(firstVisibleItem);
			int groupPosition = ExpandableListView.getPackedPositionGroup(flatPos);
			int childPosition = ExpandableListView.getPackedPositionChild(flatPos);

			list.configureHeaderView(groupPosition,
					childPosition);
		}
	};

	private OnChildClickListener FinanceDetailClick = new OnChildClickListener() {

		@Override
		public boolean onChildClick(ExpandableListView parent, View v,
				int groupPosition, int childPosition, long id) {
			Intent intent = new Intent(FinanceActivity.this,
					FinanceDetailActivity.class);
			// Positions index mFinances directly, which relies on the adapter presenting groups
			// and children in the same order as mFinances.
			Finance finance = mFinances.get(groupPosition).get(childPosition);
			UserFinance userFinance = new UserFinance();
			userFinance.setFinance(finance);
			userFinance.setUser(GetcaiApplication.getUserForPre());
			clickedGroupPosition = groupPosition;
			clickedChildPosition = childPosition;
			intent.putExtra("finance_pass_value_tag", userFinance);
			startActivityForResult(intent, EDIT_CODE);
			return true;
		}
	};

	private OnClickListener updateClick = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// With no synchronization running, a tap starts one through the application; otherwise
			// it toggles the progress panel, clearing manualHideSynch first because
			// showSynchronous ignores requests while that flag is set.
			if (!synchRunning) {
				getcaiApplication.doEditFinanceTask(FinanceActivity.this);
			} else {
				if (llSychronous.getVisibility() == View.GONE) {
					manualHideSynch = false;
					showSynchronous();
				} else {
					hideSynchronous(true);
				}
			}

		}
	};

	private OnClickListener toMapClick = new OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(FinanceActivity.this,
					SelfMapFinanceActivity.class);
			startActivity(intent);

		}
	};

	private OnClickListener AddOnClick = new OnClickListener() {

		@Override
		public void onClick(View v) {
			Log.d(this.toString(), "AddBtn");
			Intent intent = new Intent(FinanceActivity.this,
					AddFinanceActivity.class);
			startActivityForResult(intent, ADD_CODE);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.finance_activity);

		GetFriendListTask getFriendListTask = new GetFriendListTask(4);
		getFriendListTask.execute();

		setTitle(R.string.tab_main_finance);
		getcaiApplication = (GetcaiApplication) getApplication();
		getcaiDbHelper = getcaiApplication.getDbHelper();
		mFinanceProvider = new FinanceProvider(getcaiDbHelper);
		// initViews creates the list and the adapter, so it must run before initListeners and
		// initList; setUser is built in initListeners, so updateAvater can only be called after
		// that.
		initViews();
		initListeners();
		initList();
		getcaiApplication.doEditFinanceTask(this);
		getcaiApplication.synchronousTaskListener.regisetActivity(this);
		setUser.updateAvater();
	}

	private void showUploadAvaterNotice() {
		if (GetcaiApplication.getUserForPre() != null) {
			boolean notNotify = GetcaiApplication.spUtil
					.getUploadAvaterNotNotify();
			boolean noAvater = StringUtil.IsEmpty(GetcaiApplication
					.getUserForPre().getAvatarUrl());
			String userName = GetcaiApplication.getUserForPre().getUserName();
			String userNameInEmail = GetcaiApplication.getUserForPre().getEmail()
					.split("@")[0];
			boolean noUsername = GetcaiApplication.getUserForPre().getUserName()
					.equals(GetcaiApplication.getUserForPre().getEmail().split("@")[0]);
			if ((noAvater || noUsername) && !notNotify) {
				uploadAvaterNoticeDialog.show(
						computeAvaterDialogPopupPosition(), noAvater, noUsername);
			}
		}
	}

	private void initList() {
		initData();
		// When any month has records, only the newest group is expanded at start.
		if (mFinances.size() > 0) {
			mFinanceListAdapter.notifyDataSetChanged();
			mListView.expandGroup(0);
		}
	}

	private void initData() {
		Date endDate = new Date();
		mFinances.clear();
		mDates.clear();
		positionHashMap.clear();
		int i = 0;
		// Each pass queries from the start of endDate's month up to endDate, then moves endDate
		// back with an offset of -1; the first pass therefore covers the current month up to now.
		for (boolean hasMoreData = true; hasMoreData;) {
			Date beginDate = DateTimeUtil.monthStartDate(endDate, 0);

			List<Finance> monthFiancnes = mFinanceProvider
					.getFinancesOfTimeSlot(beginDate, endDate);

			int size = monthFiancnes.size();
			// The group index i advances only when a month has records, so empty months add no
			// group and the indices in positionHashMap stay aligned with mFinances.
			if (size > 0) {
				for (int j = 0; j < size; j++) {
					int id = monthFiancnes.get(j).getId();
					positionHashMap
							.put(id, new Integer[] { i, j });
				}

				mFinances.add(monthFiancnes);
				mDates.add(DateTimeUtil.monthStartDate(endDate, 0));
				hasMoreData = true;
				i++;
			} else if (mFinanceProvider.extistByTheTime(beginDate) > 0)// 本月没数据但有符合的数据就继续
			{
				hasMoreData = true;
			} else {
				hasMoreData = false;
			}
			endDate = DateTimeUtil.monthStartDate(endDate, -1);
		}
		// Either the empty-state image or the list is shown, depending on whether any month
		// produced records.
		if (mDates.size() > 0) {
			ivNoFinance.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
		} else {
			ivNoFinance.setVisibility(View.VISIBLE);
			mListView.setVisibility(View.GONE);
		}
	}

	private void initViews() {
		mListView = (FinancePinnedHeaderExpandableListView) findViewById(R.id.lv_finance);
		refreshRotate = AnimationUtils.loadAnimation(this, R.anim.refresh_rotate);
		AddBtn = findViewById(R.id.ll_add_icon);
		UpdateBtn = findViewById(R.id.ll_update_icon);
		ivUpdateBtn = findViewById(R.id.iv_update_icon);
		MapBtn = findViewById(R.id.ll_map_icon);
		ivAvater = (ImageView) findViewById(R.id.iv_avater);
		tvUserName = (TextView) findViewById(R.id.tv_user_name);
		llSychronous = findViewById(R.id.ll_synchronous);
		tvSynchState = (TextView) findViewById(R.id.tv_sychronous_state);
		ivNoFinance = findViewById(R.id.iv_no_finance);
		uploadAvaterNoticeDialog = new UploadAvaterNoticeDialog(this);

		pbSynchProgress = (ProgressBar) findViewById(R.id.pb_sychronous_progress);
		upLoadingAnim = AnimationUtils.loadAnimation(this, R.anim.uploading);
		mFinanceListAdapter = new FinanceExpandableListAdapter(this, mDates,
				mFinances, mListView);
		mListView.setAdapter(mFinanceListAdapter);

		try {
			// View.setAlpha exists only from API level 11, hence the version check; any failure is
			// only logged.
			if (Build.VERSION.SDK_INT > 10) {
				llSychronous.setAlpha(0.9f);
			}
		} catch (Exception e) {
			LogUtil.recordException(this.toString(), e);
		}

	}

	private void initListeners() {

		// SetUser receives the avatar view, the name view and the image path, and onCreate,
		// onResume and the upload listener call its updateAvater.
		setUser = new SetUser(ivAvater, tvUserName, photoPath);

		mListView.setOnChildClickListener(FinanceDetailClick);
		AddBtn.setOnClickListener(AddOnClick);
		mListView.setOnGroupExpandListener(groupFirstExpandListener);
		mListView.setOnGroupCollapseListener(groupFirstCollapseListener);
		UpdateBtn.setOnClickListener(updateClick);
		MapBtn.setOnClickListener(toMapClick);

		ivAvater.getViewTreeObserver()
				.addOnGlobalLayoutListener(avaterChangeListener);
		uploadAvaterNoticeDialog
				.setOnDismissListener(avaterUploadNoticeDissmiss);

	}

	/**
	 * Swaps the group's list for the statistics task's result on OK and redraws; the group index
	 * is fixed when the listener is created.
	 */
	private class GetFinanceStatListener extends TaskAdapter {
		private int groupPosition;

		public GetFinanceStatListener(int groupPosition) {
			this.groupPosition = groupPosition;
		}

		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {
			if (result == TaskResult.OK) {
				List<Finance> finances = ((GetStatTask) task).GetFinanceList();

				mFinances.set(groupPosition, finances);
				mFinanceListAdapter.notifyDataSetChanged();
			}
			super.onPostExecute(task, result);
		}

		@Override
		public String getName() {
			return "GetFinanceStat";
		}

	}

	/**
	 * The argument is used as a group index into mFinances, and the task receives that month's
	 * current list.
	 */
	private void refreshFinanceStat(int childPosition) {
		List<Finance> finances = mFinances.get(childPosition);
		GetStatTask getStat = new GetStatTask(finances);
		getStat.setmTaskListener(new GetFinanceStatListener(childPosition));
		getStat.execute();
	}

	private void endScroll() {

		int start = mListView.getFirstVisiblePosition();
		int end = mListView.getLastVisiblePosition();

		// The loop starts one position before the first visible one unless that is position 0.
		if (start != 0) {
			start--;
		}
		for (int i = start; i <= end; i++) {

			// List children are numbered from the first visible position, so the child index is
			// the position minus getFirstVisiblePosition.
			View view = mListView.getChildAt(i - mListView.getFirstVisiblePosition());

			if (view != null) {

				View sychImage = view.findViewById(R.id.iv_need_upload);
				// Rows without the upload icon, such as group headers, are skipped.
				if (sychImage == null) {
					continue;
				}

				Integer[] position = positionHashMap.get((Integer) view
						.getTag(R.id.finance_id));
				try {
					// The row of the record being uploaded gets the animated icon; other rows show
					// a static icon only while their record is not yet uploaded. Any exception for
					// a row, for instance an id missing from positionHashMap, leaves that row as
					// it was.
					if ((Integer) view.getTag(R.id.finance_id) == currentUploadingId) {
						sychImage.setVisibility(View.VISIBLE);
						sychImage.startAnimation(upLoadingAnim);
						continue;
					}
					boolean haveUploaded = mFinances.get(position[0])
							.get(position[1]).isUpload();
					if (haveUploaded) {
						sychImage.clearAnimation();
						sychImage.setVisibility(View.GONE);
					} else {
						sychImage.clearAnimation();
						sychImage.setVisibility(View.VISIBLE);
					}

				} catch (Exception e) {
				}

			}

		}
	}

	private void refreshExpandedGroupStat() {
		// Starts one GetStatTask per expanded group.
		for (String groupId : expandedGroups) {
			refreshFinanceStat(Integer.valueOf(groupId));
		}
	}

	private void showUpLoading(int currentUploadId) {

		// When the id changes, the record that was uploading until now is marked uploaded in
		// memory. Example: with 7 current and 9 arriving, record 7 is marked uploaded,
		// preUploadingId becomes 7 and currentUploadingId becomes 9.
		if (currentUploadingId != currentUploadId) {
			if (positionHashMap.containsKey(currentUploadingId)) {

				Integer[] location = positionHashMap.get(currentUploadingId);
				List<Finance> curFinances = mFinances.get(location[0]);

				Finance curFinance = curFinances.get(location[1]);
				curFinance.setUpload(true);
			}
		}
		preUploadingId = currentUploadingId;
		currentUploadingId = currentUploadId;
		mFinanceListAdapter.setCurrentUploadingId(currentUploadingId);
	}

	private void showSynchronous() {
		// Slides the panel in only when it is hidden and the user has not hidden it by hand.
		if (llSychronous.getVisibility() == View.GONE && !manualHideSynch) {
			Animation showAnimation = AnimationUtils.loadAnimation(this,
					R.anim.synchronous_show);
			llSychronous.clearAnimation();
			llSychronous.startAnimation(showAnimation);
			llSychronous.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The panel becomes GONE only when the hide animation ends, so it stays visible while the
	 * animation plays; toManual records whether the user asked for the hide.
	 */
	private void hideSynchronous(final boolean toManual) {
		if (llSychronous.getVisibility() != View.GONE) {
			Animation hideAnimation = AnimationUtils.loadAnimation(this,
					R.anim.synchronous_hide);
			hideAnimation
					.setAnimationListener(new Animation.AnimationListener() {

						@Override
						public void onAnimationStart(Animation animation) {
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							llSychronous.setVisibility(View.GONE);
						}
					});
			llSychronous.clearAnimation();
			llSychronous.startAnimation(hideAnimation);
			manualHideSynch = toManual;

		}

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("photo_key", photoName);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		photoName = savedInstanceState.getString("photo_key");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Any returning activity resets the synchronization state, hides the panel and registers
		// this activity with the synchronization listener again, so the next progress report shows
		// it anew.
		synchRunning = false;
		manualHideSynch = false;
		llSychronous.setVisibility(View.GONE);
		Log.e(this.toString(), "set runing false activity result");
		Log.e(this.toString(), "onActivityResult");
		getcaiApplication.synchronousTaskListener.regisetActivity(this);
		super.onActivityResult(requestCode, resultCode, data);

		// Request code 3023 goes to the application's synchronization task before the result code
		// check, so that task also receives cancelled results.
		if (requestCode == 3023) {
			getcaiApplication.synchronousFinanceTask.onActivityResult(
					requestCode, resultCode, data);
		}

		// The remaining handling needs RESULT_OK.
		if (resultCode != RESULT_OK) {
			return;
		}

		if (mFinances == null) {
			Log.e(this.toString(), "mFinances==null");
			return;
		}
		Finance resultFinance;
		switch (requestCode) {
		case 3021:
		// The photo listener may be gone after recreation and is rebuilt from the restored
		// photoName; the result is passed on and then cropping starts.
		case 3032: {
			if (photoListener == null) {
				photoListener = new PhotoListener(this, photoName, true);
			}
			photoListener.onActivityResult(requestCode, data);
			photoListener.startCropImage();

			break;
		}
		// A new record can fall in any month and shift positions, so everything is reloaded and
		// the statistics of expanded groups are refreshed.
		case ADD_CODE: {
			initData();
			mFinanceListAdapter.notifyDataSetChanged();
			refreshExpandedGroupStat();
			break;
		}
		case EDIT_CODE: {
			// The edited record comes back under the same key used to send it, and it replaces the
			// clicked entry in place.
			Bundle bundle = data.getExtras();
			resultFinance = (Finance) bundle
					.getSerializable("finance_pass_value_tag");
			List<Finance> financses = mFinances.get(clickedGroupPosition);
			financses.set(clickedChildPosition, resultFinance);
			mFinances.set(clickedGroupPosition, financses);
			mFinanceListAdapter.notifyDataSetChanged();
			break;
		}
		case 3023: {
			break;
		}
		// Any other request code with RESULT_OK is handled as the cropped image coming back, and
		// the avatar upload starts.
		default: {
			if (photoListener == null) {
				photoListener = new PhotoListener(this, photoName, true);
			}
			photoListener.onActivityResult(requestCode, data);
			uploadImage();
			break;
		}
		}
	}

	private void uploadImage() {
		// A new upload starts only when none exists or the last one is no longer running.
		if (uploadTask == null
				|| uploadTask.getStatus() != AsyncTask.Status.RUNNING) {
			uploadTask = new UploadAvatar();
			uploadTask.execute();
		}

	}

	/**
	 * Posts the image file at the image path plus photoName plus ".jpg"; on success it stores the
	 * new avatar name on the user and in preferences and sets userIsChange, and the listener then
	 * redraws the avatar on the UI thread.
	 */
	private class UploadAvatar extends GenericTask {

		private TaskAdapter listener = new TaskAdapter() {

			@Override
			public void onPreExecute(GenericTask task) {
				super.onPreExecute(task);
			}

			@Override
			public void onPostExecute(GenericTask task, TaskResult result) {
				if (result == TaskResult.OK) {
					GetcaiApplication.getUserForPre().setAvatarUrl(photoName);
					setUser.updateAvater();
				}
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

		@Override
		public TaskResult _doInBackground(TaskParams... params) {

			String realFileName = SavePathUtil.getInstance().getImagePath()
					+ photoName + ".jpg";

			try {
				UploadAvatarApi api = new UploadAvatarApi(
						FinanceActivity.this, realFileName, photoName);
				api.halderHttpPost();

				User curUser = GetcaiApplication.getUserForPre();
				curUser.setAvatarUrl(photoName);
				GetcaiApplication.spUtil.setAvatar(photoName);
				GetcaiApplication.userIsChange = true;
				return TaskResult.OK;

			} catch (Exception e) {
				LogUtil.recordException(this.toString(), e);
			}
			return TaskResult.FAILED;
		}
	}

	@Override
	protected void onDestroy() {
		Log.e(this.toString(), "onDestroy");
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		Log.e(this.toString(), "onPause");
		super.onPause();
	}

	@Override
	protected void onResume() {
		// Resets the synchronization state the same way as onActivityResult, so a run still in
		// progress shows its panel again with its next progress report.
		synchRunning = false;
		manualHideSynch = false;
		llSychronous.setVisibility(View.GONE);
		getcaiApplication.synchronousTaskListener.regisetActivity(this);
		setUser.updateAvater();
		super.onResume();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	public void halderShardData(Synchronous s) {
		// While a run is active, the first expand listener is used, so expanding a group does not
		// start statistics tasks during synchronization.
		if (s.isRunning()) {
			mListView.setOnGroupExpandListener(groupFirstExpandListener);
			if (s.getType() == 0) {
				tvSynchState.setText(this.getString(R.string.checking_difference));
				pbSynchProgress.setMax(1);
				pbSynchProgress.setProgress(1);
			}
			if (s.getType() == 1) {
				showSynchronous();
				tvSynchState.setText(this.getString(R.string.downloading_finances)
						+ " "
						+ Long.toString(s.getCurrentTotal())
						+ "/"
						+ Long.toString(s.getTotal()));
				// The long totals are cast to int for the progress bar.
				pbSynchProgress.setMax((int) s.getTotal());
				pbSynchProgress.setProgress((int) s.getCurrentTotal());
			}
			if (s.getType() == 4) {// 上传类型
				showSynchronous();
				tvSynchState.setText(this.getString(R.string.uploading_finances)
						+ " "
						+ Long.toString(s.getCurrentTotal())
						+ "/"
						+ Long.toString(s.getTotal()));
				pbSynchProgress.setMax((int) s.getTotal());
				pbSynchProgress.setProgress((int) s.getCurrentTotal());
				// Upload reports carry the id of the record being sent, which drives the row
				// animation.
				showUpLoading(s.getId());
			}

			if (s.getType() == 5) {
				showSynchronous();
				tvSynchState.setText(this.getString(R.string.updating_database));
				// Passing -1 marks the last uploaded record as done and clears the current one.
				showUpLoading(-1);
			}
			// The refresh icon starts rotating endlessly once per run, on its first progress
			// report.
			if (!synchRunning) {
				refreshRotate.setRepeatCount(-1);
				ivUpdateBtn.startAnimation(refreshRotate);
				synchRunning = true;
				Log.e(this.toString(), "set runing true and start rotate");
			}

		} else {
			if (synchRunning) {
				hideSynchronous(false);
				// With the repeat count set to 0, the rotation stops after its current cycle
				// instead of repeating.
				refreshRotate.setRepeatCount(0);
				Log.e(this.toString(), "end rotate");
			}

			// Once the run ends, the data is reloaded from the database, expanding a group starts
			// refreshing its statistics again, and groups already expanded are refreshed now.
			initData();
			mFinanceListAdapter.notifyDataSetChanged();
			mListView.setOnGroupExpandListener(groupSecondExpandListener);
			refreshExpandedGroupStat();
			synchRunning = false;
			Log.e(this.toString(), "set runing false");

		}
	}

}
