/*
 * Shows a small popup next to a tapped icon, letting the user set a Finance's visibility: 0
 * private, 1 friends, 2 public. The constructor marks the current mode as selected, and show()
 * positions the window from the anchor view's on-screen location. Choosing a different mode saves
 * it through FinanceProvider, starts the application's edit sync and swaps the anchor's icon.
 * Choosing the current mode only closes the popup.
 */
package com.drarivex.android.ui.base;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.drarivex.android.GetcaiApplication;
import com.drarivex.android.R;
import com.drarivex.android.db.FinanceProvider;
import com.drarivex.android.db.GetcaiDatabaseHelper;
import com.drarivex.android.model.Finance;
import com.drarivex.android.util.ImageManageUtil;
import com.drarivex.android.util.StringUtil;

public class DialogShareMode extends Dialog {
    private View ivPrivate;
    private View ivFriend;
    private View ivPublic;

    private View mClickedView;
    private Context mContext;
    private GetcaiApplication getcaiApplication;
    private Window mWindow;
    private WindowManager.LayoutParams mWindowLp;
    private FinanceProvider mFinanceProvider;
    private Finance mFinance;

    public DialogShareMode(Context context, View clickedView, Finance finance) {
        super(context, R.style.tipsDialog);
        mClickedView = clickedView;
        mContext = context;
        mFinance = finance;
        // The context must be an Activity; otherwise this cast throws ClassCastException during
        // construction.
        getcaiApplication = (GetcaiApplication) ((Activity)mContext).getApplication();
        mFinanceProvider = new FinanceProvider(new GetcaiDatabaseHelper(getcaiApplication));
        // Touching outside the popup closes it without changing the mode.
        setCanceledOnTouchOutside(true);
        mWindow = getWindow();
        mWindow.setContentView(R.layout.dialog_share_mode);
        mWindowLp = mWindow.getAttributes();
        mWindowLp.type = 1999;
        // Top-left gravity makes the x and y set in show() absolute offsets from the window's
        // top-left corner.
        mWindowLp.gravity = Gravity.TOP | Gravity.LEFT;
        initView();
        // 0 = private, 1 = friends, 2 = public
        switch (mFinance.getShared()) {
            case 0:
                ivPrivate.setSelected(true);
                break;
            case 1:
                ivFriend.setSelected(true);
                break;
            case 2:
                ivPublic.setSelected(true);
                break;
        }
    }

    private void initView() {
        ivPrivate = findViewById(R.id.iv_share_mode_private);
        ivFriend = findViewById(R.id.iv_share_mode_friend);
        ivPublic = findViewById(R.id.iv_share_mode_public);

        ivPrivate.setOnClickListener(modeClick);
        ivFriend.setOnClickListener(modeClick);
        ivPublic.setOnClickListener(modeClick);
    }

    private View.OnClickListener modeClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Starting from the current mode means a click on an unknown view id leaves mode
            // unchanged, so nothing is saved.
            int mode = mFinance.getShared();
            int drawableId = R.drawable.share_mode_friend ;
            switch (v.getId()) {
                case R.id.iv_share_mode_private:
                    mode = 0;
                    drawableId = R.drawable.share_mode_private;
                    break;
                case R.id.iv_share_mode_friend:
                    mode = 1;
                    drawableId = R.drawable.share_mode_friend;
                    break;
                case R.id.iv_share_mode_public:
                    mode = 2;
                    drawableId = R.drawable.share_mode_public;
                    break;
            }
            
            // Saves and syncs only on a real change, then updates the anchor icon; mClickedView
            // must be an ImageView or the cast throws.
            if (mode != mFinance.getShared()) {
                mFinance.setShared(mode);
                mFinanceProvider.updateFinance(mFinance, true);
                getcaiApplication.doEditFinanceTask(mContext);
                ((ImageView) mClickedView).setImageResource(drawableId);
                // Only the private and public choices show a toast; switching to friends is
                // silent.
                switch (mode) {
                    case 0:
                        Toast.makeText(mContext, R.string.you_set_a_finance_private, Toast.LENGTH_SHORT)
                                .show();
                        break;
                    case 2:
                        Toast.makeText(mContext, R.string.you_set_a_finance_public, Toast.LENGTH_SHORT)
                                .show();
                        break;
                }
            }
            dismiss();
        }
    };

    @Override
    public void show() {
        // Without an anchor view the popup is never shown.
        if (mClickedView != null) {
            int[] location = new int[2];
            mClickedView.getLocationInWindow(location);
            mWindowLp.x = location[0] + ImageManageUtil.dip2pix(30);
            // Places the popup 30 dp right of the anchor and 60% down it, less 43 pixels; e.g. an
            // anchor at y=500 with height 100 gives 500 + 60 - 43 = 517.
            mWindowLp.y = (int) (location[1] + mClickedView.getHeight() * 0.6F - 43);
            // Public sharing is offered only when the finance has at least one picture name.
            if(!StringUtil.isEmpty(mFinance.getPicNameAll())) {
                ivPublic.setVisibility(View.VISIBLE);
            }else {
                ivPublic.setVisibility(View.GONE);
            }
            super.show();
        }
    }

    @Override
    public void dismiss() {
        // Any exception from super.dismiss() is swallowed, so dismiss() can be called from the
        // click handler without crashing even when dismissing fails.
        try {
            super.dismiss();
        } catch (Exception e) {
        }
    }
}
