/*
 * Shows an existing user's avatar, gender icon and name in a centered dialog and offers to follow
 * that user. OK closes the dialog and runs FollowUserRunnable on the thread pool, and
 * followHandler reports the outcome with a toast. Cancel only closes the dialog.
 */
package com.drarivex.android.ui.base;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.drarivex.android.R;
import com.pi.common.model.PiUser;
import com.pi.common.runnable.FollowUserRunnable;
import com.pi.common.util.DisplayImagaUtil;
import com.drarivex.android.util.StringUtil;
import com.pi.common.util.ThreadPoolUtil;

public class DialogUserAlreadyExist extends CenterDialog {
    private ImageView ivAvater;
    private ImageView ivGender;
    private TextView tvUsername;
    private View tvOk;
    private View tvCancel;
    private PiUser mUser;

    public DialogUserAlreadyExist(Context context, PiUser user) {
        super(context);
        mUser = user;
        setContentView(R.layout.dialog_user_already_exist);
        ivAvater = (ImageView) findViewById(R.id.iv_avatar);
        ivGender = (ImageView) findViewById(R.id.iv_gender);
        tvUsername = (TextView) findViewById(R.id.tv_username);
        tvOk = findViewById(R.id.tv_ok);
        tvCancel = findViewById(R.id.tv_cancel);
        // Views must be looked up before showUser and initClick, which both use them.
        showUser();
        initClick();
    }

    private void initClick() {
        tvCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        tvOk.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
                // The follow request is identified only by the shown user's id.
                FollowUserRunnable followRunnable = new FollowUserRunnable(mUser.getUserId());
                followRunnable.setHandler(followHandler);
                ThreadPoolUtil.getInstance().runTask(followRunnable);
            }
        });
    }

    private void showUser() {
        DisplayImagaUtil.showSmallAvatar(ivAvater, mUser);
        // Gender 1 gets the male icon; every other value, including unset, gets the female icon.
        if (mUser.getGender() == 1) {
            ivGender.setImageResource(R.drawable.gender_male_icon);
        } else {
            ivGender.setImageResource(R.drawable.gender_female_icon);
        }
        // An empty name leaves whatever text the layout provides.
        if (!StringUtil.isEmpty(mUser.getUserName())) {
            tvUsername.setText(mUser.getUserName());
        }
    }

    /**
     * Created with the dialog, so it uses the constructing thread's Looper; result 1 means success
     * and 3 a network error, and other codes are ignored.
     */
    private Handler followHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // The application context is used because the dialog has already been
                    // dismissed when the result arrives.
                    Toast.makeText(
                            getContext().getApplicationContext(),
                            R.string.add_friend_succeed,
                            Toast.LENGTH_SHORT).show();
                    break;
                case 3:
                    Toast.makeText(
                            getContext().getApplicationContext(),
                            R.string.network_or_connection_error,
                            Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

}
