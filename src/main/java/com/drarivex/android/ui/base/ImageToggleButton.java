/*
 * A toggle button made of a CheckBox that holds the check state and background, with an ImageView
 * drawn on top. Padding declared on this view moves to the image. A click anywhere on the
 * container flips the state, and the image setters pass straight through to the inner image.
 */
package com.drarivex.android.ui.base;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.drarivex.android.R;

public class ImageToggleButton extends FrameLayout {

	private CheckBox cbx;
	
	private ImageView iv;
	
	public ImageToggleButton(Context context) {
		super(context);
		init();
	}

	public ImageToggleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ImageToggleButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	private void init() {
		cbx = new CheckBox(getContext());
		iv = new ImageView(getContext());
		// The checkbox is added first so the image is drawn above it. Both fill the container.
		addView(cbx, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		addView(iv, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// The container's padding is copied onto the image and then zeroed, so only the image is
		// inset and the checkbox covers the whole area.
		iv.setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom());
		iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
		setPadding(0, 0, 0, 0);
		// A transparent button drawable hides the standard check mark.
		cbx.setButtonDrawable(R.drawable.transparent);
		// The background moves to the checkbox so it is drawn only once. If it is a state list, it
		// can then follow the checked state.
		if (null != getBackground()) {
			cbx.setBackgroundDrawable(getBackground());
			setBackgroundDrawable(null);
		}
		
		setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Clicks on the container toggle the state through the checkbox, so any
				// checked-change listener fires.
				ImageToggleButton.this.setChecked(!isChecked());
			}
		});
	}
	
	public void setImageResource(int id) {
		iv.setImageResource(id);
	}
	
	public void setImageBitmap(Bitmap bmp) {
		iv.setImageBitmap(bmp);
	}
	
	public void setImageDrawable(Drawable d) {
		iv.setImageDrawable(d);
	}

	public void setChecked(boolean checked) {
		cbx.setChecked(checked);
	}

	public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
		cbx.setOnCheckedChangeListener(listener);
	}
	
	public boolean isChecked() {
		return cbx.isChecked();
	}
}
