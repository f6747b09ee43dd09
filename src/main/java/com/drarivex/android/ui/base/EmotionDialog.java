/*
 * Shows a small picker dialog, anchored beside a tapped view, for reacting to one finance item
 * with one of five emotions. It can also list up to twelve other users' emotions with their
 * avatars. setData feeds in the anchor view and the UserFinance, and copies out the finance id and
 * current emotion type. It also wires the five picker buttons to that id. show places the window
 * from the anchor's position and, when loading is enabled, starts GetEmotionTask, whose adapter
 * fills the rows. dismiss restores the anchor and empties every slot, so the dialog can be reused.
 * After dismissal, callers can read getClicked and getEmotionType to learn whether a pick was
 * made.
 */
package com.drarivex.android.ui.base;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drarivex.android.R;
import com.drarivex.android.UserActivity;
import com.drarivex.android.model.Emotion;
import com.drarivex.android.model.Finance;
import com.drarivex.android.model.User;
import com.drarivex.android.model.UserFinance;
import com.drarivex.android.task.GenericTask;
import com.drarivex.android.task.GetEmotionTask;
import com.drarivex.android.task.TaskAdapter;
import com.drarivex.android.task.TaskParams;
import com.drarivex.android.task.TaskResult;
import com.drarivex.android.util.ImageManageUtil;
import com.drarivex.android.util.SavePathUtil;

import java.util.List;

public class EmotionDialog extends Dialog {

	private Context mContext;
	private View mClickedView;

	private ImageView ivEmotionSmile;
	private ImageView ivEmotionWink;
	private ImageView ivEmotionGasp;
	private ImageView ivEmotionSad;
	private ImageView ivEmotionHeart;

	private LinearLayout llEmotions1;
	private LinearLayout llEmotions2;

	private TextView tvLoading;

	/**
	 * Holds -1 until it is copied from the finance in setData or replaced by a picker click.
	 */
	private int EmotionType = -1;
	private int financeId = -1;

	private UserFinance mUserFinance;
	private List<Emotion> mEmotions;
	private Finance mFinance;

	private Window dialogEmotionsWindow;
	private WindowManager.LayoutParams dialogEmotionsWindowLp;

	/**
	 * When false, show hides the loading text and getEmotionList does nothing, so only the five
	 * picker buttons appear.
	 */
	private boolean needLoadingEmotions = false;

	/**
	 * Reset to false by every show and set true only by a picker click, so after dismissal it
	 * tells a pick apart from an outside-touch cancel.
	 */
	private Boolean clicked = false;

	private final String photoPath = SavePathUtil.getInstance().getImagePath();

	/**
	 * Full setup: fullscreen flag, wrap-content size, top-right gravity, then setData, so the
	 * dialog is ready to show at once.
	 */
	public EmotionDialog(Context context, View v, UserFinance finance,
			boolean loading) {
		super(context, R.style.tipsDialog);
		mContext = context;
		needLoadingEmotions = loading;
		setCanceledOnTouchOutside(true);

		dialogEmotionsWindow = getWindow();

		dialogEmotionsWindow
				.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
		dialogEmotionsWindow.setLayout(WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT);
		dialogEmotionsWindow.setFeatureDrawableAlpha(0, 0);
		dialogEmotionsWindow.setContentView(R.layout.emotion_picker);
		dialogEmotionsWindowLp = dialogEmotionsWindow.getAttributes();
		// Top-right gravity means the x and y set later in show are measured from the window's
		// right and top edges.
		dialogEmotionsWindowLp.type = WindowManager.LayoutParams.LAST_SUB_WINDOW;
		dialogEmotionsWindowLp.gravity = Gravity.TOP | Gravity.RIGHT;
		dialogEmotionsWindow.setAttributes(dialogEmotionsWindowLp);
		initViews();
		initEmotionImages();
		setData(v, finance);
	}

	/**
	 * Leaves out the fullscreen flag, the layout size and setData. Until setData is called, show
	 * returns without showing, and the picker buttons have no listeners.
	 */
	public EmotionDialog(Context context, boolean loading) {
		super(context, R.style.tipsDialog);
		mContext = context;
		needLoadingEmotions = loading;
		setCanceledOnTouchOutside(true);

		dialogEmotionsWindow = getWindow();
		dialogEmotionsWindow.setContentView(R.layout.emotion_picker);
		dialogEmotionsWindowLp = dialogEmotionsWindow.getAttributes();
		dialogEmotionsWindowLp.type = WindowManager.LayoutParams.LAST_SUB_WINDOW;
		dialogEmotionsWindowLp.gravity = Gravity.TOP | Gravity.RIGHT;
		dialogEmotionsWindow.setAttributes(dialogEmotionsWindowLp);
		initViews();
		initEmotionImages();
	}

	/**
	 * Each step reads what the one before it stored: the finance comes from the UserFinance, and
	 * the id and type come from the finance. A null at any step leaves the later fields as they
	 * were. initClickListener must run last, because each listener copies financeId when it is
	 * built.
	 */
	public void setData(View v, UserFinance finance) {
		setView(v);
		setUserFinance(finance);
		if (mUserFinance != null) {
			setFinance(mUserFinance.getFinance());
		}

		if (mFinance != null) {
			setEmotionType(mFinance.getEmotionType());
			setFinanceId(mFinance.getFinanceId());
		}
		initClickListener();
	}

