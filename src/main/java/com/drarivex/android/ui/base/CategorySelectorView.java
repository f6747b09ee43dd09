/*
 * Shows the chosen finance category as an icon and name with a down arrow, and opens a
 * CategorySelectorDialog on click. setCategories must be called first. It builds the dialog and
 * installs the click listener. It also copies the dialog's selection back into the view whenever
 * the dialog is dismissed. setSelectedCategory pushes the value into the dialog as well, keeping
 * view and dialog in step.
 */
package com.drarivex.android.ui.base;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarivex.android.R;
import com.drarivex.android.model.FinanceCategory;
import com.drarivex.android.util.ImageManageUtil;

import java.util.List;

public class CategorySelectorView extends FrameLayout {

	
	private View selectedView;
	private CategorySelectorDialog dialog;
	private FinanceCategory selectedCategory;
	private ImageView icon;
	private TextView label;
	
	/**
	 * Optional task posted to this view's queue after each click, right after the dialog's show is
	 * called; null means nothing is posted.
	 */
	private Runnable clickRun = null;

	public CategorySelectorView(Context context) {
		super(context);
		initSelectedView();
	}

	public CategorySelectorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initSelectedView();
	}

	public CategorySelectorView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		initSelectedView();
	}
	
	private void initSelectedView() {
		// Reuses the dialog's row layout for the collapsed display, with its background removed.
		selectedView = inflate(getContext(), R.layout.finance_category_sipnner, null);
		selectedView.setBackgroundDrawable(null);
		removeAllViews();

		addView(selectedView,new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,Gravity.CENTER_VERTICAL|Gravity.LEFT));
		label = (TextView)selectedView.findViewById(R.id.finance_category_sipnner_name);
		icon = (ImageView)selectedView.findViewById(R.id.finance_category_sipnner_icon);
		
		ImageView arrow = new ImageView(getContext());
		arrow.setImageResource(R.drawable.arrow_down_indicator);
		addView(arrow, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL |Gravity.RIGHT));
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		
		super.onLayout(changed, left, top, right, bottom);
		if (changed) {
			// Keeps the icon square and 5 pixels smaller than the view's height; for example,
			// height 60 gives a 55 by 55 icon, recalculated only when the bounds change.
			icon.getLayoutParams().height = bottom - top -5 ;
			icon.getLayoutParams().width = bottom - top -5 ;
		}
		
	}

	public void setCategories(List<FinanceCategory> categories,FinanceCategory selectedCategory) {
		dialog = new CategorySelectorDialog(getContext(), categories);
		this.selectedCategory = selectedCategory;
		dialog.setSelectedCategory(selectedCategory);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Reads the dialog's value on every dismissal; since the dialog changes its
				// selection only on an item tap, closing it any other way keeps the previous
				// category.
				CategorySelectorView.this.selectedCategory = CategorySelectorView.this.dialog.getSelectedCategory();
				configSelectedView();		
			}
		});
		
		setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.show();
				if (clickRun!=null) {
					post(clickRun);
				}
			}
		});
		
		configSelectedView();
	}
	
	private void configSelectedView(){
		// A null category leaves the label and icon as they were.
		if (selectedCategory != null) {
			label.setText(selectedCategory.getFinanceCategoryName());
			// The asset is chosen by type id: for example, id 7 loads Image/Category_Icon_7.png,
			// and a missing file falls back to the placeholder drawable.
			Bitmap bmIcon = ImageManageUtil.getBitmapFromAsset("Image/Category_Icon_"
					+ Integer.toString(selectedCategory.getFinanceTypeId()) + ".png");
			if (bmIcon != null) {
				icon.setImageBitmap(bmIcon);
			} else {
				icon.setImageResource(R.drawable.finance_category_none);
			}
		}
	}
	
	public void setClickRun(Runnable r){
		this.clickRun = r;
	}

	public void setSelectedCategory(FinanceCategory category) {
		this.selectedCategory = category;
		// Requires setCategories to have run first, since dialog is created there.
		dialog.setSelectedCategory(selectedCategory);
		configSelectedView();
	}


	public FinanceCategory getSelectedCategory(){
		return this.selectedCategory;
	}


}
