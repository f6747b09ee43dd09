/*
 * Feeds a spinner of FinanceCategory items, building the same row for the closed spinner and its
 * dropdown. Each row shows the category name and an asset icon chosen by finance type id, falling
 * back to a default icon. Row height is computed once in the constructor from the screen height
 * and the number of categories.
 */
package com.drarivex.android.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarivex.android.R;
import com.drarivex.android.model.FinanceCategory;
import com.drarivex.android.util.ImageManageUtil;

import java.util.List;

public class FinanceCategorySipnnerAdapter extends ArrayAdapter<FinanceCategory> {
	private List<FinanceCategory> financeCategorys;
	private Context context;
	private int itemHeight;

	private static final int maxItemHeight = 80;

	public FinanceCategorySipnnerAdapter(Context context,
			int textViewResourceId, List<FinanceCategory> objects) {
		super(context, textViewResourceId, objects);
		this.context = context;
		this.financeCategorys = objects;
		
		//重新定义sipnner列表项高度,最高不超过maxItemHeight定义的高度,最低不小于30
		int heightPx = this.context.getResources().getDisplayMetrics().heightPixels;
		// The list must not be empty, since its size is the divisor. With 1280 px and 10 items,
		// 1100/10 = 110 is capped to 80; with 800 px and 30 items, 620/30 = 20 is raised to 30 on
		// the next line.
		int itemHeightC = Math.min(maxItemHeight,(heightPx-180)/financeCategorys.size());
		itemHeight = Math.max(itemHeightC, 30);
	}
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return getCustomView(position, convertView, parent);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		return getCustomView(position, convertView, parent);
	}
	private View getCustomView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated on every call; convertView is never reused, and context must be an
		// Activity for this cast.
		View view = ((Activity) context).getLayoutInflater().inflate(R.layout.finance_category_sipnner,
				parent, false);

		TextView label = (TextView) view.findViewById(R.id.finance_category_sipnner_name);
		label.setText(financeCategorys.get(position).getFinanceCategoryName());
		
		// Type id 3 gives "Image/Category_Icon_3.png".
		String iconPath = "Image/Category_Icon_"+
				Integer.toString(financeCategorys.get(position).getFinanceTypeId())+".png";
		
		ImageView icon = (ImageView)view.findViewById(R.id.finance_category_sipnner_icon);
		Bitmap bit= ImageManageUtil.getBitmapFromAsset(iconPath);
		// A missing asset yields null, so the default icon is used instead.
		if(bit == null){
			bit = ImageManageUtil.getBitmapFromAsset("Image/Category_Icon_None.png");
		}
		icon.setImageBitmap(bit);
		//图标比列表项高度小5px
		icon.getLayoutParams().height = itemHeight - 5;
		icon.getLayoutParams().width = itemHeight - 5;

		// Forces the computed height onto the row's layout params so that dropdown rows match the
		// constructor's calculation.
		view.getLayoutParams().height = itemHeight;
		return view;
	}
}
