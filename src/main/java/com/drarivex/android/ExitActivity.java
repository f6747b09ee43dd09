/*
 * Finishes the activities held in GetcaiApplication's static moreActivity and mainActivity fields,
 * then closes itself. When destroyed, it calls the application's onTerminate and starts a fresh
 * MainActivity.
 */
package com.drarivex.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class ExitActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(GetcaiApplication.moreActivity != null){
			GetcaiApplication.moreActivity.finish();
		}
		if(GetcaiApplication.mainActivity != null){
			GetcaiApplication.mainActivity.finish();
		}
		finish();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		((GetcaiApplication)getApplicationContext()).onTerminate();
		
		Intent i = new Intent(GetcaiApplication.mContext, MainActivity.class);
		// NEW_TASK is needed because the start goes through the application context, not an
		// activity.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		GetcaiApplication.mContext.startActivity(i);
	}

}
