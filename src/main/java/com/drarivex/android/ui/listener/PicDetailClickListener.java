/*
 * Click handler that opens the detail screen for one item, passing the item as an extra, or shows
 * a toast if the item has been removed; a flag drops repeat clicks for one second.
 */
package com.drarivex.android.ui.listener;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.drarivex.android.PicDetailActivity;
import com.drarivex.android.R;
import com.pi.common.model.PiCommonInfo;

public class PicDetailClickListener implements View.OnClickListener {

	private PiCommonInfo pic;
	private boolean clicked = false;

	private Context context;

	public PicDetailClickListener(PiCommonInfo pic) {
		this.pic = pic;
	}

	/**
	 * Hook for subclasses to add extras or flags before the activity starts; here it returns the
	 * intent unchanged.
	 */
	protected Intent processIntent(Intent intent) {
		return intent;
	}

	@Override
	public void onClick(View v) {
		if(clicked) {
			return ;
		}
		clicked = true;
		// The reset is scheduled before any work, so the one-second window starts at the click
		// itself.
		v.postDelayed(new Runnable() {

			@Override
			public void run() {
				clicked = false;
			}
		}, 1000);
		context = v.getContext();
		if (pic.isRemoved()) {
			Toast.makeText(context, R.string.pic_is_removed, Toast.LENGTH_SHORT)
					.show();
		} else {
			Intent intent = new Intent(context, PicDetailActivity.class);
			intent.putExtra("picommon_pass_value", pic);
			context.startActivity(processIntent(intent));
		}
	}
	
}
