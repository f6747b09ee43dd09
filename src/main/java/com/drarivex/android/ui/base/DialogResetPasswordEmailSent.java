/*
 * Shows, in a centered dialog, the email address that the password-reset message was sent to.
 */
package com.drarivex.android.ui.base;

import android.content.Context;
import android.widget.TextView;

import com.drarivex.android.R;

public class DialogResetPasswordEmailSent extends CenterDialog {

    public DialogResetPasswordEmailSent(Context context,String email) {
        super(context);
        setContentView(R.layout.dialog_reset_password_email_sent);
        ((TextView)findViewById(R.id.tv_email)).setText(email);
    }
}
