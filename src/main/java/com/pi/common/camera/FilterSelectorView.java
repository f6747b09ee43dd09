/*
 * Builds a horizontal strip with one item per entry of the filter_name string array, each item
 * being a label above a small indicator, and the item's index is its filter id. Tapping an item
 * selects it, redraws the indicators and tells the listener. getColorMatrix maps an id to a
 * ColorMatrix.
 */
package com.pi.common.camera;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drarivex.android.R;

/**
 * A row of colour filters to choose from; the chosen one is marked by the indicator picture. A
 * filter is a ColorMatrix (getColorMatrix), id 0 being the original.
 */
public class FilterSelectorView extends HorizontalScrollView {

	public interface OnFilterSelectedListener {
		void onFilterSelected(int filterId);
	}

	private final LinearLayout mRow;
	private final ImageView[] mIndicators;
	private int mIndicatorResource;
	private int mSelected = 0;
	private OnFilterSelectedListener mListener;

	public FilterSelectorView(Context context) {
		this(context, null);
	}

	public FilterSelectorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		String[] names = getResources().getStringArray(R.array.filter_name);
		// There is one indicator per name, so the array length bounds the valid ids in
		// setSelectedFilter.
		mIndicators = new ImageView[names.length];
		setHorizontalScrollBarEnabled(false);
		float density = getResources().getDisplayMetrics().density;
		mRow = new LinearLayout(context);
		mRow.setOrientation(LinearLayout.HORIZONTAL);
		addView(mRow);
		for (int i = 0; i < names.length; i++) {
			// The index is copied to a final local so each anonymous click listener keeps its own
			// index.
			final int id = i;
			LinearLayout item = new LinearLayout(context);
			item.setOrientation(LinearLayout.VERTICAL);
			item.setGravity(Gravity.CENTER_HORIZONTAL);
			// Sizes are dp scaled by density; e.g. density 2 gives 20 px side padding, 10 px top
			// and bottom, and a 48 by 12 px indicator.
			int pad = (int) (10 * density);
			item.setPadding(pad, pad / 2, pad, pad / 2);
			TextView tv = new TextView(context);
			tv.setText(names[i]);
			tv.setTextColor(0xFFFFFFFF);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			item.addView(tv, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			mIndicators[i] = new ImageView(context);
			item.addView(mIndicators[i], new LinearLayout.LayoutParams((int) (24 * density), (int) (6 * density)));
			item.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					setSelectedFilter(id);
					if (mListener != null) {
						mListener.onFilterSelected(id);
					}
				}
			});
			mRow.addView(item);
		}
		updateIndicators();
	}

	public void setIndicatorResource(int resId) {
		mIndicatorResource = resId;
		updateIndicators();
	}

	public void setOnFilterSelectedListener(OnFilterSelectedListener listener) {
		mListener = listener;
	}

	public int getSelectedFilter() {
		return mSelected;
	}

	public void setSelectedFilter(int filterId) {
		// Out-of-range ids are ignored, and the current choice stays.
		if (filterId >= 0 && filterId < mIndicators.length) {
			mSelected = filterId;
			updateIndicators();
		}
	}

	private void updateIndicators() {
		for (int i = 0; i < mIndicators.length; i++) {
			// With an indicator picture set, the selected item shows it; without one, it shows a
			// plain colour bar instead. Other indicators are INVISIBLE rather than GONE, so every
			// item keeps the same height.
			if (i == mSelected && mIndicatorResource != 0) {
				mIndicators[i].setImageResource(mIndicatorResource);
				mIndicators[i].setVisibility(View.VISIBLE);
			} else if (i == mSelected) {
				mIndicators[i].setImageDrawable(null);
				mIndicators[i].setBackgroundColor(0xFF1E88E5);
				mIndicators[i].setVisibility(View.VISIBLE);
			} else {
				mIndicators[i].setVisibility(View.INVISIBLE);
			}
		}
	}

	public static ColorMatrix getColorMatrix(int filterId) {
		ColorMatrix cm = new ColorMatrix();
		// Id 0 and any unknown id give the identity matrix, so colours are unchanged. Id 1 removes
		// saturation (grey), ids 3 and 4 scale red, green and blue by different factors, and id 5
		// multiplies each colour by 1.2 and adds 20.
		switch (filterId) {
		case 1:
			cm.setSaturation(0);
			break;
		case 2:
			cm.set(new float[] { 0.393f, 0.769f, 0.189f, 0, 0, 0.349f, 0.686f, 0.168f, 0, 0, 0.272f, 0.534f, 0.131f,
					0, 0, 0, 0, 0, 1, 0 });
			break;
		case 3:
			cm.setScale(0.9f, 1.0f, 1.2f, 1);
			break;
		case 4:
			cm.setScale(1.2f, 1.05f, 0.85f, 1);
			break;
		case 5:
			cm.set(new float[] { 1.2f, 0, 0, 0, 20, 0, 1.2f, 0, 0, 20, 0, 0, 1.2f, 0, 20, 0, 0, 0, 1, 0 });
			break;
		default:
			break;
		}
		return cm;
	}
}