	/**
	 * Sets financeId to 0 instead of -1. Either value is rejected by the financeId > 0 check in
	 * OnEmotionClick, and listeners are removed anyway.
	 */
	public void clearData() {
		setView(null);
		setEmotionType(-1);

		setUserFinance(null);
		setFinance(null);
		setFinanceId(0);
		clearClickListener();
	}

	private void initViews() {
		tvLoading = (TextView) findViewById(R.id.tv_loading);
		llEmotions1 = (LinearLayout) findViewById(R.id.ll_emotion_picker_emotions1);
		llEmotions2 = (LinearLayout) findViewById(R.id.ll_emotion_picker_emotions2);
	}

	private void initEmotionImages() {
		ivEmotionSmile = (ImageView) findViewById(R.id.iv_emotion_smile);
		ivEmotionWink = (ImageView) findViewById(R.id.iv_emotion_wink);
		ivEmotionGasp = (ImageView) findViewById(R.id.iv_emotion_gasp);
		ivEmotionSad = (ImageView) findViewById(R.id.iv_emotion_sad);
		ivEmotionHeart = (ImageView) findViewById(R.id.iv_emotion_heart);
	}

	/**
	 * The emotion type values 1 to 5 map to smile, wink, gasp, sad and heart in that order. Each
	 * listener keeps its own copy of financeId, so a later setFinanceId has no effect until this
	 * runs again.
	 */
	private void initClickListener() {
		ivEmotionSmile.setOnClickListener(new OnEmotionClick(financeId, 1));
		ivEmotionWink.setOnClickListener(new OnEmotionClick(financeId, 2));
		ivEmotionGasp.setOnClickListener(new OnEmotionClick(financeId, 3));
		ivEmotionSad.setOnClickListener(new OnEmotionClick(financeId, 4));
		ivEmotionHeart.setOnClickListener(new OnEmotionClick(financeId, 5));
	}

	private void clearClickListener() {
		ivEmotionSmile.setOnClickListener(null);
		ivEmotionWink.setOnClickListener(null);
		ivEmotionGasp.setOnClickListener(null);
		ivEmotionSad.setOnClickListener(null);
		ivEmotionHeart.setOnClickListener(null);
	}

	private class OnEmotionClick implements android.view.View.OnClickListener {

		private int financeId;
		private int emotionType;

		public OnEmotionClick(int financeId, int emotionType) {

			this.financeId = financeId;
			this.emotionType = emotionType;
		}

		@Override
		public void onClick(View v) {
			// An id of zero or below, such as the -1 default, makes the click do nothing and
			// leaves the dialog open.
			if (financeId > 0) {
				EmotionType = emotionType;
				// Writes the choice straight into the shared Finance object, so the caller sees it
				// there as well as through getEmotionType.
				mFinance.setEmotionType(emotionType);
				clicked = true;
				dismiss();
			}
		}
	}

	/**
	 * toDismiss is passed to the adapter, which decides whether to close the dialog when the task
	 * ends. show passes false, so the list stays on screen.
	 */
	private void getEmotionList(boolean toDismiss) {
		if (needLoadingEmotions) {
			GetEmotionTask getEmotion = new GetEmotionTask(financeId);
			getEmotion.setmTaskListener(new GetEmotionAdapter(toDismiss));
			getEmotion.execute(new TaskParams[0]);
		}
	}

	private class GetEmotionAdapter extends TaskAdapter {

		private boolean toDismiss;

		public GetEmotionAdapter(boolean toDismiss) {
			this.toDismiss = toDismiss;
		}

		@Override
		public void onPreExecute(GenericTask task) {
			tvLoading.setText((mContext.getText(R.string.message_loading)));
			super.onPreExecute(task);
		}

		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {
			if (result == TaskResult.OK) {
				GetEmotionTask mGetEmotion = (GetEmotionTask) task;
				// Replaces every "0" in the count string with the list size. For example, a list
				// of 3 turns a text of "0 emotions" into "3 emotions".
				mEmotions = mGetEmotion.getEmotions();
				tvLoading.setText(mContext
						.getString(R.string.emotion_total_count).replace("0",
								Integer.toString(mEmotions.size())));
				// Keeps the finance's stored emotion count in step with the size of the loaded
				// list.
				if (mFinance.getEmotionCnt() != mEmotions.size()) {
					mFinance.setEmotionCnt(mEmotions.size());
				}
				if (mEmotions.size() > 0) {
					showEmotions();
				}
			}
			// Runs whatever the result, so a failed load still closes the dialog when toDismiss is
			// set.
			if (toDismiss) {
				EmotionDialog.this.dismiss();
			}
			super.onPostExecute(task, result);
		}

		@Override
		public void onCancelled(GenericTask task) {
			super.onCancelled(task);
		}

		@Override
		public String getName() {
			return "GetEmotion";
		}
	}

