/*
 * Base activity that adds press-back-twice-to-quit, options menu handling, a confirmed logout and
 * an inner SetUser helper that binds avatar and name views to the user screen. Logout clears the
 * stored password and cookies and replaces this screen with the login screen. The menu IDs count
 * up from Menu.FIRST, so subclasses that build the menu must add items with these constants.
 */
package com.drarivex.android.ui.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.drarivex.android.GetcaiApplication;
import com.drarivex.android.LoginAndRegisterActivity;
import com.drarivex.android.MoreActivity;
import com.drarivex.android.R;
import com.drarivex.android.UserActivity;
import com.drarivex.android.model.User;
import com.drarivex.android.util.ImageManageUtil;

public abstract class BaseActivity extends Activity {
    /**
     * 首选项菜单项ID.
     */
    protected static final int OPTIONS_MENU_ID_PREFERENCES = Menu.FIRST;
    /**
     * 注销菜单项ID.
     */
    protected static final int OPTIONS_MENU_ID_LOGOUT = Menu.FIRST + 1;
    /**
     * 关于菜单项ID.
     */
    protected static final int OPTIONS_MENU_ID_ABOUT = Menu.FIRST + 2;
    protected static final int OPTIONS_MENU_ID_EXIT = Menu.FIRST + 3;
    /**
     * True means the next back press only warns. It is set false on the first press and reset
     * after 2 seconds.
     */
    private boolean firstBack=true;
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // First press shows a toast and consumes the event. A second press within 2000 ms calls
        // the application's onTerminate and ends the process with System.exit(0), so the code
        // after this block never runs for it.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Log.e(this.toString(),"firstBack"+Boolean.toString(firstBack) );
            if(firstBack){
                Toast.makeText(this, getString(R.string.quit_application_comment),Toast.LENGTH_SHORT).show();
                firstBack=false;
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        firstBack=true;
                    }
                },2000);
                return true;
            }
            ((GetcaiApplication) getApplicationContext()).onTerminate();
            System.exit(0);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // IDs count up from Menu.FIRST. Unmatched items still return true, so the event counts as
        // handled. The settings screen also shows the version and the update check, so it serves
        // as both preferences and about.
        switch (item.getItemId()) {
            case OPTIONS_MENU_ID_PREFERENCES:
                Intent intent = new Intent(this, MoreActivity.class);
                startActivity(intent);
                break;
            case OPTIONS_MENU_ID_ABOUT:
                intent = new Intent(this, MoreActivity.class);
                startActivity(intent);
                break;
            case OPTIONS_MENU_ID_LOGOUT:
                loginOut();
                break;
            case OPTIONS_MENU_ID_EXIT:
                exit();
                break;
            default:
                break;
        }
        return true;
    }

    private void loginOut() {
        AlertDialog dialog;
        dialog = new AlertDialog.Builder(this)
                .setTitle("提示")
                .setMessage("是否注销用户")
                .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        _loginOut();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();
        dialog.show();

    }

    /**
     * Blanks the stored password, clears the login flag, saves the user and clears the cookie
     * store before nulling it. Only then does it move to the login screen.
     */
    private void _loginOut() {
        User user = GetcaiApplication.getUserForPre();
        user.setPassword("");
        GetcaiApplication.islonginFlag = false;
        GetcaiApplication.spUtil.setUser(user, false);
        GetcaiApplication.persistentCookieStore.clear();
        GetcaiApplication.persistentCookieStore = null;
        showLogin();
    }

    /**
     * Puts the current intent in EXTRA_INTENT so the login screen receives the request that opened
     * this one. finish removes this screen from the back stack.
     */
    private void showLogin() {
        Intent intent = new Intent(this, LoginAndRegisterActivity.class);//登陆
        intent.putExtra(android.content.Intent.EXTRA_INTENT,
                this.getIntent());
        startActivity(intent);
        finish();
    }

    /**
     * 回到主屏幕.
     */
    private void exit() {
        // Only brings up the home screen. The app stays alive, unlike a second back press.
        Intent i = new Intent(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_HOME);
        startActivity(i);
    }

    /**
     * Inner class, so its click listener can start activities through BaseActivity.this.
     */
    public class SetUser {
        private ImageView ivAvater;
        private TextView tvUserName;
        private String photoPath;

        public SetUser(ImageView ivAvater, TextView tvUserName, String photoPath) {
            this.ivAvater = ivAvater;
            this.tvUserName = tvUserName;
            this.photoPath = photoPath;
            // init attaches toUserActivity. That field is already set because field initializers
            // run before the constructor body, and both views must be non-null.
            init();
        }

        private void init() {

            ivAvater.setOnClickListener(toUserActivity);
            tvUserName.setOnClickListener(toUserActivity);
        }

        public void updateAvater() {
            User user = GetcaiApplication.getUserForPre();
            if (user != null) {
                tvUserName.setText(user.getUserName());
                ImageManageUtil.showAvater(ivAvater, user);
            }
        }

        View.OnClickListener toUserActivity = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(BaseActivity.this, UserActivity.class);
                intent.putExtra("USER_PASS_VALUE_TAG", GetcaiApplication.getUserForPre());
                // Request code 3024. The result comes back to the hosting activity's
                // onActivityResult.
                startActivityForResult(intent, 3024);
            }
        };
    }
}
