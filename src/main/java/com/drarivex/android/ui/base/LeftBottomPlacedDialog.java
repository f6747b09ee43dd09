/*
 * A fullscreen dialog whose window is anchored to the left and to the top or bottom of the screen.
 * An arrow inside it points at a given x position. The constructor picks the gravity and which
 * arrow to show. show(location) takes a point, shifts it up by 40 in top mode, and runs initPlaces
 * to set the window offset and the arrow margin before the dialog appears.
 */
package com.drarivex.android.ui.base;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.drarivex.android.R;

public class LeftBottomPlacedDialog extends Dialog {
    private Context mContext;
    private Window mWindow;
    private WindowManager.LayoutParams mWindowLp;
    private boolean top = false;
    private View ivArrow;
    private FrameLayout flMain;
    private int mLeft;
    private int mBottom;
    private int mArrowX;

    public LeftBottomPlacedDialog(Context context, boolean top) {
        super(context, R.style.tipsDialog);
        this.mContext = context;
        this.top = top;
        setCanceledOnTouchOutside(true);
        mWindow = getWindow();
        mWindow.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        mWindow.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        mWindowLp = mWindow.getAttributes();
        // The window's y offset counts from the top edge in top mode and from the bottom edge
        // otherwise.
        if (top) {
            mWindowLp.gravity = Gravity.LEFT | Gravity.TOP;
        } else {
            mWindowLp.gravity = Gravity.LEFT | Gravity.BOTTOM;
        }
        mWindow.setAttributes(mWindowLp);
        setContentView(R.layout.left_bottom_placed_dialog);
        initViews();
    }

    private void initViews() {
        flMain = (FrameLayout) findViewById(R.id.main);
        if (top) {
            // Only the arrow that points toward the anchor is made visible.
            ivArrow = findViewById(R.id.iv_up_arrow);
        } else {
            ivArrow = findViewById(R.id.iv_down_arrow);
        }
        ivArrow.setVisibility(View.VISIBLE);
    }

    public void addView(View v) {
        flMain.addView(v);
    }

    private void initPlaces() {
        mWindowLp.x = 20;
        mWindowLp.y = mBottom;
        // The arrow's margin is measured from the window's left edge at x 20. For example, mLeft
        // 100 gives an arrow margin of 66.
        mArrowX = mLeft - mWindowLp.x - 14;
        // If the anchor is too close to the left edge, the window moves left instead. For example,
        // mLeft 30 gives x 11 and arrow margin 5, and mLeft 10 gives x -9, clamped to 0.
        if (mLeft < mWindowLp.x + 5 + 14) {
            mWindowLp.x = mLeft - 14 - 5;
            if (mWindowLp.x < 0) {
                mWindowLp.x = 0;
            }
            mArrowX = 5;
        }
        mWindow.setAttributes(mWindowLp);
        ((LinearLayout.LayoutParams) ivArrow.getLayoutParams()).leftMargin = mArrowX;
    }

    /**
     * The location array needs at least two entries: x at index 0 and y at index 1.
     */
    public void show(int[] location) {
        mLeft = location[0];
        mBottom = location[1];
        if (top) {
            mBottom -= 40;
        }
        initPlaces();
        show();
    }

    @Override
    public void dismiss() {
        try {
            super.dismiss();
        } catch (Exception e) {
        }
    }
}
