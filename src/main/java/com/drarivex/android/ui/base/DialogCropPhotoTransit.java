/*
 * Shows a bitmap full-screen with a fade-in, and on Out shrinks and moves it onto a target
 * rectangle, then hands its drawable to a destination ImageView before dismissing. show sets
 * animationStarted and dismiss clears it, so callers can tell whether a transit is under way. Out
 * needs the photo view laid out; with no width or no drawable it skips the animation and finishes
 * at once.
 */
package com.drarivex.android.ui.base;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

/**
 * Full-screen dialog holding a just-cropped photo over the record screen (GetcaiApplication keeps
 * the one showing). Out() flies the photo into its thumbnail, gives the thumbnail the image, and
 * closes.
 */
public class DialogCropPhotoTransit extends Dialog {

	private ImageView ivPhoto;
	/**
	 * True from show until dismiss.
	 */
	private boolean animationStarted = false;

	public DialogCropPhotoTransit(Context context, Bitmap photo) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		ivPhoto = new ImageView(context);
		ivPhoto.setScaleType(ImageView.ScaleType.FIT_CENTER);
		ivPhoto.setImageBitmap(photo);
		setContentView(ivPhoto, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		// Back cannot close it; only finishOut or an explicit dismiss can.
		setCancelable(false);
	}

	@Override
	public void show() {
		super.show();
		AlphaAnimation in = new AlphaAnimation(0, 1);
		in.setDuration(200);
		ivPhoto.startAnimation(in);
		animationStarted = true;
	}

	public boolean isAnimationStarted() {
		return animationStarted;
	}

	/**
	 * Moves the shown photo onto target (screen coordinates), then shows container with the photo
	 * in iv.
	 */
	public void Out(Rect target, final View container, final ImageView iv) {
		final Drawable d = ivPhoto.getDrawable();
		// Without a layout or a drawable there is no drawn rectangle, and the scale below would
		// divide by a zero width, so the animation is skipped.
		if (d == null || ivPhoto.getWidth() == 0) {
			finishOut(d, container, iv);
			return;
		}
		int[] loc = new int[2];
		// Screen coordinates of the view, because target is given in screen coordinates.
		ivPhoto.getLocationOnScreen(loc);
		// Where fitCenter drew the photo, in the view's coordinates.
		RectF shown = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		// The image matrix maps the intrinsic bounds onto the rectangle fitCenter drew; the matrix
		// works inside the padding, so the padding is added afterwards.
		ivPhoto.getImageMatrix().mapRect(shown);
		shown.offset(ivPhoto.getPaddingLeft(), ivPhoto.getPaddingTop());

		AnimationSet set = new AnimationSet(true);
		// Scales the drawn size onto the target size, pivoting on the drawn top-left corner so
		// that corner stays put while the translation moves it: a photo drawn 1000 px wide going
		// to a 100 px target scales by 0.1.
		set.addAnimation(new ScaleAnimation(1, target.width() / shown.width(), 1, target.height() / shown.height(),
				shown.left, shown.top));
		// Moves the drawn top-left corner (view position on screen plus its offset inside the
		// view) onto the target's top-left corner.
		set.addAnimation(new TranslateAnimation(0, target.left - (loc[0] + shown.left), 0, target.top - (loc[1] + shown.top)));
		set.setDuration(300);
		// Keeps the photo at the target after the last frame, so it does not jump back before the
		// dialog closes.
		set.setFillAfter(true);
		set.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				finishOut(d, container, iv);
			}
		});
		ivPhoto.startAnimation(set);
	}

	private void finishOut(Drawable d, View container, ImageView iv) {
		if (d != null) {
			// With no drawable the destination keeps its own image, but the container is still
			// shown and the dialog closed.
			iv.setImageDrawable(d);
		}
		container.setVisibility(View.VISIBLE);
		dismiss();
	}

	@Override
	public void dismiss() {
		animationStarted = false;
		// Any exception thrown by the framework dismiss is dropped here.
		try {
			super.dismiss();
		} catch (Exception e) {
		}
	}
}
