/*
 * Shows a rating bar and a text field in a centered dialog, and records whether it was closed
 * through the OK control. show resets the flag to false before displaying. Cancel and OK both set
 * the flag and then dismiss. After dismissal the caller reads getToAdd, getRate and getDesc to
 * decide whether to use what was entered.
 */
package com.drarivex.android.ui.base;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;

import com.drarivex.android.R;
import com.drarivex.android.util.StringUtil;

public class AddReviewDialog extends CenterDialog {

	private RatingBar rbRate;
	private EditText etDesc;
	private View tvCancel;
	private View tvOK;
	
	/**
	 * Stays false when the dialog closes by back or an outside touch, because only okClick sets it
	 * to true.
	 */
	private Boolean toAdd = false;
	
	private View.OnClickListener cancelClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			toAdd = false;
			dismiss();
		}
	};
	
	private View.OnClickListener okClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			toAdd = true;
			dismiss();
		}
	};
	
	public AddReviewDialog(Context context) {
		super(context);
		setContentView(R.layout.add_review_dialog);
		initView();
	}
	
	public Boolean getToAdd() {
		return toAdd;
	}
	
	/**
	 * The widgets are looked up in the constructor, so this works any time after construction; a
	 * null or empty description clears the field.
	 */
	public void setData(float rate, String desc) {
		rbRate.setRating(rate);
		if (StringUtil.isEmpty(desc)) {
			etDesc.setText("");
		} else {
			etDesc.setText(desc);
		}
	}
	
	private void initView() {
		rbRate = (RatingBar)findViewById(R.id.rb_review_rate);
		etDesc = (EditText) findViewById(R.id.et_review_desc);
		tvCancel = findViewById(R.id.tv_cancel);
		tvOK = findViewById(R.id.tv_ok);
		
		tvCancel.setOnClickListener(cancelClick);
		tvOK.setOnClickListener(okClick);
	}
	
	@Override
	public void show() {
		toAdd = false;
		super.show();
	}
	
	public float getRate() {
		return rbRate.getRating();
	}
	
	public String getDesc() {
		return etDesc.getText().toString();
	}
	
}
