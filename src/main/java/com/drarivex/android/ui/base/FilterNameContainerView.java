/*
 * Shows a filter name and a client icon as an overlay above an image. The overlay fades in when a
 * finger goes down and hides when it lifts or the gesture is cancelled. setFilterId and
 * setClientType fill in the overlay's text and icon. dispatchTouchEvent decides whether to show
 * the overlay from that content and from any ImageProgressView child. A listener set through
 * setOnTouchListener is called from dispatchTouchEvent for every event, and its result is ignored.
 */
package com.drarivex.android.ui.base;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarivex.android.R;
import com.pi.common.PiCommonSetting;
import com.drarivex.android.util.StringUtil;

/**
 * Container view for image viewer to show filter name and client icon
 */
public class FilterNameContainerView extends FrameLayout {
    private ImageView ivClientIcon;
    private TextView tvFilterName;
    private FrameLayout flOverlay;
    private static final int FadeInLength = 500;
    private Animation fadeInAnim;
    /**
     * -1 marks that no filter is chosen. It also falls outside the filter-name array, so it would
     * give a null name.
     */
    private int filterId = -1;
    private String filterName;
    private Drawable clientIconDrawable;
    private OnTouchListener touchListener;

    public FilterNameContainerView(Context context) {
        super(context);
        init();
    }

    public FilterNameContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FilterNameContainerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // The overlay is inflated with no parent and sized through addView. The two lookups that
        // follow find the text and icon views inside it, because it is now a child of this view.
        flOverlay = (FrameLayout) LayoutInflater.from(getContext()).inflate(R.layout.layout_filter_name_container, null);
        addView(flOverlay, FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
        tvFilterName = (TextView) findViewById(R.id.tv);
        ivClientIcon = (ImageView) findViewById(R.id.iv);
        // The overlay starts hidden and is shown only while a qualifying touch is held.
        flOverlay.setVisibility(View.GONE);
        fadeInAnim = new AlphaAnimation(0, 1);
        fadeInAnim.setDuration(FadeInLength);
        fadeInAnim.setInterpolator(new AccelerateInterpolator());
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // When the bounds change, the overlay's layout params are set to the container's new width
        // and height before the children are laid out.
        if (changed) {
            flOverlay.getLayoutParams().width = right - left;
            flOverlay.getLayoutParams().height = bottom - top;
        }
        super.onLayout(changed, left, top, right, bottom);
    }

    public void setFilterId(int filterId) {
        this.filterId = filterId;
        String[] filterNames = getResources().getStringArray(R.array.filter_name);
        // For example, a filterId of 2 with a five-entry array gives the name at index 2. A
        // filterId of -1 or 5 clears the name, so the overlay can then appear only if a client
        // icon is set.
        if (filterId >= 0 && filterId < filterNames.length) {
            filterName = filterNames[filterId];
            tvFilterName.setText(filterName);
        } else {
            filterName = null;
            tvFilterName.setText("");
        }
    }

    public int getFilterId() {
        return filterId;
    }

    public String getFilterName() {
        return filterName;
    }

    /**
     * A null or unlisted type clears the icon. Along with the filter name, the icon decides
     * whether a touch shows the overlay at all.
     */
    public void setClientType(PiCommonSetting.CmType cmType) {
        if (cmType != null) {
            switch (cmType) {
            case GETCAI_ANDROID:
            case PICMAERA_ANDROID:
                clientIconDrawable = ivClientIcon.getResources().getDrawable(R.drawable.client_icon_android);
                break;
            case GETCAI_IOS:
            case PICAMERA_IOS:
                clientIconDrawable = ivClientIcon.getResources().getDrawable(R.drawable.client_icon_ios);
                break;
            default:
                clientIconDrawable = null;
            }
        } else {
            clientIconDrawable = null;
        }
        ivClientIcon.setImageDrawable(clientIconDrawable);
    }

    @Override
    public void setOnTouchListener(OnTouchListener l) {
        touchListener = l;
        // The framework listener is cleared, so the stored listener is called only from
        // dispatchTouchEvent and cannot consume events.
        super.setOnTouchListener(null);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (touchListener != null) {
            touchListener.onTouch(this, event);
        }
        // The overlay is only worth showing if it has a name or an icon.
        if (!StringUtil.isEmpty(filterName) || clientIconDrawable != null) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                boolean shouldShowOverlay = false;
                int cc = getChildCount();
                ImageProgressView imageView;
                // Each ImageProgressView child overwrites the flag, so only the last one decides.
                // It counts only if it has a drawable and is not clickable.
                for (int i = 0; i < cc; i++) {
                    if (getChildAt(i) instanceof ImageProgressView) {
                        imageView = (ImageProgressView) getChildAt(i);
                        shouldShowOverlay = imageView.getDrawable() != null;
                        if (imageView.isClickable()) {
                            shouldShowOverlay = false;
                        }
                    }
                }
                if (shouldShowOverlay) {
                    flOverlay.setVisibility(View.VISIBLE);
                    flOverlay.bringToFront();
                    flOverlay.startAnimation(fadeInAnim);
                    // Returning true without calling super keeps the down event from reaching the
                    // children.
                    return true;
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                // The fade is cleared before hiding, so an animation still running does not keep
                // the overlay drawn.
                flOverlay.clearAnimation();
                flOverlay.setVisibility(View.GONE);
            }
        }

        return super.dispatchTouchEvent(event);
    }
}
