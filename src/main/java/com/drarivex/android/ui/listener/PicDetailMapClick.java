/*
 * Click handler that opens a map screen for an item that has a location, choosing between two map
 * activities. It ignores clicks on items without a location and clicks within one second of the
 * last accepted one.
 */
package com.drarivex.android.ui.listener;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.drarivex.android.map.baidu.PicDetailBaiduMapActivity;
import com.drarivex.android.map.google.PicDetailGoogleMapActivity;
import com.pi.common.model.PiCommonInfo;
import com.pi.common.util.MapUtil;

public class PicDetailMapClick implements View.OnClickListener {
	private PiCommonInfo mPic;
	private boolean clicked  = false;
	public PicDetailMapClick(PiCommonInfo pic) {
		mPic = pic;
	}

	protected Intent processIntent(Intent intent) {
		return intent;
	}
	
	@Override
	public void onClick(View v) {
		// Items without a location never set the flag, so they are ignored without any delay.
		if (!mPic.hasLocation() || clicked) {
			return;
		}
		clicked = true;
		Context context = v.getContext();
		Intent i = null;
		// Uses the Google map screen when MapUtil.checkGoogleMap() passes and the Baidu one
		// otherwise; both receive the same extra.
		if(MapUtil.checkGoogleMap()) {
			i = new Intent(context, PicDetailGoogleMapActivity.class);
		} else {
			 i = new Intent(context, PicDetailBaiduMapActivity.class);
		}
		
		i.putExtra("picommon_pass_value", mPic);
		context.startActivity(processIntent(i));
		// Clicks are re-enabled one second after the activity was started.
		v.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				clicked = false;
			}
		}, 1000);
	}
}
