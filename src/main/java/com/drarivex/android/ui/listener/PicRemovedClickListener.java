/*
 * Click handler that only shows a short toast saying the item was removed, with no other effect.
 */
package com.drarivex.android.ui.listener;

import android.view.View;
import android.widget.Toast;

import com.drarivex.android.R;

public class PicRemovedClickListener implements View.OnClickListener {

	@Override
	public void onClick(View v) {
		Toast.makeText(v.getContext(), R.string.finance_is_removed, Toast.LENGTH_SHORT).show();
	}

}
