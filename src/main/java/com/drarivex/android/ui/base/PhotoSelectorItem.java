/*
 * Acts as one radio-style thumbnail among the PhotoSelectorItem children of a container:
 * setChecked(true) unchecks the siblings and, on the next UI pass, asks the shared
 * ImageProgressView to load its photo by name. The thumbnail and the large load both use the
 * picture type the large view last loaded, or GETCAI if it has none. configure must be called
 * before setPhotoName or setChecked for the container and the large view to take part.
 */
package com.drarivex.android.ui.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.drarivex.android.R;
import com.pi.common.http.PiUrl;
import com.pi.common.util.DisplayImagaUtil;

/**
 * One thumbnail in a row of a post's photos. Checking it unchecks the others in the row and shows
 * its photo in the large ImageProgressView, with the picture type that view last loaded.
 */
public class PhotoSelectorItem extends FrameLayout {

	private ImageView ivPhoto;
	private ImageProgressView mImageProgressView;
	private LinearLayout mContainer;
	/**
	 * Used until configure gives a value.
	 */
	private boolean mUseMemoryCache = true;
	private boolean mChecked;
	private String mPhotoName;

	public PhotoSelectorItem(Context context) {
		this(context, null);
	}

	public PhotoSelectorItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		ivPhoto = new ImageView(context);
		ivPhoto.setScaleType(ImageView.ScaleType.CENTER_CROP);
		addView(ivPhoto, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		// A 2 dp padding lets the background, which marks the checked state, show around the
		// photo.
		int padding = (int) (2 * getResources().getDisplayMetrics().density);
		setPadding(padding, padding, padding, padding);
		setClickable(true);
		updateBackground();
	}

	public void configure(ImageProgressView ipv, LinearLayout container, boolean useMemoryCache) {
		mImageProgressView = ipv;
		mContainer = container;
		mUseMemoryCache = useMemoryCache;
	}

	/**
	 * The thumbnail loads on the next UI pass, after the caller has started the large view (whose
	 * picture type it follows).
	 */
	public void setPhotoName(String name) {
		mPhotoName = name;
		// Posted so that currentType reads the type only after the caller has started the large
		// view.
		post(new Runnable() {

			@Override
			public void run() {
				// Reads the field when it runs, so if the name is set twice in one pass both
				// posted runs load the latest name.
				if (mPhotoName != null) {
					DisplayImagaUtil.showSmallImage(currentType(), mPhotoName, ivPhoto, mUseMemoryCache);
				}
			}
		});
	}

	public boolean isChecked() {
		return mChecked;
	}

	public void setChecked(boolean checked) {
		mChecked = checked;
		updateBackground();
		// Unchecking neither touches the siblings nor changes the large view.
		if (!checked) {
			return;
		}
		if (mContainer != null) {
			for (int i = 0; i < mContainer.getChildCount(); i++) {
				View v = mContainer.getChildAt(i);
				// A sibling being unchecked returns early above, so this loop never recurses
				// further.
				if (v != this && v instanceof PhotoSelectorItem && ((PhotoSelectorItem) v).isChecked()) {
					((PhotoSelectorItem) v).setChecked(false);
				}
			}
		}
		post(new Runnable() {

			@Override
			public void run() {
				// Checked again when it runs, since the item may have been unchecked meanwhile; a
				// large view already showing this name is left alone.
				if (mChecked && mImageProgressView != null && mPhotoName != null
						&& !mPhotoName.equals(mImageProgressView.getImageName())) {
					mImageProgressView.loadByName(currentType(), mPhotoName, mUseMemoryCache);
				}
			}
		});
	}

	private PiUrl.PiImageType currentType() {
		if (mImageProgressView != null && mImageProgressView.getImageType() != null) {
			return mImageProgressView.getImageType();
		}
		// Fallback when there is no large view or it has loaded nothing by name yet.
		return PiUrl.PiImageType.GETCAI;
	}

	private void updateBackground() {
		setBackgroundResource(mChecked ? R.drawable.image_view_background : R.drawable.image_view_background_unselected);
	}
}
