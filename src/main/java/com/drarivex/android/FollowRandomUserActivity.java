/*
 * Shows the randomly suggested users held in GetcaiApplication.RandomUsers as checkable rows
 * hidden under a two-part shake image, and lets the user follow the ticked ones. A phone shake, a
 * tap on the shake area or a 4-second timer calls shake(). shake() plays a sound, splits the image
 * apart with startAnim() and, 800 ms later, reveals the rows with afterShakeAnim(). The checkbox
 * listeners keep mUsers in step with the ticked rows. comfirm() is reached from either button, the
 * back key or a tap after the shake; it submits mUsers once and moves on to MainActivity, while
 * the shaked and isFinished flags keep each stage from running twice.
 */
package com.drarivex.android;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drarivex.android.assist.ShakeListener;
import com.drarivex.android.assist.ShakeListener.OnShakeListener;
import com.pi.common.model.PiUser;
import com.pi.common.runnable.FollowUserListRunnable;
import com.pi.common.util.DisplayImagaUtil;
import com.drarivex.android.util.ImageManageUtil;
import com.pi.common.util.ThreadPoolUtil;

import java.util.ArrayList;
import java.util.List;

public class FollowRandomUserActivity extends Activity {
	private LinearLayout llContent;
	private Button btnFollow;
	private View btnSkip;

	/**
	 * Stopped inside shake() so a second physical shake cannot restart the sequence, and stopped
	 * again in onDestroy.
	 */
	private ShakeListener mShakeListener = null; // 晃动
	/**
	 * Set by shake(). It decides whether a tap on the shake area shakes or confirms, whether the
	 * timer still shakes, and whether comfirm() sends any follow request.
	 */
	private boolean shaked = false;

	/**
	 * Users whose checkbox is ticked, without duplicates because the listener checks contains()
	 * before adding. It starts out holding every shown user, since each row is ticked when it is
	 * created.
	 */
	private List<PiUser> mUsers = new ArrayList<PiUser>();

	private View ivLineUp;
	private View ivLineDown;
	private View tvLabel;
	private View rlShake;
	private RelativeLayout mImgDn;
	private RelativeLayout mImgUp;
	private MediaPlayer shakeSound;
	private MediaPlayer matchSound;

	private ShakeRunnable sr;
	private Handler sthd = new Handler();
	/**
	 * Set once by comfirm() so its body runs only once. It also stops the delayed match step in
	 * shake() from acting after the screen has been left.
	 */
	private boolean isFinished = false;
	/**
	 * Length in ms of each half of the split-image animation; the two halves add up to the 800 ms
	 * that shake() waits before revealing the rows.
	 */
	private static final int AnimDuration = 400;

