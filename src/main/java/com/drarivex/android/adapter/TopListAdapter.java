/*
 * Packs a flat list into rows of COLUMNS cells so a list view shows a grid, with row p holding
 * items p*3 to p*3+2. Each filled cell loads the item's first picture, shows an amount only for
 * Finance items, and opens the item's detail when tapped.
 */
package com.drarivex.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drarivex.android.R;
import com.drarivex.android.model.Finance;
import com.drarivex.android.ui.listener.PicDetailClickListener;
import com.drarivex.android.util.StringUtil;
import com.pi.common.http.PiUrl;
import com.pi.common.model.PiCommonInfo;
import com.pi.common.util.DisplayImagaUtil;

import java.util.List;

/**
 * The channel's records as a photo grid, COLUMNS a row; a photo opens the record's detail.
 */
public class TopListAdapter extends BaseAdapter {

	private static final int COLUMNS = 3;

	private final List<PiCommonInfo> mPics;
	private final LayoutInflater mInflater;

	public TopListAdapter(Context context, List<PiCommonInfo> pics) {
		mPics = pics;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		// Rounds up: 7 items give (7+2)/3 = 3 rows, and 0 items give 0.
		return (mPics.size() + COLUMNS - 1) / COLUMNS;
	}

	@Override
	public Object getItem(int position) {
		// The item for a row is the one in its first cell.
		return mPics.get(position * COLUMNS);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout row = (LinearLayout) convertView;
		if (row == null) {
			row = (LinearLayout) mInflater.inflate(R.layout.list_item_top, parent, false);
			// Cells are added only when the row is inflated, so a recycled row already has all
			// COLUMNS children.
			for (int i = 0; i < COLUMNS; i++) {
				row.addView(mInflater.inflate(R.layout.list_item_top_grid_item, row, false));
			}
		}
		for (int i = 0; i < COLUMNS; i++) {
			View cell = row.getChildAt(i);
			int index = position * COLUMNS + i;
			// Unused cells in the last row are made invisible rather than removed, so they keep
			// their place; with 7 items, row 2 shows index 6 and hides 7 and 8.
			if (index >= mPics.size()) {
				cell.setVisibility(View.INVISIBLE);
				continue;
			}
			PiCommonInfo pic = mPics.get(index);
			cell.setVisibility(View.VISIBLE);
			DisplayImagaUtil.showSmallImage(PiUrl.getImageType(pic), pic.getPicNameFirst(),
					(ImageView) cell.findViewById(R.id.iv_photo), true);
			TextView tvAmt = (TextView) cell.findViewById(R.id.tv_amt);
			// Non-Finance items get an empty amount so a recycled cell drops the old one.
			tvAmt.setText(pic instanceof Finance ? StringUtil.formatDoubleToMoneyString(((Finance) pic).getFinanceAmt()) : "");
			cell.setOnClickListener(new PicDetailClickListener(pic));
		}
		return row;
	}
}
