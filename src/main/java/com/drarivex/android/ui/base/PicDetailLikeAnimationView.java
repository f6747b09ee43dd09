/*
 * Draws a bubble background with an emoticon icon inside, used as a like animation. fadeIn fades
 * the bubble in, and animateToLocation slides the whole view to a point in the window. Each
 * animation holds its final frame and, once it ends, posts the caller's optional Runnable to this
 * view's message queue, so the Runnable runs after the end callback returns. The icon's size and
 * margins, and the bubble's size, come from the emoticon bitmap and the background's padding; they
 * are recomputed whenever setIsSelf swaps that background.
 */
package com.drarivex.android.ui.base;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.drarivex.android.R;
import com.drarivex.android.util.ImageManageUtil;

public class PicDetailLikeAnimationView extends FrameLayout {
	private ImageView ivIcon;
	private View ivBg;

	private static final int AlphaAnimDuration = 200;
	private static final int TranslatAnimDuraiton = 400;

	public PicDetailLikeAnimationView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	public PicDetailLikeAnimationView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public PicDetailLikeAnimationView(Context context) {
		super(context);
		initView();
	}

	private void initView() {
		// The layout is inflated with no parent, so its root's own layout parameters are dropped
		// and the content is added at wrap size.
		addView(
				LayoutInflater.from(getContext()).inflate(
						R.layout.layout_pic_detail_like_animation, null),
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		ivBg = findViewById(R.id.iv_bg);
		ivIcon = (ImageView) findViewById(R.id.iv_icon);
		configureIconPosition();
	}

	public void fadeIn(Runnable postRun) {
		AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
		alphaAnimation.setDuration(AlphaAnimDuration);
		alphaAnimation.setFillAfter(true);
		// Fill before and after keep the background at alpha 0 before the start and fully opaque
		// after the end, instead of snapping back.
		alphaAnimation.setFillBefore(true);
		alphaAnimation.setAnimationListener(new AlphaAnimListener(postRun));
		ivBg.startAnimation(alphaAnimation);
	}

	public void animateToLocation(int[] location, Runnable postRun) {
		int[] myLocation = new int[2];
		this.getLocationInWindow(myLocation);
		// Both points are window coordinates, so the difference is the shift needed. For example,
		// a target of {300, 500} from {100, 200} moves the view by (200, 300). The translation
		// moves only the drawing, not the view's layout position.
		int deltaX = location[0] - myLocation[0];
		int deltaY = location[1] - myLocation[1];

		TranslateAnimation anim = new TranslateAnimation(0, deltaX, 0, deltaY);
		anim.setDuration(TranslatAnimDuraiton);
		anim.setFillAfter(true);
		anim.setFillBefore(true);
		anim.setInterpolator(new AccelerateDecelerateInterpolator());
		anim.setAnimationListener(new TranslatAnimListener(postRun));
		startAnimation(anim);
	}

	private class AlphaAnimListener implements AnimationListener {

		private Runnable postRun;

		public AlphaAnimListener(Runnable postRun) {
			this.postRun = postRun;
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			if (postRun != null)
				PicDetailLikeAnimationView.this.post(postRun);
		}

	}

	private class TranslatAnimListener implements AnimationListener {

		private Runnable postRun;

		public TranslatAnimListener(Runnable postRun) {
			this.postRun = postRun;
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			if (postRun != null)
				PicDetailLikeAnimationView.this.post(postRun);
		}
	}

	public void setIsSelf(boolean isSelf) {
		if (isSelf)
			ivBg.setBackgroundResource(R.drawable.chatright_bg_selector);
		else
			ivBg.setBackgroundResource(R.drawable.chatleft_bg_selector);
		// The new background may have different padding, so the icon margins and bubble size are
		// worked out again.
		configureIconPosition();
	}

	/**
	 * Left padding of the bubble background, which is the same as the icon's left margin inside
	 * the bubble.
	 */
	public int getLeftOffset() {
		Rect rect = new Rect();
		ivBg.getBackground().getPadding(rect);
		return rect.left;
	}

	public int getTopOffset() {
		Rect rect = new Rect();
		ivBg.getBackground().getPadding(rect);
		return rect.top;
	}

	private void configureIconPosition() {
		Bitmap bmp = ImageManageUtil.getEmotionBitmap("14");
		ivIcon.setImageBitmap(bmp);

		Rect rect = new Rect();
		ivBg.getBackground().getPadding(rect);
		FrameLayout.LayoutParams lp = (LayoutParams) ivIcon.getLayoutParams();
		// The icon is sized to the bitmap and inset by the background padding; the bubble is then
		// the icon plus that padding. For example, a 40-pixel-wide bitmap with 10 left and 12
		// right padding gives a 62-pixel-wide bubble.
		lp.width = bmp.getWidth();
		lp.height = bmp.getHeight();
		lp.leftMargin = rect.left;
		lp.topMargin = rect.top;
		lp.bottomMargin = rect.bottom;
		lp.rightMargin = rect.right;

		LayoutParams layoutParams = (LayoutParams) ivBg.getLayoutParams();
		layoutParams.width = ivIcon.getLayoutParams().width + rect.left + rect.right;
		layoutParams.height = ivIcon.getLayoutParams().height + rect.top + rect.bottom;
	}
}
