/*
 * Asks the user to confirm sending a password-reset email to the logged-in user's stored address.
 * OK closes the dialog and runs SendmailResetpwdRunnable on the thread pool. Its Handler turns
 * result 1 into a follow-up dialog naming the address, result 3 into an unknown-email toast and
 * result 4 into a network-error toast.
 */
package com.drarivex.android.ui.base;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.drarivex.android.GetcaiApplication;
import com.drarivex.android.R;
import com.pi.common.preference.AppSharedPreference;
import com.pi.common.runnable.SendmailResetpwdRunnable;
import com.pi.common.util.ThreadPoolUtil;

/**
 * 重置密码确认按钮Dialog
 */
public class DialogResetPasswordComfirm extends CenterDialog {
    private TextView tvEmail;
    private View tvOk;
    private View tvCancel;

    public DialogResetPasswordComfirm(Context context) {
        super(context);
        setContentView(R.layout.dialog_reset_password_comfirm);
        initView();
        initClick();
    }

    private void initView() {
        tvOk = findViewById(R.id.tv_ok);
        tvCancel = findViewById(R.id.tv_cancel);
        tvEmail = (TextView) findViewById(R.id.tv_email);
        // Filled from the stored user when the dialog is built; reopening an existing instance
        // does not refresh it.
        tvEmail.setText(AppSharedPreference.getInstance().getMyUser().getEmail());
    }

    private void initClick() {
        tvCancel.setOnClickListener(cancelClick);
        tvOk.setOnClickListener(okClick);
    }

    private View.OnClickListener cancelClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            dismiss();
        }
    };


    private View.OnClickListener okClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The dialog closes before the request starts, so later results are shown through the
            // application context or a new dialog.
            dismiss();
            // The address is read again at click time, so the email sent matches the current
            // stored user rather than the text shown.
            final String email = AppSharedPreference.getInstance().getMyUser().getEmail();
            SendmailResetpwdRunnable run = new SendmailResetpwdRunnable(email);
            // Overriding dispatchMessage, instead of handleMessage, bypasses any Runnable callback
            // posted on the Message; result codes other than 1, 3 and 4 are ignored.
            run.setHandler(new Handler() {
                @Override
                public void dispatchMessage(Message msg) {
                    switch (msg.what) {
                        case 1://验证邮件发送成功
                            new DialogResetPasswordEmailSent(getContext(), email).show();
                            break;
                        case 3:
                            Toast.makeText(GetcaiApplication.mContext, R.string.email_not_in_getcai,
                                    Toast.LENGTH_SHORT).show();
                            break;
                        case 4:
                            Toast.makeText(GetcaiApplication.mContext, R.string.network_or_connection_error,
                                    Toast.LENGTH_SHORT).show();
                            break;
                    }
                }
            });
            ThreadPoolUtil.getInstance().runTask(run);
        }
    };

}