	/**
	 * Fills at most 12 slots, six in each row. For example, i = 8 goes to llEmotions2 child 2. A
	 * row becomes visible only when its first slot (i = 0 or i = 6) is filled. Each slot is a
	 * FrameLayout whose child 0 shows the avatar and child 1 shows the emotion.
	 */
	private void showEmotions() {
		User user;
		int emotionType;

		int size = mEmotions.size();
		LinearLayout ll;
		int index;
		for (int i = 0; i < Math.min(size, 12); i++) {
			emotionType = mEmotions.get(i).getEmotionType();
			user = mEmotions.get(i).getUser();
			if (i == 0) {
				llEmotions1.setVisibility(View.VISIBLE);
			}
			if (i == 6) {
				llEmotions2.setVisibility(View.VISIBLE);
			}
			if (i < 6) {
				ll = llEmotions1;
				index = i;
			} else {
				ll = llEmotions2;
				index = i - 6;
			}

			ImageView avater = (ImageView) ((FrameLayout) ll.getChildAt(index))
					.getChildAt(0);
			ImageView emotion = (ImageView) ((FrameLayout) ll.getChildAt(index))
					.getChildAt(1);

			ImageManageUtil.showAvater(avater, user);
			showEmotion(emotion, emotionType);
			// Tapping a filled slot opens that user's page and closes the dialog.
			ll.getChildAt(index).setOnClickListener(new ToUserDetailClick(user));
		}

	}

	private class ToUserDetailClick implements android.view.View.OnClickListener {

		private User user;

		public ToUserDetailClick(User user) {
			this.user = user;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(mContext, UserActivity.class);
			intent.putExtra("USER_PASS_VALUE_TAG", user);
			mContext.startActivity(intent);
			dismiss();
		}
	}

	private void showEmotion(ImageView iv, int type) {
		iv.setImageBitmap(ImageManageUtil.getEmotion(type));
	}

	@Override
	public void show() {
		// Returns without showing when no anchor, no finance, or a finance id of 0 has been set.
		if (mClickedView == null || mFinance == null
				|| mFinance.getFinanceId() == 0) {
			// If the dialog know nothing to show
			return;
		}
		int[] location = new int[2];

		mClickedView.getLocationInWindow(location);

		// Measured from the right edge, because of the top-right gravity. For example, on a
		// 1080-pixel-wide screen with the anchor at x 900, lp.x is 1080 - 900 - 6 = 174.
		dialogEmotionsWindowLp.x = mContext.getResources()
				.getDisplayMetrics().widthPixels - location[0] - 6;
		// Centres on the anchor's vertical middle, then applies a fixed offset of 43 pixels. For
		// example, an anchor at y 500 with height 60 gives 500 + 30 - 43 = 487.
		dialogEmotionsWindowLp.y = location[1] + mClickedView.getHeight() / 2
				- 43;
		dialogEmotionsWindow.setAttributes(dialogEmotionsWindowLp);

		mClickedView
				.setBackgroundResource(R.drawable.photocomment_finance_btn_single_on);

		if (!needLoadingEmotions) {
			tvLoading.setVisibility(View.GONE);
		} else {
			tvLoading.setVisibility(View.VISIBLE);
		}
		clicked = false;
		super.show();
		// Loading starts only after super.show, so the adapter's updates reach a window that is
		// already visible.
		getEmotionList(false);
	}

	@Override
	public void dismiss() {
		if (mClickedView != null) {
			mClickedView
					.setBackgroundResource(R.drawable.photocomment_finance_btn_single_off);
		}

		super.dismiss();

		// Clears all 12 slots, including the ones never filled, so the next show does not display
		// avatars or click targets from an earlier list.
		llEmotions1.setVisibility(View.GONE);
		llEmotions2.setVisibility(View.GONE);

		for (int i = 0; i < 6; i++) {
			((ImageView) ((FrameLayout) llEmotions1.getChildAt(i)).getChildAt(0))
					.setImageBitmap(null);
			((ImageView) ((FrameLayout) llEmotions1.getChildAt(i)).getChildAt(1))
					.setImageBitmap(null);
			((ImageView) ((FrameLayout) llEmotions2.getChildAt(i)).getChildAt(0))
					.setImageBitmap(null);
			((ImageView) ((FrameLayout) llEmotions2.getChildAt(i)).getChildAt(1))
					.setImageBitmap(null);
			llEmotions1.getChildAt(i).setOnClickListener(null);
			llEmotions2.getChildAt(i).setOnClickListener(null);
		}
	}

	public Finance getFinance() {
		return mFinance;
	}

	public void setFinance(Finance mFinance) {
		this.mFinance = mFinance;
	}

	public int getEmotionType() {
		return EmotionType;
	}

	public void setEmotionType(int emotionType) {
		this.EmotionType = emotionType;
	}

	public void setView(View v) {
		this.mClickedView = v;
	}

	public void setFinanceId(int financeId) {
		this.financeId = financeId;
	}

	public UserFinance getUserFinance() {
		return mUserFinance;
	}

	public void setUserFinance(UserFinance mUserFinance) {
		this.mUserFinance = mUserFinance;
	}

	public Boolean getClicked() {
		return clicked;
	}
}
