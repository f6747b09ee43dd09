/*
 * Top-anchored dialog listing finance categories; tapping a row stores that category as the
 * selection and dismisses. The list gets an adapter only when more than one category is given, and
 * show only displays the dialog in that case. With zero or one category it never appears and the
 * selection stays as it was set. The owner reads getSelectedCategory after dismissal.
 */
package com.drarivex.android.ui.base;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.drarivex.android.R;
import com.drarivex.android.adapter.FinanceCategorySipnnerAdapter;
import com.drarivex.android.model.FinanceCategory;
import com.drarivex.android.util.ImageManageUtil;

import java.util.List;

public class CategorySelectorDialog extends Dialog{

	private Context mContext;
	private Window mWindow;
	private WindowManager.LayoutParams mWindowLp;
	
	private ListView lvCategory;
	private FrameLayout flContainer;
	
	private List<FinanceCategory> categories;
	
	private FinanceCategory selectedCategory;
	
	public CategorySelectorDialog(Context context, List<FinanceCategory> categories) {
		
		super(context,R.style.categorySelectorDialog);
		
		this.categories = categories;
		this.mContext = context;
		this.mWindow = getWindow();
		this.mWindowLp = mWindow.getAttributes();
		
		setCanceledOnTouchOutside(true);
		
		// The mask includes FLAG_FORCE_NOT_FULLSCREEN, so that flag is cleared while
		// FLAG_FULLSCREEN is set.
		this.mWindow.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
							  WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		this.mWindowLp.windowAnimations = R.style.categorySelectorDialog;
		
		this.mWindowLp.dimAmount = 0.8f;
		this.mWindowLp.gravity = Gravity.TOP;
		this.mWindow.setAttributes(mWindowLp);
		setContentView(R.layout.category_selector_dialog);
		initView();
	}

	
	private void initView(){
		flContainer = (FrameLayout)findViewById(R.id.fl_container);
		lvCategory = (ListView)findViewById(R.id.lv_category);	
		if (categories != null && categories.size()>1) {
			lvCategory.setAdapter(new FinanceCategorySipnnerAdapter(mContext,R.layout.finance_category_sipnner,categories));
		}	
		lvCategory.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes straight into categories, which matches the adapter built
				// from the same list.
				setSelectedCategory(categories.get(position));
				dismiss();	
			} 
		});
	}
	@Override
	public void show() {
		// Width is the screen width minus 40dp, recomputed on every call so it follows the current
		// display metrics even when the dialog is not shown.
		flContainer.getLayoutParams().width = mContext.getResources().getDisplayMetrics().widthPixels-ImageManageUtil.dip2pix(40);
		if (categories != null && categories.size()>1) {
			super.show();
		}
	}

	public FinanceCategory getSelectedCategory() {
		return selectedCategory;
	}

	public void setSelectedCategory(FinanceCategory selectedCategory) {
		this.selectedCategory = selectedCategory;
	}

	@Override
	public void dismiss() {
		// Any exception thrown while dismissing is swallowed, so callers never see one from here.
		try{
			super.dismiss();
		}catch (Exception e) {
		}
	}

}
