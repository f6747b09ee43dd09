/*
 * Centered dialog that shows a user's name and an enlarged avatar. When the user has no avatar
 * URL, show displays only a toast. Otherwise it fills the views and starts the avatar download
 * before showing. dismiss clears the image from the view afterwards.
 */
package com.drarivex.android.ui.base;

import android.content.Context;
import android.widget.TextView;
import android.widget.Toast;

import com.drarivex.android.R;
import com.pi.common.model.PiUser;
import com.drarivex.android.util.ImageManageUtil;
import com.drarivex.android.util.StringUtil;

public class DialogAvatar extends CenterDialog {

	/**
	 * Size is the screen width minus 45dp on each side, computed once when the class loads; for
	 * example, a 1080 pixel screen at 3x density gives 1080 minus 270, an 810 pixel square.
	 */
	private static final int Padding = ImageManageUtil.dip2pix(45);
	private static final int Size = ImageManageUtil.getScreenWidth()-2*Padding;
	
	private TextView tvName;
	private ImageProgressView ipv;
	
	private PiUser mUser;
	
	public DialogAvatar(Context context,PiUser user) {
		super(context);
		mUser = user;
		// Replaces the container's background, which is set on the shared frame rather than on the
		// inflated content.
		container.setBackgroundResource(R.drawable.dialog_avatar_background);
		setContentView(R.layout.dialog_avatar);
		initView();
	}

	private void initView(){
		tvName = (TextView)findViewById(R.id.tv);
		ipv = (ImageProgressView)findViewById(R.id.ipv);
		
		ipv.getLayoutParams().width = Size;
		ipv.getLayoutParams().height = Size;
	}
	
	private void showUser(){
		tvName.setText(mUser.getUserName());
		ipv.dowloadAvatarImage(mUser.getAvatarUrl(), false);
	}
	
	@Override
	public void show() {
		if (StringUtil.isEmpty(mUser.getAvatarUrl())) {
			// The duration argument 1 is Toast.LENGTH_LONG.
			Toast.makeText(getContext(), 
					mUser.getUserName()+" "+getContext().getResources().getString(R.string.user_detail_options_has_no_avatar),1).show();
		}else {
			showUser();
			super.show();
		}
	}
	
	@Override
	public void dismiss() {
		super.dismiss();
		ipv.setImageBitmap(null);
	}
}
