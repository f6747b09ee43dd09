/*
 * Offers two actions for a user: viewing their avatar in a DialogAvatar built once with this
 * dialog, or opening a map of the user's finances. MapUtil.checkGoogleMap decides whether the
 * Google or the Baidu map activity is used. Each action closes this dialog first.
 */
package com.drarivex.android.ui.base;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.drarivex.android.R;
import com.drarivex.android.map.baidu.FriendMapFinanceBaiduActivity;
import com.drarivex.android.map.google.FriendMapFinanceGoogleActivity;
import com.pi.common.model.PiUser;
import com.pi.common.util.MapUtil;

public class DialogUserDetailOptions extends CenterDialog {
    private Button btnAvatar;
    private Button btnMap;
    private Button btnCancel;

    private DialogAvatar dialogAvatar;
    private PiUser mUser;

    public DialogUserDetailOptions(Context context, PiUser user) {
        super(context);
        mUser = user;
        setContentView(R.layout.dialog_user_detail_options);
        initView();
        configureView();
    }

    private void initView() {
        btnAvatar = (Button) findViewById(R.id.btn_view_avatar);
        btnMap = (Button) findViewById(R.id.btn_pics_map);
        btnCancel = (Button) findViewById(R.id.btn_cancel);

        // Built once with the user here and reused on every avatar click instead of being
        // recreated.
        dialogAvatar = new DialogAvatar(getContext(), mUser);
    }

    private void configureView() {
        btnAvatar.setOnClickListener(avatarClick);
        btnMap.setOnClickListener(mapClick);
        btnCancel.setOnClickListener(cancelClick);
    }

    private View.OnClickListener cancelClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            dismiss();
        }
    };

    private View.OnClickListener avatarClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            dismiss();
            dialogAvatar.show();
        }
    };

    private View.OnClickListener mapClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            dismiss();
            Intent intent;
            // The Google map activity is used only when checkGoogleMap returns true; otherwise the
            // Baidu one is used.
            if (MapUtil.checkGoogleMap()) {
                intent = new Intent(getContext(), FriendMapFinanceGoogleActivity.class);
            } else {
                intent = new Intent(getContext(), FriendMapFinanceBaiduActivity.class);
            }
            // The target activity reads the user back from the extra key "USER_PASS_VALUE_TAG".
            intent.putExtra("USER_PASS_VALUE_TAG", mUser);
            getContext().startActivity(intent);
        }
    };

}
