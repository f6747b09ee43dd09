/*
 * Configures the shared GL crop-and-filter screen for this app: it sets the filter strip's
 * indicator, returns a saved result to the caller, and picks the image type from the intent
 * action. After a save, the timestamp and chosen filter id go back as result extras and the screen
 * closes with a slide-down exit.
 */
package com.drarivex.android.image.glcrop;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;

import com.drarivex.android.R;
import com.drarivex.android.ui.base.ProgressDialog;
import com.pi.common.camera.FilterSelectorView;
import com.pi.common.http.PiUrl;
import com.pi.common.image.glcrop.CropImageGlActivityBase;
import com.drarivex.android.util.StringUtil;

public class CropImageGlActivity extends CropImageGlActivityBase {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		FilterSelectorView sv_filters = (FilterSelectorView)findViewById(R.id.sv_filters);
		sv_filters.setIndicatorResource(R.drawable.filter_selector_indicator_getcai);
	}
	 
	@Override
	protected void handleSaveSuccess(long timeStamp, int filterId){
	    	Intent intent =  new Intent();
             // The caller reads both values under these exact extra keys, so renaming a key breaks
             // that hand-off.
             intent.putExtra("pic_pass_value", timeStamp);
             intent.putExtra("filter_id_pass_value", filterId);
            setResult(RESULT_OK, intent);
             finish();
             // Called after finish() so the slide-down exit animation replaces the default
             // transition for this closing screen.
             overridePendingTransition(0,R.anim.slide_out_bottom);
	}
	 
	@Override
	protected PiUrl.PiImageType getPiImageType() {
		// An edit-avatar action gives AVATAR and a comment-add-photo action gives PICAMERA. Any
		// other action falls through to GETCAI.
		return StringUtil.compareString(getIntent().getAction(), "com.pi.common.intent.action.editAvatar")?
				PiUrl.PiImageType.AVATAR:
				(StringUtil.compareString(getIntent().getAction(), "com.pi.common.intent.action.commentAddPhoto")?
				PiUrl.PiImageType.PICAMERA:
        		PiUrl.PiImageType.GETCAI);
	}
	 
	@Override 
	protected Dialog getProgressDialog(final String text){
	    // Uses the app's own progress dialog with the given text and no third argument.
	    return new ProgressDialog(this, text, null);
	}
	 
	
}
