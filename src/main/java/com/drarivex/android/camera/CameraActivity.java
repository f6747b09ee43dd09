/*
 * Camera screen on CameraActivityBase that swaps the shutter and filter-selector icons, supplies
 * the crop activity class and progress dialog, and picks the upload image type from the launching
 * intent's action. After a save it returns the timestamp and filter id as RESULT_OK extras,
 * finishes, and exits with custom animations.
 */
package com.drarivex.android.camera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageButton;

import com.drarivex.android.R;
import com.drarivex.android.image.glcrop.CropImageGlActivity;
import com.drarivex.android.ui.base.ProgressDialog;
import com.pi.common.camera.CameraActivityBase;
import com.pi.common.camera.FilterSelectorView;
import com.pi.common.http.PiUrl;
import com.drarivex.android.util.StringUtil;

@SuppressLint("NewApi")
public class CameraActivity extends CameraActivityBase {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 修改快门及滤镜选择器icon
		ImageButton ibtnShutter = (ImageButton) findViewById(R.id.ibtn_shutter);
		// These lookups assume super.onCreate has already set a layout containing these ids.
		FilterSelectorView fsv = (FilterSelectorView) findViewById(R.id.sv_filters);
		ibtnShutter.setImageResource(R.drawable.camera_shutter_selector_getcai);
		fsv.setIndicatorResource(R.drawable.filter_selector_indicator_getcai);
	}

	@Override
	protected Class<?> getCropImageGlActivityClass() {
		return CropImageGlActivity.class;
	}

	@Override
	protected void handleSaveSuccess(long timeStamp, int filterId) {
		Intent resultIntent = new Intent();
		// The extras use fixed string keys, which the activity that receives this result has to
		// match.
		resultIntent.putExtra("pic_pass_value", timeStamp);
		resultIntent.putExtra("filter_id_pass_value", filterId);
		setResult(Activity.RESULT_OK, resultIntent);
		finish();

		// Because this runs right after finish, the exit uses these animations instead of the
		// default ones.
		overridePendingTransition(R.anim.camera_to_share_in, R.anim.slide_out_bottom);
	}

	@Override
	protected PiUrl.PiImageType getPiImageType() {
		// 个人头像
		if (StringUtil.compareString(getIntent().getAction(), "com.pi.common.intent.action.editAvatar")) {
			// Action editAvatar selects AVATAR and commentAddPhoto selects PICAMERA.
			return PiUrl.PiImageType.AVATAR;
		}
		else if (StringUtil.compareString(getIntent().getAction(), "com.pi.common.intent.action.commentAddPhoto")) {
			return PiUrl.PiImageType.PICAMERA;
		}

		// Any other action falls back to GETCAI.
		return PiUrl.PiImageType.GETCAI;
	}
	
	@Override
	protected Dialog getProgressDialog(String message) {
		// The base class gets its progress dialog here, so it uses the app's own ProgressDialog
		// style.
		return new ProgressDialog(this, message, null);
	}
}
