/*
 * Shows an enlarged square copy of a thumbnail image in a fullscreen dialog, animated from the
 * thumbnail's position and size. Two shared static click listeners open it, one for a plain
 * ImageView and one for an ImageProgressView, and only once the image has loaded. show sizes the
 * container and the square image from the screen before the window appears. The show listener then
 * measures both views and runs a 200 ms scale-and-move animation back to the final place. Tapping
 * the container closes the dialog.
 */
package com.drarivex.android.ui.base;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.drarivex.android.R;

public class PhotoDialog extends Dialog {

	private ImageView mFromIv;
	private ImageView mIv;
	private FrameLayout mFl;
	private Context mContext;

	private float mIvWidth;
	private float mIvHeight;
	private float mIvX;
	private float mIvY;

	private float mFromIvWidth;
	private float mFromIvHeight;
	private float mFromIvX;
	private float mFromIvY;

	private Window mWindow;
	private WindowManager.LayoutParams mWindowLp;

	private DialogInterface.OnShowListener onShow = new OnShowListener() {

		@Override
		public void onShow(DialogInterface dialog) {
			initSize();
			AnimationSet animSet = new AnimationSet(true);
			// Starts at the thumbnail-to-enlarged size ratio and grows to 1. For example, a
			// 200-pixel thumbnail against a 1077-pixel square starts at about 0.19.
			ScaleAnimation s = new ScaleAnimation(
					mFromIvWidth / mIvWidth,
					1,
					mFromIvHeight / mIvHeight,
					1);
			TranslateAnimation t = new TranslateAnimation(
					mFromIvX - mIvX,
					0,
					mFromIvY - mIvY,
					0);
			animSet.addAnimation(s);
			animSet.addAnimation(t);
			animSet.setDuration(200);
			mIv.startAnimation(animSet);
		}

	};

	/**
	 * The image_loaded tag must hold a Boolean. If it is missing or of the wrong type, the
	 * exception is caught and no dialog opens.
	 */
	private static View.OnClickListener OnImageViewClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			try {
				if ((Boolean) (v.getTag(R.id.image_loaded))) {

					PhotoDialog mPhotoDialog = new PhotoDialog(v.getContext(),
							(ImageView) v);
					mPhotoDialog.show();
				}
			} catch (Exception e) {

			}
		}
	};

	private static View.OnClickListener OnImageProgressViewClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			try {
				if (((ImageProgressView) v).isImageLoaded()) {

					PhotoDialog mPhotoDialog = new PhotoDialog(v.getContext(),
							((ImageProgressView) v).getImageView());
					mPhotoDialog.show();
				}
			} catch (Exception e) {

			}
		}
	};

	public PhotoDialog(Context context, ImageView iv) {
		super(context, R.style.tipsDialog);
		mFromIv = iv;
		mContext = context;
		setCanceledOnTouchOutside(true);
		mWindow = getWindow();
		mWindowLp = mWindow.getAttributes();

		mWindow.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		mWindowLp.type = WindowManager.LayoutParams.LAST_SUB_WINDOW;

		mWindow.setAttributes(mWindowLp);

		setContentView(R.layout.dialog_photo);
		mIv = (ImageView) findViewById(R.id.iv_photo);
		mFl = (FrameLayout) findViewById(R.id.fl_container);

		mFl.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		setOnShowListener(onShow);
	}

	/**
	 * Runs from the show listener, after layout, so getWidth and getHeight return real sizes
	 * instead of 0.
	 */
	private void initSize() {
		int[] location = new int[2];
		mFromIvHeight = mFromIv.getHeight();
		mFromIvWidth = mFromIv.getWidth();
		mFromIv.getLocationInWindow(location);
		mFromIvX = location[0];
		mFromIvY = location[1];

		mIvHeight = mIv.getHeight();
		mIvWidth = mIv.getWidth();
		mIv.getLocationOnScreen(location);
		mIvX = location[0];
		mIvY = location[1];
	}

	@Override
	public void show() {

		mFl.getLayoutParams().height = mContext.getResources()
				.getDisplayMetrics().heightPixels;
		mFl.getLayoutParams().width = mContext.getResources()
				.getDisplayMetrics().widthPixels;

		// The square side is the shorter screen side minus 3. For example, on a 1080 by 1920
		// screen it is 1077 pixels.
		mIvWidth = Math
				.min(mContext.getResources().getDisplayMetrics().heightPixels,
						mContext.getResources().getDisplayMetrics().widthPixels) - 3;
		mIv.setImageDrawable(mFromIv.getDrawable());
		mIv.getLayoutParams().width = (int) mIvWidth;
		mIv.getLayoutParams().height = (int) mIvWidth;
		super.show();
	}

	public static View.OnClickListener getOnImageViewClick() {
		return OnImageViewClick;
	}

	public static View.OnClickListener getOnImageProgressViewClick() {
		return OnImageProgressViewClick;
	}

}
