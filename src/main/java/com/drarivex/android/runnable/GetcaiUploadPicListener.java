package com.drarivex.android.runnable;

import com.drarivex.android.GetcaiApplication;
import com.pi.common.PiApplication;
import com.pi.common.runnable.UploadPicListener;

import android.content.Context;

/**
 * Starts the app's sync (pictures, records, comments) when something waits to be uploaded.
 */
public class GetcaiUploadPicListener implements UploadPicListener {

	@Override
	public void uploadPic(Context context) {
		((GetcaiApplication) PiApplication.piApplication).doEditFinanceTask(context);
	}
}
