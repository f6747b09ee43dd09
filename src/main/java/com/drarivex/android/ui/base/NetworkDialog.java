package com.drarivex.android.ui.base;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import com.drarivex.android.R;

/**
 * Shown when there is no network: one button opens the system network settings, the other
 * cancels, and the caller's OnCancelListener decides what cancelling means (SplashActivity exits).
 */
public class NetworkDialog extends CenterDialog {

	public NetworkDialog(final Activity activity) {
		super(activity);
		setContentView(R.layout.network_dialog);
		setCanceledOnTouchOutside(false);
		findViewById(R.id.tv_ok).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					activity.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
				} catch (Exception e) {
				}
				cancel();
			}
		});
		findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				cancel();
			}
		});
	}
}
