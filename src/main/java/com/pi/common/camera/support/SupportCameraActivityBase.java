package com.pi.common.camera.support;

import com.drarivex.android.R;
import com.pi.common.camera.CameraActivityBase;

/**
 * The camera screen for devices without real-time filters: the same capture, pick and crop, with
 * the filter chosen only in the crop screen.
 */
public abstract class SupportCameraActivityBase extends CameraActivityBase {

	@Override
	protected int getLayoutResource() {
		return R.layout.activity_camera_support;
	}
}