	/**
	 * Shared by the skip and follow buttons; both end in comfirm(), which submits follows only if
	 * a shake has happened.
	 */
	private OnClickListener comfirmClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			comfirm();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.follow_random_user_activity);

		mImgUp = (RelativeLayout) findViewById(R.id.shakeImgUp);
		mImgDn = (RelativeLayout) findViewById(R.id.shakeImgDown);

		ivLineUp = findViewById(R.id.iv_line_up);
		ivLineDown = findViewById(R.id.iv_line_down);
		tvLabel = findViewById(R.id.tv_label);
		llContent = (LinearLayout) findViewById(R.id.ll_content);
		rlShake = findViewById(R.id.rl_shake);
		btnSkip = findViewById(R.id.btn_finish);
		btnFollow = (Button) findViewById(R.id.btn_comfirm);
		btnSkip.setOnClickListener(comfirmClick);
		btnFollow.setOnClickListener(comfirmClick);

		// Before a shake, tapping this area triggers it; afterwards the same tap confirms.
		rlShake.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!shaked) {
					shake();
				} else {
					comfirm();
				}
			}
		});

		// MediaPlayer.create returns null when the sound cannot be prepared, so each player is
		// null-checked before use.
		shakeSound = MediaPlayer.create(this, R.raw.shake_sound);
		if (shakeSound != null) {
			shakeSound.setOnCompletionListener(mediaComplete);
		}
		matchSound = MediaPlayer.create(this, R.raw.shake_match);
		if (matchSound != null) {
			matchSound.setOnCompletionListener(mediaComplete);
		}
		mShakeListener = new ShakeListener(this);
		mShakeListener.setOnShakeListener(new OnShakeListener() {
			@Override
			public void onShake() {
				shake();
			}
		});
		// Rows are built hidden here, so afterShakeAnim() only has to reveal them and slide them
		// in.
		initUsers();

		handlerDelayShake();
	}

	/**
	 * Reachable from the sensor, the tap area and the timer. The sensor is stopped here, and the
	 * other two paths check shaked first.
	 */
	private void shake() {
		shaked = true;
		if (shakeSound != null) {
			try {
				shakeSound.start();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		startAnim();
		mShakeListener.stop();
		// This Handler is not kept, so onDestroy cannot cancel the post; the isFinished check is
		// what keeps it from acting after comfirm().
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (isFinished) {
					return;
				}
				if (matchSound != null) {
					try {
						matchSound.start();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				afterShakeAnim();
			}
		}, 800);
	}

	/**
	 * 晃动后的动画
	 */
	private void afterShakeAnim() {
		btnFollow.setVisibility(View.VISIBLE);
		tvLabel.setVisibility(View.GONE);
		int size = llContent.getChildCount();
		int[] location = new int[2];
		mImgDn.getLocationInWindow(location);
		int shakeTop = location[1];
		// Walks the children from index size-2 down to 1, leaving out the first and last child;
		// initUsers() inserts each row at index 1, so the rows sit between them. With size 5, i
		// runs 3, 2, 1 with start offsets 0, 100 and 200 ms, so the lowest row appears first.
		for (int i = size - 2; i > 0; i--) {
			View v = llContent.getChildAt(i);
			v.setVisibility(View.VISIBLE);
			int[] itemLocation = new int[2];
			int offset = (size - 2 - i) * 100;
			v.getLocationInWindow(itemLocation);
			// Each row starts at the height of the lower shake image (shakeTop minus the row's own
			// top) and slides to its laid-out place. Fill before and after keep it at the start
			// point during its offset and at the end point afterwards.
			TranslateAnimation translate = new TranslateAnimation(0, 0,
					shakeTop - itemLocation[1], 0);
			translate.setFillAfter(true);
			translate.setFillBefore(true);
			translate.setStartOffset(offset);
			translate.setDuration(300);
			AlphaAnimation alpha = new AlphaAnimation(0, 1);
			alpha.setFillAfter(true);
			alpha.setFillBefore(true);
			alpha.setStartOffset(offset);
			alpha.setDuration(100);
			AnimationSet set = new AnimationSet(true);
			set.addAnimation(alpha);
			set.addAnimation(translate);
			v.startAnimation(set);
		}
	}

	/**
	 * Inflates one row per entry of RandomUsers and does nothing if the list is null.
	 */
	private void initUsers() {
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		lp.bottomMargin = ImageManageUtil.dip2pix(5);
		lp.rightMargin = ImageManageUtil.dip2pix(10);
		lp.leftMargin = ImageManageUtil.dip2pix(10);
		if (GetcaiApplication.RandomUsers != null) {
			for (final PiUser user : GetcaiApplication.RandomUsers) {
				View v = LayoutInflater.from(this).inflate(
						R.layout.follow_random_user_item, null);
				ImageView ivAvater = (ImageView) v
						.findViewById(R.id.iv_avatar);
				TextView tvUsername = (TextView) v
						.findViewById(R.id.tv_username);
				ImageView ivGender = (ImageView) v.findViewById(R.id.iv_gender);
				final CheckBox cbx = (CheckBox) v.findViewById(R.id.cbx);

				DisplayImagaUtil.showSmallAvatar(ivAvater, user);
				// Gender code 1 gets the male icon; any other value gets the female icon.
				if (user.getGender() == 1) {
					ivGender.setImageResource(R.drawable.gender_male_icon);
				} else {
					ivGender.setImageResource(R.drawable.gender_female_icon);
				}
				tvUsername.setText(user.getUserName());

				cbx.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							if (!mUsers.contains(user)) {
								mUsers.add(user);
							}
						} else {
							if (mUsers.contains(user)) {
								mUsers.remove(user);
							}
						}
						// The follow button reads the "follow them" text while at least one user
						// is ticked, and the "finish" text once none are.
						if (mUsers.size() > 0) {
							btnFollow.setText(R.string.follow_them);
						} else {
							btnFollow.setText(R.string.finish);
						}
					}
				});
				// Tapping anywhere on the row toggles its checkbox, which then runs the listener
				// above.
				v.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						cbx.setChecked(!cbx.isChecked());
					}
				});
				// The listener is attached first, so this tick adds the user to mUsers and sets
				// the button text.
				cbx.setChecked(true);
				v.setVisibility(View.INVISIBLE);
				// Inserting at index 1 puts each new row above the earlier ones, so rows appear in
				// reverse list order: users A, B, C show as C, B, A.
				llContent.addView(v, 1, lp);
			}
		}
	}

	/**
	 *  把图片上下滑出视野
	 */
	public void startAnim() {
		ivLineUp.setVisibility(View.VISIBLE);
		ivLineDown.setVisibility(View.VISIBLE);
		// The upper image moves up by half its own height over AnimDuration. The second
		// translation, delayed by AnimDuration, moves it back down by the same amount; the lower
		// image does the mirror movement, so both end where they began. The divider lines show for
		// the duration and are hidden when the upper set ends.
		AnimationSet animup = new AnimationSet(true);
		TranslateAnimation mytranslateanimup0 = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
				Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF,
				-0.5f);
		mytranslateanimup0.setDuration(AnimDuration);
		TranslateAnimation mytranslateanimup1 = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
				Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF,
				0.5f);
		mytranslateanimup1.setDuration(AnimDuration);
		mytranslateanimup1.setStartOffset(AnimDuration);

		animup.addAnimation(mytranslateanimup0);
		animup.addAnimation(mytranslateanimup1);
		animup.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				ivLineUp.setVisibility(View.GONE);
				ivLineDown.setVisibility(View.GONE);
			}
		});
		mImgUp.startAnimation(animup);

		AnimationSet animdn = new AnimationSet(true);
		TranslateAnimation mytranslateanimdn0 = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
				Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF,
				0.5f);
		mytranslateanimdn0.setDuration(AnimDuration);

		TranslateAnimation mytranslateanimdn1 = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
				Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF,
				-0.5f);
		mytranslateanimdn1.setDuration(AnimDuration);
		mytranslateanimdn1.setStartOffset(AnimDuration);
		animdn.addAnimation(mytranslateanimdn0);
		animdn.addAnimation(mytranslateanimdn1);

		mImgDn.startAnimation(animdn);
	}

	/**
	 * Frees a player as soon as its sound has finished.
	 */
	private OnCompletionListener mediaComplete = new OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			mp.release();
		}
	};

	@Override
	public void onBackPressed() {
		comfirm();
		super.onBackPressed();
	}

	/**
	 * The follow task gets the live mUsers list and the value 1. RandomUsers is then set to null,
	 * MainActivity is started with its own transition and this screen finishes.
	 */
	private void comfirm() {
		if (!isFinished) {
			isFinished = true;
			if (shaked && mUsers != null && mUsers.size() > 0) {
				ThreadPoolUtil.getInstance().runTask(
						new FollowUserListRunnable(mUsers, 1));
			}
			GetcaiApplication.RandomUsers = null;
			Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);
			overridePendingTransition(
					R.anim.main_activity_in_zoom,
					R.anim.splash_slide_out_top);
			finish();
		}
	}

	/**
	 * 4秒后自动晃动
	 */
	private void handlerDelayShake() {
		// Posts one ShakeRunnable on sthd. onDestroy removes it if the screen closes first, and
		// the runnable itself skips the shake if one has already happened.
		sr = new ShakeRunnable();
		sthd.postDelayed(sr, 4000);
	}

	@Override
	protected void onDestroy() {
		// Stops the sensor listener, drops a pending auto-shake and releases both players.
		super.onDestroy();
		if (mShakeListener != null) {
			mShakeListener.stop();
		}
		if (sr != null) {
			sthd.removeCallbacks(sr);
		}
		if (shakeSound != null) {
			shakeSound.release();
		}
		if (matchSound != null) {
			matchSound.release();
		}
	}

	private class ShakeRunnable implements Runnable {
		@Override
		public void run() {
			if (!shaked) {
				shake();
			}
		}
	}
}
