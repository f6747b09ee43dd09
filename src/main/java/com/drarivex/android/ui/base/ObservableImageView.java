/*
 * Overrides the three ImageView setters that change the image so that each one calls a single
 * listener after the image is set, passing the view so the listener can read the new drawable.
 * Setting another listener replaces the old one, and null turns notification off.
 */
package com.drarivex.android.ui.base;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that tells a listener whenever its image changes.
 */
public class ObservableImageView extends ImageView {

	public interface ImageChangeListener {
		void onImageChanged(ObservableImageView view);
	}

	private ImageChangeListener mListener;

	public ObservableImageView(Context context) {
		super(context);
	}

	public ObservableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setImageChangeListener(ImageChangeListener listener) {
		mListener = listener;
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		notifyChange();
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		notifyChange();
	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		notifyChange();
	}

	/**
	 * The listener may be null, also while the ImageView constructor sets an image from attributes
	 * before any listener exists.
	 */
	private void notifyChange() {
		if (mListener != null) {
			mListener.onImageChanged(this);
		}
	}
}
